/*
 * Mutable start offset and character count of a span within a string.
 */
package com.norroto.search;

class WordRange {
    public int length;
    public int location;

    public WordRange(int location, int length) {
        this.length = length;
        this.location = location;
    }
}
