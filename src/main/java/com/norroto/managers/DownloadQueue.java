/*
 * Runs a background worker that keeps taking the most recently requested pending DownloadUnit for
 * the logged-in user from Realm. It fetches that unit's file over HTTP into a ".tmp" file in the
 * app's files directory, resuming with a Range header when a partial file exists. It then unpacks
 * or moves the file to its target path, indexes it for search, marks it DOWNLOADED and encrypts
 * the result. Static fields hold the state of the one in-flight download, so other threads can
 * query it or cancel it through cancelCurrentDownload, whose paused flag stops a broken transfer
 * from being marked ERROR. simpleDownload is a separate synchronous path for one asset that
 * touches none of that state.
 */
package com.norroto.managers;

import android.content.Context;
import android.util.Log;

import br.com.ixvebex.cryptoapi.Crypto;
import br.com.ixvebex.cryptoapi.DecryptInputStream;

import com.norroto.NorrotoApplication;
import com.norroto.NorrotoContext;
import com.norroto.entity.DownloadUnit;
import com.norroto.entity.Publication;
import com.norroto.search.FullTextSearch;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.http.conn.ConnectTimeoutException;

public class DownloadQueue implements Runnable {

    private static final String TAG = DownloadQueue.class.getName();
    /**
     * Used as the stream buffer size and read chunk size, and also sets the progress-report
     * threshold in downloadFile.
     */
    private static final int BUFFER_SIZE = 1024 * 1024; // 1 MB

    /**
     * Connection of the queued download, kept static so cancelCurrentDownload on another thread
     * can disconnect it; run sets it back to null after each iteration.
     */
    private static HttpURLConnection httpURLConnection;
    /**
     * Detached copy of the unit being processed, or null while idle; the isDownloading checks and
     * calcPublicationDownloadSize read it.
     */
    private static DownloadUnit currentDownloadUnit;
    /**
     * Bytes of the current unit, including any prefix already on disk from an earlier partial
     * attempt.
     */
    private static long currentDownloadSize;
    /**
     * Publication-wide counters, seeded by calcPublicationDownloadSize and then increased by
     * downloadFile as bytes arrive.
     */
    private static long currentPublicationDownloadSize;
    private static long currentPublicationTotalSize;
    /**
     * Volatile because cancelCurrentDownload writes it from a caller thread while the worker reads
     * it; run resets it to false before each unit.
     */
    private static volatile boolean paused;

    /**
     * Each call starts another worker thread running the loop in run, and every such thread uses
     * the same static state.
     */
    public static void start() {
        DownloadQueue queue = new DownloadQueue();
        Thread queueThread = new Thread(queue);
        queueThread.start();
    }

    public static void cancelCurrentDownload() {
        // Set before disconnecting, so that when the worker's read stops or throws, downloadFile
        // treats it as a pause and keeps the unit's status and its partial .tmp file for a later
        // resume.
        paused = true;
        if (httpURLConnection != null) {
            httpURLConnection.disconnect();
        }
    }

    public static boolean isDownloadingDownloadUnit(String downloadUnitId) {
        // Compares against the detached copy, so it answers false whenever the worker is idle
        // between units.
        return currentDownloadUnit != null && downloadUnitId.equals(currentDownloadUnit.getId());
    }

    public static boolean isDownloadingPublication(String publicationId) {
        return currentDownloadUnit != null && publicationId.equals(currentDownloadUnit.getPublicationId());
    }

    public static long getResumedFileSize(DownloadUnit downloadUnit) {
        // Same .tmp naming as downloadFile, so this reports how many bytes a resume would skip, or
        // 0 when nothing was saved.
        File downloadedFile = new File(NorrotoApplication.getContext().getApplicationInfo().dataDir + "/files/" + downloadUnit.getId() + ".tmp");
        if (downloadedFile.exists()) {
            return downloadedFile.length();
        }

        return 0;
    }

    public static long getCurrentDownloadSize() {
        return currentDownloadSize;
    }

