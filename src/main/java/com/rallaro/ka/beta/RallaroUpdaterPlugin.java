/*
 * Gives a Capacitor web layer a self-update path for Android: reading the installed app's version
 * and signer, opening the unknown-sources settings, restarting, and downloading an APK to install.
 * install checks the URL and install permission on the calling thread. A background thread then
 * streams the file into the cache while hashing it and emitting installProgress events. It opens
 * the system installer only when the SHA-256 matches the caller's value, the package name and
 * signer set match the installed app, and the version code is higher. signingCertificates turns
 * signers into a sorted set of hex SHA-256 fingerprints, so the installed and downloaded packages
 * can be compared by set equality.
 */
package com.rallaro.ka.beta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Set;
import java.util.TreeSet;

/**
 * The web layer reaches these methods under the registered name RallaroUpdater.
 */
@CapacitorPlugin(name = "RallaroUpdater")
public class RallaroUpdaterPlugin extends Plugin {
    /**
     * totalBytes is passed through as the server reported it, so it is -1 when the response had no
     * Content-Length.
     */
    private void reportInstallProgress(String phase, long receivedBytes, long totalBytes) {
        JSObject event = new JSObject();
        event.put("phase", phase);
        event.put("receivedBytes", receivedBytes);
        event.put("totalBytes", totalBytes);
        notifyListeners("installProgress", event);
    }

