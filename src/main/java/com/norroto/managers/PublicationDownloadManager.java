/*
 * Manages the stored DownloadUnit records of publications. It builds a unit tree from a
 * publication's JSON, marks units for download by the current user, and pauses, resumes or removes
 * them. It also carries unit states over when a publication's version changes. Each mutating
 * method opens the default Realm and does its work inside one transaction; most then send a local
 * "refresh-publication" broadcast so listeners can reload. DownloadQueue is checked so that a
 * transfer in progress is cancelled before its unit changes. Detail requests prefer the downloaded
 * publication.json, merge some fields from the stored publication, and pass the result to
 * DownloadStatusManager for status annotation.
 */
package com.norroto.managers;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.ixvebex.cryptoapi.Crypto;
import br.com.ixvebex.cryptoapi.DecryptInputStream;

import com.norroto.NorrotoApplication;
import com.norroto.NorrotoContext;
import com.norroto.entity.DownloadUnit;
import com.norroto.entity.Publication;
import com.norroto.entity.StringValue;
import com.norroto.util.FileUtil;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicationDownloadManager {

    /**
     * A unit's local folder is located by its fileId, not by its own id.
     */
    private static File getFile(DownloadUnit unit) {
        return new File(NorrotoContext.getFilePath(unit.getFileId()));
    }

    public static String getPublicationDetailsByFriendlyId(String friendlyId) {
        return getPublicationDetails(PublicationManager.getPublicationByFriendlyId(friendlyId));
    }

    public static String getPublicationDetailsByPublicationId(String publicationId) {
        return getPublicationDetails(PublicationManager.getPublicationById(publicationId));
    }

    /**
     * Returns null for a null publication. It uses publication.json from the root unit's folder
     * when that file exists, decrypting it if Crypto reports it as encrypted. If there is no root
     * unit, no file, or any read or parse error, it falls back to the stored publication content.
     */
    public static String getPublicationDetails(Publication publication) {
        if (publication == null) {
            return null;
        }
        try (Realm realm = Realm.getDefaultInstance()) {
            DownloadUnit downloadUnit = realm.where(DownloadUnit.class).equalTo("id", publication.getPublicationId()).findFirst();
            if (downloadUnit != null) {
                File file = new File(getFile(downloadUnit), "publication.json");
                if (file.exists()) {
                    try (InputStream fileStream = new FileInputStream(file)) {
                        InputStream inputStream = fileStream;
                        Crypto crypto = new Crypto();
                        if (crypto.isEncrypted(file))
                            inputStream = new DecryptInputStream(inputStream, crypto);
                        JSONObject json = new JSONObject(IOUtils.toString(inputStream, "UTF-8"));
                        JSONObject publicationObject = new JSONObject(publication.getContent());
                        // The "files" list always comes from the stored publication and replaces
                        // the one in the downloaded file.
                        json.getJSONObject("downloadUnit").put("files", publicationObject.getJSONObject("downloadUnit").get("files"));
                        if (publicationObject.has("userProfiles"))
                            json.put("userProfiles", publicationObject.getJSONArray("userProfiles"));
                        // The stored cover is used only when the downloaded JSON has none.
                        if (!json.has("cover")) {
                            json.put("cover", publicationObject.getString("cover"));
                        }
                        return DownloadStatusManager.updatePublicationStatus(json);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return DownloadStatusManager.updatePublicationStatus(publication.getContent());
    }

    /**
     * The id may be a unit id or a publication id. The query matches the unit itself plus, for a
     * publication id, every unit belonging to that publication.
     */
    public static void removeDownloadUnit(String id) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.beginTransaction();
            String publicationId = null;
            for (DownloadUnit downloadUnit: realm.where(DownloadUnit.class).equalTo("id", id).or().equalTo("publicationId", id).findAll()) {
                if (StringValue.isMemberOf(downloadUnit.getUsers(), NorrotoContext.getCurrentUserLogin())) {
                    // Loops over a copy of the users list so that entries can be removed without
                    // disturbing the loop; every entry equal to the current login is removed.
                    for (StringValue user : new ArrayList<>(downloadUnit.getUsers())) {
                        if (user != null && NorrotoContext.getCurrentUserLogin().equals(user.getValue())) {
                            downloadUnit.getUsers().remove(user);
                        }
                    }
                }
                publicationId = downloadUnit.getPublicationId();
                // Errors while cancelling or deleting are printed and the loop moves on, so the
                // remaining units are still reset.
                try {
                    if (DownloadQueue.isDownloadingDownloadUnit(downloadUnit.getId())) {
                        DownloadQueue.cancelCurrentDownload();
                    }
                    downloadUnit.setStatus(DownloadUnit.Status.UNLOADED.toString());
                    FileUtil.deleteFolder(getFile(downloadUnit));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // publicationId comes from the last matched unit. If nothing matched, it stays null
            // and refreshPublication sends nothing.
            refreshPublication(publicationId);
            realm.commitTransaction();
        }
    }

    /**
     * Sets every matched unit to PAUSED, cancelling the running transfer if it belongs to one of
     * them. Users and files are left as they are.
     */
    public static void pauseDownloadUnit(String id) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.beginTransaction();
            String publicationId = null;
            for (DownloadUnit downloadUnit: realm.where(DownloadUnit.class).equalTo("id", id).or().equalTo("publicationId", id).findAll()) {
                publicationId = downloadUnit.getPublicationId();
                if (DownloadQueue.isDownloadingDownloadUnit(downloadUnit.getId())) {
                    DownloadQueue.cancelCurrentDownload();
                }
                downloadUnit.setStatus(DownloadUnit.Status.PAUSED.toString());
            }
            refreshPublication(publicationId);
            realm.commitTransaction();
        }
    }

    /**
     * Sets matched units to PENDING, also sets the root unit to PENDING unless it is already
     * downloaded, and then gives pending units fresh request dates.
     */
    public static void resumeDownloadUnit(String id) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.beginTransaction();
            String publicationId = null;
            for (DownloadUnit downloadUnit: realm.where(DownloadUnit.class).equalTo("id", id).or().equalTo("publicationId", id).findAll()) {
                publicationId = downloadUnit.getPublicationId();
                downloadUnit.setStatus(DownloadUnit.Status.PENDING.toString());
            }

            // If nothing matched, publicationId is null; the root lookup then finds nothing, and
            // no dates or broadcast follow.
            DownloadUnit publicationDownload = realm.where(DownloadUnit.class).equalTo("id", publicationId).findFirst();
            if (publicationDownload != null && !publicationDownload.getStatus().equals(DownloadUnit.Status.DOWNLOADED.toString())) {
                publicationDownload.setStatus(DownloadUnit.Status.PENDING.toString());
            }

            updatePublicationRequestDate(realm, publicationId);
            refreshPublication(publicationId);
            realm.commitTransaction();
        }
    }

    /**
     * Expects a unit with this id to exist and changes nothing but its status.
     */
    public static void updateDownloadUnitStatus(String id, DownloadUnit.Status status) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.beginTransaction();
            DownloadUnit downloadUnit = realm.where(DownloadUnit.class).equalTo("id", id).findFirst();
            downloadUnit.setStatus(status.toString());
            realm.commitTransaction();
        }
    }

    /**
     * Builds the unit tree first if it is absent, so the query can find the units. It then queues
     * every matched non-downloaded unit and the root unit as PENDING for the current user.
     */
    public static void downloadDownloadUnit(String id, String publicationId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.beginTransaction();
            persistDownloadUnitTree(realm, publicationId);
            for (DownloadUnit downloadUnit: realm.where(DownloadUnit.class).equalTo("id", id).or().equalTo("publicationId", id).findAll()) {
                if (!downloadUnit.getStatus().equals(DownloadUnit.Status.DOWNLOADED.toString())) {
                    downloadUnit.setStatus(DownloadUnit.Status.PENDING.toString());
                }
                if (!StringValue.isMemberOf(downloadUnit.getUsers(), NorrotoContext.getCurrentUserLogin())) {
                    downloadUnit.getUsers().add(new StringValue(NorrotoContext.getCurrentUserLogin()));
                }
            }

            DownloadUnit publicationDownload = realm.where(DownloadUnit.class).equalTo("id", publicationId).findFirst();
            if (publicationDownload != null && !publicationDownload.getStatus().equals(DownloadUnit.Status.DOWNLOADED.toString())) {
                publicationDownload.setStatus(DownloadUnit.Status.PENDING.toString());
            }
            if (publicationDownload != null && !StringValue.isMemberOf(publicationDownload.getUsers(), NorrotoContext.getCurrentUserLogin())) {
                publicationDownload.getUsers().add(new StringValue(NorrotoContext.getCurrentUserLogin()));
            }

            // Request dates are set inside the transaction; the refresh broadcast and the size
            // calculation run only after the commit.
            updatePublicationRequestDate(realm, publicationId);
            realm.commitTransaction();
            refreshPublication(publicationId);
            DownloadQueue.calcPublicationDownloadSize(publicationId);
        }
    }

    /**
     * Must run inside an open transaction. Only pending units of the publication get dates.
     * Children get the current time minus their order, and the root gets the current time plus
     * 500. For example, at time 1000, a child of order 0 gets 1000, order 2 gets 998, and the root
     * gets 1500.
     */
    public static void updatePublicationRequestDate(Realm realm, String publicationId) {
        for (DownloadUnit download: realm.where(DownloadUnit.class).equalTo("publicationId", publicationId).and().equalTo("status", DownloadUnit.Status.PENDING.toString()).findAll()) {
            if (!download.getId().equals(download.getPublicationId())) {
                download.setDownloadRequestDate(new Date().getTime() - download.getOrder());
            } else {
                download.setDownloadRequestDate(new Date().getTime() + 500);
            }
        }
    }

    /**
     * Cancels the publication's running transfer, saves and deletes its units, and rebuilds the
     * tree from the current publication content. Each old unit's state is then carried to the new
     * unit matched by id or name.
     */
    public static void updatePublicationVersion(String publicationId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.beginTransaction();
            if (DownloadQueue.isDownloadingPublication(publicationId)) {
                DownloadQueue.cancelCurrentDownload();
            }
            RealmResults<DownloadUnit> downloadUnits = realm.where(DownloadUnit.class).equalTo("publicationId", publicationId).findAll();
            // The copy is taken before deleteAllFromRealm, because the managed objects become
            // invalid once they are deleted.
            List<DownloadUnit> oldVersion = realm.copyFromRealm(downloadUnits);
            downloadUnits.deleteAllFromRealm();

            persistDownloadUnitTree(realm, publicationId);
            RealmResults<DownloadUnit> newUnits = realm.where(DownloadUnit.class).equalTo("publicationId", publicationId).findAll();
            // Without a new tree (publication missing or unreadable) the old units and their files
            // are kept.
            if (newUnits.isEmpty()) {
                // Cancelling the transaction rolls back the deletion, so the old records remain.
                realm.cancelTransaction();
                return;
            }
            for (DownloadUnit oldUnit: oldVersion) {
                File oldUnitFile = getFile(oldUnit);
                DownloadUnit newUnit = findFirstDownloadUnit(newUnits, oldUnit.getId(), oldUnit.getName());
                if (newUnit != null) {
                    // An old downloaded unit stays downloaded only if the new unit's folder
                    // already exists. Otherwise the old folder is deleted and the unit is queued
                    // again for the current user.
                    if (oldUnit.getStatus().equals(DownloadUnit.Status.DOWNLOADED.toString())) {
                        if (getFile(newUnit).exists()) {
                            newUnit.setStatus(DownloadUnit.Status.DOWNLOADED.toString());
                        } else {
                            if (oldUnitFile.exists()) {
                                FileUtil.deleteFolder(oldUnitFile);
                            }
                            newUnit.setStatus(DownloadUnit.Status.PENDING.toString());
                            if (!StringValue.isMemberOf(newUnit.getUsers(), NorrotoContext.getCurrentUserLogin())) {
                                newUnit.getUsers().add(new StringValue(NorrotoContext.getCurrentUserLogin()));
                            }
                        }
                    } else if (oldUnit.getStatus().equals(DownloadUnit.Status.ERROR.toString()) || oldUnit.getStatus().equals(DownloadUnit.Status.PENDING.toString())) {
                        newUnit.setStatus(DownloadUnit.Status.PENDING.toString());
                        if (!StringValue.isMemberOf(newUnit.getUsers(), NorrotoContext.getCurrentUserLogin())) {
                            newUnit.getUsers().add(new StringValue(NorrotoContext.getCurrentUserLogin()));
                        }
                    } else if (oldUnit.getStatus().equals(DownloadUnit.Status.PAUSED.toString())) {
                        newUnit.setStatus(DownloadUnit.Status.PAUSED.toString());
                    }
                } else {
                    // An old unit with no counterpart in the new tree loses its files.
                    if (oldUnitFile.exists()) {
                        FileUtil.deleteFolder(oldUnitFile);
                    }
                }
            }
            DownloadUnit publicationDownload = realm.where(DownloadUnit.class).equalTo("id", publicationId).findFirst();
            if (publicationDownload != null && !publicationDownload.getStatus().equals(DownloadUnit.Status.DOWNLOADED.toString())) {
                publicationDownload.setStatus(DownloadUnit.Status.PENDING.toString());
            }
            updatePublicationRequestDate(realm, publicationId);
            refreshPublication(publicationId);
            realm.commitTransaction();
            realm.refresh();
        }
    }

    /**
     * Matches on id first, then on title, returning the first hit in list order.
     */
    private static DownloadUnit findFirstDownloadUnit(List<DownloadUnit> downloadUnits, String id, String name) {
        // The unit's name is compared with the "title" value that persistDownloadUnit stored.
        for (DownloadUnit download: downloadUnits) {
            if (download.getId().equals(id)) {
                return download;
            }
        }
        for (DownloadUnit download: downloadUnits) {
            if (download.getName().equals(name)) {
                return download;
            }
        }
        return null;
    }

    /**
     * Must run inside an open transaction. Does nothing if the root unit exists. Otherwise it
     * creates the whole tree from the publication's "downloadUnit" JSON, with root order 500.
     * Errors, such as a missing publication, are printed and leave no tree.
     */
    public static void persistDownloadUnitTree(Realm realm, String publicationId) {
        try {
            DownloadUnit publicationDownload = realm.where(DownloadUnit.class).equalTo("id", publicationId).findFirst();
            if (publicationDownload == null) {
                Publication publication = PublicationManager.getPublicationById(publicationId);
                JSONObject rootDownloadUnitJson =  new JSONObject(publication.getContent()).getJSONObject("downloadUnit");
                persistDownloadUnit(realm, rootDownloadUnitJson, publicationId, publication.getNewestVersionId(), 500);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a unit for this JSON node, then recurses into its children. Each child's order is
     * its index among its siblings, starting at 0.
     */
    private static void persistDownloadUnit(Realm realm, JSONObject jsonObject, String publicationId, String publicationVersionId, int order) throws JSONException {
        DownloadUnit downloadUnit  = realm.createObject(DownloadUnit.class);
        downloadUnit.setId(jsonObject.getString("id"));
        downloadUnit.setName(jsonObject.getString("title"));
        downloadUnit.setPublicationId(publicationId);
        downloadUnit.setPublicationVersionId(publicationVersionId);
        downloadUnit.setStatus(DownloadUnit.Status.UNLOADED.toString());
        downloadUnit.setOrder(order);
        JSONArray fileArray = jsonObject.getJSONArray("files");
        // When a unit lists several files, the last file's id and size are the ones kept.
        for (int i = 0; i < fileArray.length(); i++) {
            JSONObject fileJson = fileArray.getJSONObject(i);
            downloadUnit.setFileId(fileJson.getString("id"));
            downloadUnit.setSize(fileJson.getLong("size"));
        }
        if (jsonObject.has("downloadUnits")) {
            JSONArray childrenArray = jsonObject.getJSONArray("downloadUnits");
            for (int i = 0; i < childrenArray.length(); i++) {
                persistDownloadUnit(realm, childrenArray.getJSONObject(i), publicationId, publicationVersionId, i);
            }
        }
    }

    public static void refreshPublication(String publicationId) {
        // A null id sends nothing.
        if (publicationId != null) {
            Intent intent = new Intent("refresh-publication");
            intent.putExtra("publicationId", publicationId);
            LocalBroadcastManager.getInstance(NorrotoApplication.getContext()).sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts one progress update locally, carrying the publication, the unit, the progress
     * value and both percentages as extras.
     */
    public static void notifyProgress(String publicationId, String downloadUnitId, long progress, double downloadUnitPerc, double publicationPerc) {
        Intent intent = new Intent("notify-progress");
        intent.putExtra("publicationId", publicationId);
        intent.putExtra("downloadUnitId", downloadUnitId);
        intent.putExtra("progress", progress);
        intent.putExtra("downloadUnitPerc", downloadUnitPerc);
        intent.putExtra("publicationPerc", publicationPerc);
        LocalBroadcastManager.getInstance(NorrotoApplication.getContext()).sendBroadcast(intent);
    }
}
