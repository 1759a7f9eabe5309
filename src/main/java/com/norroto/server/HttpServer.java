/*
 * Runs an embedded NanoHTTPD web server on the device for the app's local web UI. serve() strips
 * and decodes the request path and tests it against a fixed chain of prefixes, dispatching to one
 * of several handlers: local publication files (with byte-range support and transparent
 * decryption), bundled web assets, the remote website or Vimeo player, login and publication
 * listing, or "action/" paths that broadcast local intents or start activities. init() must run
 * before getPort reports a port. The static server and SERVER_PORT fields are shared by the static
 * lifecycle methods. latestUserId is written by the openMakerPublication action and read when
 * reader index pages are rewritten in serveFile.
 */
package com.norroto.server;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.ixvebex.cryptoapi.Crypto;
import br.com.ixvebex.cryptoapi.DecryptInputStream;

import com.google.gson.Gson;
import com.norroto.NorrotoApplication;
import com.norroto.NorrotoContext;
import com.norroto.activity.html5.Html5ViewActivity;
import com.norroto.entity.Publication;
import com.norroto.entity.User;
import com.norroto.managers.AuthenticationManager;
import com.norroto.managers.DownloadQueue;
import com.norroto.managers.DownloadStatusManager;
import com.norroto.managers.PublicationDownloadManager;
import com.norroto.managers.PublicationManager;
import com.norroto.managers.UserManager;
import com.norroto.search.FullTextSearch;
import com.norroto.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.nanohttpd.protocols.http.HTTPSession;
import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.NanoHTTPD;
import org.nanohttpd.protocols.http.request.Method;
import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;

/**
 * The serve() override is the single entry point NanoHTTPD calls for every request; the other
 * methods are helpers reached from it, apart from the static lifecycle methods.
 */
public class HttpServer extends NanoHTTPD {

    /**
     * Binding only happens when start() is called, which is why init() can try ports one by one.
     */
    public HttpServer(final int port) {
        super(port);
    }

    private static final String TAG = "HttpServer";

    /**
     * The single running instance that init, shutdown and getPort share; it stays null until some
     * start() succeeds, and stays null if every port fails.
     */
    private static HttpServer server = null;

    /**
     * MIN_PORT and MAX_PORT are both inclusive, so init tries at most 1001 ports.
     */
    private static final int MIN_PORT = 8000;

    private static final int MAX_PORT = 9000;

    /**
     * Doubles as init's loop variable and is left at the port that started; after a total failure
     * it ends at 9001, which is why getPort asks the server instead of reading this field.
     */
    private static int SERVER_PORT = MIN_PORT;

    /**
     * Matches exactly 32 characters drawn from the bracket class, which covers digits and
     * uppercase A to F, so a lowercase hex id is rejected by serveCoverFile.
     */
    private static Pattern validGUID = Pattern.compile("[\\d|A-F]{32}");

    /**
     * Bound to the looper of the thread that constructs the server; request handlers post Toasts
     * through it because Toast needs a looper thread and NanoHTTPD runs requests on its own
     * threads.
     */
    private Handler handler = new Handler();

    /**
     * Does nothing while server is non-null. Otherwise it keeps the first port whose start() does
     * not throw IOException; for example, if 8000 is taken, 8001 is tried and kept. If every port
     * fails, server is null again and getPort returns 0.
     */
    public static void init() {
        if(server == null) {
            for (SERVER_PORT = MIN_PORT; SERVER_PORT <= MAX_PORT; SERVER_PORT++) {
                try {
                    server = new HttpServer(SERVER_PORT);
                    server.start();
                    break;
                } catch (IOException e) {
                    server = null;
                }
            }
        }
    }

    /**
     * Stops listening but keeps the static reference, so a later init() sees a non-null server and
     * does not start a new one.
     */
    public static void shutdown() {
        if(server != null) {
            server.stop();
        }
    }

    /**
     * 0 means no server was started; otherwise the port comes from NanoHTTPD's listening socket.
     */
    public static int getPort() {
        if(server != null) {
            return server.getListeningPort();
        }
        return 0;
    }

    /**
     * Last userId received by action/openMakerPublication. It is injected into rewritten index
     * pages, and until that action arrives it is rendered as the string "null".
     */
    private String latestUserId = null;

    /**
     * Proxies stream-vimeo/<id> to the Vimeo player page; the id is the third element of the raw
     * URI split, e.g. "/stream-vimeo/123" splits into "", "stream-vimeo", "123". Every incoming
     * header is forwarded, then Host, Referer and accept-encoding are set over them. Identity
     * encoding keeps the body uncompressed so it can be relayed byte for byte. Any failure becomes
     * a ResponseException with status 500.
     */
    private static HttpURLConnection getVimeoResponse(HTTPSession session) throws ResponseException {
        try {
            String videoId = session.getUri().split("/")[2];
            HttpURLConnection connection = (HttpURLConnection) new URL("https://player.vimeo.com/video/" + videoId) .openConnection();
            connection.setRequestMethod(session.getMethod().toString());
            Map<String, String> headers = session.getHeaders();
            for(String key : headers.keySet()) {
                connection.setRequestProperty(key, headers.get(key));
            }
            connection.setRequestProperty("Host", "player.vimeo.com");
            connection.setRequestProperty("Referer",  NorrotoContext.getWebsiteUrl(""));
            connection.setRequestProperty("accept-encoding",  "identity");
            connection.connect();
            return connection;
        } catch(Exception e) {
            Log.e("HttoServer", e.getMessage(), e);
            throw new ResponseException(Status.INTERNAL_ERROR, "Erro proxing requests.");
        }
    }

