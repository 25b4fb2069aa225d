/*
 * Keeps a staged web bundle ("candidate") on probation until native code confirms it, and restores
 * the previous bundle if confirmation never comes. All state lives in a private preferences store,
 * and the served directory is the serverBasePath entry of a second store. A typical cycle is:
 * stage writes the candidate and its predecessor; beforeBridgeCreate decides on each launch
 * whether the candidate may load; armTimeout schedules a rollback for that boot; confirmFromNative
 * or rollback then ends the pending state. onBinaryStart discards everything whenever the
 * installed app version changes, and the last event of each step is kept for diagnostics.
 */
package com.rallaro.ka.beta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSObject;

import java.io.File;

public final class RallaroOtaGuard {
    private static final String PREFS = "RallaroOtaGuard";
    private static final String KEY_BINARY_ID = "binaryId";
    private static final String KEY_ACTIVE_COMMIT = "activeCommit";
    private static final String KEY_PENDING = "pending";
    private static final String KEY_ATTEMPTED = "attempted";
    private static final String KEY_ATTEMPTED_AT = "attemptedAt";
    private static final String KEY_PREVIOUS_PATH = "previousPath";
    private static final String KEY_PREVIOUS_COMMIT = "previousCommit";
    private static final String KEY_CANDIDATE_PATH = "candidatePath";
    private static final String KEY_CANDIDATE_COMMIT = "candidateCommit";
    private static final String KEY_LAST_EVENT = "lastEvent";
    private static final String KEY_LAST_REASON = "lastReason";
    private static final String KEY_LAST_COMMIT = "lastCommit";
    private static final String KEY_LAST_EVENT_AT = "lastEventAt";
    private static final String KEY_LAST_BRIDGE_PATH = "lastBridgePath";
    private static final String KEY_LAST_BRIDGE_COMMIT = "lastBridgeCommit";
    private static final String KEY_LAST_CANDIDATE_BRIDGE_PATH = "lastCandidateBridgePath";
    private static final String KEY_LAST_CANDIDATE_BRIDGE_COMMIT = "lastCandidateBridgeCommit";
    private static final String KEY_LAST_NATIVE_READY_AT = "lastNativeReadyAt";
    private static final String KEY_LAST_NATIVE_READY_COMMIT = "lastNativeReadyCommit";
    private static final String KEY_LAST_NATIVE_READY_REASON = "lastNativeReadyReason";

    /**
     * Length of a candidate's boot window, measured from its first boot attempt. Re-entries inside
     * it keep loading the candidate, and armTimeout rolls back when it ends.
     */
    private static final long BOOT_TIMEOUT_MS = 60_000L;

    private RallaroOtaGuard() {}

