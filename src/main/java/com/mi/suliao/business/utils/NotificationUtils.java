/*
 * Builds and posts the app's status bar notifications (in-call status, missed calls, new messages,
 * an unread summary and an update download) and cancels them by id. Each builder path uses build()
 * on API 16 and later and getNotification() before that. Per-contact notifications use the target
 * id as the notification id and as the PendingIntent request code, and open
 * NotificationJumpActivity with destination, buddyType and targetId extras. Call notifications
 * reuse INCALL_NOTIFICATON_ID, so each update replaces the previous one, and their text is derived
 * from CallStateManager state at the moment of the call.
 */
package com.mi.suliao.business.utils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.mi.suliao.R;
import com.mi.suliao.business.MiVTalkMainActivity;
import com.mi.suliao.business.activity.NotificationJumpActivity;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.business.base.VTalkApplication;
import com.mi.suliao.business.cache.UserCache;
import com.mi.suliao.business.database.GroupDao;
import com.mi.suliao.business.database.pojo.Group;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.manager.UnreadManager;
import com.mi.suliao.controller.CallState;
import com.mi.suliao.controller.CallStateManager;
import com.mi.suliao.log.VoipLog;

import java.lang.reflect.Field;
import java.util.Vector;

public class NotificationUtils {

    /**
     * Fixed ids for notify and cancel; posting again under an id replaces the notification shown
     * with it. Per-contact notifications derive their ids from target ids instead.
     */
    public static final int INCALL_NOTIFICATON_ID = 1001;
    public static final int UNREAD_CALL_NOTIFICATION_ID = 1002;
    public static final int UPDATE_DOWNLOADING = 1003;
    public static final int OMS_PUSH_NEW_CONTACT_NOTIFICATION_ID = 1004;
    public static final int OMS_PUSH_LOGOUT_NOTIFICATION_ID = 1005;
    public static final int NEW_MESSAGE_ID = 1006;

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * id is both the PendingIntent request code and the notification id, so reposting with the
     * same id updates text and intent in place. setOngoing keeps the notification from being
     * swiped away, so it stays until removeNotification cancels that id.
     */
    public static void showNotification(int id, Context context, String title, String messageContent, Intent i) {
        PendingIntent contentInttent = PendingIntent.getActivity(context, id, i, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(messageContent)
                .setContentIntent(contentInttent)
                .setOngoing(true);

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }

        VoipLog.v("ONENIGHT", "showNotification id=" + id);
        getNotificationManager(context).notify(id, notification);
    }


    public static void showMissCallNotification(Context context, String name, String phone,
                                                long targeid, int buddyType) {

        // For buddyType 0 the target must be in the cache with a non-zero type; otherwise nothing
        // is posted.
        if (buddyType == 0) {
            User targetUser = UserCache.getInstance().getUserByVoipIdOnlyInCache(targeid);
            if (targetUser == null || targetUser.getType() == 0) {
                return;
            }
        }

        Intent intent = new Intent(context, NotificationJumpActivity.class);
        intent.putExtra("destination", 0);
        intent.putExtra("buddyType", buddyType);
        intent.putExtra("targetId", targeid);
        // Uses the same request code and component as showMessageNotification for this target, so
        // both share one PendingIntent whose extras FLAG_UPDATE_CURRENT overwrites. The int cast
        // keeps only the low 32 bits of the id.
        PendingIntent contentInttent = PendingIntent.getActivity(context, (int) targeid, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(name)
                .setContentText(phone)
                .setContentIntent(contentInttent);

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }
        // On MIUI, attach the unread count through the extra notification
        if (CommonUtils.isMIUI(context)) {
            // Uses reflection on a class that only some builds provide. Any Exception or Error is
            // swallowed, and the plain notification is posted anyway.
            try {
                Class<?> miuiNotificationClass = Class.forName("android.app.MiuiNotification");
                Object miuiNotification = miuiNotificationClass.newInstance();
                Field field = miuiNotification.getClass().getDeclaredField("messageCount");
                field.setAccessible(true);
                // Takes the count from UnreadManager's getAllUnreadNum, whereas
                // showMessageNotification uses the count its caller passes in.
                field.set(miuiNotification, UnreadManager.getInstance().getAllUnreadNum());
                Field extraNotification = notification.getClass().getField("extraNotification");
                extraNotification.set(notification, miuiNotification);
            } catch (Exception e) {
            } catch (Error e) {
            }
        }
        // The negated id keeps a missed call apart from the message notification for the same
        // target: targeid 42 posts as -42 here and as 42 in showMessageNotification.
        getNotificationManager(context).notify((int) -(targeid), notification);
    }

