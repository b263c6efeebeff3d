/*
 * Runs the sign-in screen: it pre-fills the account field, loads the domain list, applies the
 * domain whose area code matches the area_code_lingwu_release resource, and then logs in. On
 * submit, prepareLogin makes sure a domain is chosen, fetches the accounts related to the typed
 * name, and logs in either directly (one match) or after a picker (several matches).
 * DomainFetcher.login hands the result to userLocalProcessor for local storage and to
 * loginListener. loginListener then enters MainActivity at once if group-friend rows exist, or
 * updates contacts first and then opens NavigateActivity or MainActivity. The callbacks share the
 * selectedDomain, the static domainList, the friends list filled by friendsLocalProcessor, and
 * currentUser.
 */
package com.obteria.macyandlarry.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.activity.base.FileOpener;
import com.obteria.macyandlarry.api.VolleyErrorParser;
import com.obteria.macyandlarry.api.contacts.FriendRequester;
import com.obteria.macyandlarry.api.login.DomainFetcher;
import com.obteria.macyandlarry.api.parser.YjtResponseParser;
import com.obteria.macyandlarry.business.FriendFilter;
import com.obteria.macyandlarry.business.sync.ContactsSyncTask;
import com.obteria.macyandlarry.database.DatabaseManager;
import com.obteria.macyandlarry.entity.Domain;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.AccountHelper;
import com.obteria.macyandlarry.util.AppConfig;
import com.obteria.macyandlarry.util.AreaPickerPopup;
import com.obteria.macyandlarry.util.CacheCleaner;
import com.obteria.macyandlarry.util.DomainPickerPopup;
import com.obteria.macyandlarry.util.Logger;
import com.obteria.macyandlarry.util.PrefsUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.umeng.analytics.MobclickAgent;
import com.vcom.common.exception.DataParseError;
import com.vcom.common.http.listener.LocalProcessor;
import com.vcom.common.utils.GsonUtil;
import com.vcom.register.router.Router;
import com.vcom.register.store.DomainCache;
import com.zhijiao.lingwu.R;

import java.util.List;

/**
 * 关闭选择学校功能,用默认学校登录即可
 */
public class SignInActivity extends BaseActivity {

    /**
     * Set from each login response; the contact-update callbacks change its updating flag and save
     * it again.
     */
    protected User currentUser;
    protected EditText accountInput;
    protected EditText passwordInput;

    /**
     * Stays null until a domain fetch finds the configured area code, the domain picker is used,
     * or autoLogin reads the cached domain; prepareLogin and onForgetPassword fetch domains again
     * while it is null.
     */
    private Domain selectedDomain;
    /**
     * Kept so that a second showDomainPicker call dismisses the popup that is still open before
     * creating a new one.
     */
    private DomainPickerPopup areaPicker;

    /**
     * Static, so a fetched list is shared by every instance in the process; the picker's confirm
     * handler indexes into it by view tag, so its order must match what the picker was shown.
     */
    public static List<Domain> domainList;
    /**
     * Filtered related accounts stored by friendsLocalProcessor; saveFriendRelations reads it when
     * a login result is saved locally.
     */
    private List<Friend> friends;

    /**
     * Keeps the related-account list the fetch reports, after filtering it through FriendFilter.
     */
    private LocalProcessor<List<Friend>> friendsLocalProcessor = new LocalProcessor<List<Friend>>() {

        public void saveFriends(Context context, List<Friend> friends) {
            SignInActivity.this.friends = new FriendFilter().filter(friends);
        }

        @Override
        public void save2Local(Context context, List<Friend> friends) {
            saveFriends(context, friends);
        }
    };

