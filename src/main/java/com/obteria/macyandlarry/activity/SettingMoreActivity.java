/*
 * Shows the account settings screen and wires each row to its action. onCreate loads the current
 * user and then calls initViews, which attaches the click handlers and shows the role-switch and
 * SMS rows only when they apply. The role-switch row depends on hasMultipleRoles, which fills
 * friendList; showRoleSwitchPopup later indexes into that list. Logout runs LogoutTask, which
 * clears the stored relation-account preferences and exits the app. Between onStart and onStop the
 * activity is registered on EventBus to receive OpenPageEvent.
 */
package com.obteria.macyandlarry.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.activity.base.AppManager;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.activity.base.FileOpener;
import com.obteria.macyandlarry.business.FriendFilter;
import com.obteria.macyandlarry.business.account.ChangePasswordTask;
import com.obteria.macyandlarry.business.event.OpenPageEvent;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.AccountHelper;
import com.obteria.macyandlarry.util.AreaPickerPopup;
import com.obteria.macyandlarry.util.CacheCleaner;
import com.obteria.macyandlarry.util.PrefsUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.vcom.common.async.FixedAsyncTask;
import com.vcom.common.exception.DataParseError;
import com.vcom.common.utils.GsonUtil;
import com.zhijiao.lingwu.R;

import de.greenrobot.event.EventBus;

import java.util.List;

public class SettingMoreActivity extends BaseActivity {
	LayoutInflater layoutInflater;
	/**
	 * Assigned in onCreate before initViews runs; initViews and hasMultipleRoles dereference it
	 * without a null check, so that order must be kept.
	 */
	User currentUser;
	/**
	 * Filled by hasMultipleRoles and read by showRoleSwitchPopup through the index stored in the
	 * popup's tag. It stays null if parsing fails the first time.
	 */
	private List<Friend> friendList;


