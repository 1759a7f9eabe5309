package com.norroto.search.entity;

import com.norroto.json.PublicationJson;

import java.io.Serializable;
import java.util.Map;

/**
 * One row of the search results: an occurrence found by FullTextSearch.findOccurrences, or a
 * summary row (noSearchItem) whose page field holds a message instead of a page label. Travels in
 * the "searchItem" extra of the viewer's search broadcasts.
 */
public class SearchItem implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized items readable after fields are added. Changing it
     * makes older serialized items fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String content;
    private String page;
    private int pageIndex;
    private int positionInPage;
    /**
     * Set for summary rows only. Those rows are not built from an occurrence map, so their
     * pageIndex and positionInPage stay 0.
     */
    private boolean noSearchItem;
    /**
     * Selection state only. The map constructor never sets it, so new items start unselected.
     */
    private boolean selected;
    private PublicationJson publication;

    public SearchItem() {
    }

    /**
     * Reads the occurrence map's "content", "page", "pageIndex" and "positionInPage" entries; a
     * missing or non-numeric index counts as 0.
     */
    public SearchItem(Map<String, String> occurrence, PublicationJson publication) {
        this.content = occurrence.get("content");
        this.page = occurrence.get("page");
        this.pageIndex = parseInt(occurrence.get("pageIndex"));
        this.positionInPage = parseInt(occurrence.get("positionInPage"));
        this.publication = publication;
    }

    /**
     * Trims before parsing, so " 12 " gives 12. A value like "12a" or one outside int range gives
     * 0, the same as a missing entry.
     */
    private static int parseInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPositionInPage() {
        return positionInPage;
    }

    public boolean isNoSearchItem() {
        return noSearchItem;
    }

    public void setNoSearchItem(boolean noSearchItem) {
        this.noSearchItem = noSearchItem;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public PublicationJson getPublication() {
        return publication;
    }

    public void setPublication(PublicationJson publication) {
        this.publication = publication;
    }
}
