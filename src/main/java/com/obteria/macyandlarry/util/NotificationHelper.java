/*
 * Turns an incoming Message into a status bar notification. buildNotifyItem uses the message type
 * to pick the title, large icon, text and the intent to open, and records the target activity, tab
 * id and session id on a NotifyItem. showNotification skips posting when that activity is on top,
 * its session is the current one and the screen is on; otherwise it posts, using the session id as
 * the notification id. Sound and vibration follow two preference switches. They are dropped when
 * the previous posting was under two seconds ago, as tracked in the shared static
 * UxinApplication.lastNotifyTime.
 */
package com.obteria.macyandlarry.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.activity.MainActivity;
import com.obteria.macyandlarry.activity.NoticesActivity;
import com.obteria.macyandlarry.activity.SchoolNoAttentionListActivity;
import com.obteria.macyandlarry.activity.leave.LeaveHistoryActivity;
import com.obteria.macyandlarry.activity.messages.AssessmentActivity;
import com.obteria.macyandlarry.activity.messages.ExpertRecommend;
import com.obteria.macyandlarry.activity.notice.NoticeHistoryActivity;
import com.obteria.macyandlarry.business.ContactNameResolver;
import com.obteria.macyandlarry.business.MessageTypes;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.database.GroupDao;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.NotifyItem;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zhijiao.lingwu.R;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class NotificationHelper {

    /**
     * Quiet window in milliseconds. If the last posting was at 10000 and now is 11500, the gap of
     * 1500 is within 2000, so the new notification shows without sound or vibration.
     */
    private static final long NOTIFY_INTERVAL_MS = 2 * 1000;

    /**
     * Shared by types 6, 7, 12 and 13. It fills notifyItem with NoticesActivity as target, the
     * chat tab and the type as session id, then returns an intent to that activity.
     */
    private Intent buildNoticeIntent(Context context,NotifyItem notifyItem,
                                     int msgType){
        Intent intent = new Intent(context, NoticesActivity.class);
        notifyItem.targetClazz = NoticesActivity.class;
        notifyItem.checkedId = R.id.main_tab_chat;
        notifyItem.sessionId = msgType+"";

        return intent;
    }

    /**
     * Builds "name:content" from parseNotifyContent and the sender's contact name; with no sender
     * id the text stays unprefixed. Any exception, including one from a null message, returns the
     * text built so far, at worst "".
     */
    private String buildMessageText(Context context,Message message){
        String content ="";
        try {

            if (message != null){
                content = message.parseNotifyContent();
            }
            if (TextUtils.isEmpty(message.sender_id)) {
            } else {
                ContactNameResolver resolver = new ContactNameResolver();
                String name = resolver.getContactName(context, message.sender_id);
                content = name + ":" + content;
            }

        } catch (Exception e) {
        }

        return content;
    }

    /**
     * Returns null, so nothing is shown, for a null message, a message id of "-1", or type 5 when
     * the account is not a parent. Otherwise the returned item has localIntent set only when the
     * type has a case below.
     */
    private NotifyItem buildNotifyItem(Context context,Message message){
        NotifyItem notifyItem =new NotifyItem();
        Intent intent=null;
        if (message == null){
            return null;
        }
        try{
            if("-1".equals(message.getMessage_id())){
                return null;
            }
            int messageType = message.message_type;
            int msgType = StringUtil.toInt(message.message_type);
            notifyItem.largeIcon = getNotifyIcon(context,message);
            notifyItem.title = getNotifyTitle(context,message);

            // A source-type message with id 0 takes its title from the message source and its text
            // unprefixed. Every other message gets the sender-prefixed text.
            if(MessageTypes.MessageTypeUtil.isSourceType(message.getMessage_type())
                    && message.id == 0){
                notifyItem.title = message.getMessage_source();
                notifyItem.content = message.getContent();
            }else{
                notifyItem.content = buildMessageText(context, message);
            }
            // Cleaning happens before the switch. Cases that later overwrite content (2 to 4, 14,
            // 20 and SYSTEM) therefore show their own text uncleaned.
            notifyItem.content = StringUtil.cleanText(notifyItem.content);

            // Each case stores the type as a string in sessionId. showNotification uses it as both
            // the notification id and the PendingIntent request code, so one notification per type
            // is kept and a newer message of that type replaces it. Cases that leave targetClazz
            // null (1 to 4, 14, 20 and SYSTEM) never match isActivityOnTop and are always posted.
            switch (msgType) {
                case 1:
                    intent = new Intent(context, MainActivity.class);
                    notifyItem.sessionId = messageType + "";
                    notifyItem.checkedId = R.id.main_tab_chat;
                    break;
                case 2:
                case 3:
                case 4:
                    intent = new Intent(context, MainActivity.class);
                    notifyItem.sessionId = messageType + "";
                    notifyItem.content = message.content;
                    notifyItem.checkedId = R.id.main_tab_chat;
                    break;
                case 5:
                    // Only parent accounts get type 5; returning null suppresses it for everyone
                    // else.
                    if (AccountHelper.get(UxinApplication.getContext()).isParent()) {
                        intent = new Intent(context, ExpertRecommend.class);
                        notifyItem.targetClazz = ExpertRecommend.class;
                        notifyItem.checkedId = R.id.main_tab_edu_app;
                        notifyItem.sessionId = messageType + "";
                    } else {
                        return null;
                    }
                    break;
                case 6:
                case 7:
                    intent = buildNoticeIntent(context,notifyItem,messageType);
                    break;
                case 8:
                    intent = new Intent(context, LeaveHistoryActivity.class);
                    intent.putExtra("title",
                            MessageTypes.MessageTypeUtil
                                    .getTypeTitle(messageType));
                    notifyItem.targetClazz = LeaveHistoryActivity.class;
                    notifyItem.checkedId = R.id.main_tab_zy;
                    notifyItem.sessionId = messageType + "";
                    break;
                case 9:
                    intent = new Intent(context, MainActivity.class);
                    intent.putExtra("title",
                            MessageTypes.MessageTypeUtil
                                    .getTypeTitle(messageType));
                    notifyItem.targetClazz = MainActivity.class;
                    notifyItem.checkedId = R.id.main_tab_zy;
                    notifyItem.sessionId = messageType + "";
                    break;
                case 10:
                    intent = new Intent(context, NoticeHistoryActivity.class);
                    intent.putExtra("title",
                            MessageTypes.MessageTypeUtil
                                    .getTypeTitle(messageType));
                    notifyItem.targetClazz = NoticeHistoryActivity.class;
                    notifyItem.checkedId = R.id.main_tab_zy;
                    notifyItem.sessionId = messageType + "";

                    break;
                case 11:
                    intent = new Intent(context, MainActivity.class);
                    notifyItem.targetClazz = MainActivity.class;
                    notifyItem.checkedId = R.id.main_tab_zy;
                    notifyItem.sessionId = messageType + "";
                    break;
                case 12:
                case 13:
                    intent = buildNoticeIntent(context,notifyItem,messageType);
                    break;
                case 14:
                    //学生考勤
                    intent = new Intent(context, MainActivity.class);
                    notifyItem.sessionId = messageType + "";
                    // This type uses a fixed title instead of the one from getNotifyTitle, and the
                    // raw content as text.
                    notifyItem.title = "学生考勤";
                    notifyItem.content = message.content;
                    notifyItem.checkedId = R.id.main_tab_zy;
                    break;
                case 16:
                    intent = new Intent(context, MainActivity.class);
                    notifyItem.targetClazz = MainActivity.class;
                    notifyItem.checkedId = R.id.main_tab_zy;
                    notifyItem.sessionId = messageType + "";
                    break;
                case MessageTypes.SCHOOL_ACCOUNT:
                    intent = new Intent(context, SchoolNoAttentionListActivity.class);
                    notifyItem.targetClazz = SchoolNoAttentionListActivity.class;
                    notifyItem.checkedId = R.id.main_tab_chat;
                    notifyItem.sessionId = messageType + "";

                    break;
                case 18:
                    intent = new Intent(context, MainActivity.class);
                    intent.putExtra("title",
                            MessageTypes.MessageTypeUtil
                                    .getTypeTitle(messageType));
                    notifyItem.targetClazz = MainActivity.class;
                    notifyItem.checkedId = R.id.main_tab_zy;
                    notifyItem.sessionId = messageType + "";

                    break;
                case 20:
                    intent = new Intent(context, AssessmentActivity.class);
                    notifyItem.sessionId = messageType + "";
                    // Type 20 content is JSON. The text comes from "content", nested in the string
                    // field "json_text" when that exists. A parse failure is caught here and
                    // keeps the earlier text; the notification is still shown.
                    try {
                        JSONObject jsonObject = new JSONObject(message.content);
                        String content = "";
                        if (jsonObject.has("json_text")) {
                            JSONObject json = new JSONObject(jsonObject.getString("json_text"));
                            content = json.getString("content");
                        } else {
                            content = jsonObject.getString("content");
                        }
                        notifyItem.content = content;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // The tab opened depends on the role: parents land on main_tab_zy, everyone
                    // else on main_tab_chat.
                    if (AccountHelper.get(UxinApplication.getContext()).isParent()) {
                        notifyItem.checkedId = R.id.main_tab_zy;
                    } else {
                        notifyItem.checkedId = R.id.main_tab_chat;
                    }
                    break;

                case 21:
                    intent = new Intent(context, MainActivity.class);
                    notifyItem.targetClazz = MainActivity.class;
                    notifyItem.checkedId = R.id.main_tab_zy;
                    notifyItem.sessionId = messageType + "";

                    break;
                case MessageTypes.SYSTEM:
                    intent = new Intent(context, MainActivity.class);
                    notifyItem.sessionId = messageType + "";
                    notifyItem.content = message.content;
                    notifyItem.checkedId = R.id.main_tab_chat;
                    break;
                // For unlisted types intent stays null. The putExtra below then throws into the
                // catch, and the item comes back without a localIntent, so no notification is shown.
                default:
                    break;

            }
            // The extras carry the type, session id and tab id to the opened activity. localIntent
            // is assigned last, so it stays null whenever an earlier step throws.
            intent.putExtra("message_type", message.message_type);
            intent.putExtra("sessionId",notifyItem.sessionId);
            intent.putExtra("checkedId",notifyItem.checkedId);
            notifyItem.localIntent = intent;

        }catch(Exception ex){
            ex.printStackTrace();
        }

        return notifyItem;
    }

    /**
     * 显示状态栏通知
     *
     * @param context 上下文对象
     * @param message 消息交互对象
     */
    public void showNotification(Context context,Message message) {
        // isIgnoreTime decides only whether sound and vibration are applied; the notification
        // itself is still posted.
        long now = System.currentTimeMillis();
        boolean isIgnoreTime = false;
        if(now - UxinApplication.lastNotifyTime <= NOTIFY_INTERVAL_MS){
            isIgnoreTime = true;
        }else{
            isIgnoreTime = false;
        }
        NotifyItem notifyItem = buildNotifyItem(context,message);

        // Either null means the type had no case or building failed, so nothing is posted.
        if(notifyItem == null || notifyItem.localIntent == null){
            return;
        }
        Class<? extends Activity> targetClazz = notifyItem.targetClazz;
        String targetSessionId = notifyItem.sessionId;
        PendingIntent pendingIntent = null;

        // Suppressed only when all three hold: the target activity is at the top of the foreground
        // task, its session id matches the account's current one, and the screen is on. With the
        // screen off, the notification is posted even if that activity is open.
        if (isActivityOnTop(context, targetClazz) && isCurrentSession(context, targetSessionId)
                && isScreenOn(context)) {
            //不显示消息通知。
        } else {
            NotificationManager appNotifyMgr = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // The request code is the session id and the flag is FLAG_UPDATE_CURRENT. An existing
            // pending intent for the same type therefore takes the new extras instead of keeping
            // the old ones.
            pendingIntent = PendingIntent.getActivity(context,
                    StringUtil.parseInt(notifyItem.sessionId), notifyItem.localIntent,

                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Both switches default to true, so without saved settings the notification rings and
            // vibrates.
            boolean voiceSwitch = PrefsUtil.getBoolean(context,
                    "push_ring_swith", true);
            boolean shackSwitch = PrefsUtil.getBoolean(context,
                    "push_vibration_swith", true);

            //状态栏通知
            NotificationCompat.Builder builder = null;
            builder = new NotificationCompat.Builder(context);
            //设置让通知为-声音、振动
            if (!isIgnoreTime) {
                if (voiceSwitch) {
                    if (shackSwitch) {
                        builder.setDefaults(Notification.DEFAULT_SOUND
                                | Notification.DEFAULT_VIBRATE);
                    } else {
                        builder.setDefaults(Notification.DEFAULT_SOUND);
                    }

                } else {
                    if (shackSwitch) {
                        builder.setDefaults(Notification.DEFAULT_VIBRATE);
                    } else {
                        //什么都不作
                    }
                }
            }

            builder.setTicker(notifyItem.content);
            Notification notification = null;
            notification = builder.setContentTitle(notifyItem.title)
                    .setContentText(notifyItem.content)
                    .setSmallIcon(R.drawable.icon).setAutoCancel(true)
                    .setLargeIcon(notifyItem.largeIcon)
                    .setContentIntent(pendingIntent).build();
            // 发送消息
            appNotifyMgr.notify(StringUtil.parseInt( notifyItem.sessionId  ), notification);

            // Updated only when something is posted, so suppressed messages do not restart the
            // quiet window.
            UxinApplication.lastNotifyTime = now;

        }
    }



    /**
     * True while the device screen is on, as reported by PowerManager.
     */
    public boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        return powerManager.isScreenOn();
    }

    /**
     * 判断某个Activity是否在栈顶
     *
     * @param context       上下文对象
     * @param activityClass activity class
     * @return
     */
    public boolean isActivityOnTop(Context context, Class<? extends Activity> activityClass) {

        boolean isOnTop = false;

        if (activityClass == null) {
            return isOnTop;
        }

        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        // Looks only at the most recent task and compares its top activity's class name with the
        // given class's name. An empty task list gives false.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);

        if (tasks.size() > 0) {
            ActivityManager.RunningTaskInfo firstRunningTaskInfo = tasks.get(0);
            ComponentName topActivity = firstRunningTaskInfo.topActivity;
            String topActivityClassName = topActivity.getClassName();
            String chatActivityClassName = activityClass.getName();
            if (chatActivityClassName.equals(topActivityClassName)) {
                isOnTop = true;
            }
        }

        return isOnTop;
    }

    /**
     * 是否是当前页面
     *
     * @param context
     * @param sessionId
     * @return
     */
    public boolean isCurrentSession(Context context, String sessionId) {

        if (TextUtils.isEmpty(sessionId)) {
            return false;
        }

        // The argument is compared exactly with the session id stored for the account.
        String currentSessionId = AccountHelper.get(context).getSessionId();

        if (sessionId.equals(currentSessionId)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取通知的标题
     *
     * @param context
     * @param message
     * @return
     */
    public String getNotifyTitle(Context context, Message message) {
        // Default title, kept when both ids are empty or when any lookup throws.
        String title = "优教通";
        int messageType = message.message_type;
        int msgType = StringUtil.toInt(message.message_type);
        try {
            // Types below 5 are named after their conversation: the group name if group_id is set,
            // else the sender's contact name. Every other type uses the title that MessageTypeUtil
            // gives for the type.
            if (msgType < 5) {
                String groupId = message.group_id;
                String senderId = message.sender_id;
                if (TextUtils.isEmpty(groupId) && TextUtils.isEmpty(senderId)) {
                    title = "优教通";
                } else if (TextUtils.isEmpty(groupId)) {
                    //默认为发送方的姓名
                    ContactNameResolver resolver = new ContactNameResolver();
                    title = resolver.getContactName(context, senderId);
                } else {
                    GroupDao groupDao = new GroupDao();
                    title = groupDao.getGroup(context, groupId).getGroupName();
                }
            } else {
                title = MessageTypes.MessageTypeUtil.getTypeTitle(messageType);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return title;
    }

    /**
     * 判断老师是否需要该类消息的通知
     *
     * @param context
     * @param messageType
     * @return
     */
    public boolean isTeacherNotifiable(Context context, String messageType) {

        try {
            boolean isTeacher = AccountHelper.get(context).isTeacher();
            // True only for a teacher and a type other than "5" and "6". A null type, or any
            // failure in the account lookup, throws into the catch and yields false.
            if (isTeacher && !messageType.equals("5") && !messageType.equals("6")) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取通知的头像
     *
     * @param context
     * @param message
     * @return
     */
    public Bitmap getNotifyIcon(Context context, Message message) {

        // Default icon, kept by types 6, 7, 8, 10, 12, 13, 16, 18 and 20.
        int resId = R.drawable.tongzhi;
        boolean isTeacher = AccountHelper.get(context).isTeacher();
        switch (StringUtil.toInt(message.message_type)) {

            // Type 5 uses one recommendation icon for teachers and another for all other accounts.
            case 5:
                if (isTeacher) {
                    resId = R.drawable.ico_recommend_teacher;
                } else {
                    resId = R.drawable.ico_recommend_parent;
                }

                break;
            case 6:
            case 7:
            case 8:
            case 10:
            case 12:
            case 13:
            case 16:
            case 18:
            case 20:
                break;
            case 9:
                resId = R.drawable.zuoye;
                break;
            case 11:
                resId = R.drawable.ico_teacher_recommend;
                break;
            case 14:
                resId = R.drawable.ico_attendance_normal;
                break;
            case MessageTypes.SCHOOL_ACCOUNT:
                resId = R.drawable.xuexiaohao;
                break;

            // Unlisted types get the group icon when group_id is set. Otherwise the sender's
            // avatar is looked up in the image loader's disk cache, keyed by the friend's header
            // image url resolved against the download url.
            default:
                if (!TextUtils.isEmpty(message.group_id)) {
                    resId = R.drawable.qunzu;
                } else {

                    try {

                        DiskCache diskCache = ImageLoader.getInstance().getDiskCache();
                        FriendDao friendDao = new FriendDao();
                        Friend friend = friendDao.getFriend(context, message.sender_id);

                        String headerImageUrl = TextUtils.isEmpty(friend.getHeader_image_url()) ? "" :
                                UrlUtils.resolveUrl(AppConfig.getInstance().getDownloadUrl(),
                                        friend.getHeader_image_url());
                        File imageFile = diskCache.get(headerImageUrl);


                        // A cached file with content is decoded and returned directly; otherwise
                        // the default avatar resource is used.
                        if (!FileUtil.isEmpty(imageFile)) {
                            return BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                        } else {
                            resId = R.drawable.f_default_header;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        resId = -1;
                    }


                }
                break;
        }

        // Every path except a returned cached avatar ends here and decodes the chosen drawable
        // resource.
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

}
