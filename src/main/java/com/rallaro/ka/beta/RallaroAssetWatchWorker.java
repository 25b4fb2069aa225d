/*
 * Watches the image and video MediaStore collections through WorkManager content URI triggers, and
 * on each change enqueues a RallaroDriveBackupWorker sync with the same input data, then
 * re-enqueues itself. A content URI trigger fires only once per request, so doWork schedules the
 * next watch on every successful pass, and arm starts the chain from outside. The chain only
 * continues while the input "scope" equals both stored preference values. Otherwise doWork returns
 * success without re-enqueuing, which ends the watch.
 */
package com.rallaro.ka.beta;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public class RallaroAssetWatchWorker extends Worker {
  /**
   * Unique name shared by arm and doWork, so only one watch chain is kept under it.
   */
  public static final String WATCH_WORK_NAME = "rallaro-asset-sync-media-watch";
  private static final String SYNC_WORK_NAME = "rallaro-asset-sync-now";

  public RallaroAssetWatchWorker(@NonNull Context context, @NonNull WorkerParameters params) {
    super(context, params);
  }

  @NonNull
  @Override
  public Result doWork() {
    Context context = getApplicationContext();
    Data input = getInputData();
    WorkManager workManager = WorkManager.getInstance(context);
    String scope = input.getString("scope");
    SharedPreferences prefs = context.getSharedPreferences("RallaroAssetSync", Context.MODE_PRIVATE);
    // A null scope, or a scope that differs from either preference, ends the chain here. Nothing
    // is re-enqueued, so revoking consent or changing the active scope stops further syncs.
    if (scope == null
        || !scope.equals(prefs.getString("backupConsentScope", ""))
        || !scope.equals(prefs.getString("backupActiveScope", ""))) {
      return Result.success();
    }

    try {
      OneTimeWorkRequest sync = new OneTimeWorkRequest.Builder(RallaroDriveBackupWorker.class)
        .setInputData(input)
        .setConstraints(syncConstraints())
        .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
        .build();
      // A queued or running sync may have listed the media already, so the new sync is appended
      // to run after it. The watch's content delays already fold a burst of changes into one run.
      workManager.enqueueUniqueWork(SYNC_WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, sync);
      // APPEND_OR_REPLACE queues the next watch after this running one, re-arming the one-shot
      // trigger for the next media change.
      workManager.enqueueUniqueWork(WATCH_WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, buildWatch(input));
      return Result.success();
    } catch (Exception error) {
      // Fallback uses arm's KEEP policy, so it enqueues a watch only if none is queued or running.
      // Its own failure is swallowed so the retry below still happens.
      try {
        arm(context, input);
      } catch (Exception ignored) {
      }
      return Result.retry();
    }
  }

  private static Uri imageCollection() {
    // On Q and later the collection URI comes from the external volume name; earlier releases use
    // the fixed external content URI.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
      ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
      : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
  }

  private static Uri videoCollection() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
      ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
      : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
  }

  private static Constraints syncConstraints() {
    return new Constraints.Builder()
      .setRequiredNetworkType(NetworkType.CONNECTED)
      .build();
  }

  private static Constraints watchConstraints() {
    Constraints.Builder builder = new Constraints.Builder()
      .setRequiredNetworkType(NetworkType.CONNECTED);
    // The true flag also matches descendant URIs, so a change to any single image row fires the
    // trigger, not just the collection URI itself.
    builder.addContentUriTrigger(imageCollection(), true);
    builder.addContentUriTrigger(videoCollection(), true);
    // The update delay waits for 5 seconds without further changes, and the max delay caps the
    // wait. A change every 2 seconds would fire at 30 seconds.
    builder.setTriggerContentUpdateDelay(5, TimeUnit.SECONDS);
    builder.setTriggerContentMaxDelay(30, TimeUnit.SECONDS);
    return builder.build();
  }

  private static OneTimeWorkRequest buildWatch(Data input) {
    return new OneTimeWorkRequest.Builder(RallaroAssetWatchWorker.class)
      .setInputData(input)
      .setConstraints(watchConstraints())
      .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
      .build();
  }

  /**
   * KEEP makes repeated calls harmless: an existing queued or running watch is left as it is.
   */
  public static void arm(Context context, Data input) {
    WorkManager.getInstance(context).enqueueUniqueWork(
      WATCH_WORK_NAME,
      ExistingWorkPolicy.KEEP,
      buildWatch(input)
    );
  }
}
