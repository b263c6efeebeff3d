package com.obteria.macyandlarry.activity;

import android.content.Intent;
import android.os.Bundle;

import com.obteria.macyandlarry.activity.base.AppManager;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.activity.base.FileOpener;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.AccountHelper;
import com.obteria.macyandlarry.util.PrefsUtil;

/**
 * Switches to the linked account passed as "swith_role": signs the current account out and signs
 * in again as that account through SignInActivity's auto-login extras.
 */
public class RoleSwitchActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Friend role = (Friend) getIntent().getSerializableExtra("swith_role");
        Intent intent = new Intent(this, SignInActivity.class);
        intent.putExtra("autologin", "1");
        intent.putExtra("user_name", role.getRegisterName());
        intent.putExtra("user_password", role.getPwd());
        // The account switched to keeps the same linked accounts, so that it can switch back.
        User current = AccountHelper.getUser(this);
        PrefsUtil.putString(this, "relation_account_info" + role.getRegisterName(),
                FileOpener.getRelationAccountInfo(this, current.getMobile(), current.getRegisterName()));
        // The other account's contacts must not be taken for this one's.
        AppManager.getInstance().clearDatabase(this);
        AppManager.getInstance().logoutAccount(this);
        startActivity(intent);
        finish();
    }
}
