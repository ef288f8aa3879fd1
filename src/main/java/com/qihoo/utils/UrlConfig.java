package com.qihoo.utils;

public class UrlConfig {

	private static boolean encryptEnabled = true;

	public static boolean isEncryptEnabled() {
		return encryptEnabled;
	}

	/** The same address over https, whose answers are not checked. */
	public static String getFallbackUrl(String url) {
		return url.replaceFirst("^http://", "https://");
	}
}
