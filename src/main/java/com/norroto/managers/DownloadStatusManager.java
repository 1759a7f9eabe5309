/*
 * Adds download progress and status, taken from the stored DownloadUnit records, to a
 * publication's JSON. The public entry points load the publication and each of its units from
 * Realm as detached copies. They then write publication-level flags, byte counts and percentages
 * into the JSON's "downloadUnit" object, and annotate each direct child in its "downloadUnits"
 * array. The status of the unit whose id equals the publication id is passed on to the children,
 * so a child's displayed status can depend on it. Failures are printed, and the JSON is returned
 * as far as it was changed.
 */
package com.norroto.managers;

import com.norroto.NorrotoContext;
import com.norroto.entity.DownloadUnit;
import com.norroto.entity.Publication;
import com.norroto.entity.StringValue;

import io.realm.Realm;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadStatusManager {

    /**
     * Only JSON parsing can fail here, because the overload catches its own errors; on a parse
     * failure the caller gets its input string back unchanged.
     */
    public static String updatePublicationStatus(String publication) {
        try {
            return updatePublicationStatus(new JSONObject(publication));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return publication;
    }

    /**
     * Changes publicationJson in place and returns it serialized. It expects an "id" key and a
     * "downloadUnit" object that holds a "downloadUnits" array; if either is missing, the
     * exception is printed and the JSON is returned with whatever was written before the failure.
     */
    public static String updatePublicationStatus(JSONObject publicationJson) {
        try (Realm realm = Realm.getDefaultInstance()) {
            Publication publication = PublicationManager.getPublicationById(publicationJson.getString("id"));
            // copyFromRealm yields unmanaged copies, so later changes to these objects are not
            // written to the database.
            List<DownloadUnit> units = realm.copyFromRealm(realm.where(DownloadUnit.class).equalTo("publicationId", publication.getPublicationId()).findAll());
            JSONObject publicationDownloadUnits = publicationJson.getJSONObject("downloadUnit");
            // The returned status is the root unit's status, or UNLOADED when no unit has the
            // publication's own id.
            String status = updatePublicationStatus(publication, units, publicationDownloadUnits);
            JSONArray childrenArray = publicationDownloadUnits.getJSONArray("downloadUnits");
            // Only the direct children are annotated; units nested deeper in the JSON tree keep
            // their original fields.
            for (int i = 0; i < childrenArray.length(); i++) {
                updateDownloadUnitStatus(units, childrenArray.getJSONObject(i), status);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return publicationJson.toString();
    }

    /**
     * Makes one pass over every unit, collecting flags, byte totals and the newest request date,
     * then writes them all into publicationDownloadUnits. Only non-downloaded units requested by
     * the current user count as error, paused or pending.
     */
    private static String updatePublicationStatus(Publication publication, List<DownloadUnit> units, JSONObject publicationDownloadUnits) throws JSONException {
        String status = DownloadUnit.Status.UNLOADED.toString();
        // With no stored units, the publication reports unloaded and not completely downloaded.
        // Any stored unit reverses both values, and only a non-downloaded unit can change them
        // back.
        boolean hasUnloaded = true;
        boolean completelyDownloaded = false;
        if (units.size() > 0) {
            completelyDownloaded = true;
            hasUnloaded = false;
        }
        boolean hasDownloadRequest = false;
        long downloadRequest = 0;
        boolean isOutdated = false;
        boolean hasDownloads = false;
        boolean publicationDownloaded = false;
        long downloadedBytes = 0;
        long downloadedBytesExceptCurrent = 0;
        long totalBytes = 0;
        long totalBytesExceptCurrent = 0;
        boolean hasError = false;
        boolean hasPaused = false;
        boolean hasPending = false;

        for (DownloadUnit unit : units) {
            // The root unit supplies the status. Every other unit, whatever its status, adds its
            // size to the denominator of downloadUnitsPercentage.
            if (unit.getId().equals(publication.getPublicationId())) {
                status = unit.getStatus();
            } else {
                totalBytesExceptCurrent += unit.getSize();
            }
            if (!unit.getStatus().equals(DownloadUnit.Status.DOWNLOADED.toString())) {
                // A unit not requested by the current user counts as unloaded for them, even if it
                // is pending or downloaded for someone else's request.
                if (StringValue.isMemberOf(unit.getUsers(), NorrotoContext.getCurrentUserLogin())) {
                    if (unit.getStatus().equals(DownloadUnit.Status.ERROR.toString())) {
                        completelyDownloaded = false;
                        hasError = true;
                        hasDownloadRequest = true;
                        totalBytes += unit.getSize();
                        // Error and paused units count the bytes already fetched toward progress.
                        downloadedBytes += DownloadQueue.getResumedFileSize(unit);
                    } else if (unit.getStatus().equals(DownloadUnit.Status.PAUSED.toString())) {
                        completelyDownloaded = false;
                        hasPaused = true;
                        hasDownloadRequest = true;
                        totalBytes += unit.getSize();
                        downloadedBytes += DownloadQueue.getResumedFileSize(unit);
                    } else if (unit.getStatus().equals(DownloadUnit.Status.PENDING.toString())) {
                        completelyDownloaded = false;
                        hasPending = true;
                        hasDownloadRequest = true;
                        totalBytes += unit.getSize();
                        // A pending unit adds fetched bytes only while it is the unit currently
                        // being transferred.
                        if (DownloadQueue.isDownloadingDownloadUnit(unit.getId())) {
                            downloadedBytes += DownloadQueue.getCurrentDownloadSize();
                        }
                    } else if (unit.getStatus().equals(DownloadUnit.Status.UNLOADED.toString())) {
                        completelyDownloaded = false;
                        hasUnloaded = true;
                    } else {
                        completelyDownloaded = false;
                    }
                } else {
                    completelyDownloaded = false;
                    hasUnloaded = true;
                }
            } else {
                // Downloaded units count fully toward both totals, whichever user requested them.
                totalBytes += unit.getSize();
                downloadedBytes += unit.getSize();
                if (unit.getId().equals(publication.getPublicationId())) {
                    publicationDownloaded = true;
                } else {
                    // Downloaded children also feed the numerator of downloadUnitsPercentage,
                    // which counts children only.
                    hasDownloads = true;
                    hasDownloadRequest = true;
                    downloadedBytesExceptCurrent += unit.getSize();
                }
            }
            // Any unit of an older version makes the publication outdated.
            isOutdated = isOutdated || !unit.getPublicationVersionId().equals(publication.getNewestVersionId());
            // Keeps the latest download request date across all units.
            if (unit.getDownloadRequestDate() > downloadRequest) {
                downloadRequest = unit.getDownloadRequestDate();
            }
        }
        boolean isDownloading = DownloadQueue.isDownloadingPublication(publication.getPublicationId());
        double percentage = 0;
        // A zero total leaves the percentage at 0 instead of dividing by zero. For example, 30 of
        // 120 bytes gives 25.0.
        if (totalBytes > 0) {
            percentage = 100 * (double)downloadedBytes / totalBytes;
        }
        double totalPercentage = 0;
        if (totalBytesExceptCurrent > 0) {
            totalPercentage = 100 * (double)downloadedBytesExceptCurrent / totalBytesExceptCurrent;
        }
        publicationDownloadUnits.put("bytesDownloaded", downloadedBytes);
        // Rounds to two decimals: 33.3333 becomes 3333.33, rounds to 3333, and yields 33.33.
        publicationDownloadUnits.put("percentage", Math.round(percentage * 100.0) / 100.0);
        publicationDownloadUnits.put("downloadUnitsPercentage", Math.round(totalPercentage * 100.0) / 100.0);
        publicationDownloadUnits.put("status", status);
        // Reported true only when the root and at least one child unit are downloaded.
        publicationDownloadUnits.put("hasDownloads", hasDownloads && publicationDownloaded);
        publicationDownloadUnits.put("hasError", hasError);
        publicationDownloadUnits.put("hasPaused", hasPaused);
        publicationDownloadUnits.put("hasPending", hasPending);
        publicationDownloadUnits.put("hasUnloaded", hasUnloaded);
        publicationDownloadUnits.put("hasDownloadRequest", hasDownloadRequest);
        publicationDownloadUnits.put("completelyDownloaded", completelyDownloaded);
        publicationDownloadUnits.put("isOutdated", isOutdated);
        publicationDownloadUnits.put("isDownloading", isDownloading);
        publicationDownloadUnits.put("downloadRequest", downloadRequest);
        return status;
    }

    /**
     * Finds the child's stored unit by id with a linear search. It fills in percentage,
     * bytesDownloaded, status and, when the unit is found, size.
     */
    private static void updateDownloadUnitStatus(List<DownloadUnit> units, JSONObject downloadUnitJson, String publicationStatus) throws JSONException {
        DownloadUnit download = null;
        for (DownloadUnit unit: units) {
            if (unit.getId().equals(downloadUnitJson.getString("id"))) {
                download = unit;
                break;
            }
        }
        if (download != null) {
            if (download.getStatus().equals(DownloadUnit.Status.DOWNLOADED.toString())) {
                downloadUnitJson.put("percentage", 100);
                downloadUnitJson.put("bytesDownloaded", download.getSize());
                // A downloaded child is shown as PENDING until the root unit itself is DOWNLOADED.
                if (publicationStatus.equals(DownloadUnit.Status.DOWNLOADED.toString())) {
                    downloadUnitJson.put("status", download.getStatus());
                } else {
                    downloadUnitJson.put("status", DownloadUnit.Status.PENDING.toString());
                }
            } else {
                double downloadProgress = 0;
                if (DownloadQueue.isDownloadingDownloadUnit(download.getId())) {
                    // A zero size keeps progress at 0. For example, 512 of 2048 bytes gives 25.0.
                    if (download.getSize() > 0) {
                        downloadProgress =  (DownloadQueue.getCurrentDownloadSize() * 100.0 / download.getSize());
                    }
                    downloadUnitJson.put("percentage",  Math.round(downloadProgress * 100.0) / 100.0);
                    downloadUnitJson.put("isDownloading", true);
                    downloadUnitJson.put("bytesDownloaded", DownloadQueue.getCurrentDownloadSize());
                } else {
                    downloadUnitJson.put("percentage", 0);
                    downloadUnitJson.put("bytesDownloaded", 0);
                }
                // Non-downloaded children show their real status only to a user who requested
                // them; other users see UNLOADED.
                if (StringValue.isMemberOf(download.getUsers(), NorrotoContext.getCurrentUserLogin())) {
                    downloadUnitJson.put("status", download.getStatus());
                } else {
                    downloadUnitJson.put("status", DownloadUnit.Status.UNLOADED);
                }
            }
            downloadUnitJson.put("size", download.getSize());
        } else {
            // A child with no stored unit, for example before any download was requested, shows as
            // unloaded with no bytes.
            downloadUnitJson.put("percentage", 0);
            downloadUnitJson.put("bytesDownloaded", 0);
            downloadUnitJson.put("status", DownloadUnit.Status.UNLOADED);
        }
    }
}
