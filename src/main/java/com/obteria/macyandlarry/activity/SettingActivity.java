/*
 * Settings home screen that shows the current user's avatar, name, mobile, school and classes, and
 * sends each row tap to another screen or a web page. onCreate sets up the context, one SsoManager
 * and the views. Each onResume re-reads the user, refreshes the header and SSO info, and starts a
 * contacts sync when the stored refresh flag is set. A selector result with "selected" true sets
 * needReloadSso and starts a sync, so the next loadSsoInfo takes the refresh path instead of the
 * plain load. OpenPageEvent is received only between onStart and onStop, and Back sends the user
 * to the home screen.
 */
package com.obteria.macyandlarry.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.api.VolleyErrorParser;
import com.obteria.macyandlarry.api.contacts.FriendRequester;
import com.obteria.macyandlarry.business.ContactsSyncHelper;
import com.obteria.macyandlarry.business.event.OpenPageEvent;
import com.obteria.macyandlarry.business.sso.SsoManager;
import com.obteria.macyandlarry.business.sso.ServiceUrlBuilder;
import com.obteria.macyandlarry.entity.Domain;
import com.obteria.macyandlarry.entity.SSOAuthInfo;
import com.obteria.macyandlarry.entity.SSOClassInfo;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.AppConfig;
import com.obteria.macyandlarry.util.CacheCleaner;
import com.obteria.macyandlarry.util.AccountHelper;
import com.obteria.macyandlarry.util.DialogFactory;
import com.obteria.macyandlarry.util.DisplayOptions;
import com.obteria.macyandlarry.util.Logger;
import com.obteria.macyandlarry.util.PrefsUtil;
import com.obteria.macyandlarry.util.UrlUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.vcom.register.activity.SelectCityActivity;
import com.vcom.register.activity.SelectClassActivity;
import com.vcom.register.manager.DomainManager;
import com.zhijiao.lingwu.R;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

/**
 * 设置首页activity 
 * 包含简略用户信息，跳转个人信息设置，关于我们等
 */
