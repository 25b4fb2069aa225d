/*
 * Turns Firebase data messages into Android notifications. onMessageReceived reads the upper-cased
 * "kind" field. CHAT goes to showChat, which posts a notification for the chat group with an
 * inline reply action aimed at RallaroChatReplyReceiver. Any other non-empty kind goes to
 * showWorkflow, which picks a channel through channelForKind and opens MainActivity with routing
 * extras. Both paths call ensureNotificationChannels before posting, so their channel ids exist on
 * Android O and later. Ids derive from the groupId or from kind plus sourceId, so a repeat push
 * for the same target replaces the earlier notification.
 */
package com.rallaro.ka.beta;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class RallaroFirebaseMessagingService extends FirebaseMessagingService {
    public static final String CHAT_CHANNEL_ID = "rallaro-chat-push";
    public static final String WORKFLOW_CHANNEL_ID = "rallaro-workflow-push";
    public static final String SYNC_CHANNEL_ID = "pvm-sync";
    public static final String GENERAL_CHANNEL_ID = "rallaro-general";
    public static final String ANNOUNCEMENT_CHANNEL_ID = "rallaro-announcements";
    public static final String PAYROLL_CHANNEL_ID = "rallaro-payroll";
    public static final String BOOKING_CHANNEL_ID = "rallaro-bookings";
    public static final String CALL_CHANNEL_ID = "rallaro-calls";
    /**
     * The inline reply's RemoteInput stores the typed text under this key in the reply broadcast.
     */
    public static final String REPLY_KEY = "pvm_reply_text";

    // Chat notification ids start at 300000, workflow ids at 700000.
    private int notificationId(long groupId) {
        // Folds the group id into 0..999,999,999 before adding, so one group keeps one id. For
        // example, groupId 42 gives 300042, and the reply PendingIntent uses that value plus one
        // as its request code.
        return 300000 + (int) (Math.abs(groupId) % 1000000000L);
    }

    private int workflowNotificationId(String kind, String sourceId) {
        // Hashes kind and sourceId joined by a colon. A second push for the same pair reuses both
        // the notification id and the PendingIntent request code, so it replaces the one already
        // shown.
        return 700000 + Math.abs((kind + ":" + sourceId).hashCode());
    }

    private static void addChannel(NotificationManager manager, String id, String name, String description, int importance) {
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);
        manager.createNotificationChannel(channel);
    }

    public static void ensureNotificationChannels(Context context) {
        // Channels exist only from API 26. Below that the builders' channel id has no effect, so
        // nothing needs creating.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        // This runs on every push, creating each channel under the same id each time. The Thai
        // names and descriptions are the labels users see in system settings.
        addChannel(manager, CHAT_CHANNEL_ID, "ข้อความแชท (Push)", "ข้อความส่วนตัวและข้อความกลุ่มจากเซิร์ฟเวอร์", NotificationManager.IMPORTANCE_HIGH);
        addChannel(manager, WORKFLOW_CHANNEL_ID, "ใบลา OT และการอนุมัติ", "คำขอใหม่ ผลการอนุมัติ และเวลาชดเชย", NotificationManager.IMPORTANCE_HIGH);
        addChannel(manager, ANNOUNCEMENT_CHANNEL_ID, "ประกาศบริษัท", "ข่าวสารและประกาศจากบริษัท", NotificationManager.IMPORTANCE_DEFAULT);
        addChannel(manager, PAYROLL_CHANNEL_ID, "เงินเดือนและสลิป", "แจ้งเตือนสถานะสลิปโดยไม่เปิดเผยยอดเงิน", NotificationManager.IMPORTANCE_DEFAULT);
        addChannel(manager, BOOKING_CHANNEL_ID, "การจอง", "สถานะห้องประชุมและรถบริษัท", NotificationManager.IMPORTANCE_DEFAULT);
        addChannel(manager, CALL_CHANNEL_ID, "สายเรียกเข้า", "สงวนไว้สำหรับฟังก์ชันโทรเมื่อเปิดใช้งาน", NotificationManager.IMPORTANCE_HIGH);
        addChannel(manager, GENERAL_CHANNEL_ID, "การแจ้งเตือนทั่วไป", "ข้อความระบบอื่น ๆ ที่ยังไม่ได้จัดประเภท", NotificationManager.IMPORTANCE_DEFAULT);
        addChannel(manager, SYNC_CHANNEL_ID, "Corvane Sync · การซิงก์ข้อมูลระบบ", "สถานะการซิงก์ข้อมูลระบบ", NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * kind arrives upper-cased and never null, since value() turns a missing field into "".
     * Unknown kinds fall to the general channel. MESSAGE lands on the chat channel but without a
     * reply action, because only CHAT reaches showChat.
     */
    private String channelForKind(String kind) {
        switch (kind) {
            case "APPROVAL": case "OT": case "LEAVE": case "TIME_BANK": case "WORKFLOW":
                return WORKFLOW_CHANNEL_ID;
            case "ANNOUNCE": case "NEWS": case "ANNOUNCEMENT":
                return ANNOUNCEMENT_CHANNEL_ID;
            case "PAYSLIP": case "PAYROLL": case "SALARY":
                return PAYROLL_CHANNEL_ID;
            case "BOOKING": case "ROOM_BOOKING": case "VEHICLE_BOOKING":
                return BOOKING_CHANNEL_ID;
            case "CALL": case "INCOMING_CALL":
                return CALL_CHANNEL_ID;
            case "CHAT": case "MESSAGE":
                return CHAT_CHANNEL_ID;
            default:
                return GENERAL_CHANNEL_ID;
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Upper-casing makes "chat" and "Chat" take the same path. A missing or blank kind becomes
        // "", and the message is then dropped without any notification.
        String kind = value(data.get("kind"), "").toUpperCase();
        if ("CHAT".equals(kind)) {
            showChat(data);
            return;
        }
        if (!kind.isEmpty()) showWorkflow(data, kind);
    }

    private void showWorkflow(Map<String, String> data, String kind) {
        String title = value(data.get("title"), "Corvane");
        String body = value(data.get("body"), "มีการแจ้งเตือนใหม่");
        String route = value(data.get("route"), "notifications");
        // The "0" default means every push of one kind that lacks a sourceId shares a single id,
        // so each replaces the last.
        String sourceId = value(data.get("sourceId"), "0");
        int id = workflowNotificationId(kind, sourceId);

        ensureNotificationChannels(this);
        String channelId = channelForKind(kind);

        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new one.
        // The pvm_ extras tell it which screen and source to open.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("pvm_route", route);
        intent.putExtra("pvm_push_kind", kind);
        intent.putExtra("pvm_source_type", value(data.get("sourceType"), ""));
        intent.putExtra("pvm_source_id", sourceId);

        // Using id as the request code keeps PendingIntents for different kind/source pairs apart.
        // FLAG_UPDATE_CURRENT then refreshes the extras when the same pair notifies again.
        PendingIntent pending = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(getApplicationInfo().icon)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(true)
                        .setContentIntent(pending);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(id, builder.build());
    }

    private void showChat(Map<String, String> data) {
        long groupId;
        try {
            // Long.parseLong throws for a missing or non-numeric groupId. The catch drops the
            // push, since every id and intent below depends on it.
            groupId = Long.parseLong(data.get("groupId"));
        } catch (Exception ignored) {
            return;
        }
        String sender = value(data.get("senderName"), "พนักงาน");
        String groupName = value(data.get("groupName"), "แชท");
        String groupType = value(data.get("groupType"), "GROUP");
        String preview = value(data.get("preview"), "มีข้อความใหม่");
        // A DIRECT chat uses the sender as title and the bare preview as body, e.g. "A" / "hi".
        // Any other group type uses the group name as title and prefixes the sender, e.g. "Team" /
        // "A: hi".
        String title = "DIRECT".equalsIgnoreCase(groupType) ? sender : groupName;
        String body = "DIRECT".equalsIgnoreCase(groupType) ? preview : sender + ": " + preview;

        ensureNotificationChannels(this);

        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra("pvm_chat_group_id", groupId);
        PendingIntent openPendingIntent = PendingIntent.getActivity(this, notificationId(groupId), open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        RemoteInput remoteInput = new RemoteInput.Builder(REPLY_KEY).setLabel("ตอบกลับ").build();
        Intent reply = new Intent(this, RallaroChatReplyReceiver.class);
        reply.putExtra("groupId", groupId);
        // replyToken and apiBase are passed raw, without value(), so these extras are null when
        // the push lacks them.
        reply.putExtra("replyToken", data.get("replyToken"));
        reply.putExtra("apiBase", data.get("apiBase"));
        // Carries the id this notification is posted under and the title it shows.
        reply.putExtra("notificationId", notificationId(groupId));
        reply.putExtra("notificationTitle", title);
        // Mutable so the system can attach the inline reply text.
        PendingIntent replyPendingIntent = PendingIntent.getBroadcast(this, notificationId(groupId) + 1, reply, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        NotificationCompat.Action action = new NotificationCompat.Action.Builder(0, "ตอบกลับ", replyPendingIntent)
                .addRemoteInput(remoteInput)
                .setAllowGeneratedReplies(true)
                .build();

        // Channel, group key and id are all tied to the chat group, so a new message in the same
        // group replaces the previous notification.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, CHAT_CHANNEL_ID)
                        .setSmallIcon(getApplicationInfo().icon)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(true)
                        .setContentIntent(openPendingIntent)
                        .addAction(action)
                        .setGroup("rallaro-chat-" + groupId);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(notificationId(groupId), builder.build());
    }

    /**
     * Trims the value and treats null, empty or whitespace-only input as missing. For example, "
     * Hi " gives "Hi", while "   " gives the fallback.
     */
    private String value(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }
}
