/*
 * Builds and navigates a publication's table of contents as a tree. init reads nested "sections"
 * arrays into Section nodes, each linked to its parent and to the owning PublicationJson, which
 * keeps the top-level list. Navigation works on the preorder flattening of that tree:
 * getAllSections flattens one subtree and PublicationJson.getFlatSections joins them. next finds
 * the following section in that list, which lets isCurrent test whether the current page lies in
 * this section's range. getPath climbs parent links to build a breadcrumb string.
 */
package com.norroto.json;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class Section implements Serializable {
    private static final String TAG = "Section";
    /**
     * 1 for top-level sections and 2 for their children; init builds no deeper level.
     */
    private int level;
    private String id;
    private String title;
    private String subtitle;
    /**
     * null for a top-level section.
     */
    private Section parent;
    private List<String> profiles = new ArrayList<String>();
    private List<Section> children = new ArrayList<Section>();
    /**
     * Start page index, left at 0 when the JSON has no "pageIndex".
     */
    private int page;
    private PublicationJson publication;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public Section getParent() {
        return parent;
    }

    public void setParent(Section parent) {
        this.parent = parent;
    }

    public List<String> getProfiles() {
        return profiles;
    }

    public void setProfiles(List<String> profiles) {
        this.profiles = profiles;
    }

    /**
     * Recursive: called with level 1 and a null parent, it parses each entry of "sections", then
     * that entry's own "sections" one level down. From level 3 on the array is ignored, so nesting
     * below two levels is dropped. Jsoup strips HTML from titles and subtitles, keeping only the
     * text. An entry missing "title" or "id" throws, is logged, and keeps only the sections parsed
     * before it. Each level has its own catch, so a failure cuts only that level's list.
     */
    public static List<Section> init(PublicationJson publication,Section section, JSONObject json, int level) {
        List<Section> sections = new ArrayList<Section>();
        try {
            if(json.has("sections")) {
                if (level < 3) {
                    JSONArray list = json.getJSONArray("sections");
                    for(int i = 0; i < list.length(); i++) {
                        Section child = new Section();
                        child.setPublication(publication);
                        JSONObject o = (JSONObject) list.get(i);
                        String title = o.getString("title");
                        title = Jsoup.parse(title).text();
                        String subtitle = null;
                        if(o.has("subtitle")) {
                            subtitle = o.getString("subtitle");
                            subtitle = Jsoup.parse(subtitle).text();
                        }
                        String id = o.getString("id");
                        List<String> profiles = new ArrayList<String>();
                        if(o.has("profiles")) {
                            JSONArray profilesJsonArray = o.getJSONArray("profiles");
                            for(int j = 0; j < profilesJsonArray.length(); j++) {
                                profiles.add(profilesJsonArray.getString(j));
                            }
                        }
                        child.setTitle(title);
                        child.setSubtitle(subtitle);
                        if(o.has("pageIndex")) {
                            child.setPage(o.getInt("pageIndex"));
                        }
                        child.setId(id);
                        child.setLevel(level);
                        child.setParent(section);
                        child.setProfiles(profiles);
                        child.setChildren(Section.init(publication,child, o, level + 1));
                        sections.add(child);
                    }
                }
            }
        } catch(Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return sections;
    }

    public List<Section> getChildren() {
        return children;
    }

    public void setChildren(List<Section> children) {
        this.children = children;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * E.g. publication "Bio", section "Cells" and its child "Membrane" give "Bio >> Cells >>
     * Membrane" for the child.
     */
    public String getPath() {
        String path = this.getTitle();
        if(this.getParent() != null) {
            path = this.getParent().getPath() + " >> " + path;
        } else {
            path = this.getPublication().getTitle() + " >> " + path;
        }
        return path;
    }

    /**
     * Returns the section after this one in the flat preorder list, matched by id. Returns null
     * when this is the last one or its id is not found. The flat list is rebuilt on each call.
     */
    private Section next() {
        List<Section> sections = this.getPublication().getFlatSections();
        if(sections.get(sections.size() - 1).getId().equals(this.getId())) {
            return null;
        }

        for(int i = 0; i < sections.size(); i++) {
            if(sections.get(i).getId().equals(this.getId())) {
                return sections.get(i + 1);
            }
        }
        return null;
    }

    /**
     * True when the current page's index is at or after this section's start, and either no
     * section follows or the next one starts later. E.g. a section starting at 10, with the next
     * at 20: current page 15 gives true, page 20 gives false.
     */
    public boolean isCurrent() {
        Page currentPage = this.getPublication().getCurrentPage();
        return (currentPage.getPageIndex() >= this.getPage()) && next() == null ||
                ((currentPage.getPageIndex() >= this.getPage())  && (currentPage.getPageIndex() < this.next().getPage()));
    }

    /**
     * Preorder: this section first, then the whole subtree of each child in order.
     */
    public List<Section> getAllSections() {
        List<Section> sections = new ArrayList<Section>();
        sections.add(this);
        for(Section section:this.getChildren()) {
            sections.addAll(section.getAllSections());
        }
        return sections;
    }

    public PublicationJson getPublication() {
        return publication;
    }

    public void setPublication(PublicationJson publication) {
        this.publication = publication;
    }
}