public class SettingActivity extends BaseActivity{
    /**
     * Set to this activity in onCreate; the customer-service row starts its page through it and
     * the SSO error listener passes it to the error parser.
     */
    private Context context;
    //用户信息
    private User user;
    private ImageLoader imageLoader;
    private ImageView headerImage;
    /**
     * Last non-null SSO info delivered to loadSsoInfo's listener; until that arrives it is null
     * and openSchoolOrClassSelector only shows its "missing info" messages.
     */
    private SSOAuthInfo authInfo;
    private TextView schoolText;
    private TextView classText;
    //判断学校或班级选择后需要重新登录云平台
    private boolean needReloadSso = false;
    /**
     * Created once in onCreate and reused by every loadSsoInfo call.
     */
    private SsoManager ssoManager;
    /*
     * 同步通讯录成功后的回调
     */
    protected Response.Listener<Void> contactsSuccessListener = new Response.Listener<Void>() {
        public void onResponse(Void response) {
            Logger.info("更新通讯录完毕，结束时间:"+
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            // Closes the progress dialog that syncContacts opened; the error listener closes it
            // too, so the dialog is closed on either outcome.
            DialogFactory.getInstance().dismissProgress();
            // 完成同步联系人
            new ContactsSyncHelper().onContactsUpdated(getApplicationContext());
            // After the toast, the friends list is flagged for refresh and CONTACTS_REFRESH_KEY is
            // cleared; without clearing it, every onResume would start syncContacts again.
            Toast.makeText(SettingActivity.this, R.string.update_contacts_success_tip, Toast.LENGTH_LONG).show();
            
            //在通讯录界面设置的标志 更新好友列表
            PrefsUtil.setBoolean(getActivityContext(),
                    FriendsActivity.FRIENDS_REFRESH_KEY, true);
            //标识同步通讯录 重新设置一次
            PrefsUtil.setBoolean(getActivityContext(),ContactsSyncHelper.CONTACTS_REFRESH_KEY, false);
        }
    };

    /*
     * 同步通讯录失败回调
     */
    private Response.ErrorListener contactsErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            DialogFactory.getInstance().dismissProgress();
            // The shown text is the failure tip, a colon, then the parsed error.
            // CONTACTS_REFRESH_KEY is not touched here, so if it was set, the next onResume tries
            // the sync again.
            String result = getString(R.string.update_contacts_failure_tip) + ":" + new VolleyErrorParser().parse(SettingActivity.this, error);
            DialogFactory.showError(SettingActivity.this, result);
        }
    };
    
    /**
     * 初始化界面
     */
    private void initViews() {
        // This user drives the teacher checks below and openSchoolOrClassSelector; onResume
        // replaces it on each resume.
        user = AccountHelper.getCurrentUser(this);
        CacheCleaner.initCache();
        ((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.bottom_tab_4));
        ImageView rightImgBtn = (ImageView) findViewById(R.id.image_btn_right);
        findViewById(R.id.user_info_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, UserInfoActivity.class);
                intent.putExtra("preview", getString(R.string.bottom_tab_4));
                startActivity(intent);
            }
        });
        findViewById(R.id.about_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Uses a new SsoManager, separate from ssoManager.
                new SsoManager(SettingActivity.this.getActivityContext()).execute(SettingActivity.this.getActivityContext());
            }
        });
        findViewById(R.id.qianniukefu_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 Intent intent = new Intent(context, UXinPublicWebActivity.class);  
		         // The page URL comes from ServiceUrlBuilder, and the activity is started through
		         // the context field set in onCreate.
		         intent.putExtra("url", new ServiceUrlBuilder().getServiceUrl(SettingActivity.this.context,4148));
		         intent.putExtra("title", "在线客服");
		         intent.putExtra("webTitle", true);
		         context.startActivity(intent); 
			}
		});
        //学校
        schoolText = (TextView) findViewById(R.id.tv_content_myschool);
        //班级
        classText = (TextView) findViewById(R.id.tv_content_myclass);
        // Teachers get the class arrow and a click listener that opens the class path (forWhat 0),
        // which for them leads to ClassListModifyActivity. Other users get no arrows and no
        // listener on the class row. The school arrow is hidden for everyone.
        if (user.isTeacher()) {//老师允许修改班级信息
            findViewById(R.id.iv_myschool_arrow).setVisibility(View.GONE);//教师不允许转校
            findViewById(R.id.iv_myclass_arrow).setVisibility(View.VISIBLE);//教师能转班
            findViewById(R.id.rl_my_class).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openSchoolOrClassSelector(0);
                }
            });
        } else {//非教师不显示箭头
            findViewById(R.id.iv_myschool_arrow).setVisibility(View.GONE);
            findViewById(R.id.iv_myclass_arrow).setVisibility(View.GONE);
        }
        findViewById(R.id.cache_manager_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, CacheManagerActivity.class));
            }
        });
        RelativeLayout myOrderLayout = (RelativeLayout) findViewById(R.id.my_order_layout);
        // Both are final so the click listeners below can capture them; the user is read again
        // here rather than reusing the field.
        final Domain domain = DomainManager.getInstance().getDomain(this);
        final User accountUser = AccountHelper.getCurrentUser(this);
        // The order row and its divider appear only for non-teachers; its URL is the domain's tms
        // URL followed by the order path resource.
        if(!accountUser.isTeacher()){
        	myOrderLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.my_order_line).setVisibility(View.VISIBLE);
            myOrderLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("title", getString(R.string.my_order_str));
                    bundle.putString("url", domain.getTms_url() + getString(R.string.my_order_pay_url));
                    bundle.putInt("mType", 4150);
                    openActivity(UXinPublicWebActivity.class, bundle);
                }
            });
        }
        RelativeLayout yxjfenLayout = (RelativeLayout) findViewById(R.id.yxjfen_layout);
        // The score row is shown only for teachers.
        if(accountUser.isTeacher()){
        	yxjfenLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.yxjfen_line).setVisibility(View.VISIBLE);
            yxjfenLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    StringBuilder sb = new StringBuilder();
                    // The URL is ub_url, then the score path resource, then "?username=" with the
                    // register name and "&areacode=" with the domain's area code, all joined as
                    // plain text.
                    sb.append(domain.getUb_url()).
                       append(getString(R.string.yxjfen_url)).
                       append("?username=").append(accountUser.getRegisterName()).
                       append("&areacode=").append(domain.getAreaCode());
                    bundle.putString("url", sb.toString());
                    openActivity(UXinPublicWebActivity.class, bundle);
                }
            });
        }
        findViewById(R.id.collection_manager_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, FavoritesActivity.class));
            }
        });
        findViewById(R.id.stucard_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, SettingFamilyActivity.class));
            }
        });

        headerImage = (ImageView) findViewById(R.id.header);
        // onResume displays the header through this loader, so initViews must run first, which
        // onCreate ensures.
        imageLoader = ImageLoader.getInstance();
        findViewById(R.id.settings_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, SettingMoreActivity.class));
            }
        });
    }
    /**
     * Attaches listeners to the shared SsoManager and picks which call to make. A non-null result
     * updates authInfo and the school text. Class names are joined with "、" and the trailing
     * separator is removed: classes A and B give "A、B、" and then "A、B". A null result leaves the
     * screen unchanged, and errors are only logged.
     */
    private void loadSsoInfo() {
        Response.Listener<SSOAuthInfo> ssoListener = new Response.Listener<SSOAuthInfo>() {
            public void onResponse(SSOAuthInfo authInfo) {
                if (authInfo != null) {
                    SettingActivity.this.authInfo = authInfo;
                    schoolText.setText(authInfo.getSchoolName());
                    if(authInfo.schoolClasses != null && authInfo.schoolClasses.size() > 0){
                        Iterator<SSOClassInfo> iterator = authInfo.schoolClasses.iterator();
                        String classes = "";
                        while (iterator.hasNext()) {
                            classes += iterator.next().className + "、";
                        }
                        String classStr = classes;
                        // Guards the substring against an empty string; only a class name list
                        // that contains nothing can reach it empty.
                        if (classes.length() > 0) {
                            classStr = classes.substring(0, classes.length() - 1);
                        }
                        classText.setText(classStr);
                    }else {
                        classText.setText("");
                    }
                }
            }
        };

        Response.ErrorListener ssoErrorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Logger.error("sso login error: " + new VolleyErrorParser().parse(SettingActivity.this.context, error));
            }
        };

        // After a school or class selection, refresh is called with the listeners and then reload.
        // Otherwise load is called, followed by reload only when CacheCleaner holds no cached SSO
        // info.
        if (needReloadSso) {
            ssoManager.refresh(ssoListener, ssoErrorListener);
            ssoManager.reload();
        } else {
            ssoManager.load(ssoListener, ssoErrorListener);
            if (CacheCleaner.getCachedSsoInfo() == null) {
                ssoManager.reload();
            }
        }
        // Cleared whichever path ran, so the following resumes go back to the load path.
        needReloadSso = false;
    }
    /*
	 * 同步通讯录
	 */
	private void syncContacts() {
		// Logs the start time, shows a progress dialog and starts the update. The result reaches
		// contactsSuccessListener or contactsErrorListener, and both close the dialog.
		Logger.info("开始更新通讯录，开始时间:"
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		DialogFactory.getInstance().showProgress(this,"正在更新通讯录,请稍后...");
		FriendRequester.updateContacts(this,
				contactsSuccessListener, contactsErrorListener);
	}
    /**
     * Confirms the change with a tip from CacheCleaner. Confirm closes the dialog and opens the
     * selector with the same forWhat; cancel only closes it.
     */
    private void showChangeClassDialog(final int forWhat) {
        showConfirmDialog("转班/转校调整", CacheCleaner.getChangeClassTip(), "确定", "取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        closeDialog();
                        openSchoolOrClassSelector(forWhat);
                    }
                }, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        closeDialog();
                    }
                },
                null);
    }

    /**
     * forWhat为1时选择学校，否则选择班级
     */
    private void openSchoolOrClassSelector(int forWhat) {
        // School path: it needs authInfo with area info. If the registration flag is "2", a
        // warning toast is shown; otherwise SelectCityActivity opens for request code 0 with the
        // area id.
        if (forWhat == 1) {
            if (authInfo != null && authInfo.getAreaInfo() != null) {
                // 需要完善资料
                if (!TextUtils.isEmpty(authInfo.getRegFlg()) && "2".equals(authInfo.getRegFlg())) {
                    showToast(R.string.warning_sc_select);
                } else {
                    Intent intent = new Intent(this, SelectCityActivity.class);
                    intent.putExtra("areaId", authInfo.getAreaInfo().areaId);
                    intent.putExtra("isFromSetting", true);
                    startActivityForResult(intent, 0);
                }
            } else {
                showMessage("缺少区域信息，请重新登录！");
            }
        } else {
            // Class path: it needs a non-empty school id. Teachers start ClassListModifyActivity
            // without expecting a result, so that route never sets needReloadSso. Others go to
            // SelectClassActivity for request code 0, unless the registration flag is "2".
            if (authInfo != null && !TextUtils.isEmpty(authInfo.getSchoolId())) {
                if (user.isTeacher()) {
                    startActivity(new Intent(this, ClassListModifyActivity.class));
                } else {
                    // 需要完善资料
                    if (!TextUtils.isEmpty(authInfo.getRegFlg()) && "2".equals(authInfo.getRegFlg())) {
                        showToast(R.string.warning_sc_select);
                    } else {
                        Intent intent = new Intent(this, SelectClassActivity.class);
                        intent.putExtra("school_id", authInfo.getSchoolId());
                        intent.putExtra("isFromSetting", true);
                        startActivityForResult(intent, 0);
                    }
                }
            } else {
                showMessage("缺少学校信息，请重新登录！");
            }
        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both selectors use request code 0; only a returned intent whose "selected" extra is true
        // triggers a reload and a sync.
        if (requestCode == 0 && data != null) {
            if (data.getExtras().getBoolean("selected", false)) {
                // onActivityResult runs before onResume when this activity returns, so the
                // following loadSsoInfo sees this flag.
                needReloadSso = true;
                //手动同步通讯录
                syncContacts();
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_setting);
        // context and ssoManager must exist before initViews and the first onResume use them.
        context = this;
        this.ssoManager = new SsoManager(this);
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Subscribes only while started; onStop unsubscribes, so onEvent is not delivered while
        // the screen is stopped.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /** The change-password page that the account row asked for, or why it failed. */
    public void onEvent(OpenPageEvent event) {
        dismissLoading();
        // dismissLoading runs first in every case. A successful event with data opens the web page
        // with that data; otherwise the message is toasted, and a failure with an empty message
        // shows nothing.
        if (event.success && event.data != null) {
            openActivityWithData(UXinPublicWebActivity.class, event.data);
        } else if (!TextUtils.isEmpty(event.message)) {
            showToast(event.message);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is not passed to super. The home screen is launched instead, and this activity is
        // left in its task rather than finished.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on each resume so the header, name and mobile reflect the current account; when
        // it is null, the user block and the SSO load are skipped.
        user = AccountHelper.getCurrentUser(this);
        if (user != null) {
            Logger.info("header url:" + user.getHeader_image_url());
            // An empty header path passes "" to the loader so the lxr_head placeholder shows;
            // otherwise the path is resolved against the download URL.
            String imgUrl = TextUtils.isEmpty(user.getHeader_image_url()) ? ""
                    : UrlUtils.resolveUrl(AppConfig.getInstance().getDownloadUrl(), user.getHeader_image_url());
            imageLoader.displayImage(imgUrl, headerImage,
                    DisplayOptions.optionsForPlaceholder(R.drawable.lxr_head));
            ((TextView) findViewById(R.id.name)).setText(user.getRealName());
            ((TextView) findViewById(R.id.tel)).setText(getString(R.string.mobile) + "：" + user.getMobile());
            // Teachers and students both have the family-card row hidden, so only other roles can
            // reach SettingFamilyActivity from here.
            if (user.isTeacher()) {
                findViewById(R.id.stucard_layout).setVisibility(View.GONE);
                findViewById(R.id.iv_myschool_arrow).setVisibility(View.GONE);
            }
            if (user.isStudent()) {
                findViewById(R.id.stucard_layout).setVisibility(View.GONE);//学生入口屏蔽
            }
            loadSsoInfo();
        }
        //需要同步通讯录时，返回更新界面
        if (PrefsUtil.getBoolean(getActivityContext(),
                ContactsSyncHelper.CONTACTS_REFRESH_KEY)) {
            // Runs on every resume while the flag stays set; only a successful sync clears it.
            syncContacts();
        }
    }
}
