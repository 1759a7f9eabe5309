/*
 * Keeps a per-page full-text index of publications in the tb_publicationpage table and searches
 * it. The index methods insert one row per page, from an extractor's pages or from per-page
 * text.txt files. Each row stores the readable content next to a copy whose diacritics normalize
 * has stripped. findOccurrences lets SQLite's MATCH pick the pages of one publication and profile
 * whose normalized text holds the query. It then rescans each page in Java to find every hit and
 * cuts a snippet around it with extractNearestRange. removeIndexesForFile deletes rows again by
 * fileId.
 */
package com.norroto.search;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.norroto.NorrotoContext;
import com.norroto.entity.Publication;
import com.norroto.json.Page;
import com.norroto.json.PublicationJson;
import com.norroto.managers.PublicationDownloadManager;
import com.norroto.managers.PublicationManager;
import com.norroto.search.entity.SearchPage;
import com.norroto.search.extractor.FullTextEssiaExtractor;
import com.norroto.search.extractor.FullTextModernaExtractor;
import com.norroto.util.FileUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;

public class FullTextSearch {


    /**
     * Returns one map per hit, ordered by pageIndex and then by place within the page, with keys
     * content, pageIndex, page, positionInPage and sectionId, where sectionId holds the row's
     * downloadUnitId. A page that MATCH returns but whose normalized lowercase text lacks the
     * whole query literally adds nothing.
     */
    public static List<Map<String, String>> findOccurrences(String query, String publicationId, String profile) {
        List<Map<String, String>> ocurrences = new ArrayList<>();
        Cursor cursor = null;
        try {
            Publication dbPublication = PublicationManager.getPublicationById(publicationId);
            // For MAKER publications the snippet comes back with the hit wrapped in a colored font
            // tag; other types get the plain snippet.
            boolean isMaker = "MAKER".equals(dbPublication.getType());
            SQLiteDatabase readableDatabase = NorrotoContext.getReadableDatabase();
            String normalizedQuery = normalize(query);
            // Quotes the normalized query and appends * so MATCH treats it as one phrase whose
            // last word is a prefix; e.g. "cafe" becomes "\"cafe*\"". A double quote in the query
            // would end the phrase, so it becomes a space, as the index's tokenizer reads it.
            String postfixQuery = "\"" + normalizedQuery.replace('"', ' ') + "*\"";
            // MATCH runs against normalizedContent, so an accented query and unaccented text find
            // each other. profile must equal the stored value exactly, which is an empty string
            // for rows from indexEssia and indexPdf.
            String sql = "SELECT DISTINCT pageIndex, content, page, downloadUnitId FROM tb_publicationpage WHERE publicationId=? AND profile=? AND normalizedContent MATCH ? order by pageIndex";
            cursor = readableDatabase.rawQuery(sql,
                    new String[]{dbPublication.getPublicationId(), profile, postfixQuery});

            // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and an empty list is returned.
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {

                final String pageIndex = cursor.getString(0);
                final String content = cursor.getString(1);
                final String page = cursor.getString(2);
                final String downloadUnitId = cursor.getString(3);

                WordRange wordRange = new WordRange(0, content.length());
                // Counts search attempts, so the nth hit on a page gets positionInPage n, starting
                // at 1.
                int ocurrencePosition = 0;
                while (wordRange.location != -1) {
                    ocurrencePosition += 1;
                    final String contentLowerCase = content.toLowerCase(Locale.US);
                    final String queryLowerCase = query.toLowerCase(Locale.US);
                    // Both sides are lowercased and diacritic-stripped, so the query "Café" finds
                    // "cafe". The offset found in the normalized text is then used on the original
                    // content, which lines up when stripping keeps the length, as it does for
                    // precomposed letters such as é.
                    wordRange.location = normalize(contentLowerCase).indexOf(normalize(queryLowerCase), wordRange.location);
                    wordRange.length = query.length();
                    if (wordRange.location != -1) {

                        WordRange nearestRange = extractNearestRange(content, new WordRange(wordRange.location, wordRange.length));
                        Map<String, String> data = new HashMap<>();

                        final String subContent = content.substring(nearestRange.location, nearestRange.location + nearestRange.length);

                        if (isMaker) {
                            String normalizedSubContent = normalize(subContent.toLowerCase());
                            // The query is found again inside the snippet to split it into the
                            // text before the hit, the hit itself and the text after it; pre is
                            // lowercased, while match keeps the snippet's own case.
                            int indexQuery = normalizedSubContent.indexOf(normalize(query.toLowerCase()));
                            String pre = subContent.toLowerCase().substring(0, indexQuery);
                            String post = "";
                            String match = subContent.substring(indexQuery, query.length() + indexQuery);
                            if (indexQuery + query.length() <= subContent.length() - 1) {
                                post = subContent.substring(indexQuery + query.length(), subContent.length() - 1);
                            }

                            String preTag = pre + "<font color='#ff9600'>";
                            String postTag = match + "</font>" + post;

                            // E.g. snippet "The cafe opens" with query "cafe" gives indexQuery 4,
                            // pre "the " and post " open", so the content is "...the <font
                            // color='#ff9600'>cafe</font> open...".
                            data.put("content", "..." + preTag + postTag + "...");
                        } else {
                            data.put("content", subContent);
                        }
                        data.put("pageIndex", pageIndex);
                        data.put("page", page);
                        data.put("positionInPage", String.valueOf(ocurrencePosition));
                        data.put("sectionId", downloadUnitId);
                        ocurrences.add(data);
                        // Searching resumes just after the hit. The constructor takes location
                        // first, so the second argument only fills length.
                        wordRange = new WordRange(wordRange.location + wordRange.length, content.length());
                    }
                }

                cursor.moveToNext();
            }

            return ocurrences;
        } catch (Exception e) {
            Log.e(FullTextSearch.class.getName(), "Error extracting occurrences...", e);
            throw new IllegalArgumentException("Error extracting occurrences...");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Widens rangeWord in place and returns the same object. Walking back from the hit's first
     * character, it stops just after a '.' or ':', just after the fifth space passed, or at offset
     * 0. E.g. in "Intro. The cafe opens" a hit at 11 with length 4 ends at location 6, length 9.
     * It then grows length by one per step until the character at location + length + 1 is a '.',
     * ':' or the fifth space, adding one on that stop, or until that index reaches the content's
     * end.
     */
    private static WordRange extractNearestRange(String content, WordRange rangeWord) {
        boolean initFound = false;
        int spaces = 0;

        while (!initFound && rangeWord.location != 0 && spaces < 5) {
            char temp = content.charAt(rangeWord.location);
            if (temp == '.' || temp == ':') {
                rangeWord.location = rangeWord.location + 1;
                rangeWord.length = rangeWord.length - 1;
                initFound = true;
            } else if (temp == ' ' && ++spaces == 5) {
                rangeWord.location = rangeWord.location + 1;
                rangeWord.length = rangeWord.length - 1;
                initFound = true;
            } else {
                rangeWord.location = rangeWord.location - 1;
                rangeWord.length = rangeWord.length + 1;
            }
        }

        boolean endFound = false;
        int spacesEnd = 0;
        while (!endFound && (rangeWord.location + rangeWord.length + 1 < content.length())) {
            char temp = content.charAt((rangeWord.location + rangeWord.length + 1));
            if (temp == '.' || temp == ':') {
                rangeWord.length = rangeWord.length + 1;
                endFound = true;
            } else if (temp == ' ' && ++spacesEnd == 5) {
                rangeWord.length = rangeWord.length + 1;
                endFound = true;
            } else {
                rangeWord.length = rangeWord.length + 1;
            }
        }

        return rangeWord;
    }

    /**
     * Deletes index rows by the fileId column.
     */
    public static void removeIndexesForFile(String fileId) {
        // indexPdf stores its downloadUnitId argument as fileId, so passing that value removes the
        // rows it inserted.
        String sql = "delete from tb_publicationpage where fileId=?";
        NorrotoContext.getWritableDatabase().execSQL(sql, new Object[]{fileId});
    }

    /**
     * Decomposes to NFD and drops the combining marks, so "Ação" becomes "Acao"; case and all
     * other characters stay as they are.
     */
    private static String normalize(String str) {
        String nfdNormalizedString = Normalizer.normalize(str, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return pattern.matcher(nfdNormalizedString).replaceAll("");
    }

    /**
     * Inserts one row per page from the content.json under fullPath; the page column is left
     * unset. Any exception is printed and swallowed, so rows inserted before it stay in the table.
     */
    public static void indexEssia(String fullPath, String publicationId, String downloadUnitId) {
        try {
            final FullTextEssiaExtractor fullTextEssiaExtractor = new FullTextEssiaExtractor();
            final List<SearchPage> pages = fullTextEssiaExtractor.extractPages(fullPath, publicationId, downloadUnitId);
            for (SearchPage page : pages) {


                ContentValues contentValues = new ContentValues();
                contentValues.put("publicationId", page.getPublication());
                contentValues.put("fileId", page.getFileId());
                contentValues.put("profile", page.getProfile());
                contentValues.put("pageIndex", page.getPageIndex());
                contentValues.put("downloadUnitId", page.getDownloadUnitId());
                // Unescaping runs before normalizing, so an entity such as &eacute; becomes é in
                // content and e in normalizedContent.
                String normalizedContent = normalize(StringEscapeUtils.unescapeHtml4(page.getContent()));
                contentValues.put("content", StringEscapeUtils.unescapeHtml4(page.getContent()));
                contentValues.put("normalizedContent", normalizedContent);
                NorrotoContext.getWritableDatabase().insert("tb_publicationpage", null, contentValues);
                Log.i(FullTextSearch.class.getName(), "Indexed page: " + page.getPage() + " for publication: " + page.getProfile());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as indexEssia but with the Maker extractor, which can give separate prof and alu
     * rows for one page. These rows get the page label but no downloadUnitId.
     */
    public static void indexMaker(String fullPath, String publicationId, String downloadUnitId) {
        try {
            final FullTextModernaExtractor fullTextModernaExtractor = new FullTextModernaExtractor();
            final List<SearchPage> pages = fullTextModernaExtractor.extractPages(fullPath, publicationId);
            for (SearchPage page : pages) {


                ContentValues contentValues = new ContentValues();
                contentValues.put("publicationId", page.getPublication());
                contentValues.put("page", page.getPage());
                contentValues.put("fileId", page.getFileId());
                contentValues.put("profile", page.getProfile());
                contentValues.put("pageIndex", page.getPageIndex());
                String normalizedContent = normalize(StringEscapeUtils.unescapeHtml4(page.getContent()));
                contentValues.put("content", StringEscapeUtils.unescapeHtml4(page.getContent()));
                contentValues.put("normalizedContent", normalizedContent);
                NorrotoContext.getWritableDatabase().insert("tb_publicationpage", null, contentValues);
                Log.i(FullTextSearch.class.getName(), "Indexed page: " + page.getPage() + " for publication: " + page.getProfile());

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each subdirectory name of fullPath is read as a 1-based page number, e.g. folder "3" maps to
     * the third entry of the publication's page list. Its text.txt is stored as is, without
     * unescaping, under an empty profile. fileId gets the downloadUnitId argument, while the
     * downloadUnitId column gets the page's own download unit. A non-numeric folder name throws
     * NumberFormatException out of this method, and rows already inserted remain.
     */
    public static void indexPdf(String fullPath, String publicationId, String downloadUnitId) throws IOException {
        File dir = new File(fullPath);
        PublicationJson json = new PublicationJson(PublicationDownloadManager.getPublicationDetailsByPublicationId(publicationId));
        String[] folders = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return new File(dir, name).isDirectory();
            }
        });

        for (String pageIndex : folders) {


            File textFile = new File(dir.getAbsolutePath() + "/" + pageIndex + "/text.txt");
            // A directory without text.txt is skipped; the other pages are still indexed.
            if (!textFile.exists()) {
                continue;
            }
            Page page = json.getPages().get(Integer.parseInt(pageIndex) - 1);

            String content = FileUtil.readFileToString(textFile);
            ContentValues contentValues = new ContentValues();
            contentValues.put("publicationId", publicationId);
            contentValues.put("page", page.getLabel());
            contentValues.put("fileId", downloadUnitId);
            contentValues.put("downloadUnitId", page.getDownloadUnit());
            contentValues.put("profile", "");
            contentValues.put("pageIndex", pageIndex);
            String normalizedContent = normalize(content);
            contentValues.put("content", content);
            contentValues.put("normalizedContent", normalizedContent);
            NorrotoContext.getWritableDatabase().insert("tb_publicationpage", null, contentValues);
            Log.i(FullTextSearch.class.getName(), "Indexed page index: " + pageIndex + " for publication: " + publicationId);
        }
    }


}
