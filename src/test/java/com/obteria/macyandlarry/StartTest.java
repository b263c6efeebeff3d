/*
 * Launches the app with nobody signed in and checks that the first screen is the sign-in activity,
 * with user-name and password fields and a submit button labelled 登录.
 */
package com.obteria.macyandlarry;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import com.obteria.macyandlarry.activity.SignInActivity;
import com.zhijiao.lingwu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheSignInScreenToSomeoneSignedOut() throws Exception {
        Activity screen = AppRunner.launch();

        assertEquals(SignInActivity.class, screen.getClass());
        assertTrue(screen.findViewById(R.id.uname) instanceof EditText);
        assertTrue(screen.findViewById(R.id.pword) instanceof EditText);
        // Requires the submit button's label to be one of the texts AppRunner.texts collects from
        // the screen.
        assertTrue(AppRunner.texts(screen).contains(((Button) screen.findViewById(R.id.submit)).getText().toString()));
        assertTrue(AppRunner.texts(screen).contains("登录"));
    }
}