    /**
     * Sends the same path and method to the website URL from NorrotoContext, with 10-second
     * connect and read timeouts. Only content-type is copied from the client; device-id (the
     * ANDROID_ID) and identity encoding are added. For PUT and POST the body bytes are written
     * before connect(). The caller passes the bytes instead of the session stream because the
     * session body can only be read once, and a retry must resend them.
     */
    private static HttpURLConnection getResponse(HTTPSession session, byte[] body) throws ResponseException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(NorrotoContext.getWebsiteUrl(session.getUri())) .openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);
            connection.setRequestMethod(session.getMethod().toString());
            String contentType = session.getHeaders().get("content-type");
            if(contentType != null) {
                connection.setRequestProperty("content-type", contentType);
            }
            Context context = NorrotoApplication.getContext();
            connection.setRequestProperty("device-id", Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
            connection.setRequestProperty("accept-encoding", "identity");
            if(Method.PUT.equals(session.getMethod()) || Method.POST.equals(session.getMethod())) {
                connection.setDoOutput(true);
                IOUtils.write(body, connection.getOutputStream());
            }
            connection.connect();
            return connection;
        } catch(Exception e) {
            Log.e("HttoServer", e.getMessage(), e);
            throw new ResponseException(Status.INTERNAL_ERROR, "Erro proxing requests.");
        }
    }

    /**
     * Prefixes are tested in order and the first match wins, so "api/provisioning/login" has to be
     * tested before the generic "api" proxy. Branches that assign nothing reply 200 with the
     * default "Ok" body, and paths matching no prefix fall through to the bundled web assets.
     */
    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        Map<String, String> headers = session.getHeaders();
        Map<String, String> parms = session.getParms();
        Response res = Response.newFixedLengthResponse("Ok");

        // Decoding happens before matching, so an encoded %2F becomes a real slash before the
        // splits and the containment checks below.
        String _uri = URLDecoder.decode(uri);
        // Drops the leading '/', e.g. "/file/ab/img/p.png" becomes "file/ab/img/p.png".
        _uri = _uri.substring(1);
        // Serves file/<folderId>[/rest] from the folder NorrotoContext maps the id to; with no
        // rest, the folder path itself is the target.
        if(_uri.startsWith("file")) {
            String[] file = _uri.split("/");
            String filePath = file[1];
            File base = new File(NorrotoContext.getFilePath(filePath));
            File f = base;
            if(file.length > 2) {
                // Removes "file/<folderId>" and leaves "/rest", e.g. "file/ab/img/p.png" resolves
                // to <base>/img/p.png.
                f = new File(base, _uri.replace("file/" + filePath, ""));
            }
            // Requires all three: the id is one path segment, the canonical target stays under the
            // canonical base, and the target exists; anything else is a 404.
            if(isFolderId(filePath) && isWithin(base, f) && f.exists()) {
                res = serveFile(f, headers, FileUtil.mimeType(f));
            } else {
                res = Response.newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
            }
        } else if(_uri.startsWith("api/provisioning/login")) {
            try {
                session.parseBody(new HashMap<String,String>());
                // A missing login or password parameter throws NullPointerException here, and the
                // outer catch turns it into a 500.
                String login = session.getParameters().get("login").get(0);
                String password = session.getParameters().get("password").get(0);
                AuthenticationManager.AuthenticationResults authenticationResults;
                try {
                    authenticationResults = AuthenticationManager.login(login, password);
                    // Status.lookup has no entry for unusual codes, so such codes fail both
                    // comparisons and take the offline fallback below.
                    if(Status.UNAUTHORIZED.equals(Status.lookup(authenticationResults.status))) {
                        res = Response.newFixedLengthResponse(Status.lookup(authenticationResults.status), "text/html", "Unauthorized.");
                    } else if(Status.OK.equals(Status.lookup(authenticationResults.status))) {
                        InputStream content = IOUtils.toInputStream(authenticationResults.content, "UTF-8");
                        res = Response.newChunkedResponse(Status.lookup(authenticationResults.status), authenticationResults.contentType, content);
                    } else {
                        if(AuthenticationManager.loginOffline(login, password, null)) {
                            User user = UserManager.findByLogin(login);
                            InputStream content = IOUtils.toInputStream(user.getJson(), "UTF-8");
                            res = Response.newChunkedResponse(Status.OK, "text/json", content);
                        } else {
                            InputStream content = IOUtils.toInputStream(authenticationResults.content, "UTF-8");
                            res = Response.newChunkedResponse(Status.lookup(authenticationResults.status), authenticationResults.contentType, content);
                        }
                    }
                } catch (Exception e) {
                    // Network or parsing failures of the online attempt arrive here; the offline
                    // check alone then decides between the cached user and a 404.
                    if(AuthenticationManager.loginOffline(login, password, null)) {
                        User user = UserManager.findByLogin(login);
                        InputStream content = IOUtils.toInputStream(user.getJson(), "UTF-8");
                        return Response.newChunkedResponse(Status.OK, "text/json", content);
                    } else {
                        return Response.newFixedLengthResponse(Status.NOT_FOUND, "text/html", "Error logging in" + session.getUri());
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                return Response.newFixedLengthResponse(Status.INTERNAL_ERROR, "text/html", "Error logging in" + session.getUri());
            }
        } else if(_uri.startsWith("logout")) {
            // Clears the authenticated session, the stored credentials and any running download,
            // and replies with the default "Ok".
            AuthenticationManager.logout();
            NorrotoContext.setCurrentUserInfo(null, null);
            DownloadQueue.cancelCurrentDownload();
        } else if(_uri.startsWith("saveUser")) {
            // Stores the credentials from the query parameters; serveResourceFromServer reuses
            // them to log in again when the website answers 401.
            String login = parms.get("login");
            String password = parms.get("password");
            NorrotoContext.setCurrentUserInfo(login, password);
        } else if(_uri.startsWith("publications")) {
            OfflineResponse offlineResponse = null;
            List<Publication> publications = new ArrayList<>();

            String login = NorrotoContext.getCurrentUserLogin();
            if(login == null) {
                offlineResponse = new OfflineResponse();
                offlineResponse.setStatusCode(Status.UNAUTHORIZED.getRequestStatus());
                res = respond(offlineResponse);
            } else {
                JSONObject categoriesList;
                String stringFilter, filters;
                try {
                    session.parseBody(new HashMap<String, String>());
                    // A missing or malformed categories parameter ends the request with 500 here,
                    // before any publication lookup.
                    filters = session.getParameters().get("categories").get(0);
                    categoriesList = new JSONObject(filters);
                } catch (Exception e) {
                    return Response.newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", "Error parsing parameters.");
                }
                stringFilter = session.getParameters().get("stringFilter") != null ? session.getParameters().get("stringFilter").get(0) : null;
                int startingPage = 1;
                if (session.getParameters().get("startingPage") != null) {
                    // A non-numeric value throws NumberFormatException out of serve, since only
                    // the body parse above is inside a try.
                    startingPage = Integer.parseInt(session.getParameters().get("startingPage").get(0));
                }
                // 9999 acts as "no paging": the slice below only happens when there are more items
                // than the page size, and zero or negative values keep this default.
                int totalOfItems = 9999;
                if (session.getParameters().get("totalOfItems") != null && Integer.parseInt(session.getParameters().get("totalOfItems").get(0)) > 0) {
                    totalOfItems = Integer.parseInt(session.getParameters().get("totalOfItems").get(0));
                }
                boolean forceUpdate = false;
                if (session.getParameters().get("forceUpdate") != null) {
                    forceUpdate = Boolean.valueOf(session.getParameters().get("forceUpdate").get(0));
                }
                boolean downloadedOnly = false;
                if (session.getParameters().get("downloadStatus") != null) {
                    // downloadStatus is read as a boolean; when it is true, the list is narrowed
                    // to downloaded publications.
                    downloadedOnly = Boolean.valueOf(session.getParameters().get("downloadStatus").get(0));
                }
                if (PublicationManager.hasOfflinePublications() && !forceUpdate) {
                    if (downloadedOnly) {
                        publications = PublicationManager.getDownloadedPublications(stringFilter, categoriesList);
                    } else {
                        publications = PublicationManager.getPublications(stringFilter, categoriesList);
                    }
                } else {
                    // Refreshes the catalogue online. Any status other than 200 is kept and mapped
                    // by respond(); for example, 401 becomes Unauthorized and 503 becomes Not
                    // Found.
                    int status = PublicationManager.getOnlinePublications(true);
                    if (status != 200) {
                        offlineResponse = new OfflineResponse();
                        offlineResponse.setStatusCode(status);
                    } else {
                        if (downloadedOnly) {
                            publications = PublicationManager.getDownloadedPublications(stringFilter, categoriesList);
                        } else {
                            publications = PublicationManager.getPublications(stringFilter, categoriesList);
                        }
                    }
                }
                if (offlineResponse == null) {
                    try {
                        JSONArray items = new JSONArray();
                        List<Publication> itemsPage;
                        // Pages are 1-based. With 25 items, totalOfItems 10 and startingPage 3,
                        // itemsCount is 30, clipped to 25, and the slice is [20, 25). StartingPage
                        // 4 gives fromIndex 30 and toIndex 25, so subList throws, and the catch
                        // below answers 501.
                        if (publications.size() > totalOfItems) {
                            int itemsCount = startingPage * totalOfItems;
                            if (itemsCount > publications.size()) {
                                itemsCount = publications.size();
                            }
                            itemsPage = publications.subList((startingPage - 1) * totalOfItems, itemsCount);
                        } else {
                            itemsPage = publications;
                        }
                        for (Publication publication : itemsPage) {
                            // Each publication's stored JSON passes through DownloadStatusManager
                            // before parsing, so the client sees its current download state.
                            JSONObject item = new JSONObject(DownloadStatusManager.updatePublicationStatus(publication.getContent()));
                            items.put(item);
                        }
                        JSONObject json = new JSONObject();
                        json.put("publications", items);
                        // size is the full filtered count, not the page length, so the client can
                        // work out how many pages exist.
                        json.put("size", publications.size());

                        offlineResponse = new OfflineResponse();
                        offlineResponse.setData(new ByteArrayInputStream(json.toString().getBytes()));
                        offlineResponse.setStatusCode(200);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        offlineResponse = new OfflineResponse();
                        // 501 is not one of respond()'s named codes, so the client actually
                        // receives 404 Not Found.
                        offlineResponse.setStatusCode(501);
                    }
                }
                res = respond(offlineResponse);
            }
        } else if(_uri.startsWith("publicationSummaryByFriendlyId")) {
            // The id is the second path segment. The lookup is the same call the details branch
            // makes, giving 200 with its JSON or 404 when it returns null.
            String friendlyId = _uri.split("/")[1];
            OfflineResponse offlineResponse = new OfflineResponse();
            String result = PublicationDownloadManager.getPublicationDetailsByFriendlyId(friendlyId);
            if(result != null) {
                offlineResponse.setData(new ByteArrayInputStream(result.getBytes()));
                offlineResponse.setStatusCode(200);
            } else {
                offlineResponse.setStatusCode(404);
            }
            res = respond(offlineResponse);
        } else if(_uri.startsWith("publicationDetailsByFriendlyId")) {
            String id = _uri.split("/")[1];
            String result = PublicationDownloadManager.getPublicationDetailsByFriendlyId(id);
            OfflineResponse offlineResponse;
            if(result != null) {
                offlineResponse = new OfflineResponse();
                offlineResponse.setStatusCode(200);
                offlineResponse.setData(new ByteArrayInputStream(result.getBytes()));
                res = respond(offlineResponse);
            } else {
                offlineResponse = new OfflineResponse();
                offlineResponse.setStatusCode(404);
                res = respond(offlineResponse);
            }
        } else if(_uri.startsWith("removeDownloadUnit")) {
            // parms holds the query parameters; an absent downloadUnitId is passed on as null.
            String idDownloadUnit = parms.get("downloadUnitId");
            PublicationDownloadManager.removeDownloadUnit(idDownloadUnit);
            res = Response.newFixedLengthResponse(Status.OK, "text/plain", "");
        } else if(_uri.startsWith("action/previousPage")) {
            // The action/ broadcasts go through LocalBroadcastManager, so only receivers
            // registered inside this app see them; the HTTP reply is the default "Ok".
            LocalBroadcastManager.getInstance(NorrotoApplication.getContext()).sendBroadcast(new Intent("previous-page"));
        } else if(_uri.startsWith("action/nextPage")) {
            LocalBroadcastManager.getInstance(NorrotoApplication.getContext()).sendBroadcast(new Intent("next-page"));
        } else if(_uri.startsWith("pauseDownloadUnit")) {
            String idDownloadUnit = parms.get("downloadUnitId");
            PublicationDownloadManager.pauseDownloadUnit(idDownloadUnit);
            res = Response.newFixedLengthResponse(Status.OK, "text/plain", "");
        } else if(_uri.startsWith("resumeDownloadUnit")) {
            String idDownloadUnit = parms.get("downloadUnitId");
            PublicationDownloadManager.resumeDownloadUnit(idDownloadUnit);
            res = Response.newFixedLengthResponse(Status.OK, "text/plain", "");
        } else if(_uri.startsWith("downloadDownloadUnit")) {
            String idDownloadUnit = parms.get("downloadUnitId");
            String idPublication = parms.get("publicationId");
            PublicationDownloadManager.downloadDownloadUnit(idDownloadUnit, idPublication);
            res = Response.newFixedLengthResponse(Status.OK, "text/plain", "");
        } else if(_uri.startsWith("updatePublicationVersion")) {
            String idPublication = parms.get("publicationId");
            PublicationDownloadManager.updatePublicationVersion(idPublication);
            res = Response.newFixedLengthResponse(Status.OK, "text/plain", "");
        } else if(_uri.startsWith("cover")) {
            // The handler consumes the "cover/<folderId>/<id>" path; see serveCoverFile.
            res = serveCoverFile(_uri, headers);
        } else if(_uri.startsWith("mapping")) {
            // mapping/<folderId>/<page> returns <folder>/<page>/coord.txt as plain text. Missing
            // segments or a read failure land in the catch and become 404.
            try {
                String[] file = _uri.split("/");
                String folderId = file[1];
                String page = file[2];
                String filePath = NorrotoContext.getFilePath(folderId);
                File f = new File(filePath + "/" + page + "/coord.txt");
                if(isFolderId(folderId) && isWithin(new File(filePath), f)) {
                    String content = FileUtil.readFileToString(f);
                    res = Response.newFixedLengthResponse(Status.OK, "text/plain", content);
                } else {
                    res = Response.newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
                }
            } catch (Exception e) {
                e.printStackTrace();
                res = Response.newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
            }
        } else if(_uri.startsWith("doSearch")) {
            // Expects doSearch/<folderId>/<term>. The term is already URL-decoded, so it may
            // contain spaces but not '/'. Occurrences are serialized with Gson.
            String folderId = _uri.split("/")[1];
            String stringToBeSearched = _uri.split("/")[2];
            Gson gson = new Gson();
            res = Response.newFixedLengthResponse(Status.OK, "text/plain", gson.toJson(FullTextSearch.findOccurrences(stringToBeSearched, folderId, "")));
        } else if(_uri.startsWith("action/clearStackAndOpenBookshelf")) {
            LocalBroadcastManager.getInstance(NorrotoApplication.getContext()).sendBroadcast(new Intent("open-bookshelf"));
        } else if(_uri.startsWith("action/popDownloadToViewer")) {
            LocalBroadcastManager.getInstance(NorrotoApplication.getContext()).sendBroadcast(new Intent("pop-to-viewer"));
        } else if(_uri.startsWith("action/openExternalPdf")) {
            openExternalPdf(parms);
        } else if(_uri.startsWith("action/openExternalLink")) {
            openExternalUrl(parms);
        } else if(_uri.startsWith("stream-vimeo")) {
            res = streamVimeo(session);
        } else if(_uri.startsWith("action/openHtml5View")) {
            openHtml5View(parms);
        } else if(_uri.startsWith("action/showSelectionBar")) {
            String annotation = parms.get("annotation");
            // An absent showCommentView is false, since parseBoolean(null) returns false.
            Boolean showCommentView = Boolean.parseBoolean(parms.get("showCommentView"));
            Intent i = new Intent("on-selection-change-show");
            i.putExtra("annotation", annotation);
            i.putExtra("showCommentView", showCommentView);
            LocalBroadcastManager.getInstance(NorrotoApplication.getContext()).sendBroadcast(i);
            Log.i(TAG, "Showing selection bar.");
        } else if(_uri.startsWith("action/initMaker")) {
            LocalBroadcastManager.getInstance(NorrotoApplication.getContext()).sendBroadcast(new Intent("init-maker"));
            Log.i(TAG, "Initiating maker publication.");
        } else if(_uri.startsWith("action/enableDrawButton")) {
            LocalBroadcastManager.getInstance(NorrotoApplication.getContext()).sendBroadcast(new Intent("enable-draw-button"));
            Log.i(TAG, "Enable draw button.");
        } else if(_uri.startsWith("action/hideSelectionBar")) {
            LocalBroadcastManager.getInstance(NorrotoApplication.getContext()).sendBroadcast(new Intent("on-selection-change-hide"));
            Log.i(TAG, "Hiding selection bar.");
        } else if(_uri.startsWith("action/openMakerPublication")) {
            Intent intent = new Intent("open-maker-publication");
            intent.putExtra("friendlyId", parms.get("friendlyId"));
            intent.putExtra("userId", parms.get("userId"));
            intent.putExtra("pageLabel", parms.get("label"));
            // Remembered so that the next rewritten index page can expose this user id to its
            // scripts.
            latestUserId = parms.get("userId");
            LocalBroadcastManager.getInstance(NorrotoApplication.getContext()).sendBroadcast(intent);
        } else if(_uri.startsWith("widget")) {
            // The folder key is the literal first segment, normally "widget", and the rest of the
            // path is appended to the mapped folder, e.g. "widget/a/b.js" becomes
            // getFilePath("widget") + "/a/b.js". Only containment and existence are checked here.
            String[] file = _uri.split("/");
            String filePath = file[0];
            File base = new File(NorrotoContext.getFilePath(filePath));
            File f = new File(NorrotoContext.getFilePath(filePath) + _uri.substring(filePath.length()));
            if(isWithin(base, f) && f.exists()) {
                res = serveFile(f, headers, FileUtil.mimeType(f));
            } else {
                res = Response.newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
            }
        } else if(_uri.startsWith("api") || _uri.startsWith("ixvebex/api")) {
            res = serveResourceFromServer(session);
        } else if(_uri.startsWith("ixvebex-theme")){
            res = serveResourceFromServer(session);
        } else {
            // Anything else is looked up among the bundled web assets.
            try {
                res = serveFileFromAssets(_uri, headers);
            } catch (ResponseException e) {
                res = Response.newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", e.getMessage());
            }
        }
        return res;
    }

    /**
     * Accepts only a single path segment: null, ".", "..", and anything containing '/' or the
     * platform separator are rejected.
     */
    private static boolean isFolderId(String id) {
        return id != null && !id.equals(".") && !id.equals("..") && !id.contains("/") && !id.contains(File.separator);
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. The appended
     * separator stops sibling prefixes from matching, e.g. base /data/abc does not contain
     * /data/abcd/x. An IOException while resolving counts as outside.
     */
    private static boolean isWithin(File base, File f) {
        try {
            String basePath = base.getCanonicalPath();
            String path = f.getCanonicalPath();
            return path.equals(basePath) || path.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Maps a numeric code to a NanoHTTPD Status; a code with no matching constant becomes 200 OK.
     */
    private Status lookup(int code) {
        for(Status status : Status.values()) {
            if(status.getRequestStatus() == code) {
                return status;
            }
        }
        return Status.OK;
    }

    /**
     * Only 200 and 206 bodies are streamed back, chunked and with Vimeo's content type; other
     * codes become an HTML error page with the same status.
     */
    private Response streamVimeo(IHTTPSession session) {
        try {
            HttpURLConnection connection = getVimeoResponse((HTTPSession) session);
            int responseCode = connection.getResponseCode();
            if( responseCode == 200 || responseCode == 206) {
                return Response.newChunkedResponse(lookup(responseCode), connection.getContentType(), connection.getInputStream());
            } else {
                return Response.newFixedLengthResponse(lookup(responseCode), "text/html", "Error serving from server: " + session.getUri());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Response.newFixedLengthResponse(Status.INTERNAL_ERROR, "text/html", "Error serving from Vimeo: " + session.getUri());
        }
    }

    /**
     * Reads the client body into memory once, so the same bytes can be sent twice. On a 401 it
     * logs in again with the stored credentials and, if that returns 200, repeats the request a
     * single time; a second 401 goes to the client as an error. On success the connection stays
     * open because the response streams from it.
     */
    private Response serveResourceFromServer(IHTTPSession session) {
        try {
            HTTPSession httpSession = (HTTPSession) session;
            // An empty body gives a zero-length array, and readFully then reads nothing.
            byte[] body = new byte[Long.valueOf(httpSession.getBodySize()).intValue()];
            IOUtils.readFully(httpSession.getInputStream(), body);
            HttpURLConnection connection = getResponse(httpSession, body);
            int responseCode = connection.getResponseCode();
            if(responseCode == 401) {
                String login = NorrotoContext.getCurrentUserLogin();
                String password = NorrotoContext.getCurrentUserPassword();
                AuthenticationManager.AuthenticationResults result = AuthenticationManager.login(login, password);
                if(result.status == 200) {
                    connection.disconnect();
                    connection = getResponse(httpSession, body);
                    responseCode = connection.getResponseCode();
                }
            }
            if( responseCode == 200 || responseCode == 206) {
                return Response.newChunkedResponse(lookup(responseCode), connection.getContentType(), connection.getInputStream());
            } else {
                connection.disconnect();
                return Response.newFixedLengthResponse(lookup(responseCode), "text/html", "Error serving from server: " + session.getUri());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Response.newFixedLengthResponse(Status.INTERNAL_ERROR, "text/html", "Error serving from server: " + session.getUri());
        }
    }

    /**
     * A path with no extension maps to /index.html, including the empty path left by a root
     * request, so routes such as "bookshelf/123" load the app shell.
     */
    private Response serveFileFromAssets(String _uri, Map<String, String> headers) throws ResponseException {
        String filePath;
        if(_uri.equals("/") || (FilenameUtils.getExtension(_uri).length() == 0)) {
            filePath = "/index.html";
        } else {
            filePath = _uri;
        }
        return getFileResponse(filePath, headers);
    }

    /**
     * Maps an OfflineResponse to HTTP. 200 sends its data as JSON, sized by available(), which is
     * exact for the ByteArrayInputStreams this class builds. 401 and 500 get fixed texts, and
     * every other code becomes 404.
     */
    private Response respond(OfflineResponse offlineResponse) {
        Response response;
        try {
            if(offlineResponse.getStatusCode() == Status.OK.getRequestStatus()) {
                response = Response.newFixedLengthResponse(Status.OK, "application/json", offlineResponse.getData(), offlineResponse.getData().available());
            } else if(offlineResponse.getStatusCode() == Status.UNAUTHORIZED.getRequestStatus()) {
                response = Response.newFixedLengthResponse(Status.UNAUTHORIZED, "text/plain", "Unautorized");
            } else if(offlineResponse.getStatusCode() == Status.INTERNAL_ERROR.getRequestStatus()) {
                response = Response.newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", "Error");
            } else {
                response = Response.newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "Not Found");
            }
        } catch (Exception e) {
            response = Response.newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", "Error");
        }
        return response;
    }

    /**
     * Servir a página do PDF.js
     */
    private Response servePdfPage(String _uri, Map<String, String> headers) {
        String file = _uri.substring(14); // chops out the 14-character prefix before the folder id
        String[] fileTokens = file.split("/"); // FolderId/Page/File
        String folderId = fileTokens[0];
        // The page must parse as an int and is written back in decimal, so "007" becomes
        // folder/7/.
        int page = Integer.parseInt(fileTokens[1]);
        String filePath = NorrotoContext.getFilePath(folderId);
        File pdf = new File(filePath + "/" + page + "/" + fileTokens[2]);
        return serveFile(pdf, headers, FileUtil.mimeType(pdf));
    }

    /**
     * thumbnail/<folderId>/<page> maps to <folder>/thumbs/<page>.png; a non-numeric page throws
     * NumberFormatException.
     */
    private Response serveThumbnailFile(String _uri, Map<String, String> headers) {
        String file = _uri.substring(10); // will chop out "thumbnail/"
        String[] fileTokens = file.split("/"); // FolderId/Page/
        String folderId = fileTokens[0];
        int page = Integer.parseInt(fileTokens[1]);
        File f = new File(NorrotoContext.getFilePath(folderId));
        f = new File(f, "thumbs/" + page + ".png");
        return serveFile(f, headers, FileUtil.mimeType(f));
    }

    /**
     * Both ids must match validGUID, otherwise the reply is 404. If the mapped path is missing,
     * DownloadQueue.simpleDownload is called and existence is checked again as soon as it returns.
     * If it is still missing, the client is redirected to the website's cover API for that folder.
     */
    private Response serveCoverFile(String _uri, Map<String, String> headers) {
        String file = _uri.substring(6); // will chop out "cover/"
        String[] fileTokens = file.split("/"); // FolderId/Page/
        String folderId = fileTokens[0];
        String page = fileTokens[1];
        if(validGUID.matcher(folderId).matches() && validGUID.matcher(page).matches()) {
            File f = new File(NorrotoContext.getFilePath(folderId));
            if (!f.exists()) {
                DownloadQueue.simpleDownload(folderId);
                if(!f.exists()) {
                    String url = NorrotoContext.getWebsiteUrl("/api/provisioning/cover/" + folderId);
                    // The Location header carries the target; the small HTML body gives a
                    // clickable link for clients that do not follow redirects.
                    Response response = Response.newFixedLengthResponse(Status.REDIRECT, "text/html", "<html><body>Redirected: <a href=\"" + url + "\">" + url + "</a></body></html>");
                    response.addHeader("Location", url);
                    response.addHeader("Accept-Ranges", "bytes");
                    return response;
                } else {
                    return serveFile(f, headers, FileUtil.mimeType(f));
                }
            } else {
                return serveFile(f, headers, FileUtil.mimeType(f));
            }
        } else {
            return Response.newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
        }
    }

    // return a Response containing the content of the specified asset
    private Response getFileResponse(String path, Map<String, String> headers) {
        Response res;
        InputStream data;
        Context context;
        try {
            context = NorrotoApplication.getContext();
            // Assets live under www/ inside the app package; a missing asset makes open() throw
            // IOException, which the catch turns into 403.
            data = context.getAssets().open("www/" + path);
            if(data == null)
                return Response.newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
            // Taken from available() on the fresh stream; the range arithmetic below treats it as
            // the whole asset size.
            long fileLen = data.available();
            // The ETag depends only on the path, not on the asset's content.
            String etag = Integer.toHexString(path.hashCode());
            long startFrom = 0;
            long endAt = -1;
            // 'bytes=100-199' gives 100 to 199. For 'bytes=100-', startFrom is assigned before the
            // empty end fails parseLong, so endAt stays -1 and later means the last byte.
            // 'bytes=-500' has its minus at index 0, so nothing is parsed and the range starts at
            // 0.
            String range = headers.get("range");
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    try {
                        if (minus > 0) {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            String mime = FileUtil.mimeTypeByExtension(path);
            // Any Range header, even one that did not parse, takes the 206 path, because startFrom
            // is never negative here.
            if (range != null && startFrom >= 0) {
                // E.g. start 1000 on a 1000-byte asset: no byte is left, so the reply is 416 with
                // the total size.
                if (startFrom >= fileLen) {
                    data.close();
                    res = Response.newFixedLengthResponse(Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                    res.addHeader("Content-Range", "bytes 0-0/" + fileLen);
                    res.addHeader("ETag", etag);
                } else {
                    // With fileLen 1000 and 'bytes=200-', endAt becomes 999 and newLen 800; an end
                    // before the start would give a negative length, which is clamped to 0.
                    if (endAt < 0) {
                        endAt = fileLen - 1;
                    }
                    long newLen = endAt - startFrom + 1;
                    if (newLen < 0) {
                        newLen = 0;
                    }

                    final long dataLen = newLen;
                    // available() reports the slice length no matter how many bytes remain, so
                    // anything sizing the response from it gets the requested length.
                    InputStream startInputStream = new BufferedInputStream(data) {
                        @Override
                        public int available() throws IOException {
                            return (int) dataLen;
                        }
                    };
                    // The stream is positioned at the range start before the response reads it.
                    startInputStream.skip(startFrom);
                    res = Response.newFixedLengthResponse(Status.PARTIAL_CONTENT, mime, startInputStream, dataLen);
                    res.addHeader("Content-Length", "" + dataLen);
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                    res.addHeader("ETag", etag);
                }
            } else {
                res = Response.newFixedLengthResponse(Status.OK, mime, data, fileLen);
                res.addHeader("Content-Length", "" + fileLen);
                res.addHeader("ETag", etag);
            }
        } catch (IOException e) {
            res = Response.newFixedLengthResponse(Status.FORBIDDEN, "text/plain", "FORBIDDEN: Reading file failed.");
        }
        // Added to every reply, errors included, so clients know they may send Range requests.
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }

    // return an Response containing the content of the specified file
    Response serveFile(File f, Map<String, String> headers, String mime) {
        // Logged before and after serving to trace file requests.
        Log.d("HttpServer", "serveFile: " + f.getAbsolutePath());
        Response res;
        try {
            // Calculate etag
            String etag = Integer.toHexString((f.getAbsolutePath() + f.lastModified() + "" + f.length()).hashCode());

            // Support (simple) skipping:
            long startFrom = 0;
            long endAt = -1;
            // Same range parsing as getFileResponse: both ends parsed, an open end kept as -1, a
            // leading '-' ignored.
            String range = headers.get("range");
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    try {
                        if (minus > 0) {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            // Change return code and add Content-Range header when skipping is requested
            InputStream inputStream = new FileInputStream(f);
            // fileLen starts as the size on disk and is replaced when content is decrypted or
            // rewritten, so ranges count the bytes actually sent.
            long fileLen = f.length();
            final Crypto crypto = new Crypto();
            // Encrypted files are read through DecryptInputStream, and the length comes from its
            // available(), which the range arithmetic uses as the plaintext size.
            if(crypto.isEncrypted(f)) {
                inputStream = new DecryptInputStream(inputStream, crypto);
                fileLen = inputStream.available();
            }
            // Only these two page names are rewritten: the page is parsed, scripts are appended,
            // and it is re-encoded as UTF-8, so the length becomes the re-encoded byte count.
            if(f.getAbsolutePath().endsWith("index_alu.html") || f.getAbsolutePath().endsWith("index_prof.html")) {
                Document doc = appendModernaScripts(f, inputStream);
                inputStream = new ByteArrayInputStream(doc.html().getBytes(Charset.forName("UTF-8")));
                fileLen = inputStream.available();
            }

            if (range != null && startFrom >= 0) {
                // A start at or past the end gets 416, with the total length in Content-Range.
                if (startFrom >= fileLen) {
                    // Return a 416 (Range not satisfiable)
                    inputStream.close();
                    res = Response.newFixedLengthResponse(Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                    res.addHeader("Content-Range", "bytes 0-0/" + fileLen);
                    res.addHeader("ETag", etag);
                } else {
                    // An open-ended range runs to the last byte, e.g. 'bytes=500-' on 2000 bytes
                    // covers 500 to 1999, which is 1500 bytes.
                    if (endAt < 0) {
                        endAt = fileLen - 1;
                    }
                    long newLen = endAt - startFrom + 1;
                    if (newLen < 0) {
                        newLen = 0;
                    }

                    final long dataLen = newLen;
                    InputStream startInputStream = new BufferedInputStream(inputStream) {
                        @Override
                        public int available() throws IOException {
                            return (int) dataLen;
                        }
                    };
                    startInputStream.skip(startFrom);
                    // The length passed is the override's dataLen, the same value written to
                    // Content-Length.
                    res = Response.newFixedLengthResponse(Status.PARTIAL_CONTENT, mime, startInputStream, startInputStream.available());
                    res.addHeader("Content-Length", "" + dataLen);
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                    res.addHeader("ETag", etag);
                }
            } else {
                // Without a usable range, the whole stream is sent with status 200.
                res = Response.newFixedLengthResponse(Status.OK, mime, inputStream, inputStream.available());
                res.addHeader("Content-Length", "" + fileLen);
                res.addHeader("ETag", etag);
            }
        } catch (IOException ioe) {
            Log.e("HttpServer", "serveFile: ", ioe);
            res = Response.newFixedLengthResponse(Status.FORBIDDEN, "text/plain", "FORBIDDEN: Reading file failed.");
        }

        res.addHeader("Accept-Ranges", "bytes"); // Announce that the file server accepts partial content requests
        Log.d("HttpServer", "END serveFile: " + f.getAbsolutePath());
        return res;
    }

    /**
     * Parses the page with jsoup, using the file's folder as base URI, and appends script tags:
     * jQuery goes into head, and the rest go at the end of body in the order written, which is the
     * order the browser runs them. The absolute /themes/ paths match no serve prefix, so they are
     * served from the bundled assets.
     */
    private Document appendModernaScripts(File f, InputStream inputStream) throws IOException {
        Document doc = Jsoup.parse(inputStream, "UTF-8", f.getParent());
        doc.head().append("<script type=\"text/javascript\" src=\"/themes/moderna/embedded/jquery-3.5.1.js\"></script>");
        doc.body().append("<script type=\"text/javascript\" src=\"/themes/moderna/embedded/native-analytics.js\"></script>");
        doc.body().append("<script type=\"text/javascript\" src=\"/themes/moderna/embedded/native-maker-core.js\"></script>");
        doc.body().append("<script type=\"text/javascript\" src=\"/themes/moderna/embedded/native-maker-annotations.js\"></script>");
        doc.body().append("<script type=\"text/javascript\" src=\"/themes/moderna/embedded/native-maker-api.js\"></script>");

        //FIREBASE
        doc.body().append("<script type=\"text/javascript\" src=\"/themes/moderna/embedded/firebase.js\"></script>");
        // JSONObject.quote turns the id into a quoted, escaped JavaScript string, so a null id
        // appears as "null".
        doc.body().append("<script type=\"text/javascript\">window.NorrotoAPI={getUserId: function(){return "+JSONObject.quote(String.valueOf(latestUserId))+"}}</script>");

        //ANNOTATE MAKER (ZWIBBLER)
        doc.body().append("<link rel=\"stylesheet\" href=\"/themes/moderna/embedded/content.css\" />");
        doc.body().append("<script type=\"text/javascript\" src=\"/themes/moderna/embedded/zwibbler.js\"></script>");
        doc.body().append("<script type=\"text/javascript\" src=\"/themes/moderna/embedded/native-maker-zwibbler.js\"></script>");

        //SCROLL ANIMATION
        doc.body().append("<script type=\"text/javascript\" src=\"/themes/moderna/embedded/animate-scroll.js\"></script>");

        //FULL TEXT SEARCH
        doc.body().append("<script type=\"text/javascript\" src=\"/themes/moderna/embedded/search-highlight.js\"></script>");
        doc.body().append("<script type=\"text/javascript\" src=\"/themes/moderna/embedded/rangy/rangy-core.js\"></script>");
        doc.body().append("<script type=\"text/javascript\" src=\"/themes/moderna/embedded/rangy/rangy-classapplier.js\"></script>");
        doc.body().append("<script type=\"text/javascript\" src=\"/themes/moderna/embedded/rangy/rangy-highlighter.js\"></script>");
        doc.body().append("<script type=\"text/javascript\" src=\"/themes/moderna/embedded/rangy/rangy-selectionsaverestore.js\"></script>");
        doc.body().append("<script type=\"text/javascript\" src=\"/themes/moderna/embedded/rangy/rangy-serializer.js\"></script>");
        doc.body().append("<script type=\"text/javascript\" src=\"/themes/moderna/embedded/rangy/rangy-textrange.js\"></script>");

        //NATIVE HIGHLIGHT
        doc.body().append("<script type=\"text/javascript\" src=\"/themes/moderna/embedded/native-maker-highlight.js\"></script>");

        return doc;
    }

    private void openExternalPdf(Map<String, String> parms) {
        try {
            String file = parms.get("file");
            String folderId = parms.get("folderId");

            File source = new File(NorrotoContext.getFilePath(folderId) + "/" + file);

            File newFile = new File(NorrotoApplication.getContext().getApplicationInfo().dataDir + "/files/" + file);
            File filesDir = new File(NorrotoApplication.getContext().getApplicationInfo().dataDir + "/files");
            if(!isFolderId(folderId) || !isWithin(new File(NorrotoContext.getFilePath(folderId)), source) || !isWithin(filesDir, newFile)) {
                return;
            }
            if(!newFile.exists()) {
                // The file parameter may contain subfolders, e.g. "docs/a.pdf", so parent
                // directories are created first; an existing copy is deleted so a fresh one is
                // written.
                newFile.getParentFile().mkdirs();
            } else {
                newFile.delete();
            }
            FileUtils.copyFile(source, newFile);
            final Crypto crypto = new Crypto();
            // Decryption is applied to the copy in the files directory; only newFile is passed to
            // it.
            if(crypto.isEncrypted(newFile)) {
                crypto.decrypt(newFile);
            }
            Context context = NorrotoApplication.getContext();
            Uri path = FileProvider.getUriForFile(context, NorrotoApplication.getContext().getPackageName() +  ".com.norroto.provider", newFile);

            Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
            pdfIntent.setDataAndType(path, "application/pdf");
            // NEW_TASK is required because the activity is started from the application context
            // rather than an activity.
            pdfIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            try {
                context.startActivity(pdfIntent);
            } catch (ActivityNotFoundException e) {
                // The Toast is posted to the handler's thread because this code runs on a request
                // thread.
                handler.post(() -> Toast.makeText(NorrotoApplication.getContext(), "Não foi encontrando nenhum app para ler PDFs, por favor, instale o leitor e tente novamente.", Toast.LENGTH_LONG).show());
            } catch (Exception e) {
                e.printStackTrace();
                handler.post(() -> Toast.makeText(NorrotoApplication.getContext(), "Houve um problema ao abrir o arquivo PDF.", Toast.LENGTH_LONG).show());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens Html5ViewActivity with the given fileId and profile; NEW_TASK is set because the start
     * uses the application context.
     */
    private void openHtml5View(Map<String, String> parms) {
        try {
            String fileId = parms.get("fileId");
            String profile = parms.get("profile");

            Intent intent = new Intent(NorrotoApplication.getContext(), Html5ViewActivity.class);
            intent.putExtra("fileId", fileId);
            intent.putExtra("profile", profile);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            NorrotoApplication.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(NorrotoApplication.getContext(), "Não foi possível abrir a url.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Lets the system choose an app for the url. If no app can handle it, a Toast is posted
     * through the handler instead.
     */
    private void openExternalUrl(Map<String, String> parms) {
        try {
            String url = parms.get("url");
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            NorrotoApplication.getContext().startActivity(i);
        } catch (ActivityNotFoundException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(NorrotoApplication.getContext(), "Não foi possível abrir a url.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

}
