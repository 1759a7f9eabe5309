/*
 * Stand-in for Realm's Java API (io.realm), written for this project; it has only the members the
 * project calls.
 */
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