    /**
     * Private store holding the staging keys, the active commit and the last-event diagnostics.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Store whose serverBasePath entry this class sets to the bundle directory to serve, or
     * removes together with an active commit of "native".
     */
    private static SharedPreferences webViewPrefs(Context context) {
        return context.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE);
    }

    /**
     * Nulls are stored as "" so readers never see null. commit() writes synchronously, so the
     * event is on disk before a relaunch that may follow at once.
     */
    private static void record(Context context, String event, String reason, String commit) {
        prefs(context).edit()
            .putString(KEY_LAST_EVENT, event == null ? "" : event)
            .putString(KEY_LAST_REASON, reason == null ? "" : reason)
            .putString(KEY_LAST_COMMIT, commit == null ? "" : commit)
            .putLong(KEY_LAST_EVENT_AT, System.currentTimeMillis())
            .commit();
    }

    public static void noteCandidateEvent(Context context, String event, String reason, String commit) {
        record(context, event, reason, commit);
    }

    /**
     * Builds "versionCode:versionName", for example 42 and "1.3" give "42:1.3". Returns "" when
     * the package lookup fails, and onBinaryStart treats that as unknown and skips its reset.
     */
    private static String currentBinaryId(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long versionCode = PackageInfoCompat.getLongVersionCode(info);
            String versionName = info.versionName == null ? "" : info.versionName;
            return versionCode + ":" + versionName;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * On first run the stored id is "", so it always differs and the reset runs once. After an app
     * update the staged and confirmed bundles belong to the old binary, so they are dropped and
     * "native" becomes active.
     */
    public static void onBinaryStart(Context context) {
        SharedPreferences p = prefs(context);
        String currentBinary = currentBinaryId(context);
        String storedBinary = p.getString(KEY_BINARY_ID, "");
        if (!currentBinary.isEmpty() && !currentBinary.equals(storedBinary)) {
            // The served path is cleared before the guard state, so a crash between the two
            // commits cannot leave the web view pointing at an old bundle.
            webViewPrefs(context).edit().remove("serverBasePath").commit();
            p.edit()
                .putString(KEY_BINARY_ID, currentBinary)
                .putString(KEY_ACTIVE_COMMIT, "native")
                .remove(KEY_PREVIOUS_COMMIT)
                .putBoolean(KEY_PENDING, false)
                .putBoolean(KEY_ATTEMPTED, false)
                .remove(KEY_ATTEMPTED_AT)
                .remove(KEY_CANDIDATE_PATH)
                .remove(KEY_PREVIOUS_PATH)
                .remove(KEY_CANDIDATE_COMMIT)
                .commit();
        }
    }

    /**
     * The previous commit is taken from the stored active commit, not from the caller, and an
     * empty value becomes "native". previousPath is only used by rollback, which ignores it unless
     * it is an existing directory.
     */
    public static void stage(Context context, String previousPath, String candidatePath, String candidateCommit) {
        SharedPreferences p = prefs(context);
        String activeCommit = p.getString(KEY_ACTIVE_COMMIT, "native");
        p.edit()
            .putBoolean(KEY_PENDING, true)
            .putBoolean(KEY_ATTEMPTED, false)
            .remove(KEY_ATTEMPTED_AT)
            .putString(KEY_PREVIOUS_PATH, previousPath == null ? "" : previousPath)
            .putString(KEY_PREVIOUS_COMMIT, activeCommit == null || activeCommit.isEmpty() ? "native" : activeCommit)
            .putString(KEY_CANDIDATE_PATH, candidatePath == null ? "" : candidatePath)
            .putString(KEY_CANDIDATE_COMMIT, candidateCommit == null ? "" : candidateCommit)
            .commit();
        // Points the web view at the candidate right away, so the next bridge creation serves it
        // even if it happens before beforeBridgeCreate runs.
        webViewPrefs(context).edit()
            .putString("serverBasePath", candidatePath == null ? "" : candidatePath)
            .commit();
        record(context, "candidate_staged", "", candidateCommit);
    }

    /**
     * Returns true when the bridge should load the candidate. Trace: the first call stamps
     * attemptedAt=T and returns true; a call at T+20s (an activity recreation) returns true; a
     * call at T+70s rolls back and returns false.
     */
    public static boolean beforeBridgeCreate(Context context) {
        SharedPreferences p = prefs(context);
        if (!p.getBoolean(KEY_PENDING, false)) return false;
        String candidateCommit = p.getString(KEY_CANDIDATE_COMMIT, "");
        // Returns "" when the directory lacks index.html, which sends the code into rollback
        // instead of loading a broken bundle.
        String candidatePath = candidatePath(context);
        if (candidatePath.isEmpty()) {
            rollback(context, "candidate_files_missing");
            return false;
        }
        // Rewrites serverBasePath to the validated candidate just before the bridge reads it, so
        // it wins even if the entry changed after stage.
        webViewPrefs(context).edit().putString("serverBasePath", candidatePath).commit();

        long now = System.currentTimeMillis();
        boolean attempted = p.getBoolean(KEY_ATTEMPTED, false);
        long attemptedAt = p.getLong(KEY_ATTEMPTED_AT, 0L);
        if (attempted) {
            // An attemptedAt of 0 means no valid stamp, so it counts as an expired window and
            // leads to rollback.
            if (attemptedAt > 0 && now - attemptedAt < BOOT_TIMEOUT_MS) {
                record(context, "candidate_boot_reentry", "activity_recreated", candidateCommit);
                return true;
            }
            rollback(context, "candidate_boot_window_expired");
            return false;
        }

        // Only the first attempt stamps the time. armTimeout measures the rest of the window from
        // this stamp.
        p.edit().putBoolean(KEY_ATTEMPTED, true).putLong(KEY_ATTEMPTED_AT, now).commit();
        record(context, "candidate_boot_attempt", "", candidateCommit);
        return true;
    }

    public static boolean isPending(Context context) {
        return prefs(context).getBoolean(KEY_PENDING, false);
    }

    /**
     * While a candidate is pending, the stored value is returned unchanged because serverBasePath
     * points at an unconfirmed bundle. Otherwise, the name of the served directory is taken as the
     * commit when that directory holds index.html, for example ".../bundles/abc123" gives
     * "abc123". The two early returns inside the try skip the empty-to-"native" fallback used
     * elsewhere.
     */
    public static String reconcileActiveCommit(Context context) {
        SharedPreferences p = prefs(context);
        if (p.getBoolean(KEY_PENDING, false)) {
            return p.getString(KEY_ACTIVE_COMMIT, "native");
        }

        String persistedPath = webViewPrefs(context).getString("serverBasePath", "");
        if (persistedPath == null || persistedPath.trim().isEmpty()) {
            String activeCommit = p.getString(KEY_ACTIVE_COMMIT, "native");
            return activeCommit == null || activeCommit.trim().isEmpty() ? "native" : activeCommit;
        }

        try {
            File dir = new File(persistedPath);
            File indexFile = new File(dir, "index.html");
            if (!dir.isDirectory() || !indexFile.isFile()) {
                return p.getString(KEY_ACTIVE_COMMIT, "native");
            }

            String pathCommit = dir.getName();
            if (pathCommit == null || pathCommit.trim().isEmpty()) {
                return p.getString(KEY_ACTIVE_COMMIT, "native");
            }

            // Updates the stored value whenever the served directory disagrees with it, and logs
            // the correction.
            if (!pathCommit.equals(p.getString(KEY_ACTIVE_COMMIT, "native"))) {
                p.edit()
                    .putString(KEY_ACTIVE_COMMIT, pathCommit)
                    .commit();
                record(context, "active_commit_reconciled", "persisted_server_path", pathCommit);
            }
            return pathCommit;
        } catch (Exception ignored) {
            String activeCommit = p.getString(KEY_ACTIVE_COMMIT, "native");
            return activeCommit == null || activeCommit.trim().isEmpty() ? "native" : activeCommit;
        }
    }

    /**
     * String.valueOf turns a null commit into "null", so null only matches a candidate literally
     * named "null".
     */
    public static boolean isPendingFor(Context context, String commit) {
        SharedPreferences p = prefs(context);
        return p.getBoolean(KEY_PENDING, false)
            && String.valueOf(commit).equals(p.getString(KEY_CANDIDATE_COMMIT, ""));
    }

    public static String candidateCommit(Context context) {
        return prefs(context).getString(KEY_CANDIDATE_COMMIT, "");
    }

    /**
     * A path counts only when index.html exists inside it. Otherwise "" is returned, as it is for
     * a missing entry.
     */
    public static String candidatePath(Context context) {
        String path = prefs(context).getString(KEY_CANDIDATE_PATH, "");
        if (path == null || path.isEmpty()) return "";
        File indexFile = new File(path, "index.html");
        return indexFile.isFile() ? path : "";
    }

    /**
     * The commit comes from the candidate key even when candidate is false, so it is "" after a
     * confirm or rollback has cleared that key.
     */
    public static void recordBridgePath(Context context, String path, boolean candidate) {
        SharedPreferences p = prefs(context);
        String commit = p.getString(KEY_CANDIDATE_COMMIT, "");
        SharedPreferences.Editor editor = p.edit()
            .putString(KEY_LAST_BRIDGE_PATH, path == null ? "" : path)
            .putString(KEY_LAST_BRIDGE_COMMIT, commit == null ? "" : commit);
        if (candidate) {
            editor.putString(KEY_LAST_CANDIDATE_BRIDGE_PATH, path == null ? "" : path)
                .putString(KEY_LAST_CANDIDATE_BRIDGE_COMMIT, commit == null ? "" : commit);
        }
        editor.commit();
    }

    /**
     * Returns false and changes nothing unless a candidate is pending, the given commit equals the
     * non-empty candidate commit, and the candidate files still exist. On success the candidate
     * becomes active and every staging key is cleared.
     */
    public static boolean confirmFromNative(Context context, String commit, String reason) {
        SharedPreferences p = prefs(context);
        if (!p.getBoolean(KEY_PENDING, false)) return false;
        String candidateCommit = p.getString(KEY_CANDIDATE_COMMIT, "");
        if (candidateCommit == null || candidateCommit.isEmpty() || !candidateCommit.equals(commit)) {
            return false;
        }
        String candidatePath = candidatePath(context);
        if (candidatePath.isEmpty()) return false;

        // Pins the served path to the confirmed bundle, so later launches keep it after pending is
        // cleared.
        webViewPrefs(context).edit().putString("serverBasePath", candidatePath).commit();
        long now = System.currentTimeMillis();
        p.edit()
            .putString(KEY_ACTIVE_COMMIT, candidateCommit)
            .putString(KEY_LAST_NATIVE_READY_COMMIT, candidateCommit)
            .putString(KEY_LAST_NATIVE_READY_REASON, reason == null ? "" : reason)
            .putLong(KEY_LAST_NATIVE_READY_AT, now)
            .putBoolean(KEY_PENDING, false)
            .putBoolean(KEY_ATTEMPTED, false)
            .remove(KEY_ATTEMPTED_AT)
            .remove(KEY_PREVIOUS_PATH)
            .remove(KEY_PREVIOUS_COMMIT)
            .remove(KEY_CANDIDATE_PATH)
            .remove(KEY_CANDIDATE_COMMIT)
            .commit();
        record(context, "candidate_confirmed", "", candidateCommit);
        return true;
    }

    /**
     * Confirms whichever candidate is staged, whatever its commit, and does nothing when none is.
     */
    public static void confirm(Context context) {
        String commit = candidateCommit(context);
        if (!commit.isEmpty()) confirmFromNative(context, commit, "legacy_js_confirm");
    }

    public static void rollback(Context context) {
        rollback(context, "manual_rollback");
    }

    /**
     * The candidate commit is read before the keys are cleared, so the rollback event can name it.
     * If the previous path is not an existing directory, serverBasePath is removed instead, and
     * the active commit falls back to "native" when no previous commit was kept.
     */
    public static void rollback(Context context, String reason) {
        SharedPreferences p = prefs(context);
        String previousPath = p.getString(KEY_PREVIOUS_PATH, "");
        String previousCommit = p.getString(KEY_PREVIOUS_COMMIT, "native");
        String candidateCommit = p.getString(KEY_CANDIDATE_COMMIT, "");
        SharedPreferences.Editor wv = webViewPrefs(context).edit();
        if (previousPath != null && !previousPath.isEmpty() && new File(previousPath).isDirectory()) {
            wv.putString("serverBasePath", previousPath);
        } else {
            wv.remove("serverBasePath");
        }
        wv.commit();

        p.edit()
            .putString(KEY_ACTIVE_COMMIT, previousCommit == null || previousCommit.isEmpty() ? "native" : previousCommit)
            .putBoolean(KEY_PENDING, false)
            .putBoolean(KEY_ATTEMPTED, false)
            .remove(KEY_ATTEMPTED_AT)
            .remove(KEY_CANDIDATE_PATH)
            .remove(KEY_PREVIOUS_PATH)
            .remove(KEY_PREVIOUS_COMMIT)
            .remove(KEY_CANDIDATE_COMMIT)
            .commit();
        record(context, "candidate_rollback", reason, candidateCommit);
    }

    /**
     * Calls reconcileActiveCommit, which may write a corrected active commit and log an event.
     * candidatePathPresent only checks that a directory exists, not index.html as candidatePath
     * does.
     */
    public static JSObject diagnostics(Context context) {
        SharedPreferences p = prefs(context);
        String candidatePath = p.getString(KEY_CANDIDATE_PATH, "");
        String persistedPath = webViewPrefs(context).getString("serverBasePath", "");
        JSObject result = new JSObject();
        result.put("activeCommit", reconcileActiveCommit(context));
        result.put("binaryId", p.getString(KEY_BINARY_ID, ""));
        result.put("pending", p.getBoolean(KEY_PENDING, false));
        result.put("attempted", p.getBoolean(KEY_ATTEMPTED, false));
        result.put("attemptedAt", p.getLong(KEY_ATTEMPTED_AT, 0L));
        result.put("candidateCommit", p.getString(KEY_CANDIDATE_COMMIT, ""));
        result.put("lastEvent", p.getString(KEY_LAST_EVENT, ""));
        result.put("lastReason", p.getString(KEY_LAST_REASON, ""));
        result.put("lastCommit", p.getString(KEY_LAST_COMMIT, ""));
        result.put("lastEventAt", p.getLong(KEY_LAST_EVENT_AT, 0L));
        result.put("persistedPathPresent", persistedPath != null && !persistedPath.isEmpty());
        result.put("candidatePathPresent", candidatePath != null && !candidatePath.isEmpty() && new File(candidatePath).isDirectory());
        result.put("lastBridgePath", p.getString(KEY_LAST_BRIDGE_PATH, ""));
        result.put("lastBridgeCommit", p.getString(KEY_LAST_BRIDGE_COMMIT, ""));
        result.put("lastCandidateBridgePath", p.getString(KEY_LAST_CANDIDATE_BRIDGE_PATH, ""));
        result.put("lastCandidateBridgeCommit", p.getString(KEY_LAST_CANDIDATE_BRIDGE_COMMIT, ""));
        result.put("lastNativeReadyAt", p.getLong(KEY_LAST_NATIVE_READY_AT, 0L));
        result.put("lastNativeReadyCommit", p.getString(KEY_LAST_NATIVE_READY_COMMIT, ""));
        result.put("lastNativeReadyReason", p.getString(KEY_LAST_NATIVE_READY_REASON, ""));
        return result;
    }

    // Rolls back and relaunches if a candidate boot is still unconfirmed when the boot window ends.
    public static void armTimeout(Activity activity, boolean candidateBoot) {
        // Normal boots arm nothing; only boots where the candidate was loaded need a deadline.
        if (!candidateBoot) return;
        SharedPreferences p = prefs(activity);
        long attemptedAt = p.getLong(KEY_ATTEMPTED_AT, 0L);
        // The delay is the rest of the window, with at least 250 ms. Examples: stamped 20 s ago
        // gives 40 s; stamped 70 s ago gives 250 ms; no stamp gives the full 60 s.
        long elapsed = attemptedAt > 0 ? Math.max(0L, System.currentTimeMillis() - attemptedAt) : 0L;
        long delay = Math.max(250L, BOOT_TIMEOUT_MS - elapsed);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Does nothing if the candidate was confirmed or rolled back in the meantime, or if
            // this activity is already going away.
            if (!isPending(activity) || activity.isFinishing() || activity.isDestroyed()) return;
            rollback(activity, "candidate_webview_ready_timeout");
            try {
                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                if (intent != null) {
                    // Clearing the task starts a fresh process state, whose launch reads the
                    // rolled-back path. finishAffinity closes the current stack. A failure here is
                    // ignored, and the rollback is already committed, so it applies on the next
                    // launch.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    activity.finishAffinity();
                }
            } catch (Exception ignored) {
            }
        }, delay);
    }
}
