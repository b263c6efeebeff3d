/*
 * Bridges the teaching-app web page and the native app: it builds the JSON the page reads and
 * carries out the actions the page sends back. buildAppListJson reports each app entry with an
 * unread value taken from preferences or the message store. handleMessageAction clears those same
 * values when the matching app is opened, so the next list build no longer shows that app as
 * unread. buildUserInfoJson gathers account and class details. handleMessageAction maps the action
 * type, then starts a native screen, opens a page in UXinPublicWebActivity or, when the title has
 * a closed tip, shows a dialog instead.
 */
package com.obteria.macyandlarry.business;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.activity.UXinPublicWebActivity;
import com.obteria.macyandlarry.activity.cloudfolder.PhotoSharedActivity;
import com.obteria.macyandlarry.activity.messages.ExpertRecommend;
import com.obteria.macyandlarry.database.JiaoXueYingYongDBO;
import com.obteria.macyandlarry.database.MessageDao;
import com.obteria.macyandlarry.entity.SSOAuthInfo;
import com.obteria.macyandlarry.entity.SSOClassInfo;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.PrefsUtil;
import com.obteria.macyandlarry.util.AccountHelper;
import com.obteria.macyandlarry.util.IntentUtil;
import com.obteria.macyandlarry.util.SessionManager;
import com.obteria.macyandlarry.util.CacheCleaner;
import com.obteria.macyandlarry.util.LocalCache;
import com.vcom.common.utils.StringUtil;
import com.zhijiao.lingwu.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 教学应用的帮助类，用于管理不同平台之间的数据交互，与某些公有依赖逻辑的切割粘合动作承载
 */
public class TeachingAppHelper {

    /**
     * Preference keys for the unread flag of each app entry: "1" (the default) until
     * handleMessageAction writes "0" when that app is opened.
     */
    public static final String ZHI_XUE_ZHU_SHOU_KEY = "zhi_xue_zhu_shou_key";
    public static final String KE_WEN_LANG_DU_KEY = "ke_wen_lang_du_key";
    public static final String KOU_SUAN_WANG_KEY = "kou_suan_wang_key";
    public static final String BEI_DAN_CI_KEY = "bei_dan_ci_key";
    public static final String XUE_KE_WEN_KEY = "xue_ke_wen_key";

    /**
     * Builds a JSON array of seven fixed entries, each with type, appName, unRead and style as
     * strings.
     */
    public static String buildAppListJson() {
        JSONArray jsArr = new JSONArray();
        try {
            jsArr.put(buildAppItem("2", "智学助手", PrefsUtil.getString(UxinApplication.getContext(), ZHI_XUE_ZHU_SHOU_KEY, "1"), "2"));
            // This entry's unread value is the store's unread count for message type 5, which case
            // 4151 below marks as read.
            jsArr.put(buildAppItem("12", "每日推荐", String.valueOf(new MessageDao().getUnreadCount(5)), "0"));
            // Here unRead carries the last newsId stored by case 4114, or "0" when none has been
            // stored.
            jsArr.put(buildAppItem("20", "家长之友", PrefsUtil.getString(UxinApplication.getContext(), "parent_friend_newsid", "0"), "1"));
            jsArr.put(buildAppItem("24", "课文朗读", PrefsUtil.getString(UxinApplication.getContext(), KE_WEN_LANG_DU_KEY, "1"), "2"));
            jsArr.put(buildAppItem("27", "口算王", PrefsUtil.getString(UxinApplication.getContext(), KOU_SUAN_WANG_KEY, "1"), "2"));
            jsArr.put(buildAppItem("28", "背单词", PrefsUtil.getString(UxinApplication.getContext(), BEI_DAN_CI_KEY, "1"), "2"));
            jsArr.put(buildAppItem("29", "学课文", PrefsUtil.getString(UxinApplication.getContext(), XUE_KE_WEN_KEY, "1"), "2"));
        } catch (JSONException e) {
            // On a JSON error the entries already added are still returned.
            e.printStackTrace();
        }
        return jsArr.toString();
    }

