/*
 * Singleton engine built on NgnEngine that owns the app's status-bar notifications for
 * registration, calls, conferences, content sharing, chat and SMS. Notifications are posted
 * through the inherited mNotifManager under fixed id constants, and those constants also serve as
 * PendingIntent request codes, so FLAG_UPDATE_CURRENT refreshes the extras of an earlier intent
 * with the same code. Newer releases get a channel-based NotificationCompat notification, from API
 * 26 for app and shared notifications and from API 29 for calls and conferences. Older releases
 * get a plain Notification.Builder one. For calls, sharing and chat, the cancel and refresh
 * methods check the matching session registry and remove the notification only when no session of
 * that kind is left.
 */
package com.nordalix.sydroid;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.nordalix.sydroid.call.InterComActivity;
import com.nordalix.sydroid.call.VideoCallActivity;
import com.nordalix.sydroid.call.VoiceCallActivity;
import com.nordalix.sydroid.meeting.MeetingActivity;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.NgnNativeService;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnMsrpSession;

/**
 * 引擎
 */
public class Engine extends NgnEngine
{
    private static final String TAG = Engine.class.getName();

    /**
     * These are fixed notification ids, each used as the key for notify and cancel, so posting
     * again under an id replaces the notification already shown there.
     */
    private static final int NOTIF_AVCALL_ID = 19833892;
    private static final int NOTIF_APP_ID = 19833894;
    private static final int NOTIF_SMS_ID = 19833893;
    private static final int NOTIF_CONTSHARE_ID = 19833895;
    private static final int NOTIF_CHAT_ID = 19833896;
    private static final int PUSH_HUAWEI_NOTIFY_ID = 486;
    private static final int NOTIF_CONFERENCE_ID = 19833897;
    /**
     * This is read once when the class loads, so SYDroid must already return a usable app context
     * before Engine is first touched.
     */
    private static final String CONTENT_TITLE = SYDroid.getAppContext()
                                                       .getString(R.string.app_name);

    public static NgnEngine getInstance()
    {
        // Creates an Engine on the first call while sInstance is null and returns the stored
        // instance on later calls.
        if (sInstance == null)
        {
            sInstance = new Engine();
        }
        return sInstance;
    }

    @Override
    public boolean start()
    {
        return super.start();
    }

    @Override
    public boolean stop()
    {
        return super.stop();
    }

