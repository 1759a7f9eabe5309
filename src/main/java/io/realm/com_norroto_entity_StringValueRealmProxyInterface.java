/*
 * Accessor pair for the single String that a StringValue wraps in Realm.
 */
package io.realm;

public interface com_norroto_entity_StringValueRealmProxyInterface {
    public String realmGet$value();
    public void realmSet$value(String value);
}
