/*
 * Answers device queries from page JavaScript: device id, local server port, network state, app
 * parameters as JSON, free storage and an OS version label. log writes each line to logcat under a
 * fixed tag. Once per diagnosis file path, it also starts two logcat processes that stream that
 * tag and the full log into files. exportDiagnosis zips whichever of those files exist and opens a
 * share chooser for the archive.
 */
package com.norroto.webview;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.norroto.NorrotoApplication;
import com.norroto.NorrotoContext;
import com.norroto.server.HttpServer;
import com.norroto.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.io.FileUtils;

public class NativeDeviceExtension {
    Context context;

    /**
     * Path of the diagnosis file that capture was last started for; it is static, so it holds
     * across instances, and it keeps repeat calls from starting more logcat processes.
     */
    private static String loggedToFile;

    public NativeDeviceExtension(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public String getDeviceId() {
      return NorrotoContext.getDeviceId();
    }
    @JavascriptInterface
    public String getServerPort() {
        return String.valueOf(HttpServer.getPort());
    }

    @JavascriptInterface
    public boolean isOnline() {
        return Util.isNetworkAvailable();
    }

    @JavascriptInterface
    public String getAppParameters() {
        Map<String, String> params = NorrotoContext.getAppParameters();
        return new Gson().toJson(params).toString();
    }

    @JavascriptInterface
    public void log(String text) throws IOException {
        Log.i("ModernaHealthCheck", text);

        File diagnosticTxtFile = new File(NorrotoContext.getFilePath("diagnosis.txt"));
        // Parent folders are created so logcat -f can open the files.
        diagnosticTxtFile.getParentFile().mkdirs();

        File fullLogTxtFile = new File(NorrotoContext.getFilePath("logfull.txt"));
        fullLogTxtFile.getParentFile().mkdirs();
        // Capture starts only when the target path differs from the last one; otherwise the call
        // only writes through Log.i.
        if (!diagnosticTxtFile.getAbsolutePath().equals(loggedToFile)) {
            // The first process writes only lines with the tag, filtered by -s; the second writes
            // the whole log. Both keep running after this method returns.
            Runtime.getRuntime().exec(new String[]{"logcat", "-f", diagnosticTxtFile.getAbsolutePath(), "-s", "ModernaHealthCheck"});
            Runtime.getRuntime().exec(new String[]{"logcat", "-f", fullLogTxtFile.getAbsolutePath()});
            loggedToFile = diagnosticTxtFile.getAbsolutePath();
        }
    }

    @JavascriptInterface
    public String getAvailableSpace() {
        StatFs stat = new StatFs(NorrotoContext.getFileFolder(false));
        // Both values are cast to long before multiplying, so the product cannot overflow int; for
        // example, 4096-byte blocks times 1,000,000 blocks is about 4.1e9, beyond int range.
        long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
        return formatSize(bytesAvailable);
    }

    @JavascriptInterface
    public void exportDiagnosis() throws IOException, ZipException {
        String logDiagPath = NorrotoContext.getFilePath("diagnosis.txt");
        String logFullPath = NorrotoContext.getFilePath("logfull.txt");

        // The archive is built in the cache dir and deleted first so entries are not appended to
        // an old zip. It is then copied to a timestamped name under files for sharing.
        File zipDocFile = new File(NorrotoApplication.getContext().getCacheDir(), "diag_temp.zip");
        if (zipDocFile.exists()) {
            zipDocFile.delete();
        }
        zipDocFile.getParentFile().mkdirs();
        File zipSendFile = new File(NorrotoApplication.getContext().getApplicationInfo().dataDir+"/files/diagnostico_"+ new Date().getTime()+".zip");

        ArrayList<File> filesToAdd = new ArrayList<File>();
        File diagnosticTxtFile = new File(logDiagPath);
        File fullLogTxtFile = new File(logFullPath);
        if (diagnosticTxtFile.exists()) {
            filesToAdd.add(diagnosticTxtFile);
        }
        if (fullLogTxtFile.exists()) {
            filesToAdd.add(fullLogTxtFile);
        }
        ZipFile zipFile = new ZipFile(zipDocFile);
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); // set compression method to deflate compression
        parameters.setCompressionLevel(5);
        try {
            // Only log files that exist are added; failures are printed and rethrown to the
            // JavaScript caller.
            zipFile.addFiles(filesToAdd, parameters);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        try {
            FileUtils.copyFile(zipDocFile, zipSendFile);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        // The authority must match the app's declared FileProvider (package name plus the fixed
        // suffix), and that provider must cover the files folder, or getUriForFile throws.
        Uri path = FileProvider.getUriForFile(NorrotoApplication.getContext(), NorrotoApplication.getContext().getPackageName() + ".com.norroto.provider", zipSendFile);
        Intent sendEmailIntent = new Intent(Intent.ACTION_SEND);
        sendEmailIntent.setType(NorrotoApplication.getContext().getContentResolver().getType(path));
        sendEmailIntent.putExtra(Intent.EXTRA_STREAM, path);
        // Grants the receiving app access to the content URI; the ClipData copy carries the grant
        // through the chooser.
        sendEmailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendEmailIntent.setClipData(ClipData.newRawUri(null, path));
        Intent shareIntent = Intent.createChooser(sendEmailIntent, null);
        // NEW_TASK is required because the application context, not an activity, starts the
        // chooser.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NorrotoApplication.getContext().startActivity(shareIntent);
    }

    @JavascriptInterface
    public String getOsVersion() {
        String release = Build.VERSION.RELEASE;
        String codeName = "Unsupported";//9 and above
        // Keeps only the leading major.minor digits, so "8.1.0" becomes "8.1". A release with no
        // dot, such as "10", does not match, is left unchanged and parses as 10.0.
        String versionNumber = release.replaceAll("(\\d+[.]\\d+)(.*)","$1");
        Double releaseNumber = Double.parseDouble(versionNumber);
        if (releaseNumber >= 4.1 && releaseNumber < 4.4) codeName = "Jelly Bean";
        else if (releaseNumber < 5) codeName = "Kit Kat";
        else if (releaseNumber < 6) codeName = "Lollipop";
        else if (releaseNumber < 7) codeName = "Marshmallow";
        else if (releaseNumber < 8) codeName = "Nougat";
        else if (releaseNumber < 9) codeName = "Oreo";
        String version = "v"+ releaseNumber + ", API Level: "+ Build.VERSION.SDK_INT;
        return codeName+" "+version;
    }
    /**
     * Divides by 1024 in whole steps, dropping remainders. For example, 5,368,709,120 bytes
     * becomes 5,120 after two steps and then 5 with the GB suffix after the third check. Values
     * below 1024 get no suffix.
     */
    public static String formatSize(long size) {
        String suffix = null;
        if (size >= 1024) {
            size /= 1024;
            if (size >= 1024) {
                size /= 1024;
                suffix = "MB";
            } else {
                suffix = "KB";
            }
            if (size >= 1024) {
                size /= 1024;
                suffix = "GB ";
            }
        }
        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));
        // thousands separators
        for (int commaOffset = resultBuffer.length() - 3; commaOffset > 0; commaOffset -= 3) {
            resultBuffer.insert(commaOffset, ',');
        }
        if (suffix != null) {
            resultBuffer.append(suffix);
        }
        return resultBuffer.toString();
    }
}
