package com.obteria.macyandlarry;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import standin.StandInServer;

/** The app's start (see README): starts the server stand-in, launches the launcher activity and shows the screen it reaches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServer.start();
        Activity screen = AppRunner.launch();
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : AppRunner.texts(screen)) {
            System.out.println("  " + text);
        }
        File picture = AppRunner.picture(screen, "start");
        System.out.println("Picture: " + picture.getAbsolutePath());
    }
}