    /**
     * Returns "{}" when no user is logged in; otherwise the object holds identity, device and
     * class fields.
     */
    public static String buildUserInfoJson(Context context) {
        JSONObject privateInfo = new JSONObject();
        try {
            User user = AccountHelper.getUser(context);
            if (user != null) {
                privateInfo.put("studentId", CacheCleaner.getStudentId());
                privateInfo.put("parentId", new ParentAccountResolver(context).getParentAccount());
                privateInfo.put("username", user.getRegisterName());
                privateInfo.put("deviceInfo", LocalCache.get("deviceInfo"));
                privateInfo.put("phone", user.getMobile());
                privateInfo.put("realName", user.getRealName());

                //以下为获取班级信息
                String gradeCode = "";
                // Both class fields stay empty strings unless the first class in the cached SSO
                // info has a non-empty gradeCode; later classes are never read.
                String classId = "";
                SSOAuthInfo authInfo = CacheCleaner.getSsoAuthInfo();
                if (authInfo != null) {
                    List<SSOClassInfo> schoolClasses = authInfo.schoolClasses;
                    if (schoolClasses != null && schoolClasses.size() > 0) {
                        SSOClassInfo ssoClassInfo = schoolClasses.get(0);
                        if (ssoClassInfo != null) {
                            if (!StringUtil.isEmpty(ssoClassInfo.gradeCode)) {
                                gradeCode = ssoClassInfo.gradeCode;
                                // classId is taken along with gradeCode; if it is null,
                                // JSONObject.put removes the key, so classId is then absent from
                                // the output.
                                classId = ssoClassInfo.classId;
                            }
                        }
                    }
                }
                privateInfo.put("gradeCode", gradeCode);
                privateInfo.put("classId", classId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return privateInfo.toString();
    }

    /**
     * All four values are stored as strings, so the page sees "5" rather than 5.
     */
    private static JSONObject buildAppItem(String type, String appName, String unRead, String style) throws JSONException {
        JSONObject item = new JSONObject();
        item.put("type", type);
        item.put("appName", appName);
        item.put("unRead", unRead);
        item.put("style", style);
        return item;
    }


    /**
     * 用于处理消息action的集合
     */
    public static void handleMessageAction(final Context context, String actionJson, String extStr) {
        try {
            JSONObject json = new JSONObject(actionJson);
            int type = json.getInt("type");
            // type, url, title and showTitleBar are all required; a missing or mistyped one throws
            // into the outer catch and the action is dropped.
            String url = json.getString("url");
            String title = json.getString("title");
            boolean showTitleBar = json.getBoolean("showTitleBar");
            // The closed tip looked up for this title decides between running the action and
            // showing a dialog.
            String closedTip = new JiaoXueYingYongDBO().getClosedTip(context, title);
            // An empty tip for the title opens the action. A non-empty one shows a dialog with
            // that tip or the ext content instead.
            if (StringUtil.isEmpty(closedTip)) {

                Intent intent = new Intent();
                Bundle mBundle = new Bundle();
                // The switch and the mType extra both use the mapped type, not the raw one from
                // the JSON.
                int mType = com.obteria.macyandlarry.config.MessageTypeMapper.map(type);
                mBundle.putInt("mType", mType);
                switch (mType) {
                    // Cases 24, 27, 28, 29 and 4149 clear the matching unread flag and then break,
                    // so the web page is still opened below.
                    case 24:
                        PrefsUtil.putString(UxinApplication.getContext(), KE_WEN_LANG_DU_KEY, "0");
                        break;
                    case 27:
                        PrefsUtil.putString(UxinApplication.getContext(), KOU_SUAN_WANG_KEY, "0");
                        break;
                    case 28:
                        PrefsUtil.putString(UxinApplication.getContext(), BEI_DAN_CI_KEY, "0");
                        break;
                    case 29:
                        PrefsUtil.putString(UxinApplication.getContext(), XUE_KE_WEN_KEY, "0");
                        break;
                    // Stores the newsId shown by the "家长之友" entry and then opens the web page;
                    // without a newsId nothing is stored.
                    case 4114:
                        // The newsId sits in "data", or at the top level when there is no "data".
                        JSONObject data = json.has("data") ? json.getJSONObject("data") : json;
                        if (data.has("newsId")) {

                            String newsId = data.getString("newsId");
                            PrefsUtil.putString(context, "parent_friend_newsid", newsId);
                        }
                        break;
                    case 4149:
                        PrefsUtil.putString(UxinApplication.getContext(), ZHI_XUE_ZHU_SHOU_KEY, "0");
                        break;
                    // Cases that return start their own screen and skip the web page; this one
                    // marks type 5 as read, which changes the count the "每日推荐" entry reports.
                    case 4151:
                        new MessageDao().markAsRead(context, 5);
                        intent.setClass(context, ExpertRecommend.class);
                        intent.putExtra("message_type", 5);
                        context.startActivity(intent);
                        return;

                    case 4134:

                        final Intent sharedIntent = new Intent(context, PhotoSharedActivity.class);
                        // Without a connected session a confirm dialog appears first; OK starts
                        // the same PhotoSharedActivity and cancel does nothing.
                        if (!SessionManager.getInstance().isConnected()) {
                            new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                                    .setTitle("提示").setMessage("照片共享/PPT控制需与教学机配合使用，请先开启教学机，点击确定开始配对！")
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    context.startActivity(sharedIntent);
                                                }
                                            }).setNegativeButton(android.R.string.cancel, null).show();
                            return;
                        }
                        context.startActivity(sharedIntent);
                        return;
                    case 4135:
                        // A null intent means neither settings screen resolved, so a toast points
                        // the user to the settings menu instead.
                        final Intent hotspotIntent = buildHotspotIntent(context);
                        if (hotspotIntent != null) {
                            context.startActivity(hotspotIntent);
                        } else {
                            Toast.makeText(context, "未找到wifi热点设置类包，请进入设置->无线和网络->更多查找移动热点", Toast.LENGTH_SHORT).show();
                        }
                        return;
                }
                // The title extra is added only when the title bar is shown, and webTitle tells
                // the page which case applies.
                if (showTitleBar) {
                    mBundle.putString("title", title);
                }
                // Every case that breaks, and any unlisted type, ends here and opens url in
                // UXinPublicWebActivity with mType in the extras.
                intent.setClass(context, UXinPublicWebActivity.class);
                mBundle.putString("url", url);
                mBundle.putBoolean("webTitle", showTitleBar);
                intent.putExtras(mBundle);
                context.startActivity(intent);
            } else {
                // ext supplies content (falling back to the tip), button labels and the target
                // url/title. Missing labels throw into the outer catch. A missing url or title
                // throws only on click and is caught there.
                if (!StringUtil.isEmpty(extStr)){
                    // Invalid ext JSON throws into the outer catch, so no dialog is shown.
                    JSONObject ext =  new JSONObject(extStr);
                    String msg = ext.optString("content");
                    if (StringUtil.isEmpty(msg)){
                        msg = closedTip;
                    }
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.alert_dialog_title)
                            .setMessage(msg)
                            .setNegativeButton(ext.getString("cancleBtn"),null)
                            .setPositiveButton(ext.getString("okBtn"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final Intent intent = new Intent();
                                    final Bundle bundle = new Bundle();
                                    try {
                                        intent.setClass(context, UXinPublicWebActivity.class);
                                        bundle.putString("url", ext.getString("url"));
                                        bundle.putString("title", ext.getString("title"));
                                        // This dialog always opens its page with mType 4121,
                                        // whatever the action's own type was.
                                        bundle.putInt("mType", 4121);
                                        intent.putExtras(bundle);
                                        context.startActivity(intent);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).show();
                } else {
                    // Without ext the dialog shows only the tip, with an OK button that just
                    // closes it.
                    new AlertDialog.Builder(context).setTitle(R.string.alert_dialog_title).setMessage(closedTip)
                            .setPositiveButton(R.string.alert_dialog_ok, null).show();
                }
            }
        } catch (JSONException e) {
            // Every JSON error in the action is printed and ignored, and the user sees nothing.
            e.printStackTrace();
        }
    }

    /**
     * Returns an intent for the tethering settings screen, or null when neither known component
     * resolves on this device.
     */
    private static Intent buildHotspotIntent(Context context) {
        Intent intent = new Intent("android.settings.DATA_ROAMING_SETTINGS");
        // The explicit component decides which screen opens; the action string is carried along
        // with it.
        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.TetherSettings"));
        if (!IntentUtil.isResolvable(context, intent)) {
            // Second try with another package name for the same screen class.
            intent.setComponent(new ComponentName("com.android.settings.wifi", "com.android.settings.wifi.TetherSettings"));
            if (!IntentUtil.isResolvable(context, intent)) {
                return null;
            }
        }
        return intent;
    }
}
