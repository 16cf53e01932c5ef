// Replacement for kobjects' Base64 (outside library): encodes with android.util.Base64, without line breaks.
package org.kobjects.base64;

public class Base64 {
	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
