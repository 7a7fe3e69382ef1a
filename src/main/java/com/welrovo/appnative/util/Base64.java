/*
 * Wraps Android's Base64 encoder in a static helper that cannot be instantiated.
 */
package com.welrovo.appnative.util;

public final class Base64 {

	// 標準の Base64 (改行なし)
	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	private Base64() {}
}
