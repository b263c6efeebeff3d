// Stand-in for the register module's com.vcom.register.router.Router: opens a register-module screen by
// its path.
package com.vcom.register.router;

import android.content.Context;
import android.content.Intent;

import com.obteria.macyandlarry.UxinApplication;
import com.vcom.register.activity.ChoseAreaActivity;

public class Router {

    public static void navigate(String path) {
        if ("/register/ChoseAreaActivity".equals(path)) {
            Context context = UxinApplication.getContext();
            context.startActivity(new Intent(context, ChoseAreaActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
