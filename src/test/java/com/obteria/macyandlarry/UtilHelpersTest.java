/*
 * Tests small helpers, one area per test, using Robolectric shadows to set up processes,
 * connectivity, logs and media. Some tests turn on the static switches Logger.enabled and
 * AppConfig.debugMode, and tearDown turns them off again so later tests start with logging off.
 * runAs sets the running process name that AppProcessHelper reads, and the dex test writes a
 * throwaway APK so there is a manifest digest to compare.
 */
package com.obteria.macyandlarry;

import android.app.*;
import android.content.*;
import android.net.*;
import android.os.Environment;
import android.os.Process;
import android.util.Log;
import com.google.gson.Gson;
import com.obteria.macyandlarry.activity.LauncherActivity;
import com.obteria.macyandlarry.entity.*;
import com.obteria.macyandlarry.exception.*;
import com.obteria.macyandlarry.util.*;
import com.obteria.macyandlarry.util.FileUtils;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import java.io.*;
import java.util.Collections;
import java.util.jar.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

/** The plain helpers: processes and dex digest, logs, hashes, network, responses, settings, audio, urls. */
@RunWith(RobolectricTestRunner.class)
public class UtilHelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // These flags are static, so leaving them on would make later tests log and write files.
        Logger.enabled = false;
        AppConfig.debugMode = false;
    }

    private void runAs(String name) {
        // Makes the shadow activity manager report one process, with the given name, under this
        // test's pid.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo(name, Process.myPid(), null)));
    }

    @Test
    public void processNamesAndTheDexDigestDecideARelaunch() throws Exception {
        runAs(app.getPackageName());
        assertTrue(AppProcessHelper.isMainProcess(app) && !AppProcessHelper.isMiniProcess(app));
        // A name ending in :mini counts as the mini process, not the main one.
        runAs(app.getPackageName() + ":mini");
        assertTrue(!AppProcessHelper.isMainProcess(app) && AppProcessHelper.isMiniProcess(app));

        // Writes an empty jar whose manifest records a SHA1 digest for classes2.dex, and points
        // sourceDir at it.
        File apk = File.createTempFile("app", ".apk");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getEntries().put("classes2.dex", new Attributes());
        manifest.getAttributes("classes2.dex").putValue("SHA1-Digest", "abc=");
        new JarOutputStream(new FileOutputStream(apk), manifest).close();
        app.getApplicationInfo().sourceDir = apk.getPath();
        // Before a digest is saved, the dex counts as changed; after saveDexDigest stores the
        // current one, it no longer does.
        assertTrue(AppProcessHelper.isDexChanged(app));
        AppProcessHelper.saveDexDigest(app);
        assertFalse(AppProcessHelper.isDexChanged(app));
        AppProcessHelper.relaunchAndWait(app);
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), launched.getComponent().getClassName());
        // The relaunch is started from the application context, where Android requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void loggerAndLogWritersWriteOnlyWhenSwitchedOn() {
        // With both switches off, nothing is logged and no file is written, as the checks further
        // down show.
        Logger.info("hidden");
        LogWriter.writeLog("hidden");
        Logger.enabled = true;
        Logger.warn("shown");
        assertEquals(1, ShadowLog.getLogsForTag("unxin").size());
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("unxin").get(0).type);
        // Only the warn sent after enabling reaches the unxin tag, prefixed with the caller's file
        // name and line.
        assertTrue(ShadowLog.getLogsForTag("unxin").get(0).msg.matches("\\[UtilHelpersTest.java:\\d+\\] - shown"));

        String root = Environment.getExternalStorageDirectory() + "/";
        assertFalse(new File(root + "mfuxinlog2.txt").exists());
        AppConfig.debugMode = true;
        LogWriter.writeLog("one");
        LogWriter.writeLog("two");
        DevLogWriter.writeDevLog("dev");
        MsgPushLogWriter.writeMsgPushLog("push");
        UrlParaLogWriter.writeUrlParaLog("url");
        FileUtils files = new FileUtils();
        String log = files.readFile(root + "mfuxinlog2.txt");
        // Each entry is the message, then -- and a day, time and milliseconds stamp, with nothing
        // between one entry and the next.
        assertTrue(log, log.matches("one-- \\d\\d \\d\\d:\\d\\d:\\d\\d \\d{3}two-- .*"));
        // The dev log also records the current process id.
        assertTrue(files.readFile(root + "uxindevlog.txt").contains("当前进程id:" + Process.myPid()));
        assertTrue(files.readFile(root + "MsgPushService.txt").startsWith("push--"));
        assertTrue(files.readFile(root + "aurlparalog.txt").startsWith("url--"));
    }

    @Test
    public void hashesAndTheRequestSignature() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.md5Hex("abc"));
        // With a null algorithm, digest falls back to MD5 and matches Md5Util.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtil.digest("abc", null));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", HashUtil.digest("abc", "SHA-1"));
        // SHA1("http://h/api/login_" + SHA1(MD5("s3cret")) + "_2_app7_1700000000_"), as computed apart
        assertEquals("55dbc17c663a42ba8b0c8def75521a74d708d6e1", HashUtil.sign("http://H/Api/Login", "s3cret", "app7", 1700000000L));
    }

    @Test
    public void networkStateTellsWifiFromMobileData() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkStateChecker checker = NetworkStateChecker.getInstance();
        // isNetworkConnected accepts either connected type, while isWifiConnected looks only at
        // the wifi entry; a null entry counts as disconnected.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(checker.isNetworkConnected(app));
        assertFalse(checker.isWifiConnected(app));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertFalse(checker.isNetworkConnected(app));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(checker.isNetworkConnected(app) && checker.isWifiConnected(app));
    }

    @Test
    public void responseErrorsBecomeExceptions() throws Exception {
        ApplicationEntity ok = new ApplicationEntity() { };
        // With no error object, the parser returns the builder's result itself.
        assertSame(ok, ResponseParser.parseResponse(jo -> ok, "{\"data\":1}"));
        // Code 1011 yields a ParseException, another code yields a plain BaseException with the
        // server's message, and unparsable text yields a BaseException starting Error parsing JSON
        // response.
        String[][] cases = {{"{\"error\":{\"code\":\"1011\",\"message\":\"会话过期\"}}", "ParseException", "会话过期"},
                {"{\"error\":{\"code\":\"2\",\"message\":\"密码错误\"}}", "BaseException", "密码错误"},
                {"not json", "BaseException", "Error parsing JSON response"}};
        for (String[] c : cases) {
            try {
                ResponseParser.parseResponse(jo -> ok, c[0]);
                fail(c[0]);
            } catch (BaseException e) {
                assertEquals(c[1], e.getClass().getSimpleName());
                assertTrue(e.getMessage(), e.getMessage().startsWith(c[2]));
            }
        }
    }

    @Test
    public void leaveStatusesGroupTypesAddressesAndCipher() throws Exception {
        assertEquals("批假 驳回 销假", LeaveInfoRegistry.get(1).name + " " + LeaveInfoRegistry.get(2).name + " " + LeaveInfoRegistry.get(3).name);
        assertFalse(LeaveInfoRegistry.contains(4));

        AppConfig config = AppConfig.getInstance();
        String types = "";
        for (String group : new String[]{"二班家长组", "二班学生组", "教研组"}) {
            // The group type follows the node's text: a parents' group gives 2, a students' group
            // 1 and the teaching group 3.
            types += config.getGroupTypeOf(new Gson().fromJson("{\"text\":\"" + group + "\"}", Node.class));
        }
        assertEquals("213", types);
        // The hosts are static, so they are saved and put back afterwards; each address is the
        // host with port 80 added.
        String api = AppConfig.serverHost, lp = AppConfig.backupServerHost;
        AppConfig.serverHost = "api.school.test";
        AppConfig.backupServerHost = "lp.school.test";
        assertEquals("api.school.test:80 lp.school.test:80", config.getServerAddress() + " " + config.getBackupServerAddress());
        AppConfig.serverHost = api;
        AppConfig.backupServerHost = lp;

        // A StringCipher set to mode 2 with the key below must turn the encrypted text back into
        // the original number.
        String secret = config.encrypt("13800000000");
        assertNotEquals("", secret);
        StringCipher back = new StringCipher();
        back.setKey("PLACEHOLDER_KEY_24_CHARS");
        back.setMode(2);
        back.setPlainText(secret);
        assertEquals("13800000000", back.getResult());
    }

    @Test
    public void audioLengthsAndUrls() {
        // formatSeconds takes milliseconds and, in these cases, counts any part of a second as a
        // whole one: 400 gives 1 and 179100 gives 180.
        assertEquals("1 65 180", AudioUtil.formatSeconds(400) + " " + AudioUtil.formatSeconds(65000) + " " + AudioUtil.formatSeconds(179100));
        // Gives the shadow player a 4200 ms clip at this path. getDuration truncates it to 4, and
        // formatAudioDuration adds two apostrophes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/a.amr"), new ShadowMediaPlayer.MediaInfo(4200, 0));
        assertEquals("4", AudioUtil.getDuration(app, "/sdcard/a.amr"));
        assertEquals("4''", AudioUtil.formatAudioDuration(app, "/sdcard/a.amr"));

        // resolveUrl puts a relative path under the base and leaves an absolute url unchanged,
        // while join keeps a single slash where the base and the path meet.
        assertEquals("http://dl.test/img/a.png", UrlUtils.resolveUrl("http://dl.test", "/img/a.png"));
        assertEquals("https://cdn.test/a.png", UrlUtils.resolveUrl("http://dl.test", "https://cdn.test/a.png"));
        assertEquals("http://dl.test/v/1.amr", UrlUtils.join("http://dl.test/", "/v/1.amr"));
    }
}
