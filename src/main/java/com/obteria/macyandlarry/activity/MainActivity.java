package com.obteria.macyandlarry.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.obteria.macyandlarry.activity.base.AppManager;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.activity.notice.NoticeHistoryActivity;
import com.obteria.macyandlarry.business.BackgroundUpdater;
import com.obteria.macyandlarry.business.LocalPageManager;
import com.obteria.macyandlarry.business.event.AlertEvent;
import com.obteria.macyandlarry.database.MessageDao;
import com.obteria.macyandlarry.service.StartMsgPushService;
import com.obteria.macyandlarry.util.PrefsUtil;
import com.zhijiao.lingwu.R;

import de.greenrobot.event.EventBus;

/**
 * The main screen: a bottom tab bar (RadioGroup); tapping a tab opens its screen. The extras
 * checkedId/sessionId/message_type (from notifications) pick the tab and are handed to its screen;
 * the "showtabtip" broadcast refreshes the chat tab's mark, shows or checks a tab; the force-exit
 * broadcast signs the user out.
 */
public class MainActivity extends BaseActivity {
    private static final String FORCE_EXIT_ACTION = "com.obteria.macyandlarry.ForceExitAction";

    private RadioGroup tabBar;

    private final BroadcastReceiver tabTipReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String info = intent.getStringExtra("info");
            if ("main_tab_chat".equals(info)) {
                // A refresh of the mark: shown while a received chat message is unread.
                showChatTip(new MessageDao().hasUnreadChats(MainActivity.this));
            } else if ("main_tab_contacts_show".equals(info)) {
                findViewById(R.id.main_tab_contacts).setVisibility(
                        "1".equals(intent.getStringExtra("isshow")) ? View.VISIBLE : View.GONE);
            } else if (intent.hasExtra("checkedId")) {
                tabBar.check(intent.getIntExtra("checkedId", R.id.main_tab_chat));
            }
        }
    };

    private final BroadcastReceiver forceExitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sign-in skips the contacts update while contacts are stored: these must not pass to the next account.
            AppManager.getInstance().clearDatabase(MainActivity.this);
            AppManager.getInstance().logoutAccount(MainActivity.this);
            Intent signIn = new Intent(MainActivity.this, SignInActivity.class);
            signIn.putExtra("user_name", PrefsUtil.getString(MainActivity.this, "login_name"));
            signIn.putExtra("error_msg", getString(R.string.force_exit_tip));
            startActivity(signIn);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main);
        tabBar = (RadioGroup) findViewById(R.id.main_tab_group);
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            tabBar.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTab(v.getId(), null);
                }
            });
        }
        registerReceiver(tabTipReceiver, new IntentFilter("showtabtip"));
        registerReceiver(forceExitReceiver, new IntentFilter(FORCE_EXIT_ACTION));
        EventBus.getDefault().register(this);
        BackgroundUpdater.getInstance().runAllUpdates();
        startService(new Intent(this, StartMsgPushService.class));
        selectTab(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        selectTab(intent);
    }

    /** A notification's intent names the tab (checkedId) and hands its extras to the tab's screen. */
    private void selectTab(Intent intent) {
        if (intent.hasExtra("checkedId")) {
            int checkedId = intent.getIntExtra("checkedId", R.id.main_tab_chat);
            tabBar.check(checkedId);
            openTab(checkedId, intent.getExtras());
        } else {
            tabBar.check(R.id.main_tab_chat);
        }
    }

    /** Opens the screen of a tab, with the given extras. */
    private void openTab(int tabId, final Bundle extras) {
        if (tabId == R.id.main_tab_chat) {
            // The chats are reached through the list of friends and groups.
            showChatTip(false);
            Bundle chats = extras == null ? new Bundle() : new Bundle(extras);
            chats.putInt("checkedId", tabId);
            openActivity(FriendsActivity.class, chats);
        } else if (tabId == R.id.main_tab_zy) {
            openActivity(NoticeHistoryActivity.class, extras);
        } else if (tabId == R.id.main_tab_edu_app) {
            // The teaching-app page is the bundled local page, unpacked on first use.
            LocalPageManager.getInstance().prepareLocalPage(new LocalPageManager.OnReadyListener() {
                @Override
                public void onReady() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            long version = PrefsUtil.getLong(MainActivity.this, LocalPageManager.ZIP_VERSION_KEY, 0L);
                            Bundle web = extras == null ? new Bundle() : new Bundle(extras);
                            web.putString("url", "file://" + LocalPageManager.LOCAL_PAGE_DIR + version
                                    + LocalPageManager.HTML_PATH);
                            openActivity(UXinPublicWebActivity.class, web);
                        }
                    });
                }
            });
        } else if (tabId == R.id.main_tab_contacts) {
            openActivity(FriendsActivity.class, extras);
        } else if (tabId == R.id.main_tab_settings) {
            openActivity(SettingActivity.class, extras);
        }
    }

    private void showChatTip(boolean show) {
        ((RadioButton) findViewById(R.id.main_tab_chat)).setCompoundDrawablesWithIntrinsicBounds(
                0, 0, show ? R.drawable.main_tab_tip : 0, 0);
    }

    /** An alert from the background checks (e.g. phone arrears), with a button to its page. */
    public void onEventMainThread(final AlertEvent event) {
        new AlertDialog.Builder(this).setTitle(event.title).setMessage(event.message)
                .setPositiveButton(R.string.alert_go_pay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent web = new Intent(MainActivity.this, UXinPublicWebActivity.class);
                        web.putExtra("url", event.url);
                        startActivity(web);
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, null).show();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        unregisterReceiver(tabTipReceiver);
        unregisterReceiver(forceExitReceiver);
        super.onDestroy();
    }
}
