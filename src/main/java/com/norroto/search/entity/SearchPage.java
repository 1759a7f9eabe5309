/*
 * A plain mutable holder: its fields are filled through setters after the no-argument constructor,
 * or copied from another page and then adjusted.
 */
package com.norroto.search.entity;

/**
 * One page of text extracted from a downloaded unit, ready to become a tb_publicationpage row.
 */
public class SearchPage {
    private String publication;
    private String fileId;
    private String downloadUnitId;
    private String sectionId;
    private String page;
    /**
     * Kept as an int next to the page string; it stays 0 until set.
     */
    private int pageIndex;
    /**
     * Null until set. The copy constructor carries it over, so a copy needs setProfile to belong
     * to a different profile.
     */
    private String profile;
    private String urlToPage;
    private String content;

    public SearchPage() {
    }

    /**
     * Copies every field, so a page can be duplicated for another profile.
     */
    public SearchPage(SearchPage other) {
        // Plain reference copies. Every field is a String or an int, so changing the copy through
        // a setter leaves the source untouched.
        this.publication = other.publication;
        this.fileId = other.fileId;
        this.downloadUnitId = other.downloadUnitId;
        this.sectionId = other.sectionId;
        this.page = other.page;
        this.pageIndex = other.pageIndex;
        this.profile = other.profile;
        this.urlToPage = other.urlToPage;
        this.content = other.content;
    }

    public String getPublication() {
        return publication;
    }

    public void setPublication(String publication) {
        this.publication = publication;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getDownloadUnitId() {
        return downloadUnitId;
    }

    public void setDownloadUnitId(String downloadUnitId) {
        this.downloadUnitId = downloadUnitId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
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

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public void setUrlToPage(String urlToPage) {
        this.urlToPage = urlToPage;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