    /**
     * Chooses the login path from the filtered related accounts. More than one shows a picker,
     * with progress dismissed so the user can choose. Exactly one logs in straight away with that
     * friend's register name and the typed password, leaving progress up. Null or empty shows a
     * "user does not exist" toast. Example: a mobile number tied to three child accounts gives
     * size 3, so the picker opens.
     */
    private Response.Listener<List<Friend>> friendsListener = new Response.Listener<List<Friend>>() {

        @Override
        public void onResponse(List<Friend> resp) {
            final List<Friend> friends = new FriendFilter().filter(resp);
            if (friends != null && friends.size() > 1) {
                dismissProgress();
                // 弹出选项
                showFriendPicker(friends);
            } else if (friends != null && friends.size() == 1) {
                //保存学生的账号到本地
                saveAccountNumber(friends.get(0));
                loginWithCredentials(friends.get(0).getRegisterName(), passwordInput.getText().toString().trim());
            } else {
                // 用户不存在
                dismissProgress();
                showToast("当前用户不存在!");
            }
        }
    };

    /**
     * Runs after a successful contact update; it routes the user the same way as the failure path
     * in updateContactsThenEnter, but with the flag cleared.
     */
    protected Response.Listener<Void> updateListener = new Response.Listener<Void>() {
        // Local processor for requestContacts that stores the user it is given through
        // AccountHelper.
        private LocalProcessor<User> userSaver = new LocalProcessor<User>() {

            public void saveUser(Context mContext, User user) {
                AccountHelper.saveUser(mContext, user);
            }

            @Override
            public void save2Local(Context context, User resultBean) {
                saveUser(context, resultBean);
            }
        };

        @Override
        public void onResponse(Void arg0) {
            dismissProgress();
            // Resets the "true" flag that a failed update stores, so the saved user no longer
            // shows a pending contact update.
            currentUser.setFlag_of_updating("false");
            AccountHelper.saveUser(getContext(), currentUser);
            // 保存通讯录到本地
            FriendRequester.requestContacts(getContext(), null, null, userSaver);
            //判断用户是否初次使用
            if (currentUser != null && isFirstUse(currentUser.getType())) {
                // First-use users get NavigateActivity with their type, so that screen can tell
                // the teacher and parent flows apart.
                Bundle bundle = new Bundle();
                bundle.putString("type", currentUser.getType());
                openActivityWithBundle(NavigateActivity.class, bundle);
            } else {
                openActivity(MainActivity.class);
            }
            // Finishing removes the sign-in screen from the back stack once the next screen is
            // opened.
            finish();
        }
    };


    /**
     * Handles a successful login. It saves the user, sets SSO info or starts contact sync, then
     * decides whether contacts must be updated before entering.
     */
    protected Response.Listener<User> loginListener = new Response.Listener<User>() {

        @Override
        public void onResponse(User resp) {
            // Reports the register name to the analytics library as the signed-in profile.
            MobclickAgent.onProfileSignIn(resp.getRegisterName());
            // 保存账户
            currentUser = resp;
            AccountHelper.saveUser(getContext(), currentUser);
            // A non-empty yjt_response is parsed into SSO auth info; if parsing throws, the error
            // is only logged and login continues.
            if (!TextUtils.isEmpty(currentUser.getYjt_response())) {
                try {
                    CacheCleaner.setSsoAuthInfo(new YjtResponseParser().parse(SignInActivity.this.currentUser.getYjt_response()));
                } catch (Exception e1) {
                    e1.printStackTrace();
                    Logger.error("yjt_resonse parser fail.");
                }
            } else {//yjt_response 为空时再做同步操作
                SignInActivity.this.startDataSync();
            }

            // Runs on both branches, so the empty-response branch reaches it right after
            // startDataSync; each call builds its own ContactsSyncTask.
            stopDataSync();


            dismissProgress();
            // 如果本地记录已存在,则直接进入主页面
            if (hasGroupFriendRecords()) {
                openActivity(MainActivity.class);
                finish();
            } else {

                updateContactsThenEnter();
            }
        }
    };

