/*
 * Runs one backup pass as a WorkManager job. It first checks that the job's scope still matches
 * both the stored consent scope and the active scope. It then queries MediaStore for each kind's
 * rows with an id above that kind's saved cursor, in ascending id order, and hands each row to
 * DriveBackupRecovery.run as an Asset. Asset supplies the HTTP operations (PUT upload, GET probe,
 * DELETE reset) and a network check, all against one per-asset URL. Progress and final status are
 * committed to the RallaroAssetSync preferences. A cursor moves only once its asset is stored or
 * refused with 422, so a retried run resumes at the first unfinished asset.
 */
package com.rallaro.ka.beta;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Backs up the device's images, then its videos, to the company's drive-backup server. Every asset
 * newer than its kind's cursor goes through DriveBackupRecovery; progress and outcome are kept in
 * the RallaroAssetSync preferences that the plugin reports.
 */
public class RallaroDriveBackupWorker extends Worker {
  /**
   * Parallel to CURSORS: index k pairs a kind with the preference key that holds the last handled
   * id of that kind. The array order makes images run before videos.
   */
  private static final String[] KINDS = {"IMAGE", "VIDEO"};
  private static final String[] CURSORS = {"imageCursor", "videoCursor"};

  public RallaroDriveBackupWorker(@NonNull Context context, @NonNull WorkerParameters params) {
    super(context, params);
  }