    /**
     * Synchronized on the class, so concurrent calls run one at a time; any old .tmp is discarded
     * so the asset always downloads from the start, and all failures are only logged.
     */
    public static synchronized void simpleDownload(String assetId) {

        BufferedOutputStream out = null;
        BufferedInputStream in = null;
        HttpURLConnection myConnection = null;
        File outFile = new File(NorrotoContext.getFilePath(assetId));
        File tempFile = new File(NorrotoApplication.getContext().getApplicationInfo().dataDir + "/files/" + assetId + ".tmp");

        try {
            URL url = new URL(NorrotoContext.getWebsiteUrl("/br/com/ixvebex/publicationframework/provisioning/provisioningfiledownload.jsp?fileId=" + assetId));
            myConnection = (HttpURLConnection) url.openConnection();

            FileOutputStream fo;

            // Both branches open the file in private mode, which starts it empty, so no earlier
            // partial data is kept.
            if (!tempFile.exists()) {
                tempFile.getParentFile().mkdirs();
                fo = NorrotoApplication.getContext().openFileOutput(tempFile.getName(), Context.MODE_PRIVATE);
            } else {
                tempFile.delete();
                fo = NorrotoApplication.getContext().openFileOutput(tempFile.getName(), Context.MODE_PRIVATE);
            }

            // A status other than 200 closes and deletes the temporary file and leaves the target
            // untouched.
            if (myConnection.getResponseCode() == 200) {
                in = new BufferedInputStream(myConnection.getInputStream(), BUFFER_SIZE);

                byte[] buffer = new byte[BUFFER_SIZE];

                int read;

                try (BufferedOutputStream bo = new BufferedOutputStream(fo, BUFFER_SIZE)) {
                    out = bo;
                    while ((read = in.read(buffer, 0, BUFFER_SIZE)) > 0) {
                        if (Thread.interrupted()) {
                            Log.d(TAG, "Download thread interrupted");
                            throw new InterruptedException();
                        }
                        out.write(buffer, 0, read);
                    }
                    Log.d(TAG, "Downloaded file " + tempFile.getAbsolutePath());
                    out.flush();
                } finally {
                    myConnection.disconnect();
                }

                String contentType = myConnection.getHeaderField("Content-Type");

                // A zip body is unpacked into a folder at the target path; any other body is moved
                // there as a single file.
                if (isZipFile(contentType)) {
                    inflateZipFile(tempFile, outFile.getAbsolutePath());
                } else {
                    outFile.getParentFile().mkdirs();
                    FileUtils.moveFile(tempFile, outFile);
                }

            } else {
                fo.close();
                tempFile.delete();
            }

        } catch (ConnectTimeoutException e) {
            Log.i(TAG, "Connection Timeout downloading file" + outFile.getName() + ": " + e.getMessage());
        } catch (Exception e) {
            Log.i(TAG, "Error downloading file:" + tempFile.getName() + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void run() {

        // The low priority and fixed name mark this as the background queue thread.
        Thread.currentThread().setName("DownloadQueue");
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        while (!Thread.interrupted()) {
            try {

                // With no logged-in user, the queue polls every five seconds instead of querying
                // Realm.
                if (NorrotoContext.getCurrentUserLogin() == null) {
                    Log.d(TAG, "Login is NULL.");
                    Thread.sleep(5000);
                    continue;
                    //FIXME - Fix the entire logic of downloadQueue to work with no User data
                }

                DownloadUnit downloadUnit;
                try (final Realm realm = Realm.getDefaultInstance()) {

                    // Sorting by request date in descending order makes the most recently
                    // requested pending unit go first.
                    RealmResults<DownloadUnit> results = realm.where(DownloadUnit.class).equalTo("status", DownloadUnit.Status.PENDING.toString()).and().equalTo("users.value", NorrotoContext.getCurrentUserLogin()).sort("downloadRequestDate", Sort.DESCENDING).findAll();
                    downloadUnit = results.size() > 0 ? results.get(0) : null;

                    if (downloadUnit != null) {
                        // Cleared here so a cancel of the previous unit does not carry over to
                        // this one.
                        paused = false;
                        // A detached copy is kept because the static field is read by other
                        // threads after this Realm instance is closed.
                        currentDownloadUnit = realm.copyFromRealm(downloadUnit);
                        currentDownloadSize = 0;
                        // Must come after currentDownloadUnit is set, because
                        // calcPublicationDownloadSize only does its work when the publication ID
                        // matches the current unit.
                        calcPublicationDownloadSize(downloadUnit.getPublicationId());
                        PublicationDownloadManager.refreshPublication(downloadUnit.getPublicationId());
                        downloadFile(downloadUnit);
                        PublicationDownloadManager.refreshPublication(downloadUnit.getPublicationId());
                    } else {
                        Thread.sleep(5000);
                    }

                    // Reset after every iteration, whether a unit was processed or not, so the
                    // status queries report idle.
                    currentDownloadUnit = null;
                    currentDownloadSize = 0;
                    currentPublicationDownloadSize = 0;

                }

            } catch (InterruptedException ex) {
                Log.e(TAG, "Thread interrupted. Download will be interrupted.", ex);
                // The interrupt flag is set again so the while condition sees it and the loop
                // ends.
                Thread.currentThread().interrupt();
            } catch (Throwable throwable) {
                Log.e(TAG, "Throwable not handled by source QueueConsumer.", throwable);
            } finally {
                // When paused, cancelCurrentDownload has already disconnected; nulling the field
                // stops a later cancel from reaching this connection.
                if (httpURLConnection != null && !paused) {
                    httpURLConnection.disconnect();
                }
                httpURLConnection = null;
            }
        }
    }

    /**
     * Expects the managed unit from run's open Realm instance; a unit whose id equals its
     * publicationId is the publication's own unit and skips the publication error check.
     */
    private void downloadFile(DownloadUnit downloadUnit) {

        BufferedOutputStream out = null;
        File outFile;
        try {

            outFile = new File(NorrotoContext.getFilePath(downloadUnit.getFileId()));
            File finalPath = new File(outFile.getCanonicalPath());

            // A download unit whose publication is already in error is marked as error and skipped
            if (!downloadUnit.getPublicationId().equals(downloadUnit.getId())) {
                try (final Realm innerRealm = Realm.getDefaultInstance()) {
                    DownloadUnit publicationDownload = innerRealm.where(DownloadUnit.class).equalTo("id", downloadUnit.getPublicationId()).findFirst();
                    if(DownloadUnit.Status.ERROR.toString().equals(publicationDownload.getStatus())) {
                        innerRealm.beginTransaction();
                        downloadUnit.setStatus(DownloadUnit.Status.ERROR.toString());
                        innerRealm.commitTransaction();
                        innerRealm.refresh();

                            return;

                    }
                }
            }

            // Same download endpoint as simpleDownload, keyed by the unit's fileId.
            URL url = new URL(NorrotoContext.getWebsiteUrl("/br/com/ixvebex/publicationframework/provisioning/provisioningfiledownload.jsp?fileId=" + downloadUnit.getFileId()));

            httpURLConnection = (HttpURLConnection) url.openConnection();
            // A read that stalls for more than 20 seconds throws and reaches the generic catch,
            // which marks the unit ERROR unless it was paused.
            httpURLConnection.setConnectTimeout(20000);
            httpURLConnection.setReadTimeout(20000);
            httpURLConnection.setRequestMethod("GET");

            BufferedInputStream in;
            FileOutputStream fo;

            File tempFile = new File(NorrotoApplication.getContext().getApplicationInfo().dataDir + "/files/" + downloadUnit.getId() + ".tmp");
            if (!tempFile.exists()) {
                tempFile.getParentFile().mkdirs();
                fo = NorrotoApplication.getContext().openFileOutput(tempFile.getName(), Context.MODE_PRIVATE);
            } else {
                // Resume download
                httpURLConnection.addRequestProperty("Range", "bytes=" + tempFile.length() + "-");
                // The counters are credited with the bytes already on disk, and the file is opened
                // for appending; for example, a 3145728-byte .tmp sends "bytes=3145728-" and both
                // counters start at 3145728.
                currentDownloadSize += tempFile.length();
                currentPublicationDownloadSize += tempFile.length();
                fo = NorrotoApplication.getContext().openFileOutput(tempFile.getName(), Context.MODE_APPEND);
            }

            httpURLConnection.connect();

            int responseCode = httpURLConnection.getResponseCode();

            // On 401 the user is logged in again and the unit's status is left unchanged here, so
            // a later poll can pick it up again while it is still pending.
            if (responseCode == 401) {
                fo.close();
                AuthenticationManager.login(NorrotoContext.getCurrentUserLogin(), NorrotoContext.getCurrentUserPassword());
            }else if (responseCode == 200 || responseCode == 206) {

                // A 200 carries the whole file, also when a Range was asked: the partial prefix is
                // dropped so the body is not appended to it.
                if (responseCode == 200) {
                    // Takes back the resume credit before the file is emptied; for example, with a
                    // 3145728-byte prefix both counters go back down by 3145728.
                    currentDownloadSize -= tempFile.length();
                    currentPublicationDownloadSize -= tempFile.length();
                    fo.getChannel().truncate(0);
                }

                // For a 206 response this is the length of the remaining range only, so it is
                // compared with the bytes read in this response; a missing header makes parseLong
                // throw and the unit is marked ERROR.
                long fileSize = Long.parseLong(httpURLConnection.getHeaderField("Content-Length"));
                long bytesRead = 0;
                long currentPartFileSize = 0;

                in = new BufferedInputStream(httpURLConnection.getInputStream(), BUFFER_SIZE);

                byte[] buffer = new byte[BUFFER_SIZE];

                int read;

                try (BufferedOutputStream bo = new BufferedOutputStream(fo, BUFFER_SIZE)) {
                    out = bo;
                    while ((read = in.read(buffer, 0, BUFFER_SIZE)) > 0) {
                        if (Thread.interrupted()) {
                            Log.d(TAG, "Download thread interrupted");
                            throw new InterruptedException();
                        }
                        out.write(buffer, 0, read);
                        bytesRead += read;
                        currentDownloadSize += read;
                        currentPublicationDownloadSize += read;
                        currentPartFileSize += read;

                        // Reports progress once more than 1048576 - 10240 = 1038336 bytes have
                        // arrived since the last report, and passes that byte count along.
                        if (currentPartFileSize > BUFFER_SIZE - 10240) {
                            // Percentages are rounded to two decimals; for example, 5242880 of
                            // 20971520 bytes gives 25.0, and 1234567 of 3000000 gives 41.15219,
                            // which is reported as 41.15.
                            double downloadUnitProgress = downloadUnit.getSize() !=0 ? (currentDownloadSize * 100.0) / downloadUnit.getSize() : 0;
                            double publicationProgress = downloadUnit.getSize() !=0 ? (currentPublicationDownloadSize * 100.0) / currentPublicationTotalSize : 0;
                            Log.i(TAG, "downloadFile: " + downloadUnitProgress);
                            PublicationDownloadManager.notifyProgress(downloadUnit.getPublicationId(), downloadUnit.getId(), currentPartFileSize, Math.round(downloadUnitProgress * 100.0) / 100.0, Math.round(publicationProgress * 100.0) / 100.0);
                            currentPartFileSize = 0;
                        }
                    }

                    // A short body that was not caused by a pause marks the unit ERROR, while the
                    // partial .tmp stays in place.
                    if (bytesRead != fileSize && !paused) {
                        PublicationDownloadManager.updateDownloadUnitStatus(downloadUnit.getId(), DownloadUnit.Status.ERROR);
                    }

                    Log.d(TAG, "Downloaded file " + tempFile.getAbsolutePath());
                    out.flush();
                }

                // Returning here leaves the .tmp on disk, so a later attempt resumes with a Range
                // request.
                if (bytesRead != fileSize) {
                    return;
                }

                if (finalPath.exists()) {
                    // Deletes by name only, within the app's private files directory.
                    NorrotoApplication.getContext().deleteFile(finalPath.getName());
                }

                String contentType = httpURLConnection.getHeaderField("Content-Type");

                if (isZipFile(contentType)) {
                    inflateZipFile(tempFile, finalPath.getAbsolutePath());

                    // Search indexing runs only for units other than the publication's own unit,
                    // and the publication type picks the indexer, with PDF as the fallback.
                    if (!downloadUnit.getId().equals(downloadUnit.getPublicationId())) {

                        Publication publication = PublicationManager.getPublicationById(downloadUnit.getPublicationId());

                        if ("MAKER".equals(publication.getType())) {
                            FullTextSearch.indexMaker(finalPath.getAbsolutePath(), downloadUnit.getPublicationId(), downloadUnit.getId());
                        } else if ("ESSIA".equals(publication.getType())) {
                            FullTextSearch.indexEssia(finalPath.getAbsolutePath(), downloadUnit.getPublicationId(), downloadUnit.getId());
                        } else {
                            FullTextSearch.indexPdf(finalPath.getAbsolutePath(), downloadUnit.getPublicationId(), downloadUnit.getId());
                        }
                    }

                    PublicationDownloadManager.updateDownloadUnitStatus(downloadUnit.getId(), DownloadUnit.Status.DOWNLOADED);
                } else {
                    finalPath.getParentFile().mkdirs();
                    FileUtils.moveFile(tempFile, finalPath);
                    PublicationDownloadManager.updateDownloadUnitStatus(downloadUnit.getId(), DownloadUnit.Status.DOWNLOADED);
                }

                // Runs on the final path after both the unzip and the move branch.
                new Crypto().encryptFolder(new File(finalPath.getAbsolutePath()));

            } else {
                // Any other status closes the output and marks the unit ERROR.
                fo.close();
                PublicationDownloadManager.updateDownloadUnitStatus(downloadUnit.getId(), DownloadUnit.Status.ERROR);
            }

        } catch (ConnectTimeoutException e) {
            Log.i(TAG, "Connection Timeout downloading file" + downloadUnit.getFileId() + ": " + e.getMessage());
            PublicationDownloadManager.updateDownloadUnitStatus(downloadUnit.getId(), DownloadUnit.Status.ERROR);
        } catch (InterruptedException e) {
            // The .tmp is kept and the interrupt flag is set again, so run's loop ends.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Exceptions while paused come from the disconnect in cancelCurrentDownload, so they
            // are ignored and the status is not changed.
            if (!paused) {
                Log.i(TAG, "Error downloading file:" + downloadUnit.getFileId() + ": " + e.getMessage(), e);
                PublicationDownloadManager.updateDownloadUnitStatus(downloadUnit.getId(), DownloadUnit.Status.ERROR);
            }
        }

    }

    private static boolean isZipFile(String contentType) {
        // Exact match only, so a header such as "application/zip; charset=binary" is treated as a
        // plain file.
        return contentType != null && contentType.toLowerCase().equals("application/zip");
    }

    private static void inflateZipFile(File inFile, String outFolderPath) throws IOException {

        File outFolder = new File(outFolderPath);
        // An existing folder makes this return without extracting anything and without deleting
        // the input file.
        if (outFolder.exists()) {
            return;
        }

        outFolder.mkdirs();

        FileInputStream inputStream = new FileInputStream(inFile);

        Crypto crypto = new Crypto();
        FilterInputStream is;
        // The input is decrypted while read when Crypto reports it as encrypted, and read as it is
        // otherwise.
        if (crypto.isEncrypted(inFile)) {
            is = new DecryptInputStream(inputStream, crypto);
        } else {
            is = new BufferedInputStream(inputStream, BUFFER_SIZE);
        }

        try (ZipInputStream zin = new ZipInputStream(is)) {
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {

                File destinationPath = new File(outFolderPath, ze.getName());

                String canonicalizedDestinationPath = destinationPath.getCanonicalPath();

                // Rejects entries whose canonical path falls outside the output folder.
                if (!canonicalizedDestinationPath.startsWith(outFolder.getCanonicalPath() + File.separator)) {
                    throw new RuntimeException();
                }

                if (ze.isDirectory()) {
                    if (!destinationPath.isDirectory()) {
                        destinationPath.mkdirs();
                    }
                } else {
                    if (!destinationPath.getParentFile().exists()) {
                        destinationPath.getParentFile().mkdirs();
                    }

                    try (OutputStream out = new FileOutputStream(destinationPath)) {
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int len;
                        // Reads until the current entry ends, which is signalled by -1.
                        while ((len = zin.read(buffer, 0, BUFFER_SIZE)) >= 0) {
                            out.write(buffer, 0, len);
                        }
                    }

                    zin.closeEntry();
                }
            }
        }

        // The source archive is deleted only after every entry has been written.
        inFile.delete();
    }

    /**
     * Sizes come only from the Realm records of the publication's units: DOWNLOADED units count
     * toward both totals, while PENDING, PAUSED and ERROR units count toward the total only. For
     * example, one 10 MB unit DOWNLOADED and one 30 MB unit PENDING give 40 MB total with 10 MB
     * done, which is 25%.
     */
    public static void calcPublicationDownloadSize(String publicationId) {
        // Does nothing unless the given publication belongs to the unit the worker is processing.
        if (currentDownloadUnit != null && publicationId.equals(currentDownloadUnit.getPublicationId())) {
            try (final Realm realm = Realm.getDefaultInstance()) {
                List<DownloadUnit> realmResults = realm.where(DownloadUnit.class)
                        .equalTo("publicationId", publicationId).findAll();

                currentPublicationTotalSize = 0;
                currentPublicationDownloadSize = 0;

                for (DownloadUnit downloadUnit:realmResults) {
                    if (downloadUnit.getStatus().equals(DownloadUnit.Status.DOWNLOADED.toString())) {
                        currentPublicationTotalSize += downloadUnit.getSize();
                        currentPublicationDownloadSize += downloadUnit.getSize();
                    } else if (downloadUnit.getStatus().equals(DownloadUnit.Status.PENDING.toString())
                            || downloadUnit.getStatus().equals(DownloadUnit.Status.PAUSED.toString())
                            || downloadUnit.getStatus().equals(DownloadUnit.Status.ERROR.toString())) {
                        currentPublicationTotalSize += downloadUnit.getSize();
                    }
                }

            }
        }
    }
}
