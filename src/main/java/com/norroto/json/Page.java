/*
 * Models one page of a publication and the moves between pages. init turns the "pages" JSON array
 * into Page objects, and each keeps a reference to its PublicationJson. That reference lets getUrl
 * pick a url for the publication's current profile, and lets next, previous, isFirst and isLast
 * walk the publication's page list. Pages compare by label alone. A page counts as available only
 * when the file for its download unit exists. calculateUrl turns the chosen url into an address on
 * the local HTTP server.
 */
package com.norroto.json;

import com.norroto.NorrotoContext;
import com.norroto.server.HttpServer;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Page implements Serializable {
    /**
     * Id of the downloaded unit holding the page's files; used for the availability check and the
     * local server path.
     */
    private String downloadUnit;
    private String label;
    private int pageIndex;
    private String url;
    private String section;
    private PublicationJson publication;
    /**
     * Urls that apply under a given profile; init always sets a list, empty when the JSON has
     * none, and getUrl iterates it without a null check.
     */
    private List<PageProfile> profiles;

    public String getDownloadUnit() {
        return downloadUnit;
    }

    public void setDownloadUnit(String downloadUnit) {
        this.downloadUnit = downloadUnit;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    /**
     * Falls back to the base url unless a profile entry matches the publication's current profile;
     * with several matches the last one wins. A profile entry without a "profile" key never
     * matches.
     */
    public String getUrl() {
        String urlToLoad = this.url;
        for(PageProfile pageProfile : this.profiles) {
            if(this.publication.getProfile().equals(pageProfile.getProfile())) {
                urlToLoad = pageProfile.getUrl();
            }
        }
        return urlToLoad;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String calculateUrl() {
        return "http://127.0.0.1:" + HttpServer.getPort() + "/file/" + this.getDownloadUnit() + "/" + this.getUrl();
    }

    /**
     * Requires "pages", and in each entry "downloadUnit", "pageIndex" and "label". A missing one
     * throws JSONException out of the loop. "url" and "section" stay null when absent. For a
     * profile entry lacking "url" or "profile", that setter is skipped.
     */
    public static List<Page> init(JSONObject obj, PublicationJson publicationJson) throws JSONException {
        List<Page> pages = new ArrayList<Page>();
        JSONArray list = obj.getJSONArray("pages");
        for(int i = 0; i < list.length(); i++) {
            Page page = new Page();
            JSONObject o = list.getJSONObject(i);
            List<PageProfile> profileList = new ArrayList<PageProfile>();
            String downloadUnit = o.getString("downloadUnit");
            int pageIndex = o.getInt("pageIndex");
            String label = o.getString("label");
            String url = null;
            String section = null;
            if(o.has("url")) {
                url = o.getString("url");
            }
            if(o.has("section")) {
                section = o.getString("section");
            }
            if(o.has("profiles")) {
                JSONArray profiles = o.getJSONArray("profiles");
                for(int j = 0; j < profiles.length(); j++) {
                    // The cast assumes every element of "profiles" is a JSON object; any other
                    // element throws ClassCastException.
                    JSONObject oProfile = (JSONObject) profiles.get(j);
                    PageProfile pageProfile = new PageProfile();
                    if(oProfile.has("url")) {
                        pageProfile.setUrl(oProfile.getString("url"));
                    }
                    if(oProfile.has("profile")) {
                        pageProfile.setProfile(oProfile.getString("profile"));
                    }
                    profileList.add(pageProfile);
                }
            }
            page.setDownloadUnit(downloadUnit);
            page.setPageIndex(pageIndex);
            page.setLabel(label);
            page.setUrl(url);
            page.setPublication(publicationJson);
            page.setSection(section);
            page.setProfiles(profileList);
            pages.add(page);
        }

        return pages;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public List<PageProfile> getProfiles() {
        return profiles;
    }

    public void setProfiles(List<PageProfile> profiles) {
        this.profiles = profiles;
    }

    /**
     * Checked on every call and based on the download unit alone, so pages sharing a unit give the
     * same answer at the same moment.
     */
    public boolean isAvailable() {
        return new File(NorrotoContext.getFilePath(this.getDownloadUnit())).exists();
    }

    /**
     * Goes through equals, so a page with the same label as the first page also counts as first.
     * An empty page list throws IndexOutOfBoundsException.
     */
    public boolean isFirst() {
        return publication.getPages().get(0).equals(this);
    }

    @Override
    public boolean equals(java.lang.Object o) {
        if(o == null || this.getClass() != o.getClass()) {
            return false;
        }
        Page comparisonPage = (Page) o;
        return this.getLabel().equals(comparisonPage.getLabel());
    }

    public boolean isLast() {
        return publication.getPages().get(publication.getPages().size() - 1).equals(this);
    }

    /**
     * Scans in list order, not index order. Returns the first available page whose index is higher
     * and whose label differs, so pages sharing this label are skipped; null when none qualifies.
     * E.g. with this at index 4 "7", then 5 "8" and 6 "8", index 5 is returned if its unit exists.
     */
    public Page next() {
        List<Page> pages = publication.getPages();
        for(int i = 0; i < pages.size(); i++) {
            Page page = pages.get(i);
            if(page.getPageIndex() > this.pageIndex && !page.getLabel().equals(this.getLabel()) && pages.get(i).isAvailable()) {
               return pages.get(i);
            }
        }
        return null;
    }

    public Page previous() {
        List<Page> pages = publication.getPages();
        // Scans backwards for the last page in the list that is available, has a lower index and
        // has a different label. If the page just before it has the same label and is available,
        // that one is returned, so a label shared by two neighbours leads to the first of them.
        // E.g. 1 "a", 2 "b", 3 "b", 4 "c" from 4: index 3 matches, index 2 shares "b", and index 2
        // is returned.
        for(int i = pages.size()- 1; i >= 0; i--) {
            Page page = pages.get(i);
            if(page.getPageIndex() < this.pageIndex && !page.getLabel().equals(this.getLabel()) && pages.get(i).isAvailable()) {
                if(i > 0) {
                    if (pages.get(i-1).getLabel().equals(page.getLabel()) && pages.get(i - 1).isAvailable()) {
                        return pages.get(i - 1);
                    }
                }
                return pages.get(i);
            }
        }
        return null;
    }

    public PublicationJson getPublication() {
        return publication;
    }

    public void setPublication(PublicationJson publication) {
        this.publication = publication;
    }
}
