/*
 * Checks that starting MainActivity through a WebLayer creates the notification channels,
 * registers the plugins reached over the bridge, records the OTA boot state and picks the WebView
 * layer type. Each plugin call uses a method that needs no prior setup. The last step builds a
 * second WebLayer after changing the device model, because the layer type is chosen when an
 * activity is built.
 */
package com.rallaro.ka.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startCreatesChannelsAndTheBridgeWithAllFivePlugins() throws Exception {
    WebLayer web = new WebLayer();
    NotificationManager notifications = web.activity.getSystemService(NotificationManager.class);
    for (String channel : new String[]{"rallaro-chat-push", "rallaro-workflow-push", "rallaro-payroll", "pvm-sync"}) {
      assertNotNull(channel, notifications.getNotificationChannel(channel));
    }

    JSONObject permissions = web.call("RallaroPermissions", "check");
    assertEquals("prompt", permissions.getString("camera"));
    assertFalse(web.call("RallaroSecureAuth", "loadCredentials").getBoolean("saved"));
    assertFalse(web.call("RallaroAssetSync", "getDevice").getString("deviceId").isEmpty());
    // openInstallSettings reports no error and starts the unknown-sources settings screen for this
    // package.
    assertFalse(web.call("RallaroUpdater", "openInstallSettings").has("error"));
    Application app = RuntimeEnvironment.getApplication();
    Intent settings = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:com.rallaro.ka.beta", settings.getDataString());

    // The OTA boot guard saw the bridge start on the bundled web assets.
    JSONObject ota = web.call("RallaroBundle", "getDiagnostics");
    assertEquals("native", ota.getString("activeCommit"));
    assertEquals("public", ota.getString("lastBridgePath"));

    // An emulator-like build gets software rendering for the WebView.
    assertEquals(View.LAYER_TYPE_NONE, web.activity.getBridge().getWebView().getLayerType());
    // Only the WebLayer built after this model change gets LAYER_TYPE_SOFTWARE; the first one
    // keeps LAYER_TYPE_NONE.
    ShadowBuild.setModel("Android SDK built for x86");
    assertEquals(View.LAYER_TYPE_SOFTWARE, new WebLayer().activity.getBridge().getWebView().getLayerType());
  }
}
