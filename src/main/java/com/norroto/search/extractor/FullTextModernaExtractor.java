/*
 * Extracts searchable page text for one publication from a folder, labelling each page with the
 * profile alu or prof. extractPages prefers content.json, read through getPagesV4 and
 * parseContent. Otherwise it parses up to three HTML files with jsoup, and getPages picks
 * getPagesV2 when a document has page-separator divs and getPagesV1 when it has none. Each page's
 * index is the integer before the first comma of its page label.
 */
package com.norroto.search.extractor;

import android.util.Log;

import com.norroto.search.entity.SearchPage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FullTextModernaExtractor {


    /**
     * Failures are logged, not thrown. Pages from HTML files read before the failing one are kept,
     * while a content.json failure yields an empty list.
     */
    public List<SearchPage> extractPages(String fullPath, String publicationId) {
        List<SearchPage> pages = new ArrayList<SearchPage>();

        try {

            File contentInFile = new File(fullPath + "/content.json");
            if (contentInFile.exists()) {

                pages.addAll(getPagesV4(contentInFile, publicationId));
            } else {
                // index_alu.html and index.html are both tagged alu, so when both exist each adds
                // alu pages; a missing file adds nothing.
                pages.addAll(getPages(new File(fullPath + "/index_alu.html"), publicationId, "alu"));
                pages.addAll(getPages(new File(fullPath + "/index.html"), publicationId, "alu"));
                pages.addAll(getPages(new File(fullPath + "/index_prof.html"), publicationId, "prof"));
            }
        } catch (Exception e) {
            Log.e(FullTextModernaExtractor.this.getClass().getName(), e.getMessage(), e);
        }


        return pages;
    }

    private List<SearchPage> getPages(File html, String publicationId, String profile) throws IOException {
        List<SearchPage> pages = new ArrayList<SearchPage>();
        if (html.exists()) {
            Document htmlDoc = Jsoup.parse(html, "utf-8");
            Elements separators = htmlDoc.select("div[data-ntx-page-separator]");

            if (separators.size() > 0) {
                pages.addAll(getPagesV2(htmlDoc, publicationId, profile));
            } else {
                pages.addAll(getPagesV1(htmlDoc, publicationId, profile));
            }
        }


        return pages;
    }

    /**
     * Each noscript of type content, introduction or front becomes one page with its data-id as
     * the label. E.g. "12,13" gives pageIndex 12, while a non-numeric first part throws
     * NumberFormatException.
     */
    private List<SearchPage> getPagesV1(Document htmlDoc, String publicationId, String profile) {
        List<SearchPage> pages = new ArrayList<>();
        Elements elements = htmlDoc.select("noscript[data-type=content], noscript[data-type=introduction], noscript[data-type=front]");

        for (Element element : elements) {
            String data = element.attr("data-id");
            SearchPage page = new SearchPage();
            page.setPublication(publicationId);
            page.setPage(data);
            page.setProfile(profile);
            page.setPageIndex(Integer.parseInt(data.split(",")[0]));
            String content = element.text();
            page.setContent(content);
            pages.add(page);
        }
        return pages;
    }

    /**
     * Each entry in the theme's contents array yields two pages that share label, index and
     * urlToPage: a prof page holding content and an alu page holding content_alu. A missing key
     * throws JSONException to the caller.
     */
    private List<SearchPage> parseContent(JSONObject theme, String publicationId) throws JSONException {

        List<SearchPage> pages = new ArrayList<>();
        JSONArray contents = theme.getJSONArray("contents");

        for (int j = 0; j < contents.length(); j++) {
            SearchPage p = new SearchPage();
            JSONObject jsonObject = contents.getJSONObject(j);
            p.setContent(jsonObject.getString("content"));
            p.setPage(jsonObject.getString("page"));
            p.setProfile("prof");
            p.setPublication(publicationId);
            p.setPageIndex(Integer.parseInt(jsonObject.getString("page").split(",")[0]));
            p.setUrlToPage(jsonObject.getString("urlToPage"));
            SearchPage aluPage = new SearchPage(p);
            aluPage.setContent(jsonObject.getString("content_alu"));
            aluPage.setProfile("alu");
            pages.add(p);
            pages.add(aluPage);
        }
        return pages;
    }

    /**
     * Each top-level element first adds its own contents when they are non-empty, then the
     * contents of each of its themes. An element lacking a contents or themes array throws
     * JSONException, which ends the whole read.
     */
    private List<SearchPage> getPagesV4(File contentInFile, String publicationId) throws Exception {
        List<SearchPage> pages = new ArrayList<>();


        try {
            byte[] b = FileUtils.readFileToByteArray(contentInFile);
            JSONArray array = new JSONArray(new String(b, Charset.forName("UTF-8")));


            for (int i = 0; i < array.length(); i++) {
                if (array.getJSONObject(i).getJSONArray("contents").length() > 0) {
                    pages.addAll(parseContent(array.getJSONObject(i), publicationId));
                }

                JSONArray themes = array.getJSONObject(i).getJSONArray("themes");
                for (int j = 0; j < themes.length(); j++) {
                    pages.addAll(parseContent(themes.getJSONObject(j), publicationId));
                }

            }
            return pages;
        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * Only a noscript with data-page-title that contains a div.ntx-page-separator becomes a page,
     * and its content is the noscript's whole text. The label drops every "pag", splits on the
     * euro sign and trims the first part, e.g. "pag 12€x" gives page "12" and pageIndex 12.
     */
    private List<SearchPage> getPagesV2(Document htmlDoc, String publicationId, String profile) {
        List<SearchPage> pages = new ArrayList<>();
        Elements pagesHTML = htmlDoc.select("noscript[data-page-title]");

        for (Element pageHtml : pagesHTML) {
            String title = pageHtml.attr("data-page-title");
            Elements pageTag = pageHtml.select("div.ntx-page-separator");

            if ((title != null) && (pageTag.size() != 0)) {
                String[] label = pageTag.get(0).attr("data-ntx-page-separator").replace("pag", "").split("\u20ac");
                String pageNumber = label[0].trim();
                SearchPage page = new SearchPage();
                page.setPublication(publicationId);
                page.setPage(pageNumber);
                page.setProfile(profile);
                page.setPageIndex(Integer.parseInt(pageNumber.split(",")[0]));
                String content = pageHtml.text();
                page.setContent(content);
                pages.add(page);
            }
        }
        return pages;
    }


}
