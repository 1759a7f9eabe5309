/*
 * Stand-in for Realm's Java API (io.realm), written for this project; it has only the members the
 * project calls.
 */
package io.realm;

/**
 * Base class of the entities. A managed object is the stored entity instance itself, so this
 * class needs no state.
 */
public abstract class RealmObject {
}