	@SuppressLint("NewApi")
	private void initViews() {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.settings_hint));
		ImageButton button = (ImageButton) findViewById(R.id.image_btn_left);
		// The back button is shown and wired only when the layout contains it.
		if (button != null) {
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		// 多角色切换
		if (hasMultipleRoles()) {
			// hasMultipleRoles has already filled friendList at this point, so the popup opened
			// from this row always has a list to show.
			View roleSwitchLayout = findViewById(R.id.role_switch_layout);
			roleSwitchLayout.setVisibility(View.VISIBLE);
			roleSwitchLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					showRoleSwitchPopup();
				}
			});
		}

		findViewById(R.id.remind_set_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingMoreActivity.this, RemindSettingActivity.class);
				SettingMoreActivity.this.startActivity(intent);
			}
		});

		// 短信提醒设置（目前只对老师使用）
		if (currentUser.isTeacher()) {
			// The SMS row and the divider below it (line_below_msg_set) are made visible together,
			// and only for teachers.
			findViewById(R.id.rl_sms_set).setVisibility(View.VISIBLE);
			findViewById(R.id.rl_sms_set).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openActivity(SMSSettingActivity.class);
				}
			});

			findViewById(R.id.line_below_msg_set).setVisibility(View.VISIBLE);
		}

		findViewById(R.id.rl_modify_pwd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ChangePasswordTask(getActivity(), 4113).start();
			}
		});

		findViewById(R.id.about_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingMoreActivity.this, AboutActivity.class);
				SettingMoreActivity.this.startActivity(intent);

			}
		});

		final ImageLoader imageLoader = ImageLoader.getInstance();
		findViewById(R.id.clear_cache_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(SettingMoreActivity.this, AlertDialog.THEME_HOLO_LIGHT)
						.setTitle("提示")
						.setMessage("要清除图片和声音文件吗？")
						.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both caches are cleared only after the user confirms. The call
								// runs inside the dialog callback on the UI thread.
								imageLoader.clearDiskCache();
								CacheCleaner.clearCache();
							}
						})
						.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.create().show();
			}
		});

		findViewById(R.id.logout_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(SettingMoreActivity.this, AlertDialog.THEME_HOLO_LIGHT)
						.setTitle("确定退出帐号？")
						.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Logout starts only from the confirm button; cancel just closes
								// the dialog.
								new LogoutTask().execute();
							}
						})
						.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.create().show();
			}
		});
	}

	/**
	 * doInBackground does no work and returns true. onPostExecute passes that value to
	 * onLogoutDone, which ignores it, so the cleanup runs on the UI thread after one async hop.
	 */
	private class LogoutTask extends FixedAsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return true;
		}

		@Override
		protected void onPostExecute(Boolean need2HandleNext) {
			onLogoutDone(need2HandleNext);
		}

		protected void onLogoutDone(Boolean isSuccess) {
			MobclickAgent.onProfileSignOff();
			// Overwrites the shared key and two per-user keys with an empty string. The per-user
			// keys are the prefix with the register name or the mobile number appended.
			PrefsUtil.putString(getActivity(), "relation_account_info", "");
			if (currentUser != null) {
				PrefsUtil.putString(getActivity(), "relation_account_info" + currentUser.getRegisterName(), "");
				PrefsUtil.putString(getActivity(), "relation_account_info" + currentUser.getMobile(), "");
			}

			// Runs last, after the preferences are overwritten, so the app exits with those
			// entries already emptied.
			AppManager.getInstance().exitApp(getActivity());
		}
	}

	private boolean hasMultipleRoles() {
		// Loads the stored relation-account JSON for this user's mobile number and register name.
		String jsonString = FileOpener.getRelationAccountInfo(this, currentUser.getMobile(), currentUser.getRegisterName());
		TypeToken<List<Friend>> type = new TypeToken<List<Friend>>() {
		};

		try {
			List<Friend> list = GsonUtil.fromJson(jsonString, type);
			FriendFilter filter = new FriendFilter();
			friendList = filter.filter(list);
		} catch (DataParseError e) {
			// On a parse error the trace is printed and friendList keeps its previous value.
			e.printStackTrace();
		}
		// True only when at least two accounts remain after filtering. For example, one filtered
		// friend gives false and the row stays hidden.
		return (friendList != null && friendList.size() > 1);
	}

	private boolean isCurrentUser(Friend friend) {
		return friend.getUserId().equals(currentUser.getUserId());
	}

	private void showRoleSwitchPopup() {
		final AreaPickerPopup popup = new AreaPickerPopup();
		popup.setConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
				// The tag holds the selected position in friendList, the same list handed to the
				// popup below.
				int index = (Integer) v.getTag();
				Friend friend = friendList.get(index);
				// Picking the account that is already active only dismisses the popup.
				if (!isCurrentUser(friend)) {
					Intent intent = new Intent(SettingMoreActivity.this, RoleSwitchActivity.class);
					Bundle bundle = new Bundle();
					// An empty password is filled in from the current user's password. This
					// changes the Friend object inside friendList itself.
					if (TextUtils.isEmpty(friend.getPwd())) {
						friend.setPwd(currentUser.getPassword());
					}
					// The receiving activity must read the extra under this exact key, spelled as
					// written.
					bundle.putSerializable("swith_role", friend);
					intent.putExtras(bundle);
					SettingMoreActivity.this.startActivity(intent);
				}
			}
		});
		popup.show(findViewById(R.id.layout_settting_more), getActivity(), friendList);
	}


	/**
	 * 第一次创建时调用
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layoutInflater = LayoutInflater.from(this);
		setContentView(R.layout.act_setting_more);
		this.currentUser = AccountHelper.getUser(this);
		initViews();
	}

	/**
	 * 最后销毁时执行
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered only while the activity is started; unregistered again in onStop.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * EventBus delivers OpenPageEvent here. On success with data, it opens the web page activity
	 * with that data. Otherwise it shows a toast only when the message is non-empty, so a failure
	 * with no message just dismisses the loading indicator.
	 */
	public void onEvent(OpenPageEvent event) {
		dismissLoading();
		if (event.success && event.data != null) {
			openActivityWithData(UXinPublicWebActivity.class, event.data);
		} else {
			if (!TextUtils.isEmpty(event.message))
				showToast(event.message);
		}

	}
}
