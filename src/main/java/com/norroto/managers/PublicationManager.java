/*
 * Keeps a per-user local Realm catalogue of publications and answers lookups, text searches,
 * category filters and counts from it. getOnlinePublications fetches the JSON list from the
 * provisioning API, either on the calling thread or on a new thread. The JSON-array overload of
 * persistPublications then replaces every stored Publication for the current login with objects
 * built from that array, including a normalized lowercase searchContent that the LIKE queries
 * match against. Each read method opens and closes its own Realm and returns copies made with
 * copyFromRealm, so results stay usable after the Realm closes.
 */
package com.norroto.managers;

import android.util.Log;

import com.norroto.NorrotoContext;
import com.norroto.entity.DownloadUnit;
import com.norroto.entity.Publication;
import com.norroto.util.StringUtil;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicationManager {

    /**
     * Set to false each time a downloaded list is persisted; nothing in this class sets it back to
     * true.
     */
    public static boolean updatePublications = true;
    
    /**
     * Returns a copy of the current login's publication with this id, or null when the id is null
     * or nothing matches.
     */
    public static Publication getPublicationById(String publicationId) {
        if (publicationId == null) {
            return null;
        }
        
        // try-with-resources closes the Realm on return, which is why the match is copied out
        // first.
        try (Realm realm = Realm.getDefaultInstance()) {
            Publication publication = realm.where(Publication.class)
                                        .equalTo("login", NorrotoContext.getCurrentUserLogin())
                                        .and()
                                        .equalTo("publicationId", publicationId)
                                        .findFirst();
            if (publication != null) {
                publication = realm.copyFromRealm(publication);
            }
            return publication;
        }
    }
    
    /**
     * Returns true on the first download unit stored under this publicationId whose own id differs
     * from the publicationId and whose status is DOWNLOADED; the query does not filter by login.
     */
    public static boolean canOpen(String publicationId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            for (DownloadUnit downloadUnit : realm.where(DownloadUnit.class)
                                                  .equalTo("publicationId", publicationId).findAll()) {
                if (!publicationId.equals(downloadUnit.getId()) &&
                    downloadUnit.getStatus().equals(DownloadUnit.Status.DOWNLOADED.toString())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same lookup as getPublicationById, but matched on friendlyId.
     */
    public static Publication getPublicationByFriendlyId(String friendlyId) {
        if (friendlyId == null) {
            return null;
        }
        
        try (Realm realm = Realm.getDefaultInstance()) {
            Publication publication = realm.where(Publication.class)
                                        .equalTo("login", NorrotoContext.getCurrentUserLogin())
                                        .and()
                                        .equalTo("friendlyId", friendlyId)
                                        .findFirst();
            if (publication != null) {
                publication = realm.copyFromRealm(publication);
            }
            return publication;
        }
    }

    /**
     * Returns the current login's publications, title-sorted and filtered by search text, whose
     * publicationId equals the id of some DOWNLOADED unit. categories is dereferenced once a match
     * is found, so callers pass an empty JSONObject for no category filter.
     */
    public static List<Publication> getDownloadedPublications(String searchText, JSONObject categories) {
        try (Realm realm = Realm.getDefaultInstance()) {
            
            List<DownloadUnit> downloadUnits = realm.where(DownloadUnit.class)
                                    .equalTo("status", DownloadUnit.Status.DOWNLOADED.toString())
                                    .findAll();
            
            RealmQuery query = realm.where(Publication.class);
            query.equalTo("login", NorrotoContext.getCurrentUserLogin());
            if (searchText != null &&
                searchText.length() > 0) {
                // searchContent is stored normalized and lowercased, so the query text gets the
                // same treatment, and the surrounding asterisks make Realm's like a substring
                // match, e.g. "Guide" becomes "*guide*".
                query.like("searchContent", "*" + StringUtil.normalize(searchText).toLowerCase() + "*");
            }

            // Sorting happens before the copy, so the outer loop visits publications in ascending
            // title order and result keeps that order.
            List<Publication> publications = realm.copyFromRealm(query.findAll().sort("title", Sort.ASCENDING));
            List<Publication> result = new ArrayList<>();
            for (Publication publication : publications) {
                for (DownloadUnit downloadUnit : downloadUnits) {
                    if (downloadUnit.getId().equals(publication.getPublicationId())) {
                        // An empty categories object means no category filter.
                        if (categories.length() > 0) {
                            if (contains(publication, categories)) {
                                result.add(publication);
                            }
                        } else {
                            result.add(publication);
                        }
                    }
                }
            }
            return result;
        }
    }

    /**
     * getString on a JSONArray value returns its JSON text, which parses back into an array. A
     * missing key or a plain string value throws instead, giving false.
     */
    private static boolean isCategoryArray(JSONObject jsonObject, String id) {
        try {
            new JSONArray(jsonObject.getString(id));
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Parses the publication's stored JSON (the whole server object saved as content). Every key
     * of categories must appear under its "categories" object, with the requested value equal to
     * the stored string or to one element of the stored array. For example, {"lang":"en"} matches
     * stored {"lang":"en"} or {"lang":["de","en"]} but not {"lang":"fr"}. A null content,
     * unparsable JSON, a missing "categories" object or a non-string value all return false.
     */
    private static boolean contains(Publication publication, JSONObject categories) {
        try {
            if (publication.getContent() == null) {
                return false;
            }

            JSONObject json = new JSONObject(publication.getContent());

            // collect the requested category keys
            ArrayList<String> ids = new ArrayList<>();
            for (Iterator k = categories.keys(); k.hasNext();) {
                ids.add((String) k.next());
            }

            // the publication must match every requested category
            for (String catId : ids) {
                JSONObject cats = json.getJSONObject("categories");
                if (!cats.has(catId)) {
                    return false;
                }
                if (isCategoryArray(cats, catId)) {
                    JSONArray jsonArray = cats.getJSONArray(catId);
                    boolean found = false;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if (jsonArray.getString(i).equals(categories.getString(catId))) {
                            found = true;
                        }
                    }
                    if (!found) {
                        return false;
                    }
                } else if (cats.has(catId)) {
                    if (!cats.getString(catId).equals(categories.getString(catId))) {
                        return false;
                    }
                }
            }
            return true;

        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Same search and category filter as getDownloadedPublications, without requiring a downloaded
     * unit; categories must likewise be non-null.
     */
    public static List<Publication> getPublications(String searchText, JSONObject categories) {
        try (Realm realm = Realm.getDefaultInstance()) {
            RealmQuery query = realm.where(Publication.class);
            query.equalTo("login", NorrotoContext.getCurrentUserLogin());
            if (searchText != null &&
                searchText.length() > 0) {
                query.like("searchContent", "*" + StringUtil.normalize(searchText).toLowerCase() + "*");
            }

            List<Publication> publications = realm.copyFromRealm(query.findAll().sort("title", Sort.ASCENDING));
            List<Publication> result = new ArrayList<>();

            if (categories.length() > 0) {
                for (Publication publication : publications) {
                    if (contains(publication, categories)) {
                        result.add(publication);
                    }
                }
            } else {
                result.addAll(publications);
            }
            return result;
        }
    }

    /**
     * Replaces all of the current login's publications inside one transaction: old rows are
     * deleted, then one Publication is created per array element. getString throws JSONException
     * when an element lacks id, friendlyId, title, versionId or type.
     */
    private static void persistPublications(JSONArray onlinePublications) throws JSONException {

        // The flag is cleared before any work, so it stays false even if parsing later throws.
        updatePublications = false;
        String login = NorrotoContext.getCurrentUserLogin();
        try (Realm realm = Realm.getDefaultInstance()) {

            // The query runs before beginTransaction, and its live results are deleted inside the
            // transaction.
            RealmResults<Publication> oldPublications = realm.where(Publication.class)
                                                             .equalTo("login", login)
                                                             .findAll();
            realm.beginTransaction();
            oldPublications.deleteAllFromRealm();

            for (int i = 0; i < onlinePublications.length(); i++) {
                JSONObject publicationObject = onlinePublications.getJSONObject(i);

                Publication publication = realm.createObject(Publication.class);
                publication.setLogin(login);
                publication.setPublicationId(publicationObject.getString("id"));
                publication.setFriendlyId(publicationObject.getString("friendlyId"));
                publication.setTitle(publicationObject.getString("title"));
                // The full element is kept as content because contains later reads its
                // "categories" object from it.
                publication.setContent(publicationObject.toString());
                publication.setNewestVersionId(publicationObject.getString("versionId"));
                publication.setType(publicationObject.getString("type"));
                // Joins the friendlyId of each userProfiles entry with commas, e.g. two entries
                // "a" and "b" give "a,b". The result is an empty string when the key is absent.
                StringBuilder userProfiles = new StringBuilder();

                if (publicationObject.has("userProfiles")) {
                    JSONArray jsonUserProfiles = publicationObject.getJSONArray("userProfiles");
                    for (int j = 0; j < jsonUserProfiles.length(); j++) {
                        JSONObject jsonUserProfile = (JSONObject) jsonUserProfiles.get(j);
                        if (userProfiles.length() > 0) {
                            userProfiles.append(",");
                        }
                        userProfiles.append(jsonUserProfile.getString("friendlyId"));
                    }
                }
                
                publication.setUserProfiles(userProfiles.toString());

                // Builds searchContent as normalize(title), followed by a space and
                // normalize(subtitle) when a subtitle exists, then lowercases the whole text to
                // match the lowercased search queries.
                String searchContent = StringUtil.normalize(publicationObject.getString("title"));
                String subtitle = null;
                if (publicationObject.has("subtitle")) {
                    subtitle = StringUtil.normalize(publicationObject.getString("subtitle"));
                }
                if (subtitle != null) {
                    searchContent = searchContent + " " + subtitle;
                }
                publication.setSearchContent(searchContent.toLowerCase());
            }
            
            realm.commitTransaction();
        }
    }

    /**
     * Counts the current login's publications whose searchContent contains the search text. Any
     * exception is printed and 0 is returned.
     */
    public static long countPublications(String searchText) {
        if (searchText != null) {
            // Normalizing first means text that is empty after normalize skips the filter and
            // counts everything.
            searchText = StringUtil.normalize(searchText).toLowerCase();
        }

        long count = 0;

        try (Realm realm = Realm.getDefaultInstance()) {
            RealmQuery query = realm.where(Publication.class);
            query.equalTo("login", NorrotoContext.getCurrentUserLogin());
            if (searchText != null &&
                searchText.length() > 0) {
                query.like("searchContent", "*" + searchText + "*");
            }
            count = query.count();

        } catch (Exception e) {
            e.printStackTrace();
            return count;
        }

        return count;
    }
    
    /**
     * True when the current login has at least one stored publication; any exception yields false.
     */
    public static boolean hasOfflinePublications() {
        long onlineCount = 0;

        try (Realm realm = Realm.getDefaultInstance()) {
            RealmQuery query = realm.where(Publication.class);
            query.equalTo("login", NorrotoContext.getCurrentUserLogin());
            onlineCount = query.count();
            if (onlineCount > 0) {
                return true;

            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends a GET with the id appended to the request path, using 20-second connect and read
     * timeouts. It returns the HTTP status without reading the body, or 0 when any exception
     * occurs, such as a malformed URL or a network failure.
     */
    public static int requestPublication(String newPublicationId) {

        int responseCode = 0;

        try {
            URL url = new URL(NorrotoContext.getWebsiteUrl("/api/provisioning/requestPublication/" + newPublicationId));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("GET");
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);

            conn.connect();
            responseCode = conn.getResponseCode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseCode;
    }

    /**
     * With wait true the fetch runs on the caller's thread and its status is returned. Otherwise a
     * new thread does the work, this method returns 0 at once, and failures on that thread are
     * only logged.
     */
    public static int getOnlinePublications(boolean wait) {
        int responseCode = 0;

        try {
            URL url = new URL(NorrotoContext.getWebsiteUrl("/api/provisioning/publication/v3"));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("GET");

            if (wait) {
                responseCode = persistPublications(conn, true);
            } else {
                // The unconnected connection is handed to the thread, and connect happens there
                // inside persistPublications.
                Thread t = new Thread(() -> {
                    try {
                        persistPublications(conn, true);
                    } catch (Exception e) {
                        Log.e(PublicationManager.class.getName(), e.getMessage(), e);
                    }
                });
                t.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseCode;
    }

    /**
     * Connects and, on 200, reads the whole body into a string, parses it as a JSONArray and
     * replaces the stored list. On 401 with relogin true, it logs in again with the stored
     * credentials; if that login returns 200, it repeats the GET with relogin false, so there is
     * at most one retry. Any other status is returned with stored data untouched.
     */
    private static int persistPublications(HttpURLConnection conn, boolean relogin) throws Exception {
        int responseCode;
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);
        conn.connect();

        responseCode = conn.getResponseCode();
        if (responseCode == 200) {
            InputStream stream = conn.getInputStream();
            InputStreamReader isr = new InputStreamReader(stream);
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(isr)) {
                String line;
                while ((line = br.readLine()) != null) {
                    // The added newlines only separate lines and do not affect JSON parsing.
                    sb.append(line + "\n");
                }
            }
            JSONArray onlinePublications = new JSONArray(sb.toString());
            persistPublications(onlinePublications);

        } else if (responseCode == 401 && relogin) {
            // Logs in again once; a second 401 is answered as it is.
            if (AuthenticationManager.login(NorrotoContext.getCurrentUserLogin(), NorrotoContext.getCurrentUserPassword()).status == 200) {
                // A connection that has already connected cannot be sent again, so a new one is
                // opened on the same URL.
                HttpURLConnection again = (HttpURLConnection) conn.getURL().openConnection();
                again.setRequestMethod("GET");
                responseCode = persistPublications(again, false);
            }
        }
        return responseCode;
    }
}
