/*
 * Drives the RallaroUpdater and RallaroBundle plugins through WebLayer against a CompanyServer,
 * which serves whatever the tests write into its files folder under baseUrl()/files/. The package
 * manager shadow supplies the installed app's signing certificate and, for the downloaded file's
 * path, the PackageInfo the APK parser would return, so each test chooses the update's version and
 * signer. The install test walks the checks in order: permission, https, hash, signer and version,
 * then the installer intent. The bundle test follows one OTA bundle through prepare and
 * activateCandidate, a new MainActivity booting the candidate, then confirmBoot, rollback, the
 * boot-window timeout and cleanup.
 */
package com.rallaro.ka.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  /**
   * Used both as the installed app's signer and as parsedApk's matching signer; getInfo must
   * report sha256 of exactly these bytes.
   */
  private static final byte[] SIGNER = "release certificate".getBytes(StandardCharsets.UTF_8);
  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowPackageManager packages = shadowOf(app.getPackageManager());
  private CompanyServer server;
  private WebLayer web;

  @Before
  public void start() throws Exception {
    // A new server for each test, closed again in stop().
    server = new CompanyServer("token");
    // The installed app's signing certificate: the device's part.
    packages.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature(SIGNER)};
    web = new WebLayer();
  }

  @After
  public void stop() {
    server.close();
  }

  private static String sha256(byte[] bytes) throws Exception {
    StringBuilder hex = new StringBuilder();
    // Lowercase hex with two digits per byte gives 64 characters, the form compared against the
    // plugin's sha256 fields.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
    return hex.toString();
  }

  private String serve(String name, byte[] bytes) throws Exception {
    // Writing into server.files is what makes the file downloadable at the returned URL.
    Files.write(new File(server.files, name).toPath(), bytes);
    return server.baseUrl() + "/files/" + name;
  }

  /** What the device's APK parser reads from the downloaded file. */
  private void parsedApk(long versionCode, byte[] signer) {
    PackageInfo info = new PackageInfo();
    info.packageName = app.getPackageName();
    info.setLongVersionCode(versionCode);
    info.signatures = new Signature[]{new Signature(signer)};
    // The shadow answers only for this exact path, the cache updates folder plus the fileName
    // passed by install(), so the plugin must save its download there.
    packages.setPackageArchiveInfo(new File(app.getCacheDir(), "updates/update.apk").getPath(), info);
  }

  private JSONObject install(String url, String sha) throws Exception {
    return web.call("RallaroUpdater", "install", "url", url, "sha256", sha, "fileName", "update.apk");
  }

  @Test
  public void installChecksTheDownloadThenOpensTheInstaller() throws Exception {
    byte[] apk = "apk bytes".getBytes(StandardCharsets.UTF_8);
    String url = serve("update.apk", apk);
    // Until installs from this source are allowed, install stops with permission_required.
    assertEquals("permission_required", install(url, sha256(apk)).getString("status"));
    packages.setCanRequestPackageInstalls(true);
    // With permission granted, the same file over http is rejected.
    assertTrue(install(url.replace("https:", "http:"), sha256(apk)).has("error"));

    // The listener's callback id collects every installProgress event; get(1) below is the second
    // event.
    String events = web.post("RallaroUpdater", "addListener", "eventName", "installProgress");
    // Version 2 is newer than the installed versionCode 1 (see getInfo), and the signer matches,
    // so every check passes.
    parsedApk(2, SIGNER);
    JSONObject opened = install(url, sha256(apk));
    assertEquals("installer_opened", opened.getString("status"));
    assertEquals(sha256(apk), opened.getString("sha256"));
    Intent installer = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    // The file is offered through the app's FileProvider under its updates path, with read
    // permission granted to the installer.
    assertEquals("content://com.rallaro.ka.beta.fileprovider/updates/update.apk", installer.getDataString());
    assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertEquals("verifying", web.answers(events).get(1).getJSONObject("data").getString("phase"));

    File file = new File(app.getCacheDir(), "updates/update.apk");
    // A hash that does not match the served bytes gives the hash error, and the downloaded file is
    // deleted.
    assertEquals("SHA-256 ของไฟล์อัปเดตไม่ตรงกับ Server", install(url, sha256(new byte[1])).getString("error"));
    assertFalse(file.exists());
    // The right hash with a different signer, then the right signer with version 1 (not newer than
    // the installed 1), each give their own error. The file is gone afterwards.
    parsedApk(2, "another signer".getBytes(StandardCharsets.UTF_8));
    assertEquals("ลายเซ็นหรือรหัสแอปอัปเดตไม่ตรงกับแอปที่ติดตั้ง", install(url, sha256(apk)).getString("error"));
    parsedApk(1, SIGNER);
    assertEquals("ไฟล์อัปเดตต้องมี Build ใหม่กว่าแอปที่ติดตั้ง", install(url, sha256(apk)).getString("error"));
    assertFalse(file.exists());
  }

  @Test
  public void infoNamesTheSignerAndRestartRelaunches() throws Exception {
    JSONObject info = web.call("RallaroUpdater", "getInfo");
    assertEquals("com.rallaro.ka.beta", info.getString("packageName"));
    assertEquals(1, info.getLong("versionCode"));
    assertEquals(sha256(SIGNER), info.getString("signerSha256"));

    assertFalse(web.call("RallaroUpdater", "restartApp").has("error"));
    // The relaunch is posted to the main looper; idling 500 ms runs it, and then the old activity
    // is finishing and a launch intent has been started.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertTrue(web.activity.isFinishing());
    Intent launch = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
  }

  /**
   * Each entry holds a small HTML snippet naming itself. The returned hash covers the whole zip
   * file, which is what prepare receives; reusing a name overwrites the earlier archive.
   */
  private String zip(String name, String... entries) throws Exception {
    File file = new File(server.files, name);
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
      for (String entry : entries) {
        zip.putNextEntry(new ZipEntry(entry));
        zip.write(("<p>" + entry + "</p>").getBytes(StandardCharsets.UTF_8));
      }
    }
    return sha256(Files.readAllBytes(file.toPath()));
  }

  private JSONObject prepare(String name, String sha, String commit) throws Exception {
    return web.call("RallaroBundle", "prepare", "url", server.baseUrl() + "/files/" + name, "sha256", sha, "gitCommit", commit);
  }

  private JSONObject diagnostics() throws Exception {
    return web.call("RallaroBundle", "getDiagnostics");
  }

  @Test
  public void bundleIsPreparedBootedConfirmedAndRolledBack() throws Exception {
    JSONObject first = prepare("a.zip", zip("a.zip", "index.html", "js/app.js"), "abc123");
    // The first prepare downloads and extracts, and path is the extracted folder.
    assertFalse(first.getBoolean("cached"));
    String path = first.getString("path");
    assertTrue(new File(path, "js/app.js").isFile());
    // The same commit again answers cached even with a wrong hash, so an already extracted commit
    // is not downloaded or hashed again.
    assertTrue(prepare("a.zip", "0".repeat(64), "abc123").getBoolean("cached"));
    // A new commit with a wrong hash fails the hash check.
    assertEquals("SHA-256 ของ OTA bundle ไม่ตรงกับ Server", prepare("a.zip", "0".repeat(64), "other").getString("error"));
    // An entry that climbs out with ../ rejects the whole archive.
    assertEquals("Unsafe OTA archive path", prepare("b.zip", zip("b.zip", "index.html", "../x"), "b").getString("error"));
    // index.html must sit at the archive root; one inside a subfolder does not count.
    assertEquals("OTA bundle ไม่มี index.html", prepare("c.zip", zip("c.zip", "web/index.html"), "c").getString("error"));
    // A commit id of dots alone names the fallback folder, not the bundle root or the app's files.
    assertEquals("bundle", prepare("a.zip", zip("a.zip", "index.html", "js/app.js"), "..").getString("gitCommit"));
    // The abc123 folder is untouched by the ".." prepare.
    assertTrue(new File(path, "js/app.js").isFile());

    // The candidate stays pending until confirmed. The new WebLayer creates a new MainActivity,
    // which must boot from the candidate path.
    assertTrue(web.call("RallaroBundle", "activateCandidate", "path", path, "gitCommit", "abc123").getBoolean("pending"));
    web = new WebLayer();
    assertEquals(path, web.activity.getBridge().getServerBasePath());
    assertEquals(path, diagnostics().getString("lastCandidateBridgePath"));
    // confirmBoot makes abc123 the active commit, and later launches keep serving the same path
    // from persisted state.
    JSONObject confirmed = web.call("RallaroBundle", "confirmBoot");
    assertTrue(confirmed.getBoolean("confirmed"));
    assertEquals("abc123", confirmed.getString("activeCommit"));
    web = new WebLayer();
    assertEquals(path, web.activity.getBridge().getServerBasePath());
    assertTrue(diagnostics().getBoolean("persistedPathPresent"));

    String second = prepare("d.zip", zip("d.zip", "index.html"), "def456").getString("path");
    web.call("RallaroBundle", "activateCandidate", "path", second, "gitCommit", "def456");
    // Rolling back an unconfirmed def456 leaves abc123 active and nothing pending.
    web.call("RallaroBundle", "rollback");
    assertEquals("abc123", diagnostics().getString("activeCommit"));
    assertFalse(diagnostics().getBoolean("pending"));

    // A candidate never confirmed is rolled back once the boot window passes.
    web.call("RallaroBundle", "activateCandidate", "path", second, "gitCommit", "def456");
    web = new WebLayer();
    assertEquals(second, web.activity.getBridge().getServerBasePath());
    // 61 s of main-looper time pass with no confirmBoot; diagnostics then show the timeout reason
    // and abc123 active again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    JSONObject state = diagnostics();
    assertEquals("candidate_webview_ready_timeout", state.getString("lastReason"));
    assertEquals("abc123", state.getString("activeCommit"));
    assertFalse(state.getBoolean("pending"));

    web.call("RallaroBundle", "cleanup", "keepGitCommit", "abc123");
    // Only the abc123 folder remains beside path, so cleanup removed def456 and the fallback
    // "bundle" folder.
    assertEquals(Arrays.asList("abc123"), Arrays.asList(new File(path).getParentFile().list()));
  }
}
