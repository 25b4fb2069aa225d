package com.rallaro.ka.beta;

import android.content.Context;

import androidx.work.WorkerParameters;

/**
 * Inherits all behaviour from RallaroDriveBackupWorker; only the class name differs.
 */
public class RallaroAssetSyncWorker extends RallaroDriveBackupWorker {
    public RallaroAssetSyncWorker(
            Context context, WorkerParameters parameters) {
        super(context, parameters);
    }
}
