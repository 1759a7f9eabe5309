/*
 * Holds a saved login's credentials, auto-login flag, JSON text and SSO token. Every accessor
 * routes through a realmGet$ or realmSet$ method, so a Realm proxy can put managed storage in
 * place of the fields.
 */
package com.norroto.entity;

import io.realm.RealmObject;
import io.realm.com_norroto_entity_UserRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * Realm entity for a stored login; its fields match those that NorrotoMigration adds for "User".
 */
public class User extends RealmObject implements com_norroto_entity_UserRealmProxyInterface {

    private String login;
    private String password;
    /**
     * This is a primitive, so it reads false until set, and its getter follows the boolean
     * isAutoLogin naming.
     */
    private boolean autoLogin;
    /**
     * The migration creates this with the class for version 0 and adds it for version 1.
     */
    private String json;
    /**
     * The migration adds this field for any old version of 2 or less.
     */
    private String ssoToken;

    public User() {
        // A plain new User() skips this and stays unmanaged.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getLogin() {
        return realmGet$login();
    }

    public void setLogin(String login) {
        realmSet$login(login);
    }

    public String getPassword() {
        return realmGet$password();
    }

    public void setPassword(String password) {
        realmSet$password(password);
    }

    public boolean isAutoLogin() {
        return realmGet$autoLogin();
    }

    public void setAutoLogin(boolean autoLogin) {
        realmSet$autoLogin(autoLogin);
    }

    public String getJson() {
        return realmGet$json();
    }

    public void setJson(String json) {
        realmSet$json(json);
    }

    public String getSsoToken() {
        return realmGet$ssoToken();
    }

    public void setSsoToken(String ssoToken) {
        realmSet$ssoToken(ssoToken);
    }

    /**
     * The getters return the fields directly, so strings never set on an unmanaged object come
     * back null.
     */
    @Override
    public boolean realmGet$autoLogin() {
        return autoLogin;
    }

    @Override
    public String realmGet$json() {
        return json;
    }

    @Override
    public String realmGet$login() {
        return login;
    }

    @Override
    public String realmGet$password() {
        return password;
    }

    @Override
    public String realmGet$ssoToken() {
        return ssoToken;
    }

    @Override
    public void realmSet$autoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    @Override
    public void realmSet$json(String json) {
        this.json = json;
    }

    @Override
    public void realmSet$login(String login) {
        this.login = login;
    }

    @Override
    public void realmSet$password(String password) {
        this.password = password;
    }

    /**
     * Like the other setters, this stores the value exactly as given.
     */
    @Override
    public void realmSet$ssoToken(String ssoToken) {
        this.ssoToken = ssoToken;
    }
}
