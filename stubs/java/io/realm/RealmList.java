/*
 * Stand-in for Realm's Java API (io.realm), written for this project; it has only the members the
 * project calls.
 */
package io.realm;

import java.util.ArrayList;

/**
 * A list field of an entity; it is stored with the object that holds it.
 */
public class RealmList<E> extends ArrayList<E> {
}
