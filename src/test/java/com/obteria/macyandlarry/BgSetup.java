package com.obteria.macyandlarry;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obteria.macyandlarry.business.BackgroundUpdater;
import com.obteria.macyandlarry.business.LocalPageManager;
import com.obteria.macyandlarry.database.DatabaseManager;
import com.obteria.macyandlarry.entity.Domain;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.AccountHelper;
import com.obteria.macyandlarry.util.CacheCleaner;
import com.vcom.register.manager.DomainManager;

import de.greenrobot.event.EventBus;

import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

import standin.StandInServer;

/** Set-up of the background-job tests: the stand-in running afresh, no state of an earlier test, a signed-in account. */
final class BgSetup {
    private BgSetup() {
    }

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in clean and drops the singletons that hold an earlier test's Context, account or screens. */
    static void clean() throws Exception {
        StandInServer.start();
        StandInServer.reset();
        DatabaseManager.getInstance(ctx()).close(ctx());
        for (Class<?> c : new Class<?>[]{BackgroundUpdater.class, LocalPageManager.class, DatabaseManager.class,
                EventBus.class}) {
            java.lang.reflect.Field f = c.getDeclaredField(c == EventBus.class ? "defaultInstance" : "instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        AccountHelper.reset(ctx());
        CacheCleaner.setSsoAuthInfo(null);
    }

    static JsonObject data() throws Exception {
        return new Gson().fromJson(new String(Files.readAllBytes(Paths.get("stubs/standin/data.json")), "UTF-8"),
                JsonObject.class);
    }

    /** What sign-in leaves behind for this stand-in account: its region's domain and the account itself. */
    static User signIn(String registerName) throws Exception {
        JsonObject data = data();
        DomainManager.getInstance().saveDomain(ctx(),
                new Gson().fromJson(data.getAsJsonArray("domains").get(0), Domain.class));
        for (JsonElement u : data.getAsJsonArray("users")) {
            if (registerName.equals(u.getAsJsonObject().get("register_name").getAsString())) {
                User user = new Gson().fromJson(u, User.class);
                AccountHelper.saveUser(ctx(), user);
                return user;
            }
        }
        throw new AssertionError(registerName);
    }
}
