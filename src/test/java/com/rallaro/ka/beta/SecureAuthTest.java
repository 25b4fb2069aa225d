/*
 * Exercises the RallaroSecureAuth plugin end to end through WebLayer's bridge calls, with
 * BiometricPrompt replaced by the Sensor shadow and a fresh in-memory keystore installed before
 * each test. Sensor records every authenticate request instead of showing UI. answerPrompt waits
 * for that request, then completes it on the plugin's own executor, so prompt-driven calls are
 * started with post and finished through answerPrompt. The tests check that passwords are refused
 * and old ones erased, and that a refresh token is stored only in transformed form and dropped
 * when unreadable. They also check that the biometric gate follows the sensor's state and the
 * user's choice, and that challenge signatures verify against the returned public key.
 */
package com.rallaro.ka.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.concurrent.Executor;

import javax.crypto.KeyGenerator;

import standin.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SecureAuthTest.Sensor.class)
public class SecureAuthTest {
  /**
   * Plugin id sent as pluginId in every call below.
   */
  private static final String AUTH = "RallaroSecureAuth";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The tests seed and inspect this preferences file directly, so the assertions rely on the
   * plugin keeping its entries here.
   */
  private final SharedPreferences prefs = app.getSharedPreferences("rallaro_secure_auth", Context.MODE_PRIVATE);
  /**
   * Rebuilt in start(), so each test talks to a newly set-up MainActivity.
   */
  private WebLayer web;

  /** The fingerprint sensor's part: it holds the prompt, then answers with the CryptoObject it was given. */
  @Implements(BiometricPrompt.class)
  public static class Sensor {
    /**
     * Static because the prompt instance is never reachable from the test; answerPrompt reads
     * whatever the latest authenticate call left here.
     */
    static BiometricPrompt.CryptoObject crypto;
    static Executor executor;
    static BiometricPrompt.AuthenticationCallback callback;

