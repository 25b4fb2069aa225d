/*
 * Handles an inline reply typed into a chat notification. It takes the text from RemoteInput and
 * shows a sending state on the same notification. A background thread then POSTs groupId,
 * replyToken and body as JSON to <apiBase>/api/mobile/push/chat-reply. goAsync keeps the broadcast
 * alive until the request finishes, and the notification is then rewritten as sent or failed.
 */
package com.rallaro.ka.beta;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class RallaroChatReplyReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Bundle results = RemoteInput.getResultsFromIntent(intent);
    if (results == null) return;
    // The key is shared with RallaroFirebaseMessagingService, where the notification's RemoteInput
    // is built.
    CharSequence replyValue = results.getCharSequence(RallaroFirebaseMessagingService.REPLY_KEY);
    final String body = replyValue == null ? "" : replyValue.toString().trim();
    // Blank or whitespace-only replies are dropped before any notification update or request.
    if (body.isEmpty()) return;

    final long groupId = intent.getLongExtra("groupId", 0);
    final String replyToken = intent.getStringExtra("replyToken");
    final String apiBase = intent.getStringExtra("apiBase");
    final String notificationTitle = intent.getStringExtra("notificationTitle");
    final int notificationId = intent.getIntExtra("notificationId", 0);
    final String title = notificationTitle == null || notificationTitle.trim().isEmpty()
      ? "Rallaro Chat"
      : notificationTitle.trim();
    // All three values are needed for the request. A missing groupId reads as 0 and fails the
    // positive check.
    if (groupId <= 0 || replyToken == null || replyToken.isEmpty() || apiBase == null || apiBase.isEmpty()) return;

    // goAsync keeps the broadcast alive past onReceive. The finally block disconnects and calls
    // finish, releasing both on every path.
    final PendingResult pending = goAsync();
    // Shown before the network call so the typed text appears at once. Posting with the same id
    // replaces the existing notification.
    updateNotification(context, groupId, notificationId, title, "กำลังส่ง: " + body);
    new Thread(() -> {
      HttpURLConnection conn = null;
      try {
        // Trailing slashes are stripped so the path joins with one slash: a base ending in "/" or
        // "//" loses them before "/api/..." is appended.
        URL url = new URL(apiBase.replaceAll("/+$", "") + "/api/mobile/push/chat-reply");
        conn = (HttpURLConnection) url.openConnection();
        // Each timeout is 8 seconds, keeping the async broadcast from being held open indefinitely
        // by a stalled server.
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setDoOutput(true);

        JSONObject payload = new JSONObject();
        payload.put("groupId", groupId);
        payload.put("replyToken", replyToken);
        payload.put("body", body);
        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = conn.getOutputStream()) {
          out.write(bytes);
        }

        // Only a 2xx status shows the reply as sent. Other statuses and any exception show the
        // failed text.
        int status = conn.getResponseCode();
        if (status >= 200 && status < 300) {
          updateNotification(context, groupId, notificationId, title, "คุณ: " + body);
        } else {
          updateNotification(context, groupId, notificationId, title, "ส่งไม่สำเร็จ: " + body);
        }
      } catch (Exception ignored) {
        updateNotification(context, groupId, notificationId, title, "ส่งไม่สำเร็จ: " + body);
      } finally {
        if (conn != null) conn.disconnect();
        pending.finish();
      }
    }).start();
  }

  private void updateNotification(Context context, long groupId, int notificationId, String title, String body) {
    // notificationId defaults to 0 when the extra is missing, so without an id every update is
    // skipped.
    if (notificationId <= 0) return;
    Intent openIntent = new Intent(context, MainActivity.class);
    openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    openIntent.putExtra("pvm_chat_group_id", groupId);
    // Using notificationId as the request code gives each notification its own PendingIntent.
    // FLAG_UPDATE_CURRENT refreshes the extras of an existing one with that code.
    PendingIntent openPending = PendingIntent.getActivity(
      context,
      notificationId,
      openIntent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, RallaroFirebaseMessagingService.CHAT_CHANNEL_ID)
      .setSmallIcon(context.getApplicationInfo().icon)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setOnlyAlertOnce(true)
      .setAutoCancel(true)
      .setContentIntent(openPending)
      .setGroup("rallaro-chat-" + groupId);

    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (notificationManager != null) {
      notificationManager.notify(notificationId, builder.build());
    }
  }
}
