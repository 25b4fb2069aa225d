/*
 * Drives the RallaroAssetSync plugin through a fresh WebLayer per test and checks what it reports
 * and schedules. The checks cover consent and input checks before scheduling, pausing, and the
 * media-watch job that queues syncs and re-arms itself. They also cover the stored device id,
 * migration and reset of the per-kind cursors, paged asset listing and counts, and all-files
 * access. allFilesAccess flips this app's MANAGE_EXTERNAL_STORAGE app-op in the shadow
 * AppOpsManager, and work reads the WorkManager entries under one unique work name. Several
 * assertions depend on which error scheduleSync reports first, so they rely on the order of its
 * checks.
 */
package com.rallaro.ka.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class AssetSyncTest {
  private static final String BASE = "https://backup.rallaro.test";
  /**
   * Scope strings join a server base URL and an account with '|'; scheduleSync rejects a base URL
   * other than the scope's server.
   */
  private static final String SCOPE = BASE + "|staff@rallaro";
  private final Application app = RuntimeEnvironment.getApplication();
  private WebLayer web;

  @Before
  public void start() {
    web = new WebLayer();
  }

  private void allFilesAccess(int mode) {
    shadowOf(app.getSystemService(AppOpsManager.class))
        .setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(), mode);
  }

  private List<WorkInfo> work(String name) throws Exception {
    return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
  }

  private JSONObject schedule(String base, String token) throws Exception {
    return web.call("RallaroAssetSync", "scheduleSync", "scope", SCOPE, "baseUrl", base, "accessToken", token);
  }

  @Test
  public void consentGatesSchedulingAndPauseKeepsIt() throws Exception {
    // A malformed scope is refused when consent is set, and scheduleSync refuses any call while no
    // consent is stored.
    assertEquals("Invalid backup account",
        web.call("RallaroAssetSync", "setBackupConsent", "enabled", true, "scope", "http://x|a").getString("error"));
    assertEquals("DRIVE_CONSENT_REQUIRED", schedule(BASE, "t").getString("error"));
    web.call("RallaroAssetSync", "setBackupConsent", "enabled", true, "scope", SCOPE);
    // Giving consent alone already sets the reported status to QUEUED.
    assertEquals("QUEUED", web.call("RallaroAssetSync", "getSyncState").getString("backupStatus"));

    // Each later call passes one more check: first a base URL other than the scope's server, then
    // missing all-files access, then a blank token, which counts as missing configuration.
    assertEquals("Invalid backup server", schedule("https://other.test", "t").getString("error"));
    allFilesAccess(AppOpsManager.MODE_IGNORED);
    assertEquals("STORAGE_PERMISSION_REQUIRED", schedule(BASE, "t").getString("error"));
    allFilesAccess(AppOpsManager.MODE_ALLOWED);
    assertEquals("Required configuration is missing.", schedule(BASE, " ").getString("error"));

    // With every check passing, the reply carries the same device id that getDevice reports, and
    // the one-time sync, the periodic sync and the media watch are all queued.
    JSONObject scheduled = schedule(BASE, "t");
    assertTrue(scheduled.getBoolean("scheduled"));
    assertEquals(web.call("RallaroAssetSync", "getDevice").getString("deviceId"),
        scheduled.getJSONObject("device").getString("deviceId"));
    for (String name : new String[]{"rallaro-asset-sync-now", "rallaro-asset-sync-periodic", "rallaro-asset-sync-media-watch"}) {
      assertEquals(name, WorkInfo.State.ENQUEUED, work(name).get(0).getState());
    }

    // Pausing cancels the queued sync and the watch but leaves the consent scope stored.
    web.call("RallaroAssetSync", "pauseBackup");
    JSONObject state = web.call("RallaroAssetSync", "getSyncState");
    assertEquals("PAUSED", state.getString("backupStatus"));
    assertEquals(SCOPE, state.getString("backupConsentScope"));
    assertEquals(WorkInfo.State.CANCELLED, work("rallaro-asset-sync-media-watch").get(0).getState());
    assertEquals(WorkInfo.State.CANCELLED, work("rallaro-asset-sync-now").get(0).getState());
  }

  @Test
  public void mediaWatchQueuesASyncAndRearmsUntilConsentIsWithdrawn() throws Exception {
    web.call("RallaroAssetSync", "setBackupConsent", "enabled", true, "scope", SCOPE);
    schedule(BASE, "t");
    // Cancelling the initial sync first lets the assertions below see the sync that the watch
    // itself queues.
    WorkManager.getInstance(app).cancelUniqueWork("rallaro-asset-sync-now").getResult().get();
    WorkInfo watch = work("rallaro-asset-sync-media-watch").get(0);

    // Marking the watch's constraints met runs it. It queues a sync, finishes as SUCCEEDED and
    // adds a new enqueued watch under the same unique name, which mediaWatchState reports as
    // ENQUEUED.
    WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(watch.getId());
    assertEquals(WorkInfo.State.ENQUEUED, work("rallaro-asset-sync-now").get(0).getState());
    assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfoById(watch.getId()).get().getState());
    List<WorkInfo> chain = work("rallaro-asset-sync-media-watch");
    // The finished watch is dropped from the list so the remaining entry is the re-armed one.
    chain.removeIf(info -> info.getId().equals(watch.getId()));
    WorkInfo rearmed = chain.get(0);
    assertEquals(WorkInfo.State.ENQUEUED, rearmed.getState());
    assertEquals("ENQUEUED", web.call("RallaroAssetSync", "getSyncState").getString("mediaWatchState"));

    // Media added while that sync is still queued or running queues one more sync behind it.
    WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(rearmed.getId());
    assertEquals(2, work("rallaro-asset-sync-now").size());
    chain = work("rallaro-asset-sync-media-watch");
    // Only the still-enqueued entry is the watch armed by the second run.
    chain.removeIf(info -> info.getState() != WorkInfo.State.ENQUEUED);
    rearmed = chain.get(0);

    // With consent removed, the third run queues no further watch: three watch entries in all, and
    // the first sync entry stays cancelled.
    app.getSharedPreferences("RallaroAssetSync", Context.MODE_PRIVATE).edit().remove("backupConsentScope").commit();
    WorkManager.getInstance(app).cancelUniqueWork("rallaro-asset-sync-now").getResult().get();
    WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(rearmed.getId());
    assertEquals(3, work("rallaro-asset-sync-media-watch").size());
    assertEquals(WorkInfo.State.CANCELLED, work("rallaro-asset-sync-now").get(0).getState());
  }

  @Test
  public void deviceIdIsCreatedOnceAndKept() throws Exception {
    String id = web.call("RallaroAssetSync", "getDevice").getString("deviceId");
    // The id has 36 characters and is then returned unchanged by both getDevice and getSyncState.
    assertEquals(36, id.length());
    assertEquals(id, web.call("RallaroAssetSync", "getDevice").getString("deviceId"));
    assertEquals(id, web.call("RallaroAssetSync", "getSyncState").getString("deviceId"));
  }

  /** The device's MediaStore refusing an app without media permission. */
  public static class DeniedMedia extends MediaStoreProvider {
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
      throw new SecurityException("media permission missing");
    }
  }

  @Test
  public void syncStateMigratesLegacyValuesAndResetsOnlyCursorsPastReadableMedia() throws Exception {
    // Values stored under the older RallaroMediaBackup preferences are reported by getSyncState,
    // and the edit at the end of the test goes to RallaroAssetSync.
    app.getSharedPreferences("RallaroMediaBackup", Context.MODE_PRIVATE).edit()
        .putString("deviceId", "legacy-device").putLong("imageCursor", 50L).putLong("videoCursor", 7L).commit();
    // Media permission missing: the query fails, and the cursors stay.
    Robolectric.setupContentProvider(DeniedMedia.class, "media");
    JSONObject state = web.call("RallaroAssetSync", "getSyncState");
    assertEquals("legacy-device", state.getString("deviceId"));
    assertEquals(50, state.getLong("imageCursor"));
    assertEquals(7, state.getLong("videoCursor"));
    // Without all-files access the MediaStore shows none of the user's media: the cursors stay too.
    allFilesAccess(AppOpsManager.MODE_IGNORED);
    Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    assertEquals(50, web.call("RallaroAssetSync", "getSyncState").getLong("imageCursor"));
    allFilesAccess(AppOpsManager.MODE_ALLOWED);

    // Media ids follow insertion order across kinds: a.jpg is image 1, b.mp4 is video 2 and c.jpg
    // is image 3.
    MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    media.add("images", "a.jpg", "image/jpeg", new byte[3]);
    media.add("video", "b.mp4", "video/mp4", new byte[5]);
    media.add("images", "c.jpg", "image/jpeg", new byte[4]);
    app.getSharedPreferences("RallaroAssetSync", Context.MODE_PRIVATE).edit().putLong("imageCursor", 3L).commit();
    // The image cursor 3 equals the newest image id and is kept. The video cursor 7 lies past the
    // newest video id 2 and is reset to 0.
    state = web.call("RallaroAssetSync", "getSyncState");
    assertEquals(3, state.getLong("imageCursor"));
    assertEquals(0, state.getLong("videoCursor"));
    assertEquals(2, state.getLong("latestVideoId"));
  }

  @Test
  public void listAssetsPagesEachItemOnceAndCountsMatch() throws Exception {
    MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    // Images p1 to p3 get ids 1 to 3 and sizes of 1 to 3 bytes; the video gets id 4.
    for (int i = 1; i <= 3; i++) media.add("images", "p" + i + ".jpg", "image/jpeg", new byte[i]);
    media.add("video", "v.mp4", "video/mp4", new byte[9]);

    // A full page of two sets hasMore and lastId 2, which the next request passes as afterId.
    JSONObject page = web.call("RallaroAssetSync", "listAssets", "limit", 2);
    assertEquals(2, page.getJSONArray("items").length());
    assertTrue(page.getBoolean("hasMore"));
    assertEquals(2, page.getLong("lastId"));
    page = web.call("RallaroAssetSync", "listAssets", "limit", 2, "afterId", 2);
    JSONObject item = page.getJSONArray("items").getJSONObject(0);
    // The second page holds only p3, not video 4, so a listing without a kind pages images only.
    assertEquals(1, page.getJSONArray("items").length());
    assertFalse(page.getBoolean("hasMore"));
    assertEquals("p3.jpg", item.getString("name"));
    assertEquals(3, item.getLong("sizeBytes"));
    assertEquals("DCIM/Camera/", item.getString("relativePath"));
    assertEquals("content://media/external/images/media/3", item.getString("uri"));

    JSONArray videos = web.call("RallaroAssetSync", "listAssets", "kind", "video").getJSONArray("items");
    assertEquals(1, videos.length());
    assertEquals("VIDEO", videos.getJSONObject(0).getString("kind"));
    // A limit of 0 still returns one item and reports more remaining.
    page = web.call("RallaroAssetSync", "listAssets", "limit", 0);
    assertEquals(1, page.getJSONArray("items").length());
    assertTrue(page.getBoolean("hasMore"));

    JSONObject counts = web.call("RallaroAssetSync", "countAssets");
    assertEquals(3, counts.getInt("images"));
    assertEquals(1, counts.getInt("videos"));
  }

  @Test
  public void allFilesAccessIsReportedAndItsSettingsScreenOpened() throws Exception {
    assertTrue(web.call("RallaroAssetSync", "getAllFilesAccess").getBoolean("granted"));
    allFilesAccess(AppOpsManager.MODE_IGNORED);
    assertFalse(web.call("RallaroAssetSync", "getAllFilesAccess").getBoolean("granted"));

    // The opened settings intent targets this app through a package: URI.
    assertTrue(web.call("RallaroAssetSync", "openAllFilesAccessSettings").getBoolean("opened"));
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.getAction());
    assertEquals("package:com.rallaro.ka.beta", started.getDataString());
  }
}
