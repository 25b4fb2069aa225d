/*
 * Exposes a Capacitor plugin that keeps a refresh token encrypted at rest and signs server
 * challenges behind a strong biometric check. The token path is saveRememberedSession followed
 * later by restoreRememberedSession. Both use one Android Keystore AES-GCM key that needs no user
 * authentication, and both keep the IV and ciphertext as a single string in private
 * SharedPreferences. The sign-in path is prepareBiometricKey, which creates or reuses an EC key
 * and returns its public key, then setBiometricEnrollment to record the flag and account, then
 * signBiometricChallenge, which signs only after the prompt unlocks the key. invalidateBioKey ties
 * the two paths together, so losing the signing key also drops the stored token and the
 * enrollment.
 */
package com.rallaro.ka.beta;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.UUID;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "RallaroSecureAuth")
public class RallaroSecureAuthPlugin extends Plugin {
    /**
     * Every preference key below lives in this one app-private file.
     */
    private static final String PREFS = "rallaro_secure_auth";
    /**
     * Only ever removed; no method here writes this key.
     */
    private static final String CREDENTIALS = "credentials";
    private static final String BIO_ENABLED = "biometric_enabled_v1";
    private static final String BIO_ACCOUNT = "biometric_account_v1";
    /**
     * Keystore alias of the EC signing key that needs biometric authentication.
     */
    private static final String BIO_ALIAS = "rallaro_biometric_sign_v1";
    private static final String BIO_ID = "biometric_credential_id_v1";
    /**
     * Keystore alias of the AES key that encrypts the remembered refresh token.
     */
    private static final String SESSION_KEY_ALIAS = "rallaro_mobile_refresh_aes_v1";
    /**
     * Preference key whose value has the form base64(IV):base64(ciphertext).
     */
    private static final String SESSION_CIPHER = "remembered_refresh_v1";
    /**
     * Keystore alias of an older key that is only deleted, never created.
     */
    private static final String KEY_ALIAS = "rallaro_secure_login_v1";

    /**
     * Opens the file afresh on each call; MODE_PRIVATE limits access to this app.
     */
    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Always rejects, after wiping any leftover password, so passwords can never be stored through
     * this plugin.
     */
    @PluginMethod
    public void saveCredentials(PluginCall call) {
        clearLegacyPassword();
        call.reject("บันทึกรหัสผ่านถูกปิดเพื่อความปลอดภัย กรุณาใช้ Biometric");
    }

    /**
     * Always reports saved as false; there is nothing it could load.
     */
    @PluginMethod
    public void loadCredentials(PluginCall call) {
        clearLegacyPassword();
        JSObject result = new JSObject();
        result.put("saved", false);
        call.resolve(result);
    }

