package com.norroto.util;

import java.text.Normalizer;
import java.util.regex.Pattern;

public class StringUtil {

    /**
     * Compiled once and shared. Pattern is immutable, so normalize can run on any thread.
     */
    private static final Pattern DIACRITICS = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

    /**
     * Strips accents the same way the full-text index does: decomposes to NFD and removes the
     * combining marks, so "Ciências" becomes "Ciencias". Case is kept; callers lowercase
     * themselves. Null stays null.
     */
    public static String normalize(String str) {
        if (str == null) {
            return null;
        }
        String nfdNormalizedString = Normalizer.normalize(str, Normalizer.Form.NFD);
        return DIACRITICS.matcher(nfdNormalizedString).replaceAll("");
    }
}