    /**
     * Stores the login result locally: password, related-account order, domain, relation list and
     * the typed login name.
     */
    protected LocalProcessor<User> userLocalProcessor = new LocalProcessor<User>() {

        // Reloads the stored related-account JSON for this mobile and register name. When it holds
        // more than one entry, the entry with the same userId gets the current password and is
        // moved to the end, and the list is written back. Example: [A, B, C] with B matching
        // becomes [A, C, B].
        private void applyLocalFriends(User user) {
            String friendsString = FileOpener.getRelationAccountInfo(SignInActivity.this.getContext(), user.getMobile(), user.getRegisterName());
            if (!TextUtils.isEmpty(friendsString)) {
                List<Friend> friends;

                TypeToken<List<Friend>> typRef = new TypeToken<List<Friend>>() {
                };
                try {
                    // Malformed JSON is treated as no list, leaving the stored value untouched.
                    friends = GsonUtil.fromJson(friendsString, typRef);
                } catch (DataParseError e) {
                    friends = null;
                    e.printStackTrace();
                }
                // Lists with zero or one entry are not rewritten.
                if (friends != null && friends.size() > 1) {
                    for (int i = 0; i < friends.size(); i++) {
                        Friend friend = friends.get(i);
                        if (isSameUser(user, friend)) {
                            friend.setPwd(user.getPassword());
                            // Remove-then-add moves the match to the end; the break right after
                            // stops the loop before the shifted indices are visited.
                            friends.remove(friend);
                            friends.add(friend);
                            PrefsUtil.putString(SignInActivity.this.getContext(), "relation_account_info", GsonUtil.toJson(friends));
                            break;
                        }
                    }
                }
            }
        }

        @Override
        public void save2Local(Context context, User user) {
            // Set first because applyLocalFriends copies this password into the matching related
            // account.
            user.setPassword(passwordInput.getText().toString().trim());
            applyLocalFriends(user);
            Logger.info("登录用户名:" + user.getRegisterName() + "当前进程:" + android.os.Process.myPid());
            // Attaches whatever domain is selected at this moment; it can still be null.
            user.setDomain(selectedDomain);
            // Uses the friends field from the related-account fetch, not the list just read from
            // storage.
            saveFriendRelations(user);
            AccountHelper.saveLoginUser(SignInActivity.this.getContext(), user);
            // Saves the trimmed text the user typed, not the register name, so onCreate pre-fills
            // the same text next time.
            saveLoginName(accountInput.getText().toString().trim());
        }
    };

