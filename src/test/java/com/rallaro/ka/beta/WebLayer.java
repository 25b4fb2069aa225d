/*
 * Plays the web page's side of Capacitor's bridge against a MainActivity built for each instance.
 * post serialises a plugin call as a JSON message and hands it to the WebView's androidBridge
 * interface. answers runs queued main-looper tasks and records every window.Capacitor.fromNative
 * script the native side evaluates. await keeps calling answers until one carries the call's id,
 * and call combines post and await.
 */
package com.rallaro.ka.beta;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The web layer's side of Capacitor's bridge: posts plugin calls to the WebView's androidBridge. */
final class WebLayer {
  final MainActivity activity;
  private final WebView webView;
  /**
   * Keeps every answer seen so far across all calls, because the WebView shadow only exposes the
   * last evaluated script.
   */
  private final List<JSONObject> messages = new ArrayList<>();
  /**
   * Compared by reference, so a script that stays the last one while later tasks evaluate nothing
   * is not recorded twice.
   */
  private String lastScript;
  /**
   * Ids start at "1" and count up for each instance.
   */
  private int nextId;

  WebLayer() {
    // The OS job scheduler's part: work runs when a test says its constraints are met.
    WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
    ShadowEnvironment.addExternalDir("sdcard");
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    webView = activity.getBridge().getWebView();
  }

  String post(String plugin, String method, Object... options) throws Exception {
    JSONObject data = new JSONObject();
    // Options alternate name and value; an odd count throws on the missing value.
    for (int i = 0; i < options.length; i += 2) data.put((String) options[i], options[i + 1]);
    String id = String.valueOf(++nextId);
    JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
        .put("pluginId", plugin).put("methodName", method).put("options", data);
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return id;
  }

  /** Every answer to a message so far; a listener gets one for each event. */
  List<JSONObject> answers(String id) throws Exception {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    while (!looper.isIdle()) {
      looper.runOneTask();
      String script = shadowOf(webView).getLastEvaluatedJavascript();
      // Only scripts whose evaluation is the last in a task are seen; substring(28) drops the
      // 28-character "window.Capacitor.fromNative(" prefix, and the last character dropped is the
      // closing parenthesis.
      if (script != null && script != lastScript && script.startsWith("window.Capacitor.fromNative(")) {
        messages.add(new JSONObject(script.substring(28, script.length() - 1)));
      }
      lastScript = script;
    }
    List<JSONObject> found = new ArrayList<>();
    for (JSONObject message : messages) if (id.equals(message.getString("callbackId"))) found.add(message);
    return found;
  }

  /** The answer's data, or {"error": its message} when the call was rejected. */
  JSONObject await(String id) throws Exception {
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
      List<JSONObject> found = answers(id);
      if (found.isEmpty()) continue;
      JSONObject answer = found.get(0);
      // A rejected call becomes {"error": message}, so tests can check has("error") or read the
      // text.
      if (!answer.getBoolean("success")) {
        return new JSONObject().put("error", answer.getJSONObject("error").getString("message"));
      }
      return answer.has("data") ? answer.getJSONObject("data") : new JSONObject();
    }
    // Reached after 20 s with no answer carrying this id.
    throw new AssertionError("no answer to call " + id);
  }

  JSONObject call(String plugin, String method, Object... options) throws Exception {
    return await(post(plugin, method, options));
  }
}
