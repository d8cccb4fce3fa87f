/*
 * Computes and checks HMAC-SHA256 tags with keys held in the Android Keystore, addressed by alias.
 * Signing goes through signBytes, which generates a keystore HMAC key on first use of an alias, so
 * signing or verifying with an unknown alias creates a fresh key instead of failing. A manifest
 * anchor is saved by MACing a payload with the signer key and importing that tag as the key of a
 * second alias. Verification recomputes the tag and compares MACs of a fixed challenge made with
 * the stored key and with the recomputed tag, because keystore key material cannot be read back.
 */
package com.dornenia.security;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeystoreHmac {
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String HMAC_ALGORITHM = "HmacSHA256";

    private AndroidKeystoreHmac() {}

    public static void createSigningKeyIfNeeded(String keyAlias) throws Exception {
        requireSupported();

        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        // The AndroidKeyStore instance must be loaded with a null parameter before any lookup, or
        // KeyStore methods throw; each method here loads its own instance.
        keyStore.load(null);

        // An existing entry is kept as is, whatever its type; getSecretKey later rejects it if it
        // is not a secret key.
        if (keyStore.containsAlias(keyAlias)) {
            return;
        }

        KeyGenerator keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_HMAC_SHA256,
                ANDROID_KEYSTORE
        );

        // The SHA-256 digest restriction matches the HmacSHA256 Mac used in signBytes.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY
        )
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build();

        keyGenerator.init(spec);
        keyGenerator.generateKey();
    }

    public static String signUtf8ToBase64(String keyAlias, String utf8Payload) throws Exception {
        byte[] signed = signBytes(keyAlias, utf8Payload.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signed, Base64.NO_WRAP);
    }

    public static void saveManifestAnchor(
            String signerKeyAlias,
            String manifestKeyAlias,
            String anchorPayload
    ) throws Exception {
        // The tag is 32 bytes for HMAC-SHA256 and becomes the raw key of the manifest alias,
        // replacing any earlier anchor.
        byte[] anchorTag = signBytes(signerKeyAlias, anchorPayload.getBytes(StandardCharsets.UTF_8));
        importHmacKey(manifestKeyAlias, anchorTag);
    }

    public static boolean verifyManifestAnchor(
            String signerKeyAlias,
            String manifestKeyAlias,
            String anchorPayload
    ) throws Exception {
        // Computed before the presence check, so the signer key is generated here if absent even
        // when the method then returns false.
        byte[] expectedAnchorTag = signBytes(
                signerKeyAlias,
                anchorPayload.getBytes(StandardCharsets.UTF_8)
        );

        if (!hasKey(manifestKeyAlias)) {
            return false;
        }

        // The stored manifest key is the anchor tag itself; prove it matches by MACing a challenge with both.
        byte[] challenge = buildManifestAnchorChallenge(signerKeyAlias, manifestKeyAlias);
        byte[] actualProof = signBytes(manifestKeyAlias, challenge);
        byte[] expectedProof = hmacSha256Raw(expectedAnchorTag, challenge);

        return MessageDigest.isEqual(actualProof, expectedProof);
    }

    public static boolean verifyUtf8Base64(String keyAlias, String utf8Payload, String base64Tag) throws Exception {
        // NO_WRAP matches signUtf8ToBase64; malformed Base64 makes decode throw
        // IllegalArgumentException rather than the method returning false.
        byte[] tag = Base64.decode(base64Tag, Base64.NO_WRAP);
        return verifyBytes(keyAlias, utf8Payload.getBytes(StandardCharsets.UTF_8), tag);
    }

    private static byte[] signBytes(String keyAlias, byte[] payload) throws Exception {
        requireSupported();
        // Makes every sign or verify call create the key on first use of an alias.
        createSigningKeyIfNeeded(keyAlias);

        SecretKey key = getSecretKey(keyAlias);
        Mac mac = Mac.getInstance(HMAC_ALGORITHM);
        mac.init(key);
        return mac.doFinal(payload);
    }

    private static boolean verifyBytes(String keyAlias, byte[] payload, byte[] expectedTag) throws Exception {
        byte[] actualTag = signBytes(keyAlias, payload);
        // isEqual returns false when the lengths differ, so a truncated tag never matches.
        return MessageDigest.isEqual(actualTag, expectedTag);
    }

    public static void deleteKey(String keyAlias) throws Exception {
        requireSupported();

        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        keyStore.load(null);

        if (keyStore.containsAlias(keyAlias)) {
            keyStore.deleteEntry(keyAlias);
        }
    }

    public static boolean hasKey(String keyAlias) throws Exception {
        requireSupported();

        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        keyStore.load(null);
        return keyStore.containsAlias(keyAlias);
    }

    private static SecretKey getSecretKey(String keyAlias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        keyStore.load(null);

        KeyStore.Entry entry = keyStore.getEntry(keyAlias, null);
        // A missing alias gives a null entry, which fails this check too, so both cases raise
        // IllegalStateException.
        if (!(entry instanceof KeyStore.SecretKeyEntry)) {
            throw new IllegalStateException("Key is missing or is not a SecretKeyEntry: " + keyAlias);
        }

        return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
    }

    public static boolean isSupported() {
        return true;
    }

    private static void requireSupported() {
        if (!isSupported()) {
            throw new IllegalStateException("Android Keystore HMAC requires Android API 23+");
        }
    }

    private static void importHmacKey(String keyAlias, byte[] rawKey) throws Exception {
        requireSupported();

        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        keyStore.load(null);

        // Deleting first lets a save overwrite the anchor; if setEntry then fails, the alias is
        // left with no entry.
        if (keyStore.containsAlias(keyAlias)) {
            keyStore.deleteEntry(keyAlias);
        }

        SecretKeySpec secretKey = new SecretKeySpec(rawKey, HMAC_ALGORITHM);

        KeyProtection protection = new KeyProtection.Builder(KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build();

        keyStore.setEntry(
                keyAlias,
                new KeyStore.SecretKeyEntry(secretKey),
                protection
        );
    }

    /**
     * Uses the recomputed anchor tag directly as key material in process memory, mirroring the
     * keystore MAC made with the imported copy.
     */
    private static byte[] hmacSha256Raw(byte[] keyBytes, byte[] payload) throws Exception {
        SecretKeySpec key = new SecretKeySpec(keyBytes, HMAC_ALGORITHM);
        Mac mac = Mac.getInstance(HMAC_ALGORITHM);
        mac.init(key);
        return mac.doFinal(payload);
    }

    private static byte[] buildManifestAnchorChallenge(
            String signerKeyAlias,
            String manifestKeyAlias
    ) {
        // For aliases "s" and "m" this gives
        // "manifest-anchor-proof-v1|keyAlias=s|manifestAlias=m", so a proof is tied to both alias
        // names.
        String challenge = "manifest-anchor-proof-v1"
                + "|keyAlias=" + signerKeyAlias
                + "|manifestAlias=" + manifestKeyAlias;

        return challenge.getBytes(StandardCharsets.UTF_8);
    }
}
