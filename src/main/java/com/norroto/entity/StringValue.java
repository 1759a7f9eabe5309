/*
 * Realm entity that wraps a single string so it can be held in a RealmList, with a static test for
 * whether such a list holds a given string.
 */
package com.norroto.entity;

import io.realm.RealmObject;
import io.realm.com_norroto_entity_StringValueRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.List;

public class StringValue extends RealmObject implements com_norroto_entity_StringValueRealmProxyInterface {
    private String value;

    public StringValue() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * The Realm context is injected before the first write, so on a proxy the realmSet$ call
     * stores the value.
     */
    public StringValue(String value) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$value(value);
    }

    public String getValue() {
        return realmGet$value();
    }

    public void setValue(String value) {
        realmSet$value(value);
    }

    /**
     * Scans the list in order and skips null elements: for ["a", null, "b"] and "b" it returns
     * true at the third. An element whose value is null throws NullPointerException.
     */
    public static boolean isMemberOf(List<StringValue> stringValues, String value) {
        for (StringValue stringValue : stringValues) {
            if (stringValue != null && stringValue.getValue().equals(value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String realmGet$value() {
        return value;
    }

    @Override
    public void realmSet$value(String value) {
        this.value = value;
    }
}
