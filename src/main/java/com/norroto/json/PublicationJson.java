/*
 * Parses a publication's JSON document into its metadata, section tree, page list and media items,
 * then answers lookups and reading-state questions over them. The constructor hands itself to
 * Section.init and Page.init, so sections and pages can call back for the current profile or the
 * full page list. Reading state lives in preferences through Util: the current page index under
 * "currentPage-" plus the id, and the profile under "currentProfile-" plus the id. The current
 * download unit is in-memory state that callers must set before fromPageLabel can resolve labels
 * of a publication without pages.
 */
package com.norroto.json;

import android.util.Log;

import com.norroto.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PublicationJson implements Serializable {
    private static final String TAG = "PublicationJson";
    /**
     * Starts as true and changes only when the JSON carries "hasPages".
     */
    private boolean hasPages = true;
    private String publicationId;
    private String publicationVersionId;
    private String title;
    private String subtitle;
    private String thumbnail;
    private List<Page> pages = new ArrayList<Page>();
    private List<Section> sections = new ArrayList<Section>();
    private List<Object> objects = new ArrayList<Object>();
    private List<Section> flatSections = new ArrayList<Section>();
    private String type;
    private String currentDownloadUnitId;
    private String friendlyId;

    /**
     * Parsing stops at the first failure, and the exception is only printed, so a bad document
     * gives a half-filled object. E.g. a missing "title" leaves hasPages, subtitle, thumbnail,
     * pages and objects at their defaults, while sections and the ids read before it stay set.
     * Sections come first and never throw out, because Section.init catches its own errors.
     */
    public PublicationJson(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            this.sections = Section.init(this, null, obj, 1);
            this.publicationId = obj.getString("id");
            this.publicationVersionId = obj.getString("versionId");
            this.setFriendlyId(obj.getString("friendlyId"));
            this.title = obj.getString("title");
            if(obj.has("hasPages")) {
                this.hasPages = obj.getBoolean("hasPages");
            }
            if(obj.has("subtitle")) {
                this.subtitle = obj.getString("subtitle");
            }
            if(obj.has("cover")) {
                this.thumbnail = obj.getString("cover");
            }
            this.pages = Page.init(obj, this);
            this.objects = Object.init(obj);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public String getId() {
        return this.publicationId;
    }

    public String getPublicationVersionId() { return this.publicationVersionId; }

    public String getTitle() {
        return this.title;
    }

    public String getSubtitle() { return this.subtitle; }

    public String getThumbnail() {
        return this.thumbnail;
    }

    public List<Section> getSections() {
        return this.sections;
    }

    /**
     * Builds a new depth-first list on each call: each top-level section, followed by all of its
     * descendants, with parents before children.
     */
    public List<Section> getFlatSections() {
        List<Section> items = new ArrayList<Section>();
        for(final Section section:this.sections) {
            items.addAll(section.getAllSections());
        }
        return items;
    }

    public boolean hasPages() {
        return this.hasPages;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Finds the section that contains pageIndex: the deepest section that starts at or before it,
     * taken from the last sibling that still starts in time. Pass null to search from the
     * top-level sections. A section starting after pageIndex returns null at once. Sections
     * without "pageIndex" start at 0, so they always qualify.
     */
    public Section getPublicationPartForPage(int pageIndex, Section section) {
        Section part = null;
        if (section != null && section.getPage() > pageIndex) return null;
        List<Section> sections;
        if (section != null) {
            sections = section.getChildren();
        } else {
            sections = this.getSections();
        }

        // Siblings are taken to be in start-page order. The scan stops at the first child with no
        // match, or whose match starts before the current best. E.g. top sections at 1, 10 and 20
        // with pageIndex 15: the first two match in turn, the third returns null and ends the
        // loop, so the answer comes from the section at 10.
        for (int i = 0; i < sections.size(); i++) {
            Section childPart = getPublicationPartForPage(pageIndex, sections.get(i));
            if (childPart != null && part == null) {
                part = childPart;
            } else if (childPart != null && part != null) {
                if (childPart.getPage() >= part.getPage()) {
                    part = childPart;
                } else {
                    break;
                }
            } else {
                break;
            }
        }
        // If no child matched, the section itself is the answer when it starts in time; at the top
        // level the result can be null.
        if (part == null && section != null && section.getPage() <= pageIndex) {
            return section;
        } else {
            return part;
        }
    }

    public List<Page> getPages() {
        return this.pages;
    }

    /**
     * Stores only the page index; getCurrentPage maps it back to a Page.
     */
    public void setCurrentPage(Page page) {
        try {
            Util.persistIntPreference("currentPage-" + this.getId(), page.getPageIndex());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First page in list order with exactly this index, or null.
     */
    public Page fromPageIndex(int pageIndex) {
        for(Page page : this.getPages()) {
            if(page.getPageIndex() == pageIndex) return page;
        }
        return null;
    }

    /**
     * Takes a comma-separated list of requested labels and tries them in order, checking each
     * against every page before moving to the next. When the publication has pages, a page matches
     * if one of its own comma-separated labels equals the request exactly, e.g. "5" matches a page
     * labelled "4,5".
     */
    public Page fromPageLabel(String pageLabel) {
        if(pageLabel != null) {
            String[] pageLabels = pageLabel.split(",");
            for (String requestedLabel : pageLabels) {
                for (int i = 0; i < this.getPages().size(); i++) {
                    Page page = this.getPages().get(i);
                    // Without real pages, the label is read as a 1-based offset from the first
                    // page of the current download unit, e.g. "3" gives the page two after it. A
                    // non-numeric label throws NumberFormatException and a large one
                    // IndexOutOfBoundsException.
                    if(!this.hasPages()) {
                        if(page.getDownloadUnit().equals(this.getCurrentDownloadUnitId())){
                            return this.getPages().get(i + (Integer.parseInt(requestedLabel) - 1));
                        } else {
                            if(requestedLabel.equals(page.getLabel())) {
                                return page;
                            }
                        }
                    } else {
                        String[] labels = page.getLabel().split(",");
                        for (String label : labels) {
                            if (label.equals(requestedLabel)) {
                                return page;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * A stored 0 counts as unset and is replaced by the first page's index. The page with the
     * stored index is returned if it is available. If it is not, the first available page in the
     * list is returned instead. When no page has the index, or none is available, the first page
     * is returned even if unavailable. An empty list throws inside the try, which is logged, and
     * null comes back.
     */
    public Page getCurrentPage() {
        try {
            String currentPageKey = "currentPage-" + this.getId();
            int currentPageIndexFromSharedPreference = Util.getIntPreference(currentPageKey);
            if (currentPageIndexFromSharedPreference == 0) {
                currentPageIndexFromSharedPreference = this.pages.get(0).getPageIndex();
            }
            for (int i = 0; i < this.pages.size(); i++) {
                Page page = this.pages.get(i);
                if (page.getPageIndex() == currentPageIndexFromSharedPreference && page.isAvailable()) {
                    return page;
                } else if (page.getPageIndex() == currentPageIndexFromSharedPreference && !page.isAvailable()) {
                    for (int j = 0; j < this.pages.size(); j++) {
                        if (this.pages.get(j).isAvailable()) {
                            return this.pages.get(j);
                        }
                    }
                }
            }
            return this.pages.get(0);
        } catch(Exception e) {
            Log.e(TAG, "getCurrentPage: ", e);
        }
        return null;
    }

    public List<Object> getObjects() {
        return this.objects;
    }

    /**
     * Flips the saved profile rather than setting a fixed value: nothing saved or "prof" becomes
     * "alu", and anything else, such as "alu", becomes "prof".
     */
    public void updateLastAccessedProfile() {
        try {
            String currentProfileKey = "currentProfile-" + this.getId();
            String currentProfileIdFromSharedPreferences = Util.getStringPreference(currentProfileKey);
            String currentProfileThatHasToBeSaved = (currentProfileIdFromSharedPreferences == null || currentProfileIdFromSharedPreferences.equals("prof")) ? "alu" : "prof";
            Util.persistStringPreference(currentProfileKey, currentProfileThatHasToBeSaved);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the text after the last "/", e.g. "a/b/item7" gives "item7"; without a slash, or with
     * nothing after the last one, the whole url is used.
     */
    private String findOutItemId(String url) {
        String itemId = url;
        int itemIdIndex = url.lastIndexOf("/");
        if(itemIdIndex != -1 && itemIdIndex < url.length() - 1) {
            itemId = itemId.substring(itemIdIndex).replace("/", "");
        }
        return itemId;
    }
    /**
     * A page matches when it is in the given download unit and its url either equals the given url
     * or contains that url's last path segment. The first match in list order wins, e.g. "x/item7"
     * matches a page url "sec/item7.html".
     */
    public Page findPageByUrl(String url, String downloadUnitId) {
        String itemId = this.findOutItemId(url);
        for(Page page : this.getPages()) {
            if((page.getDownloadUnit().equals(downloadUnitId) && page.getUrl().equals(url)) || page.getDownloadUnit().equals(downloadUnitId) && page.getUrl().contains(itemId)) {
                return page;
            }
        }
        return null;
    }

    /**
     * Takes the first media item whose url equals objectUrl or contains its last path segment, and
     * returns the page at that item's page index. Returns null when no item matches or no page has
     * that index.
     */
    public Page findPageByObjectUrl(String objectUrl) {
        String itemId = this.findOutItemId(objectUrl);
        for(Object object:this.getObjects()) {
            if(object.getUrl().equals(objectUrl) || object.getUrl().contains(itemId)) {
                return this.fromPageIndex(object.getPage());
            }
        }
        return null;
    }

    /**
     * Returns "alu" when nothing is saved, after updateLastAccessedProfile has written "alu", and
     * also when reading throws.
     */
    public String getProfile() {
        try {
            String currentProfileKey = "currentProfile-" + this.getId();
            String profile = Util.getStringPreference(currentProfileKey);
            if(profile == null) {
                updateLastAccessedProfile();
                profile = "alu";
            }
            return profile;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return "alu";
    }

    /**
     * Never read from the JSON; null until a caller sets it.
     */
    public String getCurrentDownloadUnitId() {
        return currentDownloadUnitId;
    }

    public void setCurrentDownloadUnitId(String currentDownloadUnitId) {
        this.currentDownloadUnitId = currentDownloadUnitId;
    }

    public String getFriendlyId() {
        return friendlyId;
    }

    public void setFriendlyId(String friendlyId) {
        this.friendlyId = friendlyId;
    }
}
