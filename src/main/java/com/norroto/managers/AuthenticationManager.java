/*
 * Authenticates a user against the server's provisioning API, either with a login and password or
 * with a stored SSO token, and records the outcome locally. Both login and sso send a URL-encoded
 * POST form that includes the device's ANDROID_ID. On HTTP 200 they read the body, save it through
 * UserManager and set the current user in NorrotoContext. tryAutoLogin runs one of them on a
 * background thread for the auto-login user, and falls back to loginOffline, a Realm lookup, when
 * the server can't be reached. logout clears that session state.
 */
package com.norroto.managers;

import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norroto.NorrotoApplication;
import com.norroto.NorrotoContext;
import com.norroto.entity.User;

import io.realm.Realm;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationManager {

  /**
   * Désactive le mode de connexion automatique, nettoie les sessions et cookies
   */
  public static void logout() {
    // Publications are flagged for an update before the session state below is cleared.
    PublicationManager.updatePublications = true;

    UserManager.disableAutoLogin();

    NorrotoApplication.clearCookies();

    // Passing null for both login and password leaves no current user in the context.
    NorrotoContext.setCurrentUserInfo(null, null);
  }

  /**
   * Etabli la connexion avec les identifiants fournis
   */
  public static AuthenticationResults login(String login, String password) throws IOException, JSONException  {
    // A user who came in through SSO has no password: logging in again (after a 401) takes the stored token.
    User ssoUser = password == null ? UserManager.findByLogin(login) : null;
    // A null password with no stored token is not sent to sso. It continues to the form login,
    // where URLEncoder.encode(null) in getPostDataString throws a NullPointerException.
    if (ssoUser != null && ssoUser.getSsoToken() != null) {
      return sso(ssoUser.getSsoToken());
    }

    HttpURLConnection conn = (HttpURLConnection)new URL(
        NorrotoContext.getWebsiteUrl("/api/provisioning/login/" + NorrotoContext.getApplicationId() +
            "/" + NorrotoContext.getAppVersion())).openConnection();

    // 20 * 1000 gives 20 000 ms for both connect and read. When either expires, a
    // SocketTimeoutException is raised, and tryAutoLogin treats that as being offline.
    conn.setReadTimeout(20 * 1000);
    conn.setConnectTimeout(20 * 1000);
    conn.setRequestMethod("POST");
    // "identity" asks for an uncompressed body, so IOUtils can read the response as plain text.
    conn.setRequestProperty("accept-encoding", "identity");
    conn.setRequestProperty("device-id", Settings.Secure.getString(NorrotoApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    conn.setDoInput(true);
    conn.setDoOutput(true);

    OutputStream os = conn.getOutputStream();
    BufferedWriter writer = new BufferedWriter(
        new OutputStreamWriter(os, "UTF-8"));
    writer.write(getPostDataString(login, password));
    writer.flush();
    writer.close();
    os.close();

    // Lance la requete
    conn.connect();

    AuthenticationResults results = new AuthenticationResults();
    // getResponseCode sends the request and waits for the reply. The status and content type are
    // recorded whatever the code is.
    results.status = conn.getResponseCode();
    results.contentType = conn.getContentType();

    // Only a 200 stores the user and sets the context. Any other code returns with content left
    // null, and the caller decides what to do; tryAutoLogin, for example, disables auto-login.
    if (conn.getResponseCode() == 200) {

      // Récupère les valeurs renvoyées
      try (InputStreamReader reader = new InputStreamReader(conn.getInputStream())) {
        // The reader has no charset argument, so it decodes the body with the platform default
        // charset.
        results.content = IOUtils.toString(reader);
      }

      // Enregistre ou met à jour les identifiants dans la base locale
      UserManager.saveUser(login, password, null, results.content);

      // Initialise le contexte courant
      NorrotoContext.setCurrentUserInfo(login, password);

    }
    conn.disconnect();

    return results;
  }


  /**
   * Sends the same request as login, but to the authSSO endpoint with a token body. The login is
   * not known beforehand, so it is taken from the JSON profile returned by the server.
   */
  public static AuthenticationResults sso(String ssoToken) throws IOException, JSONException  {

    HttpURLConnection conn = (HttpURLConnection)new URL(
        NorrotoContext.getWebsiteUrl("/api/provisioning/authSSO/" + NorrotoContext.getApplicationId() +
            "/" + NorrotoContext.getAppVersion())).openConnection();
    conn.setReadTimeout(20 * 1000);
    conn.setConnectTimeout(20 * 1000);
    conn.setRequestMethod("POST");
    conn.setRequestProperty("accept-encoding", "identity");
    conn.setRequestProperty("device-id", Settings.Secure.getString(NorrotoApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    conn.setDoInput(true);
    conn.setDoOutput(true);

    OutputStream os = conn.getOutputStream();
    BufferedWriter writer = new BufferedWriter(
        new OutputStreamWriter(os, "UTF-8"));
    writer.write(getPostSsoData(ssoToken));
    writer.flush();
    writer.close();
    os.close();

    // Lance la requete
    conn.connect();

    AuthenticationResults results = new AuthenticationResults();
    results.status = conn.getResponseCode();
    results.contentType = conn.getContentType();

    if (conn.getResponseCode() == 200) {

      // Récupère les valeurs renvoyées
      try (InputStreamReader reader = new InputStreamReader(conn.getInputStream())) {
        results.content = IOUtils.toString(reader);
      }

      // la réponse inclut le login
      JSONObject profileJson = new JSONObject(results.content);
      // If the response has no "login" key, getString throws a JSONException before anything is
      // saved. On success the user is stored with a null password, and the token is kept for later
      // logins.
      String login = profileJson.getString("login");

      // Enregistre ou met à jour les identifiants dans la base locale
      UserManager.saveUser(login, null, ssoToken, results.content);

      // Initialise le contexte courant
      NorrotoContext.setCurrentUserInfo(login, null);

    }
    conn.disconnect();

    return results;
  }

  /**
   * Tente une connexion automatique
   * Si une connexion précédente avait réussie, et que l'utilisateur x demande une connexion en ayant la case de connexion automatique cochée
   * alors on essaye de se reconnecter
   */
  public static void tryAutoLogin() {
    // The network calls run on a new thread. Completion is announced through the local broadcast
    // "tried-auto-logging", which carries no extras.
    new Thread(() -> {
      Intent tried = new Intent("tried-auto-logging");
      User autoLoginUser = null;
      try {
        autoLoginUser = UserManager.findByAutoLogin();
        // Si l'utilisateur existe toujours on le connecte
        if (autoLoginUser != null) {
          // A stored SSO token takes priority; otherwise the saved login and password are sent.
          AuthenticationResults authResults = (autoLoginUser.getSsoToken() != null) ?
                  sso(autoLoginUser.getSsoToken()) :
                  login(autoLoginUser.getLogin(), autoLoginUser.getPassword());
          // Si problème de connexion, alors on désactive la possibilité de connexion automatique
          if (authResults.status != 200) {
            // A non-200 reply disables auto-login. The tried broadcast below is still sent.
            UserManager.disableAutoLogin();
          }
        }
        LocalBroadcastManager.getInstance(NorrotoApplication.getContext()).sendBroadcast(tried);
      } catch (ConnectException | UnknownHostException | SocketTimeoutException localEx) {
        // Unreachable-network errors fall back to checking the local database. The tried broadcast
        // goes out whether or not that check matches. If no user had been found yet, this branch
        // sends no broadcast.
        if (autoLoginUser != null) {
          loginOffline(autoLoginUser.getLogin(), autoLoginUser.getPassword(), autoLoginUser.getSsoToken());
          LocalBroadcastManager.getInstance(NorrotoApplication.getContext()).sendBroadcast(tried);
        }
        Log.e(PublicationManager.class.getName(), localEx.getMessage(), localEx);
      } catch (Exception e) {
        // Any other failure, such as a JSONException from sso, still sends the broadcast so that
        // listeners get an answer.
        LocalBroadcastManager.getInstance(NorrotoApplication.getContext()).sendBroadcast(tried);
        Log.e(PublicationManager.class.getName(), e.getMessage(), e);
      }
    }).start();
  }

  /**
   * Looks up a stored User whose login matches together with the token, or with the password when
   * there is no token. For example, an SSO user is matched on login and ssoToken, and the password
   * is ignored. The Realm instance is closed by try-with-resources on every path.
   */
  public static boolean loginOffline(String login, String password, String ssoToken) {
    try (Realm realm = Realm.getDefaultInstance()) {
      User user;
      if (ssoToken != null) {
        user =
                realm.where(User.class).equalTo("login", login)
                        .equalTo("ssoToken", ssoToken)
                        .findFirst();
      } else {
        user = realm.where(User.class).equalTo("login", login)
                .equalTo("password", password)
                .findFirst();
      }
      if (user != null) {
        // The context receives the password as passed, which is null for an SSO user, the same as
        // in sso().
        NorrotoContext.setCurrentUserInfo(login, password);
        return true;
      }
      return false;
    }
  }

  /**
   * Récupère la query string contentant le login et le mot de passe
   */
  private static String getPostDataString(String login, String password) throws UnsupportedEncodingException {
    // Builds "login=…&password=…&deviceId=…", with keys and values URL-encoded. For example, the
    // login "a b" becomes "a+b". The device id is also sent as the request header.
    StringBuilder result = new StringBuilder();
    result.append(URLEncoder.encode("login", "UTF-8"));
    result.append("=");
    result.append(URLEncoder.encode(login, "UTF-8"));
    result.append("&");
    result.append(URLEncoder.encode("password", "UTF-8"));
    result.append("=");
    result.append(URLEncoder.encode(password, "UTF-8"));
    result.append("&");
    result.append(URLEncoder.encode("deviceId", "UTF-8"));
    result.append("=");
    result.append(URLEncoder.encode(Settings.Secure.getString(NorrotoApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID),
        "UTF-8"));
    return result.toString();
  }

  /**
   * Same form shape as getPostDataString, but with the SSO token in place of the login and
   * password.
   */
  private static String getPostSsoData(String token) throws UnsupportedEncodingException {
    StringBuilder result = new StringBuilder();
    result.append(URLEncoder.encode("token", "UTF-8"));
    result.append("=");
    result.append(URLEncoder.encode(token, "UTF-8"));
    result.append("&");
    result.append(URLEncoder.encode("deviceId", "UTF-8"));
    result.append("=");
    result.append(URLEncoder.encode(Settings.Secure.getString(NorrotoApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID),
        "UTF-8"));
    return result.toString();
  }

  /**
   * Récupère les valeurs modifiées par l'authentification
   */
  public static class AuthenticationResults {

    /**
     * Holds whatever HTTP code the server returned; content is only filled when this is 200.
     */
    public int status;
    public String contentType;
    public String content;

  }

}
