package com.qihoo.utils;

public class CryptoUtil {

	/** The key that response signatures are made with. */
	public static String getM2(String signature) {
		// m2 is the lowercase MD5 hex of the signature, 32 characters.
		return DigestUtil.digest(signature);
	}
}
