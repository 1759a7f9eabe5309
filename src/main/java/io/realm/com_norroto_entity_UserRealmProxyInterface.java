/*
 * Accessor pairs for a stored user's login, password, SSO token, JSON and auto-login flag. After
 * logout, UserManager.findByAutoLogin finds no user.
 */
package io.realm;

public interface com_norroto_entity_UserRealmProxyInterface {
    public boolean realmGet$autoLogin();
    public String realmGet$json();
    public String realmGet$login();
    public String realmGet$password();
    public String realmGet$ssoToken();
    public void realmSet$autoLogin(boolean autoLogin);
    public void realmSet$json(String json);
    public void realmSet$login(String login);
    public void realmSet$password(String password);
    public void realmSet$ssoToken(String ssoToken);
}