    /**
     * The overload without a CryptoObject forwards null, so both kinds of prompt land in the same
     * record and a plain prompt later succeeds with a null crypto object.
     */
    @Implementation
    protected void authenticate(CancellationSignal cancel, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
      authenticate(null, cancel, executor, callback);
    }

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
                                BiometricPrompt.AuthenticationCallback callback) {
      // Only records the request; nothing reaches the plugin until answerPrompt runs the callback.
      Sensor.crypto = crypto;
      Sensor.executor = executor;
      Sensor.callback = callback;
    }
  }

  @Before
  public void start() {
    // Cleared so answerPrompt cannot mistake a callback left over from an earlier test for this
    // test's prompt.
    Sensor.callback = null;
    // Replaces the provider, so every test starts with an empty keystore and no keys from earlier
    // tests.
    AndroidKeyStoreProvider.install();
    web = new WebLayer();
  }

  /** Waits for the call's prompt, then the user touches the sensor or cancels. */
  private JSONObject answerPrompt(String id, boolean touch) throws Exception {
    // Polls for up to 10 s; each web.answers call drains the main looper, and that is what lets
    // the plugin get as far as calling authenticate.
    for (long end = System.currentTimeMillis() + 10000; Sensor.callback == null && System.currentTimeMillis() < end; Thread.sleep(5)) {
      web.answers(id);
    }
    BiometricPrompt.AuthenticationCallback callback = Sensor.callback;
    // Cleared so a second answerPrompt in the same test waits for a new prompt.
    Sensor.callback = null;
    // Runs on the executor the plugin supplied, as the framework would, so the plugin gets the
    // result on the thread it chose.
    Sensor.executor.execute(() -> {
      if (touch) {
        // Hands back the recorded CryptoObject, so a Signature the plugin initialised before the
        // prompt can be used once it succeeds.
        callback.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(Sensor.crypto,
            BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
      } else {
        callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
      }
    });
    return web.await(id);
  }

  private static KeyStore keyStore() throws Exception {
    // Resolves to the provider installed in start(); load(null) must run before any alias query.
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    return keyStore;
  }

  private JSONObject restore() throws Exception {
    return web.call(AUTH, "restoreRememberedSession");
  }

  @Test
  public void passwordsAreNeverSavedAndOldOnesAreErased() throws Exception {
    // Seeds a stored password and an AES key under the plugin's alias, so the test can see both
    // removed.
    prefs.edit().putString("credentials", "old password").commit();
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder("rallaro_secure_login_v1", KeyProperties.PURPOSE_ENCRYPT).build());
    generator.generateKey();

    // saveCredentials answers with an error, and the assertions that follow show it also erases
    // the seeded entry and key.
    assertTrue(web.call(AUTH, "saveCredentials", "username", "a", "password", "b").has("error"));
    assertFalse(prefs.contains("credentials"));
    assertFalse(keyStore().containsAlias("rallaro_secure_login_v1"));
    assertFalse(web.call(AUTH, "loadCredentials").getBoolean("saved"));
    assertTrue(web.call(AUTH, "clearCredentials").getBoolean("cleared"));
  }

  @Test
  public void rememberedSessionIsStoredEncryptedAndRestored() throws Exception {
    assertTrue(web.call(AUTH, "saveRememberedSession", "refreshToken", "refresh-123").getBoolean("saved"));
    // The stored value must not contain the token text. The empty default makes this check pass
    // when the entry is absent, so the restore that follows proves something was actually stored.
    assertFalse(prefs.getString("remembered_refresh_v1", "").contains("refresh-123"));
    JSONObject restored = restore();
    assertTrue(restored.getBoolean("restored"));
    assertEquals("refresh-123", restored.getString("refreshToken"));

    // Both a token of 8193 characters and an empty token are refused.
    assertTrue(web.call(AUTH, "saveRememberedSession", "refreshToken", "x".repeat(8193)).has("error"));
    assertTrue(web.call(AUTH, "saveRememberedSession", "refreshToken", "").has("error"));

    // Overwrites the entry with a value the plugin did not write. Restore must then report not
    // restored and delete the entry.
    prefs.edit().putString("remembered_refresh_v1", "AAAAAAAAAAAAAAAA:AAAA").commit();
    assertFalse(restore().getBoolean("restored"));
    assertFalse(prefs.contains("remembered_refresh_v1"));

    web.call(AUTH, "saveRememberedSession", "refreshToken", "refresh-456");
    assertTrue(web.call(AUTH, "clearRememberedSession").getBoolean("cleared"));
    assertFalse(restore().getBoolean("restored"));
  }

  @Test
  public void biometricGateFollowsTheSensorAndTheUser() throws Exception {
    // With the shadow manager in its default state, the plugin reports the sensor as available.
    assertTrue(web.call(AUTH, "capability").getBoolean("available"));
    assertTrue(answerPrompt(web.post(AUTH, "authenticate"), true).getBoolean("success"));
    // The second prompt is cancelled, and the answer carries success false with cancelled true.
    JSONObject cancelled = answerPrompt(web.post(AUTH, "authenticate", "mode", "finger"), false);
    assertFalse(cancelled.getBoolean("success"));
    assertTrue(cancelled.getBoolean("cancelled"));

    // Once the shadow manager says authentication is impossible, authenticate answers unavailable
    // through a plain call, with no prompt to complete.
    ShadowBiometricManager sensor = Shadow.extract(app.getSystemService(BiometricManager.class));
    sensor.setCanAuthenticate(false);
    assertFalse(web.call(AUTH, "capability").getBoolean("available"));
    assertTrue(web.call(AUTH, "authenticate").getBoolean("unavailable"));
  }

  @Test
  public void biometricKeySignsChallengesAndClearingRemovesEverything() throws Exception {
    // Creates the EC key pair; the answer carries the public key and a credentialId used below.
    JSONObject key = web.call(AUTH, "prepareBiometricKey");
    // A challenge without the expected prefix is refused before any prompt, which the null
    // Sensor.callback confirms.
    assertTrue(web.call(AUTH, "signBiometricChallenge", "challenge", "LOGIN|n0nce").has("error"));
    assertNull(Sensor.callback);

    String challenge = "PVM-BIOMETRIC-V1|n0nce";
    JSONObject signed = answerPrompt(web.post(AUTH, "signBiometricChallenge", "challenge", challenge), true);
    Signature verifier = Signature.getInstance("SHA256withECDSA");
    // publicKey is base64 of an X.509 SubjectPublicKeyInfo, so standard JCA can verify the
    // signature without the plugin's help.
    verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(
        new X509EncodedKeySpec(Base64.getDecoder().decode(key.getString("publicKey")))));
    verifier.update(challenge.getBytes(StandardCharsets.UTF_8));
    assertTrue(verifier.verify(Base64.getDecoder().decode(signed.getString("signature"))));

    // Enrollment stores account 42, and biometricStatus links it to the credentialId from
    // prepareBiometricKey.
    web.call(AUTH, "setBiometricEnrollment", "enabled", true, "accountId", 42);
    JSONObject status = web.call(AUTH, "biometricStatus");
    assertTrue(status.getBoolean("enrolled"));
    assertEquals(42, status.getInt("accountId"));
    assertEquals(key.getString("credentialId"), status.getString("credentialId"));

    // A saved token exists before clearing, so the failed restore at the end shows that
    // clearBiometricEnrollment also removes the remembered session.
    web.call(AUTH, "saveRememberedSession", "refreshToken", "refresh-789");
    assertTrue(web.call(AUTH, "clearBiometricEnrollment").getBoolean("cleared"));
    status = web.call(AUTH, "biometricStatus");
    assertFalse(status.getBoolean("enrolled"));
    assertFalse(status.getBoolean("keyPresent"));
    assertFalse(restore().getBoolean("restored"));
  }
}
