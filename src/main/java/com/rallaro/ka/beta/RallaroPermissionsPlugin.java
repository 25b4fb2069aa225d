/*
 * Capacitor plugin that lets the web layer read permission states, request microphone, camera or
 * location access, and open the app's system settings page. check reports all four states, with
 * notifications read from the notification manager. request hands one alias to the bridge's
 * permission flow, and the callback answers with the same shape as check.
 */
package com.rallaro.ka.beta;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "RallaroPermissions",
    permissions = {
        @Permission(alias = "microphone", strings = {Manifest.permission.RECORD_AUDIO}),
        @Permission(alias = "camera", strings = {Manifest.permission.CAMERA}),
        @Permission(alias = "location", strings = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        })
    }
)
public class RallaroPermissionsPlugin extends Plugin {
    // Gives the lowercased string form of the bridge's permission state, or "unknown" when none is
    // available.
    private String stateName(String alias) {
        PermissionState state = getPermissionState(alias);
        return state != null ? state.toString().toLowerCase() : "unknown";
    }

    @PluginMethod
    public void check(PluginCall call) {
        JSObject result = new JSObject();
        // Notifications are not declared as an alias here, so they are read directly and reported
        // only as "granted" or "denied".
        result.put("notification", NotificationManagerCompat.from(getContext()).areNotificationsEnabled() ? "granted" : "denied");
        result.put("microphone", stateName("microphone"));
        result.put("camera", stateName("camera"));
        result.put("location", stateName("location"));
        call.resolve(result);
    }

    @PluginMethod
    public void request(PluginCall call) {
        String permission = call.getString("permission", "");
        // Only the three aliases declared in the annotation are accepted. Anything else, including
        // the default "", is rejected.
        if (!permission.equals("microphone") && !permission.equals("camera") && !permission.equals("location")) {
            call.reject("Unsupported permission: " + permission);
            return;
        }
        // The callback is looked up by this name, so it must match the annotated method below.
        requestPermissionForAlias(permission, call, "permissionCallback");
    }

    @PermissionCallback
    private void permissionCallback(PluginCall call) {
        check(call);
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
        // NEW_TASK lets the settings screen start from a plugin context that may not be an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        call.resolve();
    }
}
