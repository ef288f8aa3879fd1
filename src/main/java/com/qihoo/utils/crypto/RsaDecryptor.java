package com.qihoo.utils.crypto;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaDecryptor {

	private PublicKey publicKey;

	/** Takes a base64 X.509 RSA public key. */
	public void setPublicKey(String key) {
		try {
			publicKey = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
		} catch (Exception e) {
			// A bad key leaves publicKey null, so decrypt() then returns null.
			publicKey = null;
		}
	}

	/** Decrypts base64 text made with the private key, or gives null. */
	public String decrypt(String text) {
		try {
			// The public key undoes the private key's encryption, as for a signature check.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, publicKey);
			return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
