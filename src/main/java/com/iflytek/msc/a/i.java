package com.iflytek.msc.a;

/**
 * Encodes the "k=v&k=v" parameters that f.b puts into a URL; the pairs are already in query form,
 * so the bytes are returned as text.
 */
public class i {
	public static String a(byte[] bytes) {
		// Decodes the bytes as UTF-8 and adds no percent-encoding.
		return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
	}
}