  @NonNull
  @Override
  public Result doWork() {
    Context context = getApplicationContext();
    String scope = getInputData().getString("scope");
    SharedPreferences prefs = context.getSharedPreferences("RallaroAssetSync", Context.MODE_PRIVATE);
    // Consent withdrawn or backup paused: end without retry, as the watch worker does.
    if (scope == null
        || !scope.equals(prefs.getString("backupConsentScope", ""))
        || !scope.equals(prefs.getString("backupActiveScope", ""))) {
      return Result.success();
    }
    // Written before the configuration and permission checks, so lastRunAt also records runs that
    // stop with CONFIG_REQUIRED or PERMISSION_REQUIRED.
    prefs.edit().putLong("lastRunAt", System.currentTimeMillis()).commit();
    String baseUrl = prefs.getString("backupBaseUrl", "");
    String token = prefs.getString("backupAccessToken", "");
    if (baseUrl.isEmpty() || token.isEmpty()) return stop(prefs, "CONFIG_REQUIRED", null);
    if (!RallaroAssetSyncPlugin.storageGranted(context)) return stop(prefs, "PERMISSION_REQUIRED", null);
    prefs.edit().putString("backupStatus", "UPLOADING").commit();

    String assets = baseUrl + "/api/mobile/drive-backup/assets/" + prefs.getString("deviceId", "") + "/";
    // The column order here fixes the indexes read below: 0 is the id, 1 the display name, 2 the
    // MIME type and 3 the size.
    String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE};
    for (int k = 0; k < KINDS.length; k++) {
      Uri collection = RallaroAssetSyncPlugin.collectionFor(KINDS[k]);
      // The saved cursor is the last id handled for this kind, or 0 when there is none, so a first
      // run selects every row. The '> ?' filter with ascending order resumes just after the saved
      // id.
      String after = String.valueOf(prefs.getLong(CURSORS[k], 0L));
      try (Cursor cursor = context.getContentResolver().query(collection, projection,
          MediaStore.MediaColumns._ID + " > ?", new String[]{after}, MediaStore.MediaColumns._ID + " ASC")) {
        // A null cursor from the resolver skips this kind without an error.
        while (cursor != null && cursor.moveToNext()) {
          long id = cursor.getLong(0);
          Asset asset = new Asset(context, prefs, scope, token, KINDS[k], ContentUris.withAppendedId(collection, id),
              assets + KINDS[k] + "/" + id, cursor.getString(1), cursor.getString(2), cursor.getLong(3));
          // Progress for the current asset is committed before the upload starts; transfer then
          // raises currentBytes while it streams.
          prefs.edit().putString("currentAsset", asset.name).putLong("currentBytes", 0L)
              .putLong("currentTotal", asset.size).commit();
          try {
            DriveBackupRecovery.run(asset);
          } catch (DriveBackupRecovery.Failure failure) {
            // 422 marks an asset the server refuses. Its id is still stored as the cursor so later
            // runs do not offer it again, and the loop moves on.
            if (failure.code == 422) {
              prefs.edit().putString("lastSkippedAsset", asset.name).putLong(CURSORS[k], id).commit();
              continue;
            }
            if (failure.code == 401 || failure.code == 403) return stop(prefs, "LOGIN_REQUIRED", failure);
            if (failure.code == 404 || failure.code == 405) return stop(prefs, "CONFIG_REQUIRED", failure);
            // Any other code, including 0 for the network, I/O and JSON errors that Asset raises,
            // leaves the cursor on the previous id and asks WorkManager to retry. The next attempt
            // therefore starts with this same asset.
            prefs.edit().putString("backupStatus", "QUEUED").putString("lastError", failure.getMessage()).commit();
            return Result.retry();
          }
          // Success advances the cursor and clears the progress keys and the restart marker, so
          // restartUsed starts false for the next asset.
          prefs.edit().putLong(CURSORS[k], id).putLong("lastUploadedMediaId", id)
              .putString("lastUploadedKind", KINDS[k]).putLong("lastUploadedAt", System.currentTimeMillis())
              .remove("currentAsset").remove("currentBytes").remove("currentTotal").remove("restartedAsset")
              .commit();
        }
      }
    }
    // Reached only when both kinds were read to the end without a stop or a retry.
    prefs.edit().putString("backupStatus", "UP_TO_DATE")
        .putLong("lastScanCompletedAt", System.currentTimeMillis()).remove("lastError")
        .remove("currentAsset").remove("currentBytes").remove("currentTotal").commit();
    return Result.success();
  }

  /**
   * A status that needs the user (sign-in, server setting or storage access) ends the run without
   * retry; scheduleSync resets it to QUEUED.
   */
  private static Result stop(SharedPreferences prefs, String status, Exception error) {
    // Committing synchronously puts the status on disk before the failure result is returned.
    SharedPreferences.Editor editor = prefs.edit().putString("backupStatus", status);
    if (error != null) editor.putString("lastError", error.getMessage());
    editor.commit();
    return Result.failure();
  }

  /**
   * One asset on the server: its URL is <assets>/<KIND>/<mediaId>, and every request carries the
   * token and the consent scope.
   */
  private static final class Asset implements DriveBackupRecovery.Operations {
    private final Context context;
    private final SharedPreferences prefs;
    private final String scope;
    private final String token;
    /**
     * key is kind:mediaId, such as IMAGE:7. It is the value stored in restartedAsset to mark which
     * asset has used its one restart.
     */
    private final String key;
    private final Uri uri;
    private final String url;
    private final String name;
    private final String mimeType;
    private final long size;

    Asset(Context context, SharedPreferences prefs, String scope, String token, String kind, Uri uri,
          String url, String name, String mimeType, long size) {
      this.context = context;
      this.prefs = prefs;
      this.scope = scope;
      this.token = token;
      this.key = kind + ":" + ContentUris.parseId(uri);
      this.uri = uri;
      this.url = url;
      // A null display name becomes empty so URLEncoder and the currentAsset preference always get
      // a string.
      this.name = name == null ? "" : name;
      this.mimeType = mimeType;
      this.size = size;
    }

    /**
     * Each request gets a 15 s connect timeout and a 60 s read timeout. The connection is returned
     * before connecting, so callers can still set the body mode and headers.
     */
    private HttpURLConnection open(String method) throws IOException {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(60000);
      connection.setRequestMethod(method);
      connection.setRequestProperty("Authorization", "Bearer " + token);
      connection.setRequestProperty("X-Backup-Scope", scope);
      return connection;
    }

    @Override
    public boolean available() {
      // Reports whether the active network is connected; a missing ConnectivityManager counts as
      // offline.
      ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
      return network != null && network.isConnected();
    }

    @Override
    public void transfer() throws DriveBackupRecovery.Failure {
      try {
        HttpURLConnection connection = open("PUT");
        connection.setDoOutput(true);
        // Fixed-length mode streams the body without buffering it and sends exactly size bytes. A
        // stream that yields a different count makes the connection raise an IOException, which
        // the catch turns into a code-0 failure.
        connection.setFixedLengthStreamingMode(size);
        connection.setRequestProperty("Content-Type", mimeType);
        // Encoded as a form value, so a space becomes '+'; the tests expect b+%E0%B8%81.png for a
        // name with a space and a non-ASCII character.
        connection.setRequestProperty("X-File-Name", URLEncoder.encode(name, "UTF-8"));
        try (InputStream input = context.getContentResolver().openInputStream(uri);
             OutputStream output = connection.getOutputStream()) {
          // openInputStream can return null; treating that as an IOException sends it down the
          // code-0 failure path.
          if (input == null) throw new IOException("Cannot open " + uri);
          byte[] buffer = new byte[65536];
          long sent = 0;
          for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
            output.write(buffer, 0, read);
            sent += read;
            // apply() queues each progress write without blocking the copy loop on every 64 KiB
            // chunk.
            prefs.edit().putLong("currentBytes", sent).apply();
          }
        }
        // The try block has already closed the output stream, which completes the request body
        // before the response code is read.
        int status = connection.getResponseCode();
        connection.disconnect();
        if (status < 200 || status >= 300) throw new DriveBackupRecovery.Failure(status, "HTTP " + status);
      } catch (IOException error) {
        // Every I/O error becomes code 0, which doWork treats as retryable; a null message becomes
        // the text null.
        throw new DriveBackupRecovery.Failure(0, String.valueOf(error.getMessage()));
      }
    }

    @Override
    public boolean probeComplete() throws DriveBackupRecovery.Failure {
      try {
        HttpURLConnection connection = open("GET");
        int status = connection.getResponseCode();
        connection.disconnect();
        if (status == 200) return true;
        if (status == 404) return false;
        throw new DriveBackupRecovery.Failure(status, "HTTP " + status);
      } catch (IOException error) {
        throw new DriveBackupRecovery.Failure(0, String.valueOf(error.getMessage()));
      }
    }

    @Override
    public boolean restartUsed() {
      // The empty default never equals a key, because every key contains a colon.
      return key.equals(prefs.getString("restartedAsset", ""));
    }

    @Override
    public boolean resetComplete() throws DriveBackupRecovery.Failure {
      // Stored before the request, so an asset is restarted at most once, even across runs.
      prefs.edit().putString("restartedAsset", key).commit();
      try {
        HttpURLConnection connection = open("DELETE");
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
          connection.disconnect();
          throw new DriveBackupRecovery.Failure(status, "HTTP " + status);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream input = connection.getInputStream()) {
          byte[] buffer = new byte[4096];
          for (int read = input.read(buffer); read != -1; read = input.read(buffer)) body.write(buffer, 0, read);
        }
        connection.disconnect();
        // A body without a complete field counts as incomplete. A body that is not a JSON object
        // raises JSONException and becomes a code-0 failure.
        return new JSONObject(body.toString("UTF-8")).optBoolean("complete", false);
      } catch (IOException | org.json.JSONException error) {
        throw new DriveBackupRecovery.Failure(0, String.valueOf(error.getMessage()));
      }
    }
  }
}
