/*
 * Delivers data messages to RallaroFirebaseMessagingService and inspects the notifications it
 * posts. The tests cover channel and content by message kind, replacement of a group's chat
 * notification, dropped messages and tap intents. They also cover the inline reply, which posts to
 * the CompanyServer opened for each test and then rewrites the notification. push builds a
 * RemoteMessage from key, value pairs and calls onMessageReceived directly on a service that
 * Robolectric sets up. reply fills the reply action's intent with RemoteInput results and
 * broadcasts it.
 */
package com.rallaro.ka.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.RemoteInput;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
  private CompanyServer server;

  @Before
  public void start() throws Exception {
    server = new CompanyServer("token");
  }

  @After
  public void stop() {
    server.close();
  }

  /** Firebase's delivery of a push: data given as key, value pairs. */
  private void push(String... data) {
    RemoteMessage.Builder message = new RemoteMessage.Builder("rallaro@fcm.googleapis.com");
    // Arguments are read in pairs, so an odd count reads past the end of the array.
    for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
    Robolectric.setupService(RallaroFirebaseMessagingService.class).onMessageReceived(message.build());
  }

  private Notification shown(int id) {
    return shadowOf(notifications).getNotification(id);
  }

  private static String text(Notification notification) {
    return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
  }

  /**
   * The API base and reply token travel inside the push itself, and the reply that follows goes to
   * that base.
   */
  private void chat(String apiBase, String token) {
    push("kind", "chat", "groupId", "42", "groupName", "ทีมขาย", "senderName", "Ann", "preview", "hello",
        "replyToken", token, "apiBase", apiBase);
  }

  @Test
  public void pushesLandOnTheirChannels() throws Exception {
    chat(server.baseUrl(), "rt");
    // Group 42's chat notification is shown under id 300042, titled with the group name and
    // carrying one remote input for replies.
    Notification chat = shown(300042);
    assertEquals("rallaro-chat-push", chat.getChannelId());
    assertEquals("ทีมขาย", chat.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Ann: hello", text(chat));
    assertEquals(1, chat.actions[0].getRemoteInputs().length);
    // A second push for the same group, with the kind in upper case and a DIRECT group type,
    // replaces that notification and uses the sender as its title.
    push("kind", "CHAT", "groupId", "42", "groupType", "DIRECT", "senderName", "Bo", "preview", "again");
    assertEquals("Bo", shown(300042).extras.getString(Notification.EXTRA_TITLE));
    assertEquals(1, shadowOf(notifications).size());

    // A non-numeric group id and a message without a kind post nothing.
    push("kind", "CHAT", "groupId", "x42", "preview", "lost");
    push("title", "no kind");
    assertEquals(1, shadowOf(notifications).size());

    // Leave, payslip and an unknown kind each post one more notification, and every notification
    // lies on the chat channel or one of the three listed below.
    push("kind", "LEAVE", "title", "ใบลา", "route", "leave/7", "sourceType", "leave", "sourceId", "7");
    push("kind", "payslip", "sourceId", "8");
    push("kind", "SOMETHING_NEW");
    assertEquals(4, shadowOf(notifications).size());
    String[] channels = {"rallaro-workflow-push", "rallaro-payroll", "rallaro-general"};
    Notification leave = null;
    for (Notification notification : shadowOf(notifications).getAllNotifications()) {
      if ("ใบลา".equals(notification.extras.getString(Notification.EXTRA_TITLE))) leave = notification;
      assertTrue(notification.getChannelId(), notification.getChannelId().equals("rallaro-chat-push")
          || Arrays.asList(channels).contains(notification.getChannelId()));
    }
    // Tapping the leave notification opens MainActivity with the route and the source id as
    // extras.
    Intent tap = shadowOf(leave.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("leave/7", tap.getStringExtra("pvm_route"));
    assertEquals("7", tap.getStringExtra("pvm_source_id"));
  }

  /** The user types into the chat notification's reply action; returns the notification's text once settled. */
  private String reply(String typed) throws Exception {
    Notification.Action action = shown(300042).actions[0];
    Intent intent = shadowOf(action.actionIntent).getSavedIntent();
    Bundle results = new Bundle();
    results.putCharSequence(RallaroFirebaseMessagingService.REPLY_KEY, typed);
    RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder(RallaroFirebaseMessagingService.REPLY_KEY).build()},
        intent, results);
    app.sendBroadcast(intent);
    // Idles the main looper every 10 ms for up to 10 seconds until the text no longer shows the
    // in-progress prefix, so the returned text reflects the settled reply.
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (!text(shown(300042)).startsWith("กำลังส่ง")) break;
    }
    return text(shown(300042));
  }

  @Test
  public void inlineReplyIsPostedAndTheNotificationRewritten() throws Exception {
    // A trailing slash on the base still reaches the server, and the typed text is trimmed both
    // before posting and in the rewritten notification.
    chat(server.baseUrl() + "/", "rt");
    assertEquals("คุณ: ได้เลย", reply(" ได้เลย "));
    assertEquals(1, server.chatReplies.size());
    assertEquals(42, server.chatReplies.get(0).getLong("groupId"));
    assertEquals("rt", server.chatReplies.get(0).getString("replyToken"));
    assertEquals("ได้เลย", server.chatReplies.get(0).getString("body"));

    // A wrong path or an unreachable host adds no reply on the server and shows a different prefix
    // followed by the typed text.
    chat(server.baseUrl() + "/files", "rt");
    assertEquals("ส่งไม่สำเร็จ: no", reply("no"));
    chat("https://localhost:1", "rt");
    assertEquals("ส่งไม่สำเร็จ: again", reply("again"));

    // A blank reply, or a push without a reply token, leaves the original text and posts nothing,
    // as the final count of 1 shows.
    chat(server.baseUrl(), "rt");
    assertEquals("Ann: hello", reply("   "));
    chat(server.baseUrl(), "");
    assertEquals("Ann: hello", reply("sent?"));
    assertEquals(1, server.chatReplies.size());
  }
}