    /**
     * From API 28 this asks for signingInfo, while older releases only fill the legacy signatures
     * array; installed and downloaded packages are both read with these flags.
     */
    private int signatureFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
    }

    /**
     * Prefers signingInfo's content signers and falls back to the legacy array when those are
     * absent or empty. It throws SecurityException when neither yields signers or any entry is
     * null. The TreeSet drops duplicates and orders fingerprints, so equal signer sets compare
     * equal whatever their array order.
     */
    private Set<String> signingCertificates(PackageInfo packageInfo) throws Exception {
        if (packageInfo == null) {
            throw new SecurityException("Android อ่านข้อมูลแพ็กเกจ APK ไม่สำเร็จ");
        }
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && packageInfo.signingInfo != null
            ? packageInfo.signingInfo.getApkContentsSigners()
            : null;
        if (signatures == null || signatures.length == 0) {
            signatures = packageInfo.signatures;
        }
        if (signatures == null || signatures.length == 0) {
            throw new SecurityException("Android ไม่สามารถอ่านลายเซ็น APK ได้ กรุณาตรวจสอบไฟล์ติดตั้ง");
        }
        Set<String> fingerprints = new TreeSet<>();
        for (Signature signature : signatures) {
            if (signature == null) {
                throw new SecurityException("พบข้อมูลลายเซ็น APK ไม่สมบูรณ์");
            }
            StringBuilder hex = new StringBuilder();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
            // Masking with 0xff stops sign extension, so byte -1 becomes 255 and prints as "ff",
            // always two digits.
            for (byte value : digest) hex.append(String.format("%02x", value & 0xff));
            fingerprints.add(hex.toString());
        }
        return fingerprints;
    }

    /**
     * Returns archive info whose signers signingCertificates can read, or throws
     * SecurityException.
     */
    private PackageInfo signedArchiveInfo(PackageManager packageManager, String apkPath) throws Exception {
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkPath, signatureFlags());
        if (packageInfo == null) {
            throw new SecurityException("ไฟล์อัปเดตไม่ใช่ APK ที่ Android อ่านได้");
        }
        try {
            // Called only to prove the signers are readable; the set is discarded here and
            // recomputed by the caller.
            signingCertificates(packageInfo);
            return packageInfo;
        } catch (SecurityException originalError) {
            // Fall back to the legacy signature lookup for the same package.
            PackageInfo v1PackageInfo = packageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            // The legacy result is used only for the same package name, and its signers must be
            // readable too; otherwise the error thrown inside this catch replaces the original
            // one.
            if (v1PackageInfo != null
                && packageInfo.packageName.equals(v1PackageInfo.packageName)) {
                signingCertificates(v1PackageInfo);
                return v1PackageInfo;
            }
            throw originalError;
        }
    }

    /**
     * Resolves with package name, version name (empty when null), version code, install permission
     * and one signer fingerprint; any exception rejects the call.
     */
    @PluginMethod
    public void getInfo(PluginCall call) {
        JSObject result = new JSObject();
        try {
            String packageName = getContext().getPackageName();
            String versionName = getContext().getPackageManager()
                .getPackageInfo(packageName, 0).versionName;
            // getLongVersionCode exists only from API 28, so older devices read the int
            // versionCode field.
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? getContext().getPackageManager().getPackageInfo(packageName, 0).getLongVersionCode()
                : getContext().getPackageManager().getPackageInfo(packageName, 0).versionCode;
            result.put("packageName", packageName);
            result.put("versionName", versionName == null ? "" : versionName);
            result.put("versionCode", versionCode);
            result.put("canInstallPackages", canInstallPackages());
            String signer = signingCertificates(
                getContext().getPackageManager().getPackageInfo(packageName, signatureFlags())
            ).iterator().next();
            result.put("signerSha256", signer);
            call.resolve(result);
        } catch (Exception exception) {
            call.reject("อ่านเวอร์ชันแอปไม่สำเร็จ", exception);
        }
    }

    /**
     * Below API 26 there is no per-app install permission to query, so true is returned.
     */
    private boolean canInstallPackages() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            getContext().getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Resolves right after launching the screen without waiting for the user's choice, so the
     * caller has to check canInstallPackages again through getInfo. Below API 26 it resolves
     * without doing anything.
     */
    @PluginMethod
    public void openInstallSettings(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            call.resolve();
            return;
        }

        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getContext().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        call.resolve();
    }

    /**
     * Resolves first so the web layer gets its answer before the activity goes away. After 250 ms
     * it finishes the activity's affinity, then 180 ms later relaunches from the application
     * context, which outlives the finished activity. Failures in these delayed steps are swallowed
     * because the call is already settled.
     */
    @PluginMethod
    public void restartApp(PluginCall call) {
        try {
            String packageName = getContext().getPackageName();
            Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent == null) {
                call.reject("ไม่พบ Activity สำหรับเปิด Rallaro Apps");
                return;
            }
            // CLEAR_TASK together with NEW_TASK starts the launch activity in a fresh task,
            // clearing whatever the old task held.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            final Activity currentActivity = getActivity();
            final Context applicationContext = getContext().getApplicationContext();
            call.resolve();
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (currentActivity != null) {
                    try { currentActivity.finishAffinity(); } catch (Exception ignored) {}
                }
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    try { applicationContext.startActivity(launchIntent); } catch (Exception ignored) {}
                }, 180);
            }, 250);
        } catch (Exception exception) {
            call.reject("รีสตาร์ต Rallaro Apps ไม่สำเร็จ", exception);
        }
    }

    /**
     * Resolves with "permission_required" without downloading when installs are not allowed, or
     * with "installer_opened" and the computed hash once the installer starts. Any failed check
     * rejects the call.
     */
    @PluginMethod
    public void install(PluginCall call) {
        String updateUrl = call.getString("url", "");
        String expectedSha = call.getString("sha256", "");
        String requestedName = call.getString("fileName", "Rallaro-Apps-update.apk");

        if (updateUrl == null || !updateUrl.startsWith("https://")) {
            call.reject("Update URL ต้องเป็น HTTPS");
            return;
        }

        if (!canInstallPackages()) {
            JSObject result = new JSObject();
            result.put("status", "permission_required");
            call.resolve(result);
            return;
        }

        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "../my app.apk" becomes ".._my_app.apk", which has no path separator
        // left.
        String safeName = requestedName == null ? "Rallaro-Apps-update.apk" : requestedName.replaceAll("[^A-Za-z0-9._-]", "_");
        // Network and file work run on this named thread. Rejections are issued from it, while the
        // success result comes from the UI thread.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                File updateDir = new File(getContext().getCacheDir(), "updates");
                if (!updateDir.exists() && !updateDir.mkdirs()) {
                    throw new IllegalStateException("สร้างโฟลเดอร์อัปเดตไม่สำเร็จ");
                }
                // A file of the same name is replaced, since the output stream below opens with
                // append false.
                File apkFile = new File(updateDir, safeName);

                connection = (HttpURLConnection) new URL(updateUrl).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(60000);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("Accept", "application/vnd.android.package-archive");
                connection.connect();
                int status = connection.getResponseCode();
                // Any final status outside 2xx aborts before a byte is written.
                if (status < 200 || status >= 300) {
                    throw new IllegalStateException("ดาวน์โหลด APK ไม่สำเร็จ HTTP " + status);
                }

                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long totalBytes = connection.getContentLengthLong();
                long lastProgressTime = SystemClock.elapsedRealtime();
                reportInstallProgress("downloading", 0, totalBytes);
                long receivedBytes = 0;
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(apkFile, false)) {
                    byte[] buffer = new byte[65536];
                    int read;
                    // Each chunk is written and hashed in the same pass, so the hash covers
                    // exactly the bytes stored on disk.
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        receivedBytes += read;
                        long now = SystemClock.elapsedRealtime();
                        // Limits events to one per 150 ms; if 64 KiB chunks arrive every 10 ms,
                        // about fifteen chunks pass between events.
                        if (now - lastProgressTime >= 150) {
                            lastProgressTime = now;
                            reportInstallProgress("downloading", receivedBytes, totalBytes);
                        }
                    }
                    output.flush();
                }

                reportInstallProgress("verifying", receivedBytes, totalBytes);
                StringBuilder actualSha = new StringBuilder();
                // Formatter prints a negative Byte in hex as its unsigned value, so each byte
                // still yields two lowercase digits.
                for (byte item : digest.digest()) actualSha.append(String.format("%02x", item));
                String actualHex = actualSha.toString();
                // The expected hash must be 64 hex characters in either case. The comparison after
                // it ignores case, so an uppercase server value matches the lowercase computed
                // one.
                if (expectedSha == null || !expectedSha.matches("(?i)[a-f0-9]{64}")) {
                    throw new SecurityException("Server ไม่ได้ระบุ SHA-256 ของอัปเดต");
                }
                if (!actualHex.equalsIgnoreCase(expectedSha)) {
                    apkFile.delete();
                    throw new SecurityException("SHA-256 ของไฟล์อัปเดตไม่ตรงกับ Server");
                }

                PackageManager packageManager = getContext().getPackageManager();
                PackageInfo currentPackage = packageManager.getPackageInfo(getContext().getPackageName(), signatureFlags());
                PackageInfo downloadedPackage = signedArchiveInfo(packageManager, apkFile.getAbsolutePath());
                // The signer sets are compared whole, so an update with an extra or missing
                // certificate is rejected as well as one with different certificates.
                if (!currentPackage.packageName.equals(downloadedPackage.packageName)
                    || !signingCertificates(currentPackage).equals(signingCertificates(downloadedPackage))) {
                    apkFile.delete();
                    throw new SecurityException("ลายเซ็นหรือรหัสแอปอัปเดตไม่ตรงกับแอปที่ติดตั้ง");
                }

                long currentVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? currentPackage.getLongVersionCode() : currentPackage.versionCode;
                long updateVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? downloadedPackage.getLongVersionCode() : downloadedPackage.versionCode;
                // Equal builds are refused as well as older ones; installed 42 and downloaded 42
                // fails.
                if (updateVersion <= currentVersion) {
                    apkFile.delete();
                    throw new SecurityException("ไฟล์อัปเดตต้องมี Build ใหม่กว่าแอปที่ติดตั้ง");
                }

                // The authority is the package name plus ".fileprovider". A provider with that
                // authority whose paths cover the cache updates folder must exist, or
                // getUriForFile throws.
                Uri apkUri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    apkFile
                );
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                // The read grant lets the installer open this content URI without having file
                // access to the app's cache.
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().runOnUiThread(() -> {
                    try {
                        getContext().startActivity(installIntent);
                        JSObject result = new JSObject();
                        result.put("status", "installer_opened");
                        result.put("sha256", actualHex);
                        call.resolve(result);
                    } catch (Exception startError) {
                        call.reject("เปิดตัวติดตั้ง Android ไม่สำเร็จ", startError);
                    }
                });
            } catch (Exception exception) {
                // The exception's own message becomes the rejection text, with a generic fallback
                // when it is null.
                call.reject(exception.getMessage() == null ? "อัปเดตแอปไม่สำเร็จ" : exception.getMessage(), exception);
            } finally {
                // The connection is released on every path, including after a rejection.
                if (connection != null) connection.disconnect();
            }
        }, "RallaroUpdater").start();
    }
}
