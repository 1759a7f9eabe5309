/*
 * Static helpers over the application context: reading and writing int and string values in the
 * private NORROTO_MODERNA preferences file, converting dips to pixels, checking for an active
 * network and unescaping backslash sequences. Every method reaches the context through
 * NorrotoApplication.getContext.
 */
package com.norroto.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.norroto.NorrotoApplication;

public class Util {
	
	public static final String NORROTO_MODERNA = "NORROTO_MODERNA";

	public static void persistIntPreference(String key, int value) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putInt(key, value);
		// commit writes synchronously and blocks the calling thread until the value is stored.
		editor.commit();
	}
	
	public static int getIntPreference(String key) {
		// A missing key reads as 0, which cannot be told apart from a stored 0.
		return getPrefs().getInt(key, 0);
	}
	
	public static void persistStringPreference(String key, String value) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public static String getStringPreference(String key) {
		// A missing key returns null.
		return getPrefs().getString(key, null);
	}
	
	private static SharedPreferences getPrefs() {
		return NorrotoApplication.getContext().getSharedPreferences(NORROTO_MODERNA, Context.MODE_PRIVATE);
	}
	
	public static int getPixelsByDensity(int dips) {
		float density = NorrotoApplication.getContext().getResources().getDisplayMetrics().density;
		// The cast truncates toward zero: 10 dips at density 1.5 give 15, and 1 dip at density
		// 0.75 gives 0.
		return (int) (dips * density);
	}
	
	public static boolean isNetworkAvailable() {

		ConnectivityManager connectivityManager = (ConnectivityManager) NorrotoApplication.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Availability means only that an active network exists; a null result is logged and gives
		// false.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null)
			Log.i(Util.class.getName(), "Network not available");
		return networkInfo != null;
	}
	
	public static String unescape(String escapedString) {
        StringBuilder result = new StringBuilder();

        int pos = 0;
        while (pos < escapedString.length()) {
            char currentChar = escapedString.charAt(pos++);
            if (currentChar == '\\' && pos < escapedString.length()) {
                switch (currentChar = escapedString.charAt(pos++)) {
                case 'b':
                    result.append('\b');
                    break;
                case 'f':
                    result.append('\f');
                    break;
                case 'n':
                    result.append('\n');
                    break;
                case 'r':
                    result.append('\r');
                    break;
                case 't':
                    result.append('\t');
                    break;
                case '\\':
                case '/':
                case '\"':
                case '\'':
                    result.append(currentChar);
                    break;
                case 'u':
                    StringBuilder unicode = new StringBuilder();
                    if (pos + 4 <= escapedString.length()) {
                        for (char x : escapedString.substring(pos, pos+4).toCharArray()) {
                            if (!Character.isLetterOrDigit(x)) {
                                throw new RuntimeException("Bad character in unicode escape.");
                            }
                            unicode.append(Character.toLowerCase(x));
                        }
                        pos += 4;
                        result.append((char) Integer.parseInt(unicode.toString(), 16));
                    } else {
                        throw new RuntimeException("Not enough unicode digits! ");
                    }
                    break;
                default:
                    throw new RuntimeException("Illegal escape sequence: " + "\\" + currentChar);

                }
            } else {
                result.append(currentChar);
            }
        }
        String s = result.toString();
        // A leading quote and then a trailing quote are stripped; for "\"abc\"" this gives abc.
        if(s.startsWith("\"")) {
					s = s.substring(1);
				}
				// Only the trailing quote itself is dropped, so abc" becomes abc.
				if(s.endsWith("\"")) {
        	s = s.substring(0, s.length() - 1);
				}
				return s;
    }
}