    /**
     * Posts a notification under id that opens MainActivity when tapped. It returns without
     * posting while mStarted is false.
     */
    private void showNotification(int id, int icon, String tickerText)
    {
        Log.d(TAG, "showNotification()");
        if (!mStarted)
        {
            return;
        }
        Intent intent = new Intent(SYDroid.getAppContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is the notification id, so each kind keeps its own PendingIntent, and
        // FLAG_UPDATE_CURRENT only updates that one.
        PendingIntent pendingIntent = PendingIntent.getActivity(SYDroid.getAppContext(), id, intent,
                                                                PendingIntent.FLAG_UPDATE_CURRENT
        );

        // API 26+ builds on channel sydroid_app and auto-cancels on tap. Older releases use the
        // plain builder. Both carry the tap intent.
        Notification notification =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new NotificationCompat.Builder(SYDroid.getAppContext(), "sydroid_app").setSmallIcon(
                        icon).setContentText(tickerText).setContentTitle(CONTENT_TITLE).setContentIntent(pendingIntent).setAutoCancel(true).setPriority(
                        NotificationCompat.PRIORITY_HIGH).build() : new Notification.Builder(SYDroid.getAppContext()).setContentIntent(
                        pendingIntent)
                                                                                                                     .setSmallIcon(
                                                                                                                             icon)
                                                                                                                     .setContentText(
                                                                                                                             tickerText)
                                                                                                                     .setContentTitle(
                                                                                                                             CONTENT_TITLE)
                                                                                                                     .build();

        // Per-id tweaks are applied to the already built notification. SMS auto-cancels and plays
        // the default sound, chat and content share add sound, and the app notification is made
        // ongoing.
        switch (id)
        {
            case NOTIF_SMS_ID:
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.tickerText = tickerText;
                break;
            case NOTIF_AVCALL_ID:
                // The live AV session count is appended to the ticker. For example, ticker
                // "Calling" with 2 sessions gives "Calling (2)".
                notification.tickerText = String.format("%s (%d)", tickerText, NgnAVSession.getSize());
                break;
            case NOTIF_APP_ID:
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                intent.putExtra("notif-type", "reg");
                break;
            case NOTIF_CONTSHARE_ID:
                notification.defaults |= Notification.DEFAULT_SOUND;
                break;
            case NOTIF_CHAT_ID:
                notification.defaults |= Notification.DEFAULT_SOUND;
                // Only non-null chat MSRP sessions are counted, so file transfers do not raise the
                // number.
                notification.tickerText = String.format("%s (%d)", tickerText,
                                                        NgnMsrpSession.getSize(session -> (session != null)
                                                                && NgnMediaType.isChat(session.getMediaType()))
                );
                break;
        }

        mNotifManager.notify(id, notification);
    }

    /**
     * Posts the registration notification. Tapping it opens MainActivity for the icon_small icon
     * and LoginActivity for any other icon.
     */
    public void showAppNotif(int icon, String tickerText, Context context)
    {
        Log.d(TAG, "showAppNotif()");
        if (!mStarted)
        {
            return;
        }
        Log.e(TAG, "图标=" + icon);
        Intent intent = new Intent(context,
                                   (icon == R.drawable.icon_small) ? MainActivity.class : LoginActivity.class
        );
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIF_APP_ID, intent,
                                                                PendingIntent.FLAG_UPDATE_CURRENT
        );
        // On API 26 and up the notification is attached to the service with startForeground, so
        // context must be a NativeService or the cast throws ClassCastException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "sydroid_app");
            Notification notification = builder.setSmallIcon(icon)
                                               .setContentText(tickerText)
                                               .setContentTitle(CONTENT_TITLE)
                                               .setContentIntent(contentIntent)
                                               .setCategory(NotificationCompat.CATEGORY_CALL)
                                               .setPriority(NotificationCompat.PRIORITY_HIGH)
                                               .build();
            (( NativeService ) context).startForeground(NOTIF_APP_ID, notification);
        }
        else
        {
            Notification notification = new Notification.Builder(context).setContentIntent(contentIntent)
                                                                         .setSmallIcon(icon)
                                                                         .setContentText(tickerText)
                                                                         .setContentTitle(CONTENT_TITLE)
                                                                         .build();
            // Before API 26 the app notification is only posted, not tied to a foreground service,
            // and it carries no category or priority.
            mNotifManager.notify(NOTIF_APP_ID, notification);
        }
    }

    public static boolean isCalling = false;
    public static int failureNum = 0;

    /**
     * Posts the call notification for sessionId and does nothing when the session registry no
     * longer has that id.
     */
    public void showAVCallNotif(int icon, String tickerText, long sessionId, boolean video, Context context)
    {
        Log.d(TAG, "showAVCallNotif()");
        NgnAVSession session = NgnAVSession.getSession(sessionId);
        if (session == null)
        {
            return;
        }

        // The direction is read from the ticker before the ticker is reformatted below.
        String direction = tickerText.equals(context.getString(R.string.string_call_outgoing)) ? "out" : "in";
        // An intercom session replaces the ticker with a fixed label. Either way the session count
        // is appended, so one active session adds " (1)".
        tickerText = String.format("%s (%d)", (session.isIntercom()) ? "对讲中" : tickerText, NgnAVSession.getSize());
        // Intercom takes precedence over the video flag: intercom sessions open InterComActivity,
        // and other calls open VideoCallActivity or VoiceCallActivity according to video.
        Intent intent = new Intent(context, session.isIntercom() ? InterComActivity.class
                : (video ? VideoCallActivity.class : VoiceCallActivity.class));
        // The extras carry the session id as a decimal string and the "out" or "in" direction
        // computed above.
        intent.putExtra("id", Long.toString(sessionId));
        intent.putExtra("direction", direction);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, NOTIF_AVCALL_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification;
        // On API 29 and up the notification uses the sydroid_call channel with a full-screen
        // intent, so it can bring up the call screen directly. Older releases get a plain tap
        // intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            notification = new NotificationCompat.Builder(context, "sydroid_call").setSmallIcon(icon)
                                                                                   .setContentText(tickerText)
                                                                                   .setContentTitle(CONTENT_TITLE)
                                                                                   .setFullScreenIntent(pendingIntent,
                                                                                                        true
                                                                                   )
                                                                                   .setPriority(NotificationCompat.PRIORITY_HIGH)
                                                                                   .setCategory(NotificationCompat.CATEGORY_CALL)
                                                                                   .build();
        }
        else
        {
            notification = new Notification.Builder(context).setContentIntent(pendingIntent)
                                                            .setSmallIcon(icon)
                                                            .setContentText(
                                                                    tickerText)
                                                            .setContentTitle(
                                                                    CONTENT_TITLE)
                                                            .build();
        }
        mNotifManager.notify(NOTIF_AVCALL_ID, notification);
    }

    /**
     * Posts the conference notification that opens MeetingActivity with the session id and
     * conference URI. Unlike showAVCallNotif, it posts without looking the session up.
     */
    public void showConferenceNotif(int icon, String tickerText, long sessionId, String confUri, Context context)
    {
        Log.d(TAG, "showConferenceNotif()");
        // For example, "Meeting" with 1 AV session gives "Meeting (1)".
        tickerText = String.format("%s (%d)", tickerText, NgnAVSession.getSize());
        Intent intent = new Intent(context, MeetingActivity.class);
        intent.putExtra("id", Long.toString(sessionId));
        intent.putExtra("uuid", confUri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, NOTIF_CONFERENCE_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            notification = new NotificationCompat.Builder(context, "sydroid_call").setSmallIcon(icon)
                                                                                   .setContentText(tickerText)
                                                                                   .setContentTitle(CONTENT_TITLE)
                                                                                   .setFullScreenIntent(pendingIntent,
                                                                                                        true
                                                                                   )
                                                                                   .setCategory(
                                                                                           NotificationCompat.CATEGORY_CALL)
                                                                                   .setPriority(NotificationCompat.PRIORITY_HIGH)
                                                                                   .build();
        }
        else
        {
            notification = new Notification.Builder(context).setContentIntent(pendingIntent)
                                                            .setSmallIcon(icon)
                                                            .setContentText(
                                                                    tickerText)
                                                            .setContentTitle(
                                                                    CONTENT_TITLE)
                                                            .build();
        }
        // It is posted under the call id, not the conference id, so it replaces any call
        // notification and is removed by cancelAVCallNotif and refreshAVCallNotif.
        mNotifManager.notify(NOTIF_AVCALL_ID, notification);
    }

    public void cancelAVCallNotif()
    {
        // The call notification is removed only when no AV session is active, so ending one of
        // several calls keeps it.
        if (!NgnAVSession.hasActiveSession())
        {
            mNotifManager.cancel(NOTIF_AVCALL_ID);
        }
    }

    /**
     * 取消华为推送通知
     */
    public void cancelPushNotify()
    {
        // The brand or manufacturer must match, ignoring case. On other devices nothing is
        // cancelled.
        if ("huawei".equalsIgnoreCase(Build.BRAND) || "huawei".equalsIgnoreCase(Build.MANUFACTURER))
        {
            mNotifManager.cancel(PUSH_HUAWEI_NOTIFY_ID);
        }
    }

    public void refreshAVCallNotif(int icon, Context context)
    {
        // Behaves like cancelAVCallNotif: it cancels when no AV session is active and leaves the
        // notification as it is otherwise.
        if (!NgnAVSession.hasActiveSession())
        {
            mNotifManager.cancel(NOTIF_AVCALL_ID);
        }
    }

    public void showContentShareNotif(int icon, String tickerText)
    {
        showNotification(NOTIF_CONTSHARE_ID, icon, tickerText);
    }

    public void cancelContentShareNotif()
    {
        // Only non-null file-transfer MSRP sessions count as active sharing.
        if (!NgnMsrpSession.hasActiveSession(session -> (session != null)
                && NgnMediaType.isFileTransfer(session.getMediaType())))
        {
            mNotifManager.cancel(NOTIF_CONTSHARE_ID);
        }
    }

    public void refreshContentShareNotif(int icon)
    {
        if (!NgnMsrpSession.hasActiveSession(session -> (session != null)
                && NgnMediaType.isFileTransfer(session.getMediaType())))
        {
            mNotifManager.cancel(NOTIF_CONTSHARE_ID);
        }
        else
        {
            // While a file transfer is active, the notification is reposted with the fixed text
            // "Content sharing", replacing the earlier ticker.
            showNotification(NOTIF_CONTSHARE_ID, icon, "Content sharing");
        }
    }

    public void showContentChatNotif(int icon, String tickerText)
    {
        showNotification(NOTIF_CHAT_ID, icon, tickerText);
    }

    public void cancelChatNotif()
    {
        if (!NgnMsrpSession.hasActiveSession(session -> (session != null)
                && NgnMediaType.isChat(session.getMediaType())))
        {
            mNotifManager.cancel(NOTIF_CHAT_ID);
        }
    }

    public void refreshChatNotif(int icon)
    {
        // Chat follows the content-sharing pattern: it cancels when no chat session is left and
        // otherwise reposts as "Chat". showNotification then appends the count, so 3 chat sessions
        // read "Chat (3)".
        if (!NgnMsrpSession.hasActiveSession(session -> (session != null)
                && NgnMediaType.isChat(session.getMediaType())))
        {
            mNotifManager.cancel(NOTIF_CHAT_ID);
        }
        else
        {
            showNotification(NOTIF_CHAT_ID, icon, "Chat");
        }
    }

    public void showSMSNotif(int icon, String tickerText)
    {
        // SMS goes through the shared builder, which adds auto-cancel and the default sound for
        // this id.
        showNotification(NOTIF_SMS_ID, icon, tickerText);
    }

    /**
     * Gets native service class.
     *
     * @return the native service class
     */
    @Override
    public Class<? extends NgnNativeService> getNativeServiceClass()
    {
        // NativeService is the class that showAppNotif casts its context to on API 26 and up.
        return NativeService.class;
    }
}
