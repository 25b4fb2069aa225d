package com.rallaro.ka.beta;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Capacitor bridge for backup consent, WorkManager scheduling and MediaStore scanning. All state
 * is read through state(), so migration always runs first.
 */
@CapacitorPlugin(name = "RallaroAssetSync")
public class RallaroAssetSyncPlugin extends Plugin {
    private static final String PREFS = "RallaroAssetSync";
    private static final String LEGACY_PREFS = "RallaroMediaBackup";
    private static final String MIGRATED = "legacyMigrated";
    private static final String DEVICE_ID = "deviceId";

    // Copies known keys from the legacy preferences once, then returns the current preferences
    private SharedPreferences state() {
        SharedPreferences target = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The flag is set even when the legacy file is empty, so the copy is attempted at most
        // once.
        if (target.getBoolean(MIGRATED, false)) return target;
        SharedPreferences source = getContext().getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = target.edit();
        for (String key : new String[]{DEVICE_ID, "imageCursor", "videoCursor", "lastUploadedMediaId", "lastUploadedKind", "lastUploadedAt", "lastRunAt", "lastError"}) {
            if (!source.contains(key)) continue;
            // getAll keeps each value's stored type. Float and string-set values are not copied.
            Object value = source.getAll().get(key);
            if (value instanceof String) editor.putString(key, (String) value); else if (value instanceof Long) editor.putLong(key, (Long) value); else if (value instanceof Integer) editor.putInt(key, (Integer) value); else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        }
        editor.putBoolean(MIGRATED, true).commit();
        return target;
    }

    /**
     * A missing, empty or blank id is replaced with a random UUID, which every later call then
     * reuses.
     */
    private String deviceId() {
        SharedPreferences prefs = state();
        String id = prefs.getString(DEVICE_ID, "");
        if (id == null || id.trim().isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(DEVICE_ID, id).apply();
        }
        return id;
    }

    // From Android 11 (R) this is all-files access. Earlier versions use the
    // READ_EXTERNAL_STORAGE permission instead.
    static boolean storageGranted(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? Environment.isExternalStorageManager()
                : ContextCompat.checkSelfPermission(
                        context, "android.permission.READ_EXTERNAL_STORAGE")
                        == PackageManager.PERMISSION_GRANTED;
    }

    @PluginMethod
    public void getAllFilesAccess(PluginCall call) {
        JSObject result = new JSObject();
        boolean supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
        result.put("supported", supported);
        result.put("granted", storageGranted(getContext()));
        result.put("sdkInt", Build.VERSION.SDK_INT);
        call.resolve(result);
    }

