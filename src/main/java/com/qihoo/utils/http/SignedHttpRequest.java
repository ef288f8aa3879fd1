/*
 * Fetches a URL's body with 30-second timeouts. When verification is enabled, it adds version and
 * timestamp headers to non-HTTPS requests and checks the response's X-ENC-S signature.
 * checkSignature decrypts that header with the embedded RSA public key and compares it, ignoring
 * case, with a digest of body, key and timestamp. A failed check sets verifyFailed and makes
 * fetchContent return null; getWithFallback then retries once against the fallback URL from
 * UrlConfig.
 */
package com.qihoo.utils.http;

import android.text.TextUtils;

import com.qihoo.utils.AppSignatureProvider;
import com.qihoo.utils.CryptoUtil;
import com.qihoo.utils.DigestUtil;
import com.qihoo.utils.Logger;
import com.qihoo.utils.UrlConfig;
import com.qihoo.utils.crypto.RsaDecryptor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignedHttpRequest {

	String logTag = "HttpRequest";
	/**
	 * Sent as X-ENC-V; because it is static, every instance shares it.
	 */
	public static int protocolVersion = 1;
	/**
	 * Reset by each addSecurityHeaders call and set when a response fails verification;
	 * getWithFallback reads it to decide whether to retry.
	 */
	public boolean verifyFailed = false;
	private boolean verifyEnabled = false;
	public String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDAsagQrTRKMG6y896gomvvsU0v yCvzmCXRUzB62vNofwVGmwaKmZP8icUeHTKQXaDZa+gln7jxtvQdVVRQzNXeYhwR woZQpTMIcEoAP2zesLJmNRMjj6spqXpieL6bRG6CnpM0PgqTIBisZtNnI/VU+v6I ArrNy9w4oYUfEIa5rwIDAQAB";

	public SignedHttpRequest(boolean verifyEnabled) {
		this.verifyEnabled = verifyEnabled;
	}

	private void addSecurityHeaders(URLConnection uc, String url, long timeStamp) {
		this.verifyFailed = false;
		if (UrlConfig.isEncryptEnabled() && !url.toLowerCase().startsWith("https://")) {
			Logger.debug(this.logTag, "request: url: " + url);
			Logger.debug(this.logTag, "request: ver: " + protocolVersion);
			Logger.debug(this.logTag, "request: timeStamp: " + timeStamp);
			uc.setRequestProperty("X-ENC-V", String.valueOf(protocolVersion));
			uc.setRequestProperty("X-ENC-TS", String.valueOf(timeStamp));
			if (!url.contains("m2=") && Logger.isDebug()) {
				throw new RuntimeException("beforeConnect url without m2");
			}
		}
	}

	private boolean verifyResponse(URLConnection uc, String url, String result, long timeStamp) {

		// HTTPS responses and empty bodies pass without any signature check.
		if (url.startsWith("https://")) {
			return true;
		}
		if (!TextUtils.isEmpty(result)) {
			// Multi-valued headers are joined with semicolons so each name maps to one string;
			// HttpURLConnection lists the status line under a null key.
			Map<String, String> headers = new HashMap<String, String>();
			for (Map.Entry<String, List<String>> entry : uc.getHeaderFields().entrySet()) {
				List<String> values = entry.getValue();
				StringBuilder sb = new StringBuilder();
				sb.append(values.get(0));
				for (int i = 1; i < values.size(); i++) {
					sb.append(";").append(values.get(i));
				}
				headers.put(entry.getKey(), sb.toString());
			}
			// The comparison key m2 is derived from the app signature through CryptoUtil.
			String m2 = CryptoUtil.getM2(AppSignatureProvider.get());
			return this.checkSignature(headers, result, m2, timeStamp);
		}

		return true;
	}

	private boolean checkSignature(Map<String, String> headers, String result, String key, long timeStamp) {
		String digest = null;
		String digest2 = null;
		if (headers != null) {
			digest = headers.get("X-ENC-S");
		}
		Logger.debug(this.logTag, "response: X-ENC-S " + digest);
		if (!TextUtils.isEmpty(digest)) {
			RsaDecryptor decryptor = new RsaDecryptor();
			decryptor.setPublicKey(this.publicKey);
			digest2 = decryptor.decrypt(digest);
			Logger.debug(this.logTag, "response: X-ENC-S： " + digest2);
		}
		Logger.debug(this.logTag, "response: m2: " + key + " timeStamp: " + timeStamp);
		Logger.debug(this.logTag, "response: " + result);
		// The expected digest covers body, key and timestamp concatenated in that order; for
		// example, body {} with key k and timestamp 1000 digests the string {}k1000.
		String signatureLocal = DigestUtil.digest(result + key + timeStamp);
		Logger.debug(this.logTag, "response: signatureLocal " + signatureLocal);
		// Without an X-ENC-S header, digest2 stays null and the check fails.
		return digest2 != null && digest2.equalsIgnoreCase(signatureLocal);
	}

	private String fetchContent(final String url) {
		String result = "";
		BufferedReader in = null;
		try {
			URL realUrl = new URL(url);
			HttpURLConnection uc = (HttpURLConnection) realUrl.openConnection();
			uc.setConnectTimeout(30 * 1000);
			uc.setReadTimeout(30 * 1000);
			uc.setRequestProperty("accept", "*/*");
			uc.setRequestProperty("connection", "Keep-Alive");
			// One timestamp is taken before connecting and used for both the request header and
			// the response check, so the two always match.
			long timeStamp = System.currentTimeMillis();
			if (this.verifyEnabled) {
				this.addSecurityHeaders(uc, url, timeStamp);
			}
			uc.connect();
			in = new BufferedReader(new InputStreamReader(uc.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				result += line;
			}
			// Only status 200 responses are verified. After an exception, whatever was read before
			// it is returned, often an empty string.
			if (this.verifyEnabled && uc.getResponseCode() == 200) {
				if (!this.verifyResponse(uc, url, result, timeStamp)) {
					this.verifyFailed = true;
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return result;
	}

	public String getWithFallback(final String url) {
		String result = this.fetchContent(url);
		// Retries only after a failed signature check, not after network errors that return an
		// empty body; afterwards verifyFailed reflects the last attempt.
		if (TextUtils.isEmpty(result) && this.verifyFailed) {
			String fallbackUrl = UrlConfig.getFallbackUrl(url);
			result = this.fetchContent(fallbackUrl);
		}
		return result;
	}
}
