/*
 * Declares one realmGet$ and realmSet$ pair for each stored field of a download unit, through
 * which Realm reads and writes a managed object's values. On a managed object, Realm accepts
 * writes only inside a write transaction, as DownloadTest opens with beginTransaction and
 * commitTransaction.
 */
package io.realm;

public interface com_norroto_entity_DownloadUnitRealmProxyInterface {
    public long realmGet$downloadRequestDate();
    public String realmGet$fileId();
    public String realmGet$id();
    public String realmGet$name();
    public int realmGet$order();
    public String realmGet$publicationId();
    public String realmGet$publicationVersionId();
    public long realmGet$size();
    public String realmGet$status();
    /**
     * Users are held as StringValue wrappers, so a login is looked up in them with
     * StringValue.isMemberOf.
     */
    public RealmList<com.norroto.entity.StringValue> realmGet$users();
    public void realmSet$downloadRequestDate(long downloadRequestDate);
    public void realmSet$fileId(String fileId);
    public void realmSet$id(String id);
    public void realmSet$name(String name);
    public void realmSet$order(int order);
    public void realmSet$publicationId(String publicationId);
    public void realmSet$publicationVersionId(String publicationVersionId);
    public void realmSet$size(long size);
    public void realmSet$status(String status);
    public void realmSet$users(RealmList<com.norroto.entity.StringValue> users);
}