    /**
     * Tries the app's own all-files screen, then the general list, then app details. Only an
     * exception from the last attempt escapes, so opened is true whenever one of them started.
     */
    @PluginMethod
    public void openAllFilesAccessSettings(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            fallback.setData(Uri.parse("package:" + getContext().getPackageName()));
            fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(fallback);
            JSObject result = new JSObject();
            result.put("supported", false);
            result.put("opened", true);
            call.resolve(result);
            return;
        }
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (Exception firstError) {
            try {
                Intent fallback = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(fallback);
            } catch (Exception secondError) {
                Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                fallback.setData(Uri.parse("package:" + getContext().getPackageName()));
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(fallback);
            }
        }
        JSObject result = new JSObject();
        result.put("supported", true);
        result.put("opened", true);
        call.resolve(result);
    }

    @PluginMethod
    public void setBackupConsent(PluginCall call) {
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        // A null scope becomes the text "null", which fails the https check below.
        String scope = String.valueOf(call.getString("scope", ""));
        if (enabled && (scope.isEmpty() || !scope.startsWith("https://"))) {
            call.reject("Invalid backup account");
            return;
        }
        // Any consent change drops the active scope, token and progress, so nothing uploads until
        // scheduleSync is called again with a matching scope.
        state().edit()
            .putString("backupConsentScope", enabled ? scope : "")
            .remove("backupActiveScope").remove("backupAccessToken")
            .remove("currentAsset").remove("currentBytes").remove("currentTotal")
            .remove("lastSkippedAsset").remove("lastError")
            .putString("backupStatus", enabled ? "QUEUED" : "PAUSED")
            .commit();
        // All three jobs are cancelled even when enabling. The status reads QUEUED, but work only
        // starts from scheduleSync.
        WorkManager manager = WorkManager.getInstance(getContext());
        manager.cancelUniqueWork("rallaro-asset-sync-now");
        manager.cancelUniqueWork("rallaro-asset-sync-periodic");
        manager.cancelUniqueWork("rallaro-asset-sync-media-watch");
        JSObject result = new JSObject();
        result.put("enabled", enabled);
        call.resolve(result);
    }

    @PluginMethod
    public void pauseBackup(PluginCall call) {
        // The consent scope is kept, so scheduleSync can resume without asking for consent again.
        state().edit().remove("backupActiveScope").remove("backupAccessToken").putString("backupStatus", "PAUSED").commit();
        WorkManager manager = WorkManager.getInstance(getContext());
        manager.cancelUniqueWork("rallaro-asset-sync-now");
        manager.cancelUniqueWork("rallaro-asset-sync-periodic");
        manager.cancelUniqueWork("rallaro-asset-sync-media-watch");
        call.resolve();
    }

    @PluginMethod
    public void scheduleSync(PluginCall call) {
        String baseUrl = String.valueOf(call.getString("baseUrl", "")).trim();
        String token = String.valueOf(call.getString("accessToken", "")).trim();
        String scope = String.valueOf(call.getString("scope", ""));
        if (scope.isEmpty() || !scope.equals(state().getString("backupConsentScope", ""))) {
            call.reject("DRIVE_CONSENT_REQUIRED");
            return;
        }
        // The scope must begin with the base URL followed by "|", so consent given for one base
        // URL is refused for another.
        if (!baseUrl.startsWith("https://") || !scope.startsWith(baseUrl + "|")) {
            call.reject("Invalid backup server");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            call.reject("STORAGE_PERMISSION_REQUIRED");
            return;
        }
        // An empty baseUrl has already failed the https test, so only an empty token is caught
        // here.
        if (baseUrl.isEmpty() || token.isEmpty()) {
            call.reject("Required configuration is missing.");
            return;
        }
        JSObject device = new JSObject();
        device.put("deviceId", deviceId());
        device.put("manufacturer", String.valueOf(Build.MANUFACTURER));
        device.put("model", String.valueOf(Build.MODEL));
        SharedPreferences prefs = state();
        SharedPreferences.Editor editor = prefs.edit()
            .putString("backupActiveScope", scope).putString("backupBaseUrl", baseUrl).putString("backupAccessToken", token);
        String status = prefs.getString("backupStatus", "");
        // prefs still holds the values from before the uncommitted editor, so this compares
        // against the previous active scope. A changed scope or a blocking status resets to
        // QUEUED; any other status is kept.
        if (!scope.equals(prefs.getString("backupActiveScope", "")) || Arrays.asList("PAUSED", "LOGIN_REQUIRED", "CONFIG_REQUIRED", "PERMISSION_REQUIRED").contains(status)) {
            editor.putString("backupStatus", "QUEUED");
        }
        editor.commit();
        // Only the scope travels as input data. The base URL and token are stored in preferences.
        Data data = new Data.Builder().putString("scope", scope).build();
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        // 10 seconds is WorkManager's minimum backoff. LINEAR spaces retries 10, 20 and 30 seconds
        // apart.
        OneTimeWorkRequest now = new OneTimeWorkRequest.Builder(RallaroDriveBackupWorker.class)
            .setInputData(data).setConstraints(constraints).setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS).build();
        PeriodicWorkRequest periodic = new PeriodicWorkRequest.Builder(RallaroDriveBackupWorker.class, 15, TimeUnit.MINUTES)
            .setInputData(data).setConstraints(constraints).setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS).build();
        WorkManager manager = WorkManager.getInstance(getContext());
        // KEEP leaves a queued or running one-time job in place. UPDATE changes the existing
        // periodic job's request rather than replacing the job.
        manager.enqueueUniqueWork("rallaro-asset-sync-now", ExistingWorkPolicy.KEEP, now);
        manager.enqueueUniquePeriodicWork("rallaro-asset-sync-periodic", ExistingPeriodicWorkPolicy.UPDATE, periodic);
        RallaroAssetWatchWorker.arm(getContext(), data);
        JSObject result = new JSObject();
        result.put("scheduled", true);
        result.put("device", device);
        call.resolve(result);
    }

    /**
     * Returns 0 for an empty collection, and -1 for a null cursor or any query failure, such as
     * missing media permission. Without storage access the MediaStore may answer with only the
     * app's own media instead of failing, so that counts as a failure too.
     */
    private long latestMediaId(Uri collection) {
        long latest = -1L;
        if (!storageGranted(getContext())) return latest;
        try (Cursor cursor = getContext().getContentResolver().query(collection, new String[]{MediaStore.MediaColumns._ID}, null, null, MediaStore.MediaColumns._ID + " DESC")) {
            if (cursor != null) latest = cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        } catch (Exception ignored) {}
        return latest;
    }

    /**
     * Waits up to 2 seconds. Returns NONE when no work has the name, UNKNOWN on timeout or error,
     * otherwise the state of an entry that is not finished, or of the last listed entry when all are.
     */
    private String workState(String name) {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(getContext()).getWorkInfosForUniqueWork(name).get(2, TimeUnit.SECONDS);
            if (infos == null || infos.isEmpty()) return "NONE";
            for (WorkInfo info : infos) if (!info.getState().isFinished()) return info.getState().name();
            return infos.get(infos.size() - 1).getState().name();
        } catch (Exception e) {
            return "UNKNOWN";
        }
    }

    // Resets a stored cursor that points past the newest media id
    private void reconcileCursor(SharedPreferences prefs, String key, long latest) {
        long cursor = prefs.getLong(key, 0L);
        // Example: a cursor of 120 with newest id 95 is reset to 0. A failed query (-1) leaves the
        // cursor alone.
        if (cursor > 0L && latest >= 0L && cursor > latest) {
            prefs.edit().putLong(key, 0L).apply();
        }
    }

    /**
     * Reconciles the stored cursors as a side effect. The three work-state lookups can block for
     * up to 6 seconds in total.
     */
    @PluginMethod
    public void getSyncState(PluginCall call) {
        SharedPreferences prefs = state();
        long newestImage = latestMediaId(collectionFor("IMAGE"));
        long newestVideo = latestMediaId(collectionFor("VIDEO"));
        // apply updates the in-memory values at once, so the cursors read below already show the
        // reset.
        reconcileCursor(prefs, "imageCursor", newestImage);
        reconcileCursor(prefs, "videoCursor", newestVideo);
        JSObject result = new JSObject();
        result.put("deviceId", deviceId());
        result.put("backupConsentScope", prefs.getString("backupConsentScope", ""));
        result.put("backupStatus", prefs.getString("backupStatus", "NOT_ENABLED"));
        result.put("currentAsset", prefs.getString("currentAsset", ""));
        result.put("currentBytes", prefs.getLong("currentBytes", 0L));
        result.put("currentTotal", prefs.getLong("currentTotal", 0L));
        result.put("lastSkippedAsset", prefs.getString("lastSkippedAsset", ""));
        result.put("imageCursor", prefs.getLong("imageCursor", 0L));
        result.put("videoCursor", prefs.getLong("videoCursor", 0L));
        result.put("latestImageId", newestImage);
        result.put("latestVideoId", newestVideo);
        result.put("lastUploadedMediaId", prefs.getLong("lastUploadedMediaId", 0L));
        result.put("lastUploadedKind", prefs.getString("lastUploadedKind", ""));
        result.put("lastUploadedAt", prefs.getLong("lastUploadedAt", 0L));
        result.put("lastRunAt", prefs.getLong("lastRunAt", 0L));
        result.put("lastScanCompletedAt", prefs.getLong("lastScanCompletedAt", 0L));
        result.put("lastError", prefs.getString("lastError", ""));
        result.put("immediateWorkState", workState("rallaro-asset-sync-now"));
        result.put("periodicWorkState", workState("rallaro-asset-sync-periodic"));
        result.put("mediaWatchState", workState("rallaro-asset-sync-media-watch"));
        call.resolve(result);
    }

    @PluginMethod
    public void getDevice(PluginCall call) {
        JSObject result = new JSObject();
        result.put("deviceId", deviceId());
        result.put("manufacturer", String.valueOf(Build.MANUFACTURER));
        result.put("brand", String.valueOf(Build.BRAND));
        result.put("model", String.valueOf(Build.MODEL));
        result.put("device", String.valueOf(Build.DEVICE));
        result.put("androidVersion", String.valueOf(Build.VERSION.RELEASE));
        result.put("sdkInt", Build.VERSION.SDK_INT);
        call.resolve(result);
    }

    /**
     * Any kind other than VIDEO selects images. From Android 10 (Q) the VOLUME_EXTERNAL URI is
     * used.
     */
    static Uri collectionFor(String kind) {
        if ("VIDEO".equals(kind)) return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL) : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL) : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    @PluginMethod
    public void listAssets(PluginCall call) {
        String kind = String.valueOf(call.getString("kind", "IMAGE")).toUpperCase();
        if (!"VIDEO".equals(kind)) kind = "IMAGE";
        // limit is clamped to 1..500 with a default of 200: 0 becomes 1 and 900 becomes 500. A
        // negative afterId is treated as 0.
        int limit = Math.max(1, Math.min(500, call.getInt("limit", 200)));
        long afterId = Math.max(0L, call.getData().optLong("afterId", 0L));
        Uri collection = collectionFor(kind);
        ContentResolver resolver = getContext().getContentResolver();
        String[] projection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.RELATIVE_PATH}
            : new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DATE_MODIFIED};
        JSArray items = new JSArray();
        long lastId = afterId;
        boolean hasMore = false;
        // Paging is keyed on _ID ascending: pass the returned lastId as afterId to continue.
        try (Cursor cursor = resolver.query(collection, projection, MediaStore.MediaColumns._ID + " > ?", new String[]{String.valueOf(afterId)}, MediaStore.MediaColumns._ID + " ASC")) {
            if (cursor != null) {
                int idIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
                int nameIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
                int mimeIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE);
                int sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
                int addedIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED);
                int modifiedIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);
                // RELATIVE_PATH exists only from Q. A missing column gives -1 and an empty path.
                int pathIndex = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH) : -1;
                int count = 0;
                while (cursor.moveToNext()) {
                    // One row beyond the limit is read only to set hasMore. It is not returned, so
                    // lastId stays on the last returned item.
                    if (count >= limit) { hasMore = true; break; }
                    long id = cursor.getLong(idIndex);
                    lastId = id;
                    JSObject item = new JSObject();
                    item.put("id", id);
                    item.put("kind", kind);
                    item.put("name", cursor.getString(nameIndex));
                    item.put("mimeType", cursor.getString(mimeIndex));
                    item.put("sizeBytes", cursor.getLong(sizeIndex));
                    item.put("dateAdded", cursor.getLong(addedIndex));
                    item.put("dateModified", cursor.getLong(modifiedIndex));
                    item.put("relativePath", pathIndex >= 0 ? cursor.getString(pathIndex) : "");
                    item.put("uri", ContentUris.withAppendedId(collection, id).toString());
                    items.put(item);
                    count++;
                }
            }
            JSObject result = new JSObject();
            result.put("items", items);
            result.put("lastId", lastId);
            result.put("hasMore", hasMore);
            call.resolve(result);
        } catch (SecurityException e) {
            call.reject("Media permission is required.", e);
        } catch (Exception e) {
            call.reject("Unable to scan device media.", e);
        }
    }

    @PluginMethod
    public void countAssets(PluginCall call) {
        JSObject result = new JSObject();
        try {
            result.put("images", count(collectionFor("IMAGE")));
            result.put("videos", count(collectionFor("VIDEO")));
            call.resolve(result);
        } catch (SecurityException e) {
            call.reject("Media permission is required.", e);
        } catch (Exception e) {
            call.reject("Unable to count device media.", e);
        }
    }

    /**
     * Exceptions propagate so countAssets can reject; a null cursor counts as 0.
     */
    private long count(Uri collection) {
        try (Cursor cursor = getContext().getContentResolver().query(collection, new String[]{MediaStore.MediaColumns._ID}, null, null, null)) {
            return cursor == null ? 0L : cursor.getCount();
        }
    }
}
