/*
 * Turns the content.json array under fullPath into SearchPage objects, one per element. Each takes
 * content, sectionId and pageIndex from its element and the publication and download unit from the
 * arguments, with an empty profile. A missing file gives an empty list.
 */
package com.norroto.search.extractor;

import android.util.Log;

import com.norroto.search.entity.SearchPage;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FullTextEssiaExtractor {


    public List<SearchPage> extractPages(String fullPath, String publicationId, String downloadUnitId) {
        List<SearchPage> pages = new ArrayList<>();
        try {

            File contentInFile = new File(fullPath + "/content.json");
            if (contentInFile.exists()) {
                List<SearchPage> extractedPages = new ArrayList<>();

                byte[] b = FileUtils.readFileToByteArray(contentInFile);
                JSONArray array = new JSONArray(new String(b, Charset.forName("UTF-8")));


                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    SearchPage p = new SearchPage();
                    p.setContent(jsonObject.getString("content"));
                    p.setProfile("");
                    p.setDownloadUnitId(downloadUnitId);
                    p.setPublication(publicationId);
                    p.setSectionId(jsonObject.getString("sectionId"));
                    p.setPageIndex(jsonObject.getInt("pageIndex"));
                    extractedPages.add(p);
                }

                return extractedPages;
            }

        } catch (Exception e) {
            // Any read or JSON error, including a key missing from one element, is logged, and an
            // empty list is returned, dropping the elements already parsed.
            Log.e(FullTextEssiaExtractor.this.getClass().getName(), e.getMessage(), e);
        }
        return pages;
    }


}
