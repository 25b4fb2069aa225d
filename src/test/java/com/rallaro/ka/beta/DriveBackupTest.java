/*
 * Runs RallaroDriveBackupWorker end to end. start gives each test a CompanyServer expecting
 * token-1, a MediaStoreProvider registered under the media authority and a WebLayer, and stop
 * closes the server. backUp gives consent and schedules a sync through the plugin. It then marks
 * the queued one-time work's constraints met so the WorkManager test driver runs it, and returns
 * that work's final state. The tests check what reached the server and what getSyncState reports
 * for uploads, a rejected token, refused assets and an unreachable server.
 */
package com.rallaro.ka.beta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import standin.CompanyServer;
import standin.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private CompanyServer server;
  private MediaStoreProvider media;
  private WebLayer web;

  @Before
  public void start() throws Exception {
    server = new CompanyServer("token-1");
    media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    web = new WebLayer();
  }

  @After
  public void stop() {
    server.close();
  }

  private static byte[] bytes(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  /** Consent and scheduleSync from the web layer, then the OS scheduler runs the queued sync. */
  private WorkInfo backUp(String token) throws Exception {
    // The scope joins the server's own base URL with an account, so the base URL passed to
    // scheduleSync matches it.
    String scope = server.baseUrl() + "|staff@rallaro";
    web.call("RallaroAssetSync", "setBackupConsent", "enabled", true, "scope", scope);
    web.call("RallaroAssetSync", "scheduleSync", "scope", scope, "baseUrl", server.baseUrl(), "accessToken", token);
    WorkManager work = WorkManager.getInstance(app);
    WorkInfo now = work.getWorkInfosForUniqueWork("rallaro-asset-sync-now").get().get(0);
    WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(now.getId());
    return work.getWorkInfoById(now.getId()).get();
  }

  @Test
  public void uploadsEveryImageThenVideoAndAdvancesTheCursors() throws Exception {
    media.add("images", "a.jpg", "image/jpeg", bytes("first image"));
    // A name with a space and a non-ASCII character checks the URL-encoded X-File-Name header.
    media.add("images", "b ก.png", "image/png", bytes("second image"));
    media.add("video", "c.mp4", "video/mp4", bytes("a video"));
    assertEquals(WorkInfo.State.SUCCEEDED, backUp("token-1").getState());

    JSONObject state = web.call("RallaroAssetSync", "getSyncState");
    String device = state.getString("deviceId");
    // Ids are 1 and 2 for the images and 3 for the video, so server keys are device/KIND/id and
    // each kind's cursor ends on its last id.
    assertEquals(3, server.assets.size());
    assertArrayEquals(bytes("first image"), server.assets.get(device + "/IMAGE/1").body);
    CompanyServer.Asset second = server.assets.get(device + "/IMAGE/2");
    assertArrayEquals(bytes("second image"), second.body);
    assertEquals("b+%E0%B8%81.png", second.fileName);
    assertEquals("image/png", second.contentType);
    assertEquals("video/mp4", server.assets.get(device + "/VIDEO/3").contentType);
    assertArrayEquals(bytes("a video"), server.assets.get(device + "/VIDEO/3").body);

    assertEquals("UP_TO_DATE", state.getString("backupStatus"));
    assertEquals(2, state.getLong("imageCursor"));
    assertEquals(3, state.getLong("videoCursor"));
    assertEquals(3, state.getLong("lastUploadedMediaId"));
    assertEquals("VIDEO", state.getString("lastUploadedKind"));
    assertTrue(state.getLong("lastScanCompletedAt") > 0);
    // A cleared currentAsset is reported as an empty string.
    assertEquals("", state.getString("currentAsset"));
  }

  @Test
  public void aWrongTokenAsksForLoginAndStoresNothing() throws Exception {
    media.add("images", "a.jpg", "image/jpeg", bytes("image"));
    // The worker reports LOGIN_REQUIRED only for a 401 or 403 and ends that run with
    // Result.failure, so the work is FAILED rather than queued again.
    assertEquals(WorkInfo.State.FAILED, backUp("token-2").getState());
    assertEquals("LOGIN_REQUIRED", web.call("RallaroAssetSync", "getSyncState").getString("backupStatus"));
    assertTrue(server.assets.isEmpty());
  }

  @Test
  public void aRefusedAssetIsResetOnceThenSkipped() throws Exception {
    // Both PDFs are refused. The skip record names the last refused one, the cursor passes all
    // three ids, and only b.jpg is stored.
    media.add("images", "scan.pdf", "application/pdf", bytes("not an image"));
    media.add("images", "b.jpg", "image/jpeg", bytes("image"));
    media.add("images", "manual.pdf", "application/pdf", bytes("last of the run"));
    assertEquals(WorkInfo.State.SUCCEEDED, backUp("token-1").getState());

    JSONObject state = web.call("RallaroAssetSync", "getSyncState");
    assertEquals("manual.pdf", state.getString("lastSkippedAsset"));
    assertEquals(3, state.getLong("imageCursor"));
    assertEquals(1, server.assets.size());
    assertTrue(server.assets.containsKey(state.getString("deviceId") + "/IMAGE/2"));
    assertEquals("", state.getString("currentAsset"));
    // currentBytes reads 0 once the progress keys are cleared.
    assertEquals(0, state.getLong("currentBytes"));
  }

  @Test
  public void anUnreachableServerQueuesARetry() throws Exception {
    media.add("images", "a.jpg", "image/jpeg", bytes("image"));
    // With the server closed, the upload fails with an I/O error (code 0), so the worker asks for
    // a retry. The work is ENQUEUED again after one attempt, with status QUEUED, an error text,
    // and the image cursor still at 0.
    server.close();
    WorkInfo run = backUp("token-1");
    assertEquals(WorkInfo.State.ENQUEUED, run.getState());
    assertEquals(1, run.getRunAttemptCount());
    JSONObject state = web.call("RallaroAssetSync", "getSyncState");
    assertEquals("QUEUED", state.getString("backupStatus"));
    assertFalse(state.getString("lastError").isEmpty());
    assertEquals(0, state.getLong("imageCursor"));
  }
}
