package com.rallaro.ka.beta;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.work.WorkManager;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private boolean candidateBoot;

    /**
     * Substring checks on Build fields. String.valueOf turns a null field into "null", so none of
     * the checks can throw.
     */
    private boolean isEmulatorLike() {
        String fingerprint = String.valueOf(Build.FINGERPRINT).toLowerCase();
        String model = String.valueOf(Build.MODEL).toLowerCase();
        String manufacturer = String.valueOf(Build.MANUFACTURER).toLowerCase();
        String brand = String.valueOf(Build.BRAND).toLowerCase();
        String device = String.valueOf(Build.DEVICE).toLowerCase();
        String product = String.valueOf(Build.PRODUCT).toLowerCase();
        return fingerprint.contains("generic") || fingerprint.contains("vbox") || fingerprint.contains("test-keys")
            || model.contains("google_sdk") || model.contains("emulator") || model.contains("android sdk")
            || manufacturer.contains("genymotion") || manufacturer.contains("bluestacks")
            || brand.startsWith("generic") || device.startsWith("generic") || product.contains("sdk")
            || product.contains("emulator") || product.contains("bluestacks");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        RallaroOtaGuard.onBinaryStart(this);
        candidateBoot = RallaroOtaGuard.beforeBridgeCreate(this);
        RallaroFirebaseMessagingService.ensureNotificationChannels(this);
        // Plugins must be registered before super.onCreate, which creates the Capacitor bridge.
        registerPlugin(RallaroPermissionsPlugin.class);
        registerPlugin(RallaroSecureAuthPlugin.class);
        try {
            // Work under the older media-sync names is cancelled at every launch; current
            // scheduling uses the asset-sync names.
            WorkManager.getInstance(this).cancelUniqueWork("rallaro-media-sync-now");
            WorkManager.getInstance(this).cancelUniqueWork("rallaro-media-sync-periodic");
        } catch (Exception ignored) {}
        registerPlugin(RallaroAssetSyncPlugin.class);
        registerPlugin(RallaroUpdaterPlugin.class);
        registerPlugin(RallaroBundlePlugin.class);
        super.onCreate(savedInstanceState);
    }

    // BridgeActivity creates the bridge here, from onStart, once per activity.
    @Override
    protected void load() {
        super.load();
        // Emulators get software rendering for the WebView
        if (isEmulatorLike()) {
            WebView webView = getBridge() != null ? getBridge().getWebView() : null;
            if (webView != null) webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        RallaroOtaGuard.recordBridgePath(this, getBridge().getServerBasePath(), candidateBoot);
        RallaroOtaGuard.armTimeout(this, candidateBoot);
    }
}
