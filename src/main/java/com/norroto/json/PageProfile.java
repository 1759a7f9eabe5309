package com.norroto.json;

import java.io.Serializable;

/**
 * A profile-specific variant of a page: the url to load when the publication's current profile
 * (e.g. "alu" or "prof") equals profile.
 */
public class PageProfile implements Serializable {
    /**
     * Both fields are null until set, and nothing here requires either to be non-empty.
     */
    private String profile;
    private String url;

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
