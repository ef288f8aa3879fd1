/*
 * Tests SignedHttpRequest.getWithFallback against a local server that signs every body it sends.
 * Each test fixes the package's signing certificate so that m2 is predictable, makes a fresh RSA
 * key pair and gives the public half to the request. The server signs md5(body + m2 + timestamp)
 * with the private key. A body should come back only when its signature matches, and the security
 * headers should be sent only when verification is on.
 */
package com.qihoo.utils.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Base64;

import com.qihoo.utils.AppSignatureProvider;
import com.qihoo.utils.CryptoUtil;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class SignedHttpRequestTest {

	private static final String BODY = "{\"version\":7}";
	private MockWebServer server;
	private KeyPair keys;
	private String url;

	/** A signing server: X-ENC-S is its RSA signature of md5(body + m2 + timestamp). */
	@Before
	public void startSigningServer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// AppSignatureProvider reads signatures[0], so setting it here fixes the m2 that getM2
		// derives.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("0a0b0c") };
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		server = new MockWebServer();
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// Rebuilds the signing key the client should hold: m2 from the query plus the
				// timestamp header the client sent.
				String key = request.getRequestUrl().queryParameter("m2") + request.getHeader("X-ENC-TS");
				if (request.getPath().startsWith("/forged")) {
					// signs another body, then stops: nothing answers the https fallback
					return new MockResponse().setBody(BODY).setHeader("X-ENC-S", sign("{}" + key))
							.setSocketPolicy(SocketPolicy.SHUTDOWN_SERVER_AFTER_RESPONSE);
				}
				return new MockResponse().setBody(BODY).setHeader("X-ENC-S", sign(BODY + key));
			}
		});
		server.start();
		// m2 is the MD5 of the certificate string set above, passed as a query parameter.
		url = server.url("/config").toString() + "?m2=" + CryptoUtil.getM2(AppSignatureProvider.get());
	}

	private String sign(String text) {
		try {
			// BigInteger with signum 1 reads the hash as unsigned, and %032x pads leading zeros,
			// giving the same 32 hex digits that DigestUtil makes.
			String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			// Encrypting with the private key is the signing step; RsaDecryptor.decrypt reverses
			// it with the public key.
			cipher.init(Cipher.ENCRYPT_MODE, keys.getPrivate());
			// NO_WRAP keeps the header value on one line.
			return Base64.encodeToString(cipher.doFinal(md5.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@After
	public void stopSigningServer() throws Exception {
		server.shutdown();
	}

	private SignedHttpRequest request(boolean verifyEnabled) {
		SignedHttpRequest request = new SignedHttpRequest(verifyEnabled);
		// The same X.509 encoding that RsaDecryptor.setPublicKey parses from base64.
		request.publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
		return request;
	}

	@Test
	public void signedBodyComesBack() throws Exception {
		// With a matching signature the body comes back unchanged.
		assertEquals(BODY, request(true).getWithFallback(url));
		RecordedRequest sent = server.takeRequest();
		// When verifying, the request sends version 1 and a timestamp, the timestamp also going
		// into the signed key.
		assertEquals("1", sent.getHeader("X-ENC-V"));
		assertNotNull(sent.getHeader("X-ENC-TS"));
	}

	@Test
	public void wronglySignedBodyIsNeverReturned() {
		// Either null or an empty string passes, since TextUtils.isEmpty accepts both.
		assertTrue(TextUtils.isEmpty(request(true).getWithFallback(url.replace("/config", "/forged"))));
	}

	@Test
	public void unverifiedRequestSendsNoSecurityHeaders() throws Exception {
		// With verification off the body still comes back, and neither header is sent.
		assertEquals(BODY, request(false).getWithFallback(url));
		RecordedRequest sent = server.takeRequest();
		assertNull(sent.getHeader("X-ENC-V"));
		assertNull(sent.getHeader("X-ENC-TS"));
	}
}