    /**
     * Shows the message VolleyErrorParser derives from a login failure and leaves the user on this
     * screen.
     */
    protected Response.ErrorListener loginErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            dismissProgress();
            String message = new VolleyErrorParser().parse(getContext(), error);
            showToast(message);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_signin);
        accountInput = (EditText) findViewById(R.id.uname);
        passwordInput = (EditText) findViewById(R.id.pword);

        // The saved login name is the default; any extras bundle replaces it below.
        String lastLoginName = PrefsUtil.getString(this, "login_name");

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // When extras exist this key wins even if absent, because Bundle.getString then gives
            // null and the field is cleared.
            lastLoginName = bundle.getString("user_name");
            String errMsg = bundle.getString("error_msg");
            // nullToEmpty makes a missing error_msg show no toast.
            if (StringUtil.nullToEmpty(errMsg).length() > 0)// 显示错误信息
            {
                showToast(errMsg);
            }
        }

        // Null or whitespace-only names leave the field empty.
        if (lastLoginName != null && lastLoginName.trim().length() > 0) {
            accountInput.setText(lastLoginName);
        } else {
            accountInput.setText("");
        }

        ((TextView) findViewById(R.id.title)).setText(R.string.app_name);

        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Emptiness is checked on the raw text; the values are trimmed later, when they
                // are sent.
                if (StringUtil.nullToEmpty(accountInput.getText().toString()).equals("") || StringUtil.nullToEmpty(passwordInput.getText().toString()).equals("")) {
                    showToastRes(R.string.empty_account);
                } else {
                    // true selects the login path; false is used for the forget-password page.
                    prepareLogin(true);//登录时不需要选择学校
                }
            }

        });

        findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Registration is opened through the router by path, not by an activity class.
                Router.navigate("/register/ChoseAreaActivity");

            }
        });

        findViewById(R.id.tv_forget_pwd).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onForgetPassword();
            }
        });
        // loadDomains finishes asynchronously, so autoLogin, which runs next, takes its domain
        // from DomainCache instead.
        loadDomains();
        autoLogin();
    }

    // 保存学生账号
    private void saveAccountNumber(Friend friend) {
        // The key is prefixed with the user id, so user "1024" is stored under
        // "1024student_account"; an empty student number writes nothing.
        if (!TextUtils.isEmpty(friend.getStudent_number()))
            PrefsUtil.putString(this, friend.getUserId() + "student_account", friend.getStudent_number());
    }

    /**
     * More than one friend stores the JSON list, zero or one stores an empty string, and a null
     * list leaves the preference as it was.
     */
    private void saveFriendRelations(User user) {
        if (friends != null && friends.size() > 1) {
            PrefsUtil.putString(getContext(), "relation_account_info", GsonUtil.toJson(friends));
        }

        else if (friends!=null&&friends.size() <= 1) {
            PrefsUtil.putString(getContext(), "relation_account_info", "");
        }
    }

    /**
     * Points the global AppConfig hosts at this domain, then caches the domain and records its
     * area name, API host and update time.
     */
    private void applyDomain(Domain domain) {
        AppConfig.serverHost = domain.getApi_url();
        AppConfig.backupServerHost = domain.getLp_url();
        AppConfig.downloadUrl = domain.getDownload_url();

        String pls_url = domain.getPls_url();
        String sso_url = domain.getSso_url();
        String tms_url = domain.getTms_url();
        String gl_url = domain.getGl_url();
        String pat_url = domain.getPat_url();
        String cms_url = domain.getCms_url();
        String hdxx_url = domain.getHdxx_url();
        String lcs_url = domain.getLcs_url();
        String tqms_url = domain.getTqms_url();
        String eng_url = domain.getEng_url();
        String wk_url = domain.getWk_url();
        // Writes the URLs just read back into the domain, with api and lp taken from AppConfig,
        // before the whole object is cached.
        domain.setApi_url(AppConfig.serverHost);
        domain.setLp_url(AppConfig.backupServerHost);
        domain.setPls_url(pls_url);
        domain.setSso_url(sso_url);
        domain.setTms_url(tms_url);
        domain.setGl_url(gl_url);
        domain.setPat_url(pat_url);
        domain.setCms_url(cms_url);
        domain.setHdxx_url(hdxx_url);
        domain.setLcs_url(lcs_url);
        domain.setTqms_url(tqms_url);
        domain.setEng_url(eng_url);
        domain.setWk_url(wk_url);
        DomainCache.getInstance().save(getContext(), domain);

        PrefsUtil.putString(getContext(), "area_name", domain.getAreaName());
        PrefsUtil.putString(getContext(), "host_api", AppConfig.serverHost);
        // 记录域名更新的毫秒时间戳
        PrefsUtil.putLong(getContext(), "domain_update_key", System.currentTimeMillis());
    }

    /**
     * Progress stays up until friendsListener decides the next step; friendsLocalProcessor
     * receives the same result for storage.
     */
    private void fetchFriends(String username) {
        showProgress(R.string.waiting);
        DomainFetcher.fetchRelatedAccounts(getContext(), username, friendsListener, getDefaultErrorListener(), friendsLocalProcessor);
    }

    /**
     * The confirm view's tag is the index of the chosen entry in friends, and that entry's
     * register name is used to log in.
     */
    private void showFriendPicker(final List<Friend> friends) {
        FileOpener.hideSoftInput(getContext(), accountInput);
        final AreaPickerPopup picker = new AreaPickerPopup();
        picker.setConfirmListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showProgress(R.string.logining_tip);
                picker.dismiss();
                int which = (Integer) v.getTag();
                Friend choice = friends.get(which);
                saveAccountNumber(choice);
                loginWithCredentials(choice.getRegisterName(), passwordInput.getText().toString().trim());
            }
        });

        picker.show(findViewById(R.id.layout_sign_in), getContext(), friends);
    }

    /**
     * Matches on userId only; the friend's id must be non-null because equals is called on it.
     */
    private boolean isSameUser(User user, Friend friend) {
        return user != null && friend.getUserId().equals(user.getUserId());
    }

    /**
     * Fetches domains first when the list is empty or no domain is selected; otherwise it
     * continues at once with login or the forget-password page.
     */
    private void prepareLogin(boolean login) {
        if (domainsMissing() || selectedDomain == null) {
            fetchDomainsAndLogin(login);
        } else {
            if (login) {
                loginWithAccount();
            } else {
                openForgetPasswordPage();
            }
        }

    }

    /**
     * The user counts as a teacher when the type equals AppConfig's default group type; both
     * preferences default to true, so a user with no stored value counts as first use.
     */
    private boolean isFirstUse(String type) {
        boolean isFrist;
        boolean isTeacher = AppConfig.getInstance().getDefaultGroupType().equals(type);
        if (isTeacher) {
            isFrist = PrefsUtil.getBoolean(getContext(), "is_frist_teacher_use", true);
        } else {
            isFrist = PrefsUtil.getBoolean(getContext(), "is_frist_parent_use", true);
        }
        return isFrist;
    }

    private void showDomainPicker(final boolean login) {
        FileOpener.hideSoftInput(getContext(), accountInput);
        if (areaPicker != null) {
            areaPicker.dismiss();
        }
        areaPicker = new DomainPickerPopup();
        areaPicker.setConfirmListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(android.view.View v) {
                // The tag holds the list index of the chosen domain in domainList.
                int which = (Integer) v.getTag();
                domainList.get(which);
                areaPicker.dismiss();
                selectedDomain = domainList.get(which);
                applyDomain(selectedDomain);
                if (login) {
                    loginWithAccount();
                } else {
                    openForgetPasswordPage();
                }
            }
        });

        areaPicker.show(findViewById(R.id.layout_sign_in), getContext(), domainList);
    }

    /**
     * Opens the page at once if a domain is known. Otherwise it fetches domains and opens the page
     * only from a domain whose area code matches; with no match, only the progress is dismissed.
     */
    private void onForgetPassword() {
        if (selectedDomain != null) {
            openForgetPasswordPage();
        } else {
            showProgressDialog("提示", "正在获取域名列表...");
            DomainFetcher.fetchDomains(getContext(), new Response.Listener<List<Domain>>() {
                @Override
                public void onResponse(List<Domain> domains) {
                    dismissProgress();
                    domainList = domains;
                    for (Domain domain : domainList) {
                        String areaCode = StringUtil.nullToEmpty(domain.getAreaCode());
                        if (areaCode.equals(getString(R.string.area_code_lingwu_release))) {
                            selectedDomain = domain;
                            applyDomain(selectedDomain);
                            openForgetPasswordPage();
                        }
                    }
                }
            }, getDefaultErrorListener());
        }
    }

    /**
     * After the fetch, the last matching domain becomes selected. The next step runs even if
     * nothing matched, in which case selectedDomain may still be null.
     */
    private void fetchDomainsAndLogin(final boolean login) {
        showProgressDialog("提示", "正在获取域名列表...");
        DomainFetcher.fetchDomains(getContext(), new Response.Listener<List<Domain>>() {

            @Override
            public void onResponse(List<Domain> domains) {
                dismissProgress();
                domainList = domains;
                for (Domain domain : domainList) {
                    String areaCode = StringUtil.nullToEmpty(domain.getAreaCode());
                    if (areaCode.equals(getString(R.string.area_code_lingwu_release))) {
                        selectedDomain = domain;
                        applyDomain(selectedDomain);
                    }
                }
                if (login) {
                    loginWithAccount();
                } else {
                    openForgetPasswordPage();
                }
            }
        }, getDefaultErrorListener());
    }

    /**
     * Runs only when the extras carry autologin "1", filling both fields from the extras. With no
     * extras, reading the bundle throws, and the catch just returns.
     */
    private void autoLogin() {
        try {
            Bundle bundle = getIntent().getExtras();
            boolean autoLogin = StringUtil.nullToEmpty(bundle.getString("autologin")).equals("1");
            if (autoLogin) {
                String userName = bundle.getString("user_name");
                String userPwd = bundle.getString("user_password");
                accountInput.setText(userName);
                passwordInput.setText(userPwd);
                // Uses the cached domain because the fetch started by loadDomains may not have
                // finished yet.
                selectedDomain = DomainCache.getInstance().get(this);
                applyDomain(selectedDomain);
                loginWithAccount();
            }
        } catch (Exception e) {
            return;
        }
    }

    private void openForgetPasswordPage() {
        if (selectedDomain == null)
            showToast("无法获取域名信息");
        else {
            String url = selectedDomain.getTms_url() + "/tms/ucUser/forgetPwdUxin.do";
            Intent intent = new Intent(this, UXinPublicWebActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("isOtherApp", true);
            startActivity(intent);
        }
    }

    // 强制弹出学校选择
    private void showDomainPickerThenLogin() {
        showDomainPicker(true);
    }

    private void loginWithAccount() {
        // Sends the untrimmed account text to the related-account lookup.
        fetchFriends(accountInput.getText().toString());
    }

    private void saveLoginName(String loginName) {
        PrefsUtil.putString(this, "login_name", loginName);
    }

    private boolean domainsMissing() {

        // Null and empty both count as missing, so an empty server list triggers another fetch on
        // the next submit.
        return SignInActivity.domainList == null || SignInActivity.domainList.size() == 0;
    }

    private void loadDomains() {
        // Passes a null error listener, so a failed fetch here shows no error; later submits fetch
        // the list again while it is missing.
        DomainFetcher.fetchDomains(getContext(), new Response.Listener<List<Domain>>() {

            @Override
            public void onResponse(List<Domain> domains) {
                domainList = domains;
                for (Domain domain : domainList) {
                    String areaCode = StringUtil.nullToEmpty(domain.getAreaCode());
                    if (areaCode.equals(getString(R.string.area_code_lingwu_release))) {
                        selectedDomain = domain;
                        applyDomain(selectedDomain);
                    }
                }
            }
        }, null);
    }

    private void startDataSync() {
        // Each call builds a new ContactsSyncTask from the application context.
        new ContactsSyncTask(getApplicationContext()).start();
    }

    private void stopDataSync() {
        new ContactsSyncTask(getApplicationContext()).stop();
    }

    /**
     * Whether the update succeeds or fails, the user is routed onward. On failure, network and
     * no-connection errors get the parsed message, other errors a fixed "no data or service
     * unreachable" text, and the user is saved with the updating flag set to "true".
     */
    protected void updateContactsThenEnter() {
        showProgressMessage("正在更新通讯录,请稍后...");
        FriendRequester.updateContacts(getContext(), updateListener, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgress();
                String errorMessage;
                boolean isNetErr = error instanceof NetworkError || error instanceof NoConnectionError;
                errorMessage = isNetErr ? new VolleyErrorParser().parse(getContext(), error) : "无数据或服务不可达";
                showToast(errorMessage);
                // 通讯录更新失败时记录标记
                currentUser.setFlag_of_updating("true");
                AccountHelper.saveUser(getContext(), currentUser);

                if (currentUser != null && isFirstUse(currentUser.getType())) {
                    Bundle bundle = new Bundle();
                    bundle.putString("type", currentUser.getType());
                    openActivityWithBundle(NavigateActivity.class, bundle);
                } else {
                    openActivity(MainActivity.class);
                }
                finish();
            }
        });
    }

    protected void loginWithCredentials(String userName, String password) {
        // Results go to loginListener, failures to loginErrorListener, and local storage to
        // userLocalProcessor.
        DomainFetcher.login(getContext(), userName, password, loginListener, loginErrorListener, userLocalProcessor);
    }

    /**
     * Any database exception is treated as no records, which sends loginListener down the
     * contact-update path.
     */
    protected boolean hasGroupFriendRecords() {
        boolean isExisted;
        try {
            isExisted = DatabaseManager.getInstance(this).exists("select * from t_groupFriend limit 1");
        } catch (Exception e) {
            isExisted = false;
        }

        return isExisted;
    }
}
