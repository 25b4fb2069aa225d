/*
 * Exercises the RallaroPermissions plugin. check maps shadow permission and notification states to
 * granted, denied or prompt, and a camera request is answered through the activity's permission
 * callback. An unsupported name returns an error, and openSettings opens the app details screen.
 */
package com.rallaro.ka.beta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void checkRequestAndSettings() throws Exception {
    WebLayer web = new WebLayer();
    // Switched-off notifications report denied, a granted runtime permission reports granted, and
    // untouched ones report prompt.
    shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    JSONObject state = web.call("RallaroPermissions", "check");
    assertEquals("denied", state.getString("notification"));
    assertEquals("granted", state.getString("microphone"));
    assertEquals("prompt", state.getString("camera"));
    assertEquals("prompt", state.getString("location"));

    // The user allows the camera in the system's dialog.
    String request = web.post("RallaroPermissions", "request", "permission", "camera");
    ShadowActivity activity = shadowOf(web.activity);
    for (long end = System.currentTimeMillis() + 10000; activity.getLastRequestedPermission() == null
        && System.currentTimeMillis() < end; Thread.sleep(5)) {
      web.answers(request);
    }
    ShadowActivity.PermissionsRequest asked = activity.getLastRequestedPermission();
    assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
    // The camera is granted in the shadow as well as through the GRANTED result, so the settled
    // state reports it as granted.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    web.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[]{PackageManager.PERMISSION_GRANTED});
    // await returns the full state, so microphone is still reported alongside camera.
    state = web.await(request);
    assertEquals("granted", state.getString("camera"));
    assertEquals("granted", state.getString("microphone"));

    assertEquals("Unsupported permission: notification",
        web.call("RallaroPermissions", "request", "permission", "notification").getString("error"));
    web.call("RallaroPermissions", "openSettings");
    Intent settings = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals("package:com.rallaro.ka.beta", settings.getDataString());
  }
}
