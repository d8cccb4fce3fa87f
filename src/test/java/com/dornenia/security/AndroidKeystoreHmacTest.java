/*
 * Tests AndroidKeystoreHmac against an in-memory provider registered under the AndroidKeyStore
 * name, covering per-alias key creation and deletion, single-line Base64 tags, verification, and
 * saving and checking a manifest anchor. Each test instance takes fresh alias names from a static
 * counter, so the provider's process-wide key map never mixes keys between tests.
 */
package com.dornenia.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.security.Security;

import keystore.AndroidKeyStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidKeystoreHmacTest {
    private static int next;
    /**
     * JUnit builds a new instance for each test, so ++next runs once per test, giving names such
     * as signer-3 and manifest-3; manifest is initialised after signer and reuses the same number.
     */
    private final String signer = "signer-" + ++next;
    private final String manifest = "manifest-" + next;

    @Before
    public void installKeystore() {
        // As the platform does on a device, before the library's first call.
        Security.removeProvider("AndroidKeyStore");
        // addProvider does nothing when a provider with the same name is already installed, so the
        // removal lets each test register a new instance.
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    @Test
    public void createKeepsAnExistingKey() throws Exception {
        AndroidKeystoreHmac.createSigningKeyIfNeeded(signer);
        assertTrue(AndroidKeystoreHmac.hasKey(signer));
        String tag = AndroidKeystoreHmac.signUtf8ToBase64(signer, "payload");

        // The earlier tag still verifying after the second call shows that the existing key was
        // kept rather than regenerated.
        AndroidKeystoreHmac.createSigningKeyIfNeeded(signer);
        assertTrue(AndroidKeystoreHmac.verifyUtf8Base64(signer, "payload", tag));
    }

    @Test
    public void signGivesOneLineTagOfThePayload() throws Exception {
        String tag = AndroidKeystoreHmac.signUtf8ToBase64(signer, "payload");

        assertFalse(tag.contains("\n"));
        assertEquals(32, Base64.decode(tag, Base64.NO_WRAP).length);
        assertEquals(tag, AndroidKeystoreHmac.signUtf8ToBase64(signer, "payload"));
        assertNotEquals(tag, AndroidKeystoreHmac.signUtf8ToBase64(signer, "other"));
    }

    @Test
    public void verifyChecksPayloadAliasAndTag() throws Exception {
        String tag = AndroidKeystoreHmac.signUtf8ToBase64(signer, "payload");

        assertTrue(AndroidKeystoreHmac.verifyUtf8Base64(signer, "payload", tag));
        assertFalse(AndroidKeystoreHmac.verifyUtf8Base64(signer, "payloaD", tag));
        assertFalse(AndroidKeystoreHmac.verifyUtf8Base64("no-key-" + next, "payload", tag));
        // Malformed Base64 is expected to throw, while a wrong payload or a missing alias gives
        // false.
        assertThrows(IllegalArgumentException.class,
                () -> AndroidKeystoreHmac.verifyUtf8Base64(signer, "payload", "not*base64"));
    }

    @Test
    public void manifestAnchorVerifiesTheSavedPayloadOnly() throws Exception {
        // Before any anchor has been saved, verification gives false rather than throwing.
        assertFalse(AndroidKeystoreHmac.verifyManifestAnchor(signer, manifest, "v1"));

        AndroidKeystoreHmac.saveManifestAnchor(signer, manifest, "v1");
        assertTrue(AndroidKeystoreHmac.verifyManifestAnchor(signer, manifest, "v1"));
        assertFalse(AndroidKeystoreHmac.verifyManifestAnchor(signer, manifest, "v2"));

        // Saving again under the same signer and manifest replaces the anchor, so only the newest
        // payload verifies.
        AndroidKeystoreHmac.saveManifestAnchor(signer, manifest, "v2");
        assertFalse(AndroidKeystoreHmac.verifyManifestAnchor(signer, manifest, "v1"));
        assertTrue(AndroidKeystoreHmac.verifyManifestAnchor(signer, manifest, "v2"));
    }

    @Test
    public void deleteRemovesTheKey() throws Exception {
        AndroidKeystoreHmac.createSigningKeyIfNeeded(signer);
        AndroidKeystoreHmac.deleteKey(signer);
        assertFalse(AndroidKeystoreHmac.hasKey(signer));

        // Deleting an alias that is already gone must return normally, because any exception here
        // would fail the test.
        AndroidKeystoreHmac.deleteKey(signer);
    }
}
