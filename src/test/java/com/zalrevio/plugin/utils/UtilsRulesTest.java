/*
 * Tests of the utility helpers: file encryption with AESHelper, string encryption with RSAHelper
 * using freshly generated key pairs, and UtilsPlugin's checkPermission action. Permission states
 * are set through Robolectric's application shadow, and the system's permission answers are fed
 * back to the plugin by hand. The fails helper asserts that a call throws.
 */
package com.zalrevio.plugin.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;
import android.util.Base64;

import com.zalrevio.AppRule;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Random;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

    /**
     * fail() throws an AssertionError, which is not an Exception, so a call that does not throw
     * escapes this catch and fails the test.
     */
    private static void fails(String what, ThrowingRunnable run) {
        try {
            run.run();
            fail(what);
        } catch (Exception expected) {
            // the helper refuses
        }
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @After
    public void close() {
        AppRule.close();
    }

    @Test
    public void aesRoundTripAcrossBlockAndBufferSizes() throws Exception {
        File dir = Files.createTempDirectory("aes").toFile();
        File src = new File(dir, "src"), enc = new File(dir, "enc"), dec = new File(dir, "dec");
        // Sizes sit around the 16-byte cipher block and an 8192-byte boundary, plus zero and a
        // multi-buffer size.
        for (int size : new int[]{0, 1, 15, 16, 8191, 8192, 20000}) {
            byte[] data = new byte[size];
            // Seeding with the size makes each size's data repeatable between runs.
            new Random(size).nextBytes(data);
            Files.write(src.toPath(), data);
            AESHelper.encryptFile(src, enc);
            // IV, then the padded cipher text
            assertEquals(16 + (size / 16 + 1) * 16, enc.length());
            AESHelper.decryptFile(enc, dec);
            assertArrayEquals("size " + size, data, Files.readAllBytes(dec.toPath()));
        }
        // enc now holds the 20000-byte case; the same source is encrypted once more to compare.
        byte[] first = Files.readAllBytes(enc.toPath());
        AESHelper.encryptFile(src, enc);
        byte[] second = Files.readAllBytes(enc.toPath());
        assertFalse("a fresh IV each time", Arrays.equals(first, second));

        // Flipping a bit in the last cipher block must make decryption throw rather than return
        // altered data.
        second[second.length - 1] ^= 1;
        Files.write(enc.toPath(), second);
        fails("tampered", () -> AESHelper.decryptFile(enc, dec));
        Files.write(enc.toPath(), new byte[10]);
        // Ten bytes cannot even hold the 16-byte IV.
        fails("shorter than the IV", () -> AESHelper.decryptFile(enc, dec));
    }

    @Test
    public void rsaWithGeneratedKeyPairs() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair(), other = generator.generateKeyPair();
        // The public key is Base64 with line breaks (DEFAULT) and the private key without
        // (NO_WRAP), so the helper must accept both forms.
        String pub = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT);
        String pri = Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP);
        String cipher = RSAHelper.encrypt("中文 and text", pub);
        // Encrypting the same text twice must give different cipher texts.
        assertNotEquals("random padding", cipher, RSAHelper.encrypt("中文 and text", pub));
        assertEquals("中文 and text", RSAHelper.decrypt(cipher, pri));
        String otherPri = Base64.encodeToString(other.getPrivate().getEncoded(), Base64.NO_WRAP);
        fails("another private key", () -> RSAHelper.decrypt(cipher, otherPri));
        fails("a private key to encrypt", () -> RSAHelper.encrypt("x", pri));
        fails("a public key to decrypt", () -> RSAHelper.decrypt(cipher, pub));
    }

    @Test
    public void permissionCodes() throws Exception {
        AppRule app = AppRule.start();
        // Pairs of a checkPermission code and the Android permission that the code maps to.
        String[][] codes = {{"1", Manifest.permission.CAMERA}, {"2", Manifest.permission.CALL_PHONE},
                {"3", Manifest.permission.READ_MEDIA_IMAGES}, {"4", Manifest.permission.ACCESS_FINE_LOCATION},
                {"5", Manifest.permission.READ_PHONE_STATE}, {"6", Manifest.permission.READ_CONTACTS},
                {"11", Manifest.permission.RECORD_AUDIO}};
        org.robolectric.shadows.ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        for (String[] code : codes) {
            int c = Integer.parseInt(code[0]);
            assertEquals(code[0], "false", app.exec("UtilsPlugin", "checkPermission", c).message());
            shadow.grantPermissions(code[1]);
            assertEquals(code[0], "true", app.exec("UtilsPlugin", "checkPermission", c).message());
            // Denying again resets the state so that the next code starts ungranted.
            shadow.denyPermissions(code[1]);
        }
        for (int c : new int[]{0, 7, 9, 12}) {
            // Codes outside the table answer JSON with code -2 instead of true or false.
            assertEquals(-2, app.exec("UtilsPlugin", "checkPermission", c).json().getInt("code"));
        }

        // With openRequest every permission of the code is asked; a refusal answers false and,
        // with openPrefsSettings, opens the app's settings.
        CordovaPlugin plugin = app.webView().getPluginManager().getPlugin("UtilsPlugin");
        JSONObject ask = new JSONObject().put("openRequest", true).put("openPrefsSettings", true);
        AppRule.Calls calls = app.exec("UtilsPlugin", "checkPermission", 4, ask);
        // Code 4 asks for fine and coarse location together, in that order.
        String[] asked = shadowOf(app.activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, asked);
        // Feeds back the system's answer with the grant results PERMISSION_GRANTED (0) and
        // PERMISSION_DENIED (-1); one refusal is enough for "false".
        plugin.onRequestPermissionResult(910820, asked, new int[]{0, -1});
        assertEquals("false", calls.message());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app.activity).getNextStartedActivity().getAction());

        calls = app.exec("UtilsPlugin", "checkPermission", 3, ask);
        asked = shadowOf(app.activity).getLastRequestedPermission().requestedPermissions;
        // Code 3 asks for both media image and media video reads.
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}, asked);
        plugin.onRequestPermissionResult(910820, asked, new int[]{0, 0});
        // Only when every asked permission is granted does the call answer "true", and no settings
        // screen is expected.
        assertEquals("true", calls.message());
    }
}
