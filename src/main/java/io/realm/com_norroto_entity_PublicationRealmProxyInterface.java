/*
 * Declares the realmGet$ and realmSet$ pair for each stored field of a publication, through which
 * Realm reads and writes a managed object. Every field here is a String, including content,
 * searchContent and userProfiles.
 */
package io.realm;

public interface com_norroto_entity_PublicationRealmProxyInterface {
    public String realmGet$content();
    public String realmGet$friendlyId();
    public String realmGet$login();
    public String realmGet$newestVersionId();
    public String realmGet$publicationId();
    public String realmGet$searchContent();
    public String realmGet$title();
    public String realmGet$type();
    public String realmGet$userProfiles();
    public void realmSet$content(String content);
    public void realmSet$friendlyId(String friendlyId);
    public void realmSet$login(String login);
    public void realmSet$newestVersionId(String newestVersionId);
    public void realmSet$publicationId(String publicationId);
    public void realmSet$searchContent(String searchContent);
    public void realmSet$title(String title);
    public void realmSet$type(String type);
    public void realmSet$userProfiles(String userProfiles);
}