    /**
     * Removes both the stored password entry and its Keystore key. Keystore failures are swallowed
     * so that callers such as biometricStatus still resolve.
     */
    private void clearLegacyPassword() {
        prefs().edit().remove(CREDENTIALS).apply();
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias(KEY_ALIAS)) keyStore.deleteEntry(KEY_ALIAS);
        } catch (Exception ignored) { }
    }

    @PluginMethod
    public void clearCredentials(PluginCall call) {
        clearLegacyPassword();
        JSObject result = new JSObject();
        result.put("cleared", true);
        call.resolve(result);
    }

    /**
     * Returns the existing AES key, or generates one on first use. Randomized encryption is
     * required, so the Keystore chooses the IV at encryption time and the caller reads it back
     * with getIV. The key has no user-authentication requirement, so the token can be restored
     * without a prompt.
     */
    private SecretKey sessionKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        KeyStore.Entry entry = keyStore.getEntry(SESSION_KEY_ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry) return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(SESSION_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }

    /**
     * Drops only the ciphertext. The AES key stays, and later saves reuse it.
     */
    private void forgetRememberedRefresh() {
        prefs().edit().remove(SESSION_CIPHER).apply();
    }

    /**
     * Rejects a missing or empty token and any token longer than 8192 UTF-16 chars. Otherwise it
     * encrypts the token and stores base64(IV) + ":" + base64(ciphertext with the GCM tag appended
     * by doFinal). For example, a 12-byte IV becomes 16 base64 characters.
     */
    @PluginMethod
    public void saveRememberedSession(PluginCall call) {
        String refreshToken = call.getString("refreshToken", "");
        if (refreshToken == null || refreshToken.isEmpty() || refreshToken.length() > 8192) {
            call.reject("ไม่พบ Refresh Token ที่ถูกต้อง");
            return;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed here; init makes the Keystore generate a fresh one, which is why the
            // IV must be read from the cipher afterwards.
            cipher.init(Cipher.ENCRYPT_MODE, sessionKey());
            byte[] encrypted = cipher.doFinal(refreshToken.getBytes(StandardCharsets.UTF_8));
            String payload = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                    + ":" + Base64.encodeToString(encrypted, Base64.NO_WRAP);
            // commit writes synchronously, so the payload is stored before saved:true is resolved.
            prefs().edit().putString(SESSION_CIPHER, payload).commit();
            JSObject result = new JSObject();
            result.put("saved", true);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("บันทึกเซสชันที่เข้ารหัสไม่สำเร็จ", e);
        }
    }

    /**
     * Never rejects. A missing or malformed payload, a wrong nonce length, or a failed tag check
     * (for example after the AES key was regenerated) all resolve with restored false. The failure
     * branch also deletes the bad payload.
     */
    @PluginMethod
    public void restoreRememberedSession(PluginCall call) {
        JSObject result = new JSObject();
        String payload = prefs().getString(SESSION_CIPHER, "");
        if (payload == null || payload.isEmpty()) {
            result.put("restored", false);
            call.resolve(result);
            return;
        }
        try {
            // The limit of 2 splits only at the first colon; base64 output contains no colons.
            String[] parts = payload.split(":", 2);
            if (parts.length != 2) throw new IllegalArgumentException("Invalid payload");
            byte[] iv = Base64.decode(parts[0], Base64.DEFAULT);
            byte[] encrypted = Base64.decode(parts[1], Base64.DEFAULT);
            // Accepts only the 12-byte nonce that GCM uses here; any other length is treated as
            // corrupt and wiped.
            if (iv.length != 12) throw new IllegalArgumentException("Invalid nonce");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The tag length is 128 bits; doFinal throws if the data or key does not match, which
            // lands in the catch below.
            cipher.init(Cipher.DECRYPT_MODE, sessionKey(), new GCMParameterSpec(128, iv));
            String refreshToken = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
            // A token that decrypts to an empty string counts as not restored and is not returned.
            result.put("restored", !refreshToken.isEmpty());
            if (!refreshToken.isEmpty()) result.put("refreshToken", refreshToken);
        } catch (Exception e) {
            forgetRememberedRefresh();
            result.put("restored", false);
        }
        call.resolve(result);
    }

    @PluginMethod
    public void clearRememberedSession(PluginCall call) {
        forgetRememberedRefresh();
        JSObject result = new JSObject();
        result.put("cleared", true);
        call.resolve(result);
    }

    /**
     * Reports the raw status code alongside the boolean, measured against the
     * weak-biometric-or-device-credential set. biometricStatus checks strong biometrics only.
     */
    @PluginMethod
    public void capability(PluginCall call) {
        BiometricManager biometricManager = BiometricManager.from(getContext());
        int status = biometricManager.canAuthenticate(allowedAuthenticators());
        JSObject result = new JSObject();
        result.put("available", status == BiometricManager.BIOMETRIC_SUCCESS);
        result.put("status", status);
        call.resolve(result);
    }

    /**
     * Runs a plain yes/no prompt with no CryptoObject, so success is not bound to any key. When no
     * authenticator is available it resolves rather than rejects, with unavailable true and the
     * status code. The mode value "finger" changes only the title; "face", the default, and any
     * other value get the generic title.
     */
    @PluginMethod
    public void authenticate(PluginCall call) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            call.reject("Activity ไม่พร้อม");
            return;
        }
        BiometricManager biometricManager = BiometricManager.from(getContext());
        int status = biometricManager.canAuthenticate(allowedAuthenticators());
        if (status != BiometricManager.BIOMETRIC_SUCCESS) {
            JSObject result = new JSObject();
            result.put("success", false);
            result.put("unavailable", true);
            result.put("status", status);
            call.resolve(result);
            return;
        }
        String mode = call.getString("mode", "face");
        String title = "finger".equals(mode) ? "เข้าสู่ระบบด้วยลายนิ้วมือ" : "เข้าสู่ระบบด้วยไบโอเมตริก";
        // The main executor delivers the callbacks on the UI thread.
        Executor executor = ContextCompat.getMainExecutor(getContext());
        BiometricPrompt prompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult authResult) {
                super.onAuthenticationSucceeded(authResult);
                JSObject result = new JSObject();
                result.put("success", true);
                call.resolve(result);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                JSObject result = new JSObject();
                result.put("success", false);
                result.put("cancelled", errorCode == BiometricPrompt.ERROR_USER_CANCELED
                        || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                        || errorCode == BiometricPrompt.ERROR_CANCELED);
                result.put("errorCode", errorCode);
                result.put("message", String.valueOf(errString));
                call.resolve(result);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }
        });
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle("ยืนยันตัวตนเพื่อเข้า Rallaro Apps")
                .setAllowedAuthenticators(allowedAuthenticators())
                .build();
        // BiometricPrompt.authenticate has to be called on the main thread.
        activity.runOnUiThread(() -> prompt.authenticate(info));
    }

    /**
     * Returns a freshly loaded handle to the Android Keystore.
     */
    private KeyStore bioStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore;
    }

    /**
     * Deletes the signing key, ignoring any Keystore error, then clears the remembered token, the
     * credential id and the account, and sets enabled to false. The preference cleanup runs even
     * when deletion fails. The next prepareBiometricKey therefore yields a new key and a new UUID.
     */
    private void invalidateBioKey() {
        try {
            KeyStore keyStore = bioStore();
            if (keyStore.containsAlias(BIO_ALIAS)) keyStore.deleteEntry(BIO_ALIAS);
        } catch (Exception ignored) { }
        forgetRememberedRefresh();
        prefs().edit().remove(BIO_ID).remove(BIO_ACCOUNT).putBoolean(BIO_ENABLED, false).apply();
    }

    /**
     * True only when the alias exists and has a certificate. If Keystore access throws, it falls
     * back to checking the alias alone. Invalidation caused by a new biometric enrollment is not
     * detected here; it surfaces at initSign.
     */
    private boolean isBioKeyUsable() {
        try {
            KeyStore keyStore = bioStore();
            Certificate certificate = keyStore.getCertificate(BIO_ALIAS);
            return keyStore.containsAlias(BIO_ALIAS) && certificate != null;
        } catch (Exception ignored) {
            return storeHasBioAlias();
        }
    }

    private boolean storeHasBioAlias() {
        try { return bioStore().containsAlias(BIO_ALIAS); } catch (Exception ignored) { return false; }
    }

    /**
     * Reuses the stored pair when both the private key and the certificate load. Otherwise it
     * wipes everything through invalidateBioKey, including the token and enrollment, and generates
     * a new P-256 key. The new key needs user authentication for each use and is invalidated when
     * biometrics are enrolled.
     */
    private KeyPair ensureBioKey() throws Exception {
        KeyStore keyStore = bioStore();
        if (keyStore.containsAlias(BIO_ALIAS)) {
            if (isBioKeyUsable()) {
                Certificate certificate = keyStore.getCertificate(BIO_ALIAS);
                PrivateKey privateKey = (PrivateKey) keyStore.getKey(BIO_ALIAS, null);
                if (privateKey != null && certificate != null) {
                    return new KeyPair(certificate.getPublicKey(), privateKey);
                }
            }
            invalidateBioKey();
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(BIO_ALIAS, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true);
        // On API 30 and above, a timeout of 0 with strong biometrics requires a separate
        // authentication for every signature; older releases use -1 for the same per-operation
        // rule.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
        } else {
            builder.setUserAuthenticationValidityDurationSeconds(-1);
        }
        generator.initialize(builder.build());
        return generator.generateKeyPair();
    }

    /**
     * Creates a random UUID on first use and persists it. It stays the same until invalidateBioKey
     * removes it.
     */
    private String credentialId() {
        String current = prefs().getString(BIO_ID, "");
        if (current != null && !current.isEmpty()) return current;
        String id = UUID.randomUUID().toString();
        prefs().edit().putString(BIO_ID, id).apply();
        return id;
    }

    /**
     * Also wipes legacy password data. enrolled requires the flag, a non-empty credential id and a
     * usable key; credentialId and accountId are returned only when enrolled and are otherwise
     * blank or 0. enrollmentConfigured and keyPresent expose those pieces separately.
     */
    @PluginMethod
    public void biometricStatus(PluginCall call) {
        clearLegacyPassword();
        JSObject result = new JSObject();
        int capability = BiometricManager.from(getContext()).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        boolean available = capability == BiometricManager.BIOMETRIC_SUCCESS;
        boolean enrolled;
        try {
            enrolled = prefs().getBoolean(BIO_ENABLED, false)
                    && !prefs().getString(BIO_ID, "").isEmpty()
                    && isBioKeyUsable();
        } catch (Exception e) { enrolled = false; }
        result.put("available", available);
        result.put("enrollmentConfigured", prefs().getBoolean(BIO_ENABLED, false));
        result.put("keyPresent", storeHasBioAlias());
        result.put("enrolled", enrolled);
        result.put("credentialId", enrolled ? prefs().getString(BIO_ID, "") : "");
        result.put("accountId", enrolled ? prefs().getInt(BIO_ACCOUNT, 0) : 0);
        result.put("nativeV2", true);
        call.resolve(result);
    }

    /**
     * Requires strong biometrics but shows no prompt, because generating the key or reading its
     * public half needs no authentication. The public key is returned in its X.509
     * SubjectPublicKeyInfo encoding, base64 without line wraps.
     */
    @PluginMethod
    public void prepareBiometricKey(PluginCall call) {
        int status = BiometricManager.from(getContext()).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        if (status != BiometricManager.BIOMETRIC_SUCCESS) {
            call.reject("เครื่องนี้ยังไม่มีลายนิ้วมือหรือใบหน้าระดับความปลอดภัยสูง");
            return;
        }
        try {
            KeyPair pair = ensureBioKey();
            JSObject result = new JSObject();
            result.put("credentialId", credentialId());
            result.put("publicKey", Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP));
            call.resolve(result);
        } catch (Exception e) {
            call.reject("เตรียมกุญแจ Biometric ไม่สำเร็จ กรุณาเข้าสู่ระบบด้วยรหัสผ่าน", e);
        }
    }

    /**
     * The challenge must be at most 500 chars and start with the fixed version prefix. The empty
     * default fails the prefix check and is rejected.
     */
    @PluginMethod
    public void signBiometricChallenge(PluginCall call) {
        String challenge = call.getString("challenge", "");
        if (challenge == null || challenge.length() > 500 || !challenge.startsWith("PVM-BIOMETRIC-V1|")) {
            call.reject("คำขอยืนยันตัวตนไม่ถูกต้อง");
            return;
        }
        int status = BiometricManager.from(getContext()).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        if (status != BiometricManager.BIOMETRIC_SUCCESS) {
            call.reject("อุปกรณ์นี้ไม่รองรับ Biometric ระดับความปลอดภัยสูง");
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            call.reject("Activity ไม่พร้อม");
            return;
        }
        try {
            // getKey returns null when the alias is absent, for example after invalidateBioKey.
            PrivateKey privateKey = (PrivateKey) bioStore().getKey(BIO_ALIAS, null);
            if (privateKey == null) {
                call.reject("ยังไม่พบกุญแจ Biometric กรุณาเปิดใหม่ด้วยรหัสผ่าน");
                return;
            }
            Signature signature = Signature.getInstance("SHA256withECDSA");
            // initSign runs before the prompt. A key invalidated by a biometric change throws here
            // and is caught by the KeyPermanentlyInvalidatedException branch.
            signature.initSign(privateKey);
            Executor executor = ContextCompat.getMainExecutor(getContext());
            BiometricPrompt prompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult authResult) {
                    super.onAuthenticationSucceeded(authResult);
                    try {
                        // Only the Signature handed back in the result is authorized by the
                        // prompt, so signing must use that object. A missing one rejects.
                        Signature verifiedSignature = authResult.getCryptoObject() == null ? null : authResult.getCryptoObject().getSignature();
                        if (verifiedSignature == null) throw new IllegalStateException("Biometric crypto proof missing");
                        // The challenge is signed as UTF-8 bytes, so the verifier must hash the
                        // same encoding.
                        verifiedSignature.update(challenge.getBytes(StandardCharsets.UTF_8));
                        JSObject result = new JSObject();
                        result.put("signature", Base64.encodeToString(verifiedSignature.sign(), Base64.NO_WRAP));
                        call.resolve(result);
                    } catch (Exception e) {
                        call.reject("เซ็นคำยืนยันตัวตนไม่สำเร็จ", e);
                    }
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    JSObject result = new JSObject();
                    result.put("cancelled", errorCode == BiometricPrompt.ERROR_USER_CANCELED
                            || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                            || errorCode == BiometricPrompt.ERROR_CANCELED);
                    result.put("success", false);
                    result.put("message", String.valueOf(errString));
                    call.resolve(result);
                }
            });
            // Only strong biometrics are allowed, so the prompt needs a negative button; pressing
            // it ends in ERROR_NEGATIVE_BUTTON, reported as cancelled.
            BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("ยืนยันตัวตน Rallaro")
                    .setSubtitle("ใช้ลายนิ้วมือหรือใบหน้าที่ปลอดภัยของเครื่อง")
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    .setNegativeButtonText("ใช้รหัสผ่านแทน")
                    .build();
            activity.runOnUiThread(() -> prompt.authenticate(info, new BiometricPrompt.CryptoObject(signature)));
        } catch (KeyPermanentlyInvalidatedException e) {
            // Wipes the key, token and enrollment, so the user must sign in another way and enroll
            // again.
            invalidateBioKey();
            call.reject("ลายนิ้วมือในเครื่องเปลี่ยนแล้ว กรุณาล็อกอินด้วยรหัสผ่านเพื่อตั้งค่าใหม่", e);
        } catch (Exception e) {
            call.reject("ไม่สามารถใช้กุญแจ Biometric ได้ กรุณาเข้าสู่ระบบด้วยรหัสผ่าน", e);
        }
    }

    /**
     * Stores the flag and account without checking that a key exists. Disabling sets the account
     * to 0 but leaves the key and credential id; clearBiometricEnrollment removes those.
     */
    @PluginMethod
    public void setBiometricEnrollment(PluginCall call) {
        boolean enabled = call.getBoolean("enabled", false);
        int accountId = call.getInt("accountId", 0);
        prefs().edit()
                .putBoolean(BIO_ENABLED, enabled)
                .putInt(BIO_ACCOUNT, enabled ? accountId : 0)
                .apply();
        JSObject result = new JSObject();
        result.put("enrolled", enabled);
        call.resolve(result);
    }

    /**
     * Also drops the remembered refresh token through invalidateBioKey.
     */
    @PluginMethod
    public void clearBiometricEnrollment(PluginCall call) {
        invalidateBioKey();
        JSObject result = new JSObject();
        result.put("cleared", true);
        call.resolve(result);
    }

    /**
     * Used only by capability and authenticate. It accepts weak biometrics or the device PIN,
     * pattern or password, while the signing path accepts strong biometrics only.
     */
    private int allowedAuthenticators() {
        return BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
    }
}