    public static void showMessageNotification(Context context, String targetName, String lastMessage,
                                               long targeid, int unReadMessageNum, int buddyType,
                                               boolean dovibe, boolean ring) {

        if (buddyType == 0) {
            User targetUser = UserCache.getInstance().getUserByVoipIdOnlyInCache(targeid);
            if (targetUser == null || targetUser.getType() == 0) {
                return;
            }
        }

        Intent intent = new Intent(context, NotificationJumpActivity.class);
        intent.putExtra("destination", 0);
        intent.putExtra("buddyType", buddyType);
        intent.putExtra("targetId", targeid);
        PendingIntent contentInttent = PendingIntent.getActivity(context, (int) targeid, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(targetName)
                .setContentText(lastMessage)
                .setContentIntent(contentInttent);
        // Lights are always on; vibration and sound are added only when dovibe and ring ask for
        // them. For example, dovibe true and ring false gives DEFAULT_VIBRATE | DEFAULT_LIGHTS.
        int defaults = 0;
        if (dovibe) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        if (ring) {
            defaults |= Notification.DEFAULT_SOUND;
        }
        defaults |= Notification.DEFAULT_LIGHTS;
        builder.setDefaults(defaults);

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }

        // On MIUI, attach the unread count through the extra notification
        if (CommonUtils.isMIUI(context)) {
            try {
                Class<?> miuiNotificationClass = Class.forName("android.app.MiuiNotification");
                Object miuiNotification = miuiNotificationClass.newInstance();
                Field field = miuiNotification.getClass().getDeclaredField("messageCount");
                field.setAccessible(true);
                field.set(miuiNotification, unReadMessageNum);
                Field extraNotification = notification.getClass().getField("extraNotification");
                extraNotification.set(notification, miuiNotification);
            } catch (Exception e) {
            } catch (Error e) {
            }
        }
        // Positive id, so a newer message for the same target replaces its earlier notification.
        getNotificationManager(context).notify((int) targeid, notification);
    }

    public static void removeAllNotification(Context context) {
        // Cancels every notification of this app, including the ongoing in-call one.
        getNotificationManager(context).cancelAll();
    }

    public static void removeNotification(Context context, int id) {
        VoipLog.v("ONENIGHT", "removeNotification id=" + id);
        getNotificationManager(context).cancel(id);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void showUnReadNotification(Context context, String title, String text) {
        Intent i = new Intent(context, MiVTalkMainActivity.class);
        PendingIntent contentInttent = PendingIntent.getActivity(context, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Notification.Builder nb = new Notification.Builder(context);
            int defaults = 0;
            defaults |= Notification.DEFAULT_SOUND;
            defaults |= Notification.DEFAULT_VIBRATE;
            defaults |= Notification.DEFAULT_LIGHTS;
            nb.setDefaults(defaults);
            Notification notification = nb.setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(contentInttent)
                    .setAutoCancel(true).build();
            getNotificationManager(context).notify(NEW_MESSAGE_ID, notification);
        }
    }

    public static void showDownloadNotification(String text) {
        // Uses the application context from VTalkApplication, so callers need no context. It sets
        // no content intent, and defaults of 0 mean no default sound, vibration or lights.
        NotificationManager nm = (NotificationManager) VTalkApplication.getInstance().
                getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder nb = new Notification.Builder(VTalkApplication.getInstance().
                getApplicationContext());
        nb.setContentText(text);
        nb.setContentTitle(VTalkApplication.getInstance().
                getApplicationContext().getString(R.string.update_download_version));
        nb.setSmallIcon(R.drawable.push_small_icon);
        nb.setAutoCancel(true);
        int defaults = 0;
        nb.setDefaults(defaults);
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = nb.build();
        } else {
            notification = nb.getNotification();
        }
        nm.notify(UPDATE_DOWNLOADING, notification);
    }

