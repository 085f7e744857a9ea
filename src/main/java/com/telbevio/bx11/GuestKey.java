/*
 * Lets a guest device share a link that carries its public key, then open access data encrypted to
 * that key. link creates a 2048-bit RSA decryption key in the Android keystore, once per device,
 * and places its public part in the link fragment. fingerprint gives a short digest of that
 * fragment for comparing by eye. open splits a received value into one or two RSA-OAEP blocks,
 * decrypts each with the private key, and builds a BoxStore from the first, plus an events
 * BoxStore when the second is present.
 */
package com.telbevio.bx11;

import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.spec.MGF1ParameterSpec;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.json.JSONArray;

final class GuestKey {
	private static final String ALIAS = "nightwatch-guest-v1";

	private static KeyStore keyStore() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		return keyStore;
	}
	static Uri link() throws Exception {
		KeyStore keyStore = keyStore();
		if (!keyStore.containsAlias(ALIAS)) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
			// The key is generated for decryption only, with OAEP and SHA-1, which matches the
			// cipher settings in decrypt.
			generator.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_DECRYPT)
				.setKeySize(2048)
				.setDigests(KeyProperties.DIGEST_SHA1)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
				.build());
			generator.generateKeyPair();
		}
		byte[] publicKey = keyStore.getCertificate(ALIAS).getPublicKey().getEncoded();
		return Uri.parse("https://watch.example/#" + Base64.encodeToString(publicKey, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
	}

	static String fingerprint(Uri link) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(link.getFragment().getBytes("UTF-8"));
		StringBuilder text = new StringBuilder();
		// Formats the first 8 digest bytes as hex with a space after every 2 bytes, giving four
		// groups like "1a2b 3c4d 5e6f 7081".
		for (int i = 0; i < 8; i++) {
			if (i > 0 && i % 2 == 0)
				text.append(' ');
			text.append(String.format(Locale.US, "%02x", hash[i]));
		}
		return text.toString();
	}

	static BoxStore open(String value) throws Exception {
		// The -1 limit keeps a trailing empty part, so "x." yields two parts, and the empty second
		// part then fails the check in decrypt.
		String[] parts = value.split("[.]", -1);
		if (parts.length > 2)
			throw new GeneralSecurityException();
		JSONArray packet = decrypt(parts[0]);
		if (packet.length() != 2)
			throw new GeneralSecurityException();
		BoxStore store = new BoxStore(packet.getString(0), packet.getString(1), true);
		if (parts.length != 2)
			return store;
		JSONArray events = decrypt(parts[1]);
		// The events packet must carry the tag, name this store's account, and give a different
		// account for the reader.
		if (events.length() != 4 || !"events-v1".equals(events.getString(0))
			|| !store.account.equals(events.getString(1)) || store.account.equals(events.getString(2)))
			throw new GeneralSecurityException();
		store.eventReader = new BoxStore(events.getString(2), events.getString(3), true);
		return store;
	}
	static JSONArray decrypt(String value) throws Exception {
		// 342 unpadded base64 characters decode to 256 bytes, which is exactly one 2048-bit RSA
		// block.
		if (!value.matches("[A-Za-z0-9_-]{342}"))
			throw new GeneralSecurityException();
		Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
		cipher.init(Cipher.DECRYPT_MODE, keyStore().getKey(ALIAS, null),
			new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
		return new JSONArray(new String(cipher.doFinal(Base64.decode(value, Base64.URL_SAFE)), "UTF-8"));
	}
}
