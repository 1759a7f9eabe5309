/*
 * Realm entity for a publication, holding its id, title, friendly id, login, newest version id,
 * content, search content, type and user profiles, all as strings. Each getter and setter
 * delegates to a realmGet$ or realmSet$ method, which reads or writes the private field unless a
 * Realm proxy overrides it. Several fields share names with columns of the tb_publication_summary
 * table that NorrotoDatabase creates.
 */
package com.norroto.entity;

import io.realm.RealmObject;
import io.realm.com_norroto_entity_PublicationRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class Publication extends RealmObject implements Cloneable, com_norroto_entity_PublicationRealmProxyInterface {
    private String publicationId;
    private String title;
    private String friendlyId;
    private String login;
    /**
     * Only the newest version id is kept here, while DownloadUnit records both a publication id
     * and a version id.
     */
    private String newestVersionId;
    private String searchContent;
    private String content;
    private String type;
    /**
     * This is a single string, unlike the list of StringValue users on DownloadUnit, and no format
     * is enforced here.
     */
    private String userProfiles;

    public Publication() {
        // This runs only for Realm-created proxy instances; a direct new Publication() skips it
        // and stays unmanaged.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getLogin() {
        return realmGet$login();
    }

    public void setLogin(String login) {
        realmSet$login(login);
    }

    public String getFriendlyId() {
        return realmGet$friendlyId();
    }

    public void setFriendlyId(String friendlyId) {
        realmSet$friendlyId(friendlyId);
    }

    public String getPublicationId() {
        return realmGet$publicationId();
    }

    public void setPublicationId(String publicationId) {
        realmSet$publicationId(publicationId);
    }

    public String getTitle() {
        return realmGet$title();
    }

    public void setTitle(String title) {
        realmSet$title(title);
    }

    /**
     * searchContent and content are separate fields with independent setters, so setting one does
     * not update the other.
     */
    public String getSearchContent() {
        return realmGet$searchContent();
    }

    public void setSearchContent(String searchContent) {
        realmSet$searchContent(searchContent);
    }

    public String getContent() {
        return realmGet$content();
    }

    public void setContent(String content) {
        realmSet$content(content);
    }

    public String getNewestVersionId() {
        return realmGet$newestVersionId();
    }

    public void setNewestVersionId(String newestVersionId) {
        realmSet$newestVersionId(newestVersionId);
    }

    public String getType() {
        return realmGet$type();
    }

    public void setType(String type) {
        realmSet$type(type);
    }

    public String getUserProfiles() {
        return realmGet$userProfiles();
    }

    public void setUserProfiles(String userProfiles) {
        realmSet$userProfiles(userProfiles);
    }

    /**
     * These getters return the raw fields, which stay null until set on an unmanaged object.
     */
    @Override
    public String realmGet$content() {
        return content;
    }

    @Override
    public String realmGet$friendlyId() {
        return friendlyId;
    }

    @Override
    public String realmGet$login() {
        return login;
    }

    @Override
    public String realmGet$newestVersionId() {
        return newestVersionId;
    }

    @Override
    public String realmGet$publicationId() {
        return publicationId;
    }

    @Override
    public String realmGet$searchContent() {
        return searchContent;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public String realmGet$type() {
        return type;
    }

    @Override
    public String realmGet$userProfiles() {
        return userProfiles;
    }

    /**
     * These setters assign the value without validation or trimming.
     */
    @Override
    public void realmSet$content(String content) {
        this.content = content;
    }

    @Override
    public void realmSet$friendlyId(String friendlyId) {
        this.friendlyId = friendlyId;
    }

    @Override
    public void realmSet$login(String login) {
        this.login = login;
    }

    @Override
    public void realmSet$newestVersionId(String newestVersionId) {
        this.newestVersionId = newestVersionId;
    }

    @Override
    public void realmSet$publicationId(String publicationId) {
        this.publicationId = publicationId;
    }

    @Override
    public void realmSet$searchContent(String searchContent) {
        this.searchContent = searchContent;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }

    @Override
    public void realmSet$type(String type) {
        this.type = type;
    }

    @Override
    public void realmSet$userProfiles(String userProfiles) {
        this.userProfiles = userProfiles;
    }
}