    /**
     * Titles the in-call notification with the first joined user, using the name when canUseName
     * allows and the formatted phone number otherwise. With no joined users, nothing is posted.
     */
    public static void showSingleCallNotify(final Context context) {
        final Intent intent = new Intent(GlobalData.app(), NotificationJumpActivity.class);
        intent.putExtra("destination", 1);

        Vector<User> joined = CallStateManager.getsInstance().getJoinedUsers();
        if (joined == null || joined.size() < 1) {
            return;
        }
        User joinedUser = joined.get(0);
        String title = joinedUser.canUseName() ? joinedUser.getName() :
                VTPhoneNumUtils.formatPhoneNum(joinedUser.getPhoneNumber());
        String text;
        // Order matters: SPEAKING wins, then canReceiveAcceptPush, then RINGING. Any other state
        // returns without posting and leaves whatever was shown before.
        if (CallStateManager.getsInstance().getCallState() == CallState.SPEAKING) {
            // Elapsed seconds are measured from getSpeakTime: a call started 125000 ms ago gives
            // 125 s, which formatElapsedTime renders as 02:05.
            text = String.format(context.getString(R.string.speaking_time_message),
                    DateUtils.formatElapsedTime((System.currentTimeMillis() -
                            CallStateManager.getsInstance().getSpeakTime()) / 1000));
        } else if (CallStateManager.getsInstance().canReceiveAcceptPush()) {
            text = context.getString(R.string.inc_calling);
        } else if (CallStateManager.getsInstance().getCallState() == CallState.RINGING) {
            text = context.getString(R.string.connecting);
        } else {
            return;
        }
        showNotification(INCALL_NOTIFICATON_ID, context, title, text, intent);
    }

    public static void showGroupCallNotify(final Context context) {
        final Intent intent = new Intent(GlobalData.app(), NotificationJumpActivity.class);
        intent.putExtra("destination", 1);
        // The three active group states get a notification titled with the group. GROUP_RING shows
        // the inviter instead, and other states post nothing.
        if (CallStateManager.getsInstance().getCallState() == CallState.GROUP_SPEAKING ||
                CallStateManager.getsInstance().getCallState() == CallState.SEND_GROUP_INVITE ||
                CallStateManager.getsInstance().getCallState() == CallState.GROUP_INVITING) {
            Group group = GroupDao.getInstance().getGroupByGroupId(CallStateManager.getsInstance()
                    .getRoomId());
            // A room id with no stored group posts nothing.
            if (group == null) {
                return;
            }
            // Falls back to getDefaultGroupName when the group name is null or empty.
            String title = !TextUtils.isEmpty(group.getName()) ? group.getName() : group.getDefaultGroupName();
            String text;
            if (CallStateManager.getsInstance().getCallState() == CallState.GROUP_SPEAKING) {
                text = String.format(context.getString(R.string.speaking_time_message),
                        DateUtils.formatElapsedTime((System.currentTimeMillis() -
                                CallStateManager.getsInstance().getSpeakTime()) / 1000));
            } else {
                text = context.getString(R.string.inc_calling);
            }
            showNotification(INCALL_NOTIFICATON_ID, context, title, text, intent);
        } else if (CallStateManager.getsInstance().getCallState() == CallState.GROUP_RING) {
            final long senderVuid = CallStateManager.getsInstance().getSenderVuid();
            // A sender id of 0 or less posts nothing.
            if (senderVuid > 0) {
                // The user lookup runs on the thread pool, and the notification is posted from
                // that thread; context and intent are final so that the Runnable can capture them.
                ThreadPool.runOnPool(new Runnable() {
                    @Override
                    public void run() {
                        User invite = UserCache.getInstance().getUserByVoipIdAndNew(senderVuid, null);
                        String title = invite.canUseName() ? invite.getName() :
                                VTPhoneNumUtils.formatPhoneNum(invite.getPhoneNumber());
                        String text = context.getString(R.string.group_call_conf_incom);
                        showNotification(INCALL_NOTIFICATON_ID, context, title, text, intent);
                    }
                });
            }
        }
    }
}
