/*
 * Realm entity for one downloadable unit of a publication version, holding its ids, file id, size,
 * status, request date, order and the users tied to it. Each public getter and setter goes through
 * a realmGet$ or realmSet$ method. On a plain object these touch the fields below, while a
 * Realm-managed proxy overrides them to use the stored record, so the same calls work on both.
 */
package com.norroto.entity;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.com_norroto_entity_DownloadUnitRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class DownloadUnit extends RealmObject implements com_norroto_entity_DownloadUnitRealmProxyInterface {

    /**
     * The status field holds a String, so nothing here ties it to these states, and Status.valueOf
     * accepts only an exact constant name such as "PAUSED".
     */
    public enum Status {
        UNLOADED, PENDING, DOWNLOADED, ERROR, PAUSED
    }

    private String id;
    private String name;
    private String publicationId;
    private String publicationVersionId;
    private String fileId;
    private long size;
    private String status;
    private long downloadRequestDate;
    private int order;
    /**
     * Users are kept as StringValue wrappers rather than plain strings, and StringValue.isMemberOf
     * can test whether a given string is among them.
     */
    private RealmList<StringValue> users;

    public DownloadUnit() {
        // A plain new DownloadUnit() is not a proxy, so this runs only for instances Realm
        // creates, linking them to their Realm before any field access.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getId() {
        return realmGet$id();
    }

    public void setId(String id) {
        realmSet$id(id);
    }

    public String getName() {
        return realmGet$name();
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    public String getPublicationId() {
        return realmGet$publicationId();
    }

    public void setPublicationId(String publicationId) {
        realmSet$publicationId(publicationId);
    }

    public String getPublicationVersionId() {
        return realmGet$publicationVersionId();
    }

    public void setPublicationVersionId(String publicationVersionId) {
        realmSet$publicationVersionId(publicationVersionId);
    }

    public String getFileId() {
        return realmGet$fileId();
    }

    public void setFileId(String fileId) {
        realmSet$fileId(fileId);
    }

    public long getSize() {
        return realmGet$size();
    }

    public void setSize(long size) {
        realmSet$size(size);
    }

    public String getStatus() {
        return realmGet$status();
    }

    public void setStatus(String status) {
        realmSet$status(status);
    }

    public long getDownloadRequestDate() {
        return realmGet$downloadRequestDate();
    }

    public void setDownloadRequestDate(long downloadRequestDate) {
        realmSet$downloadRequestDate(downloadRequestDate);
    }

    public int getOrder() {
        return realmGet$order();
    }

    public void setOrder(int order) {
        realmSet$order(order);
    }

    /**
     * On an unmanaged object this returns the field itself, so changes to the returned list change
     * this object's list.
     */
    public RealmList<StringValue> getUsers() {
        return realmGet$users();
    }

    public void setUsers(RealmList<StringValue> users) {
        realmSet$users(users);
    }

    /**
     * From here down, the realmGet$ methods just return the fields, which are the storage used
     * when the object is not managed.
     */
    @Override
    public long realmGet$downloadRequestDate() {
        return downloadRequestDate;
    }

    @Override
    public String realmGet$fileId() {
        return fileId;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public int realmGet$order() {
        return order;
    }

    @Override
    public String realmGet$publicationId() {
        return publicationId;
    }

    @Override
    public String realmGet$publicationVersionId() {
        return publicationVersionId;
    }

    @Override
    public long realmGet$size() {
        return size;
    }

    @Override
    public String realmGet$status() {
        return status;
    }

    @Override
    public RealmList<StringValue> realmGet$users() {
        return users;
    }

    /**
     * The realmSet$ methods store values straight into the fields with no checks, so null strings
     * and lists are kept as given.
     */
    @Override
    public void realmSet$downloadRequestDate(long downloadRequestDate) {
        this.downloadRequestDate = downloadRequestDate;
    }

    @Override
    public void realmSet$fileId(String fileId) {
        this.fileId = fileId;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$order(int order) {
        this.order = order;
    }

    @Override
    public void realmSet$publicationId(String publicationId) {
        this.publicationId = publicationId;
    }

    @Override
    public void realmSet$publicationVersionId(String publicationVersionId) {
        this.publicationVersionId = publicationVersionId;
    }

    @Override
    public void realmSet$size(long size) {
        this.size = size;
    }

    @Override
    public void realmSet$status(String status) {
        this.status = status;
    }

    @Override
    public void realmSet$users(RealmList<StringValue> users) {
        this.users = users;
    }

}
