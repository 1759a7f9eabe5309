/*
 * Stores user records in Realm, looked up by login, and tracks which record is marked for auto
 * login. saveUser creates or updates a record in one transaction and sets autoLogin to true.
 * findByLogin and findByAutoLogin return copies or null, while disableAutoLogin clears the flag
 * and SSO token on the first flagged user.
 */
package com.norroto.managers;

import com.norroto.entity.User;

import io.realm.Realm;

public class UserManager {

    /**
     * The lookup runs inside the transaction, so the check and any create are committed together.
     * An existing record has its password, json and token overwritten and keeps its login, while a
     * new record gets all fields.
     */
    public static void saveUser(String login, String password, String ssoToken,  String json) {
        try (Realm realm = Realm.getDefaultInstance()) {
        
            realm.beginTransaction();
            User user = realm.where(User.class)
                             .equalTo("login", login)
                             .findFirst();
            
            if (user != null) {
                user.setAutoLogin(true);
                user.setPassword(password);
                user.setJson(json);
                user.setSsoToken(ssoToken);

            } else {
                user = realm.createObject(User.class);
                user.setAutoLogin(true);
                user.setPassword(password);
                user.setLogin(login);
                user.setJson(json);
                user.setSsoToken(ssoToken);
            }

            realm.commitTransaction();
        }
    }
    
    public static User findByLogin(String login) {
        try (Realm realm = Realm.getDefaultInstance()) {
        
            User user = realm.where(User.class)
                             .equalTo("login", login)
                             .findFirst();
            if (user != null) {
                user = realm.copyFromRealm(user);
            }
            return user;
        }
    }
    
    /**
     * When several users are flagged, findFirst returns only the first match.
     */
    public static User findByAutoLogin() {
        try (Realm realm = Realm.getDefaultInstance()) {
        
            User user = realm.where(User.class)
                             .equalTo("autoLogin", true)
                             .findFirst();
            if (user != null) {
                user = realm.copyFromRealm(user);
            }
            return user;
        }
    }

    /**
     * The transaction is committed even when no flagged user exists, in which case nothing
     * changes.
     */
    public static void disableAutoLogin() {
        try (Realm realm = Realm.getDefaultInstance()) {

            realm.beginTransaction();
            User user = realm.where(User.class)
                    .equalTo("autoLogin", true)
                    .findFirst();
            if (user != null) {
                user.setAutoLogin(false);
                user.setSsoToken(null);
            }
            realm.commitTransaction();
        }
    }
}
