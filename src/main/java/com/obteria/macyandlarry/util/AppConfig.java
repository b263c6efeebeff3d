/*
 * Holds app-wide settings as static fields (hosts, ports, timeouts, storage paths, group names)
 * plus one eagerly created instance that carries session values such as token, host and the three
 * group-type codes. getGroupTypeOf maps a tree node to a group-type code by matching the end of
 * its text against the parent and student group names. The address getters join a static host with
 * httpPort. getDownloadUrl fills the static downloadUrl from the registration server info while it
 * is empty and reuses it afterwards.
 */
package com.obteria.macyandlarry.util;

import android.content.SharedPreferences;
import android.os.Environment;

import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.entity.Node;
import com.obteria.macyandlarry.entity.User;
import com.vcom.register.manager.RegisterManager;

/**
 * 
 * @Define: 缺省健、数据键定义, 保存了一些不常修改的参数配置
 */
public class AppConfig {
	public static final boolean strictMode				= false;
	public static String serverHost;
	public static String backupServerHost;

	public static final String defaultPortText			= "80";
	public static final String altPortText				= "8080";
	
	public static final int defaultPort					= 80;
	public static final int pollIntervalMs				= 1 * 500;
	public static final int retryIntervalMs				= 1 * 500;

	
	/**
	 * Timeouts are in milliseconds: connect 300 s, read 10 s, write 15 s, call 20 s.
	 */
	public static final int connectTimeoutMs			= 300 * 1000;
	public static final int readTimeoutMs				= 10000;
	public static final int writeTimeoutMs				= 15000;
	public static final int callTimeoutMs				= 20000;

	public static final int httpPort                	= 80;
	public static final String broadcastGroupNotifyAction="broadcastgroupnotify";
	public static final String blank					= "";
	public static final String signatureKey             = "YOUR_SIGNATURE_KEY";
    public static final String databaseName             = "macyandlarry.sqlite";
	public static boolean debugMode                     = false;
	public static String platform                       = "mobile";//mobile:移动端标示
	/**
	 * Created when the class loads, so getInstance never returns null and every caller shares the
	 * same group types, token and host.
	 */
	private static AppConfig instance                   = new AppConfig();
	public static String downloadUrl                    = "";

	public static int appVersion	                    = 47;
	public static boolean featureEnabled                = true;
	public static boolean legacyMode                    = false;
	public static String parentGroupName                = "家长组";
	public static String studentGroupName               = "学生组";
	/**
	 * Resolved once at class load from the external storage directory; BASE_DIR holds the same
	 * path.
	 */
	public static final String ROOT_DIR                 = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String BASE_DIR                 = ROOT_DIR;
	public static final String CAMERA_PATH              = "/unxin/camera/";
	public static final String COMPRESS_PATH            = "/unxin/compress/";

	public String token;
	public String host;
	public Boolean loggedIn             = false;
	public boolean closeOnCustomerPage  = false;

	/**
	 * Group-type codes returned by getGroupTypeOf: student "1", parent "2", anything else "3"; the
	 * setters can replace them.
	 */
	private String studentGroupType     = "1";
	private String parentGroupType      = "2";
	private String defaultGroupType     = "3";
	private SharedPreferences prefs;

    public static AppConfig getInstance() {
        return instance;
    }

	/**
	 * Matches by suffix, checking the parent name first: text "三年级家长组" yields the parent type ("2"
	 * by default), text ending in 学生组 yields "1", and any other text yields "3"; n and its text
	 * must be non-null.
	 */
	public String getGroupTypeOf(Node n) {
		if (n.getText().endsWith(parentGroupName)) {
			return AppConfig.getInstance().getParentGroupType();
		} else if (n.getText().endsWith(studentGroupName)) {
			return AppConfig.getInstance().getStudentGroupType();
		} else {
			return AppConfig.getInstance().getDefaultGroupType();
		}
	}

	public void setStudentGroupType(String type) { this.studentGroupType = type; }

	public String getStudentGroupType() { return this.studentGroupType; }

	public void setParentGroupType(String type) { this.parentGroupType = type; }

	public String getParentGroupType() { return this.parentGroupType; }

	public void setDefaultGroupType(String type) { this.defaultGroupType = type; }

	public String getDefaultGroupType() { return this.defaultGroupType; }

	public void setToken(String token) { this.token = token; }

	public String getServerAddress() { return serverHost + ":" + httpPort; }

	public void setHost(String host) { this.host = host; }

	// 为空时从注册配置中读取下载地址
	public String getDownloadUrl() {
		// The fetched value is kept in the static field, so the registration lookup runs again
		// only while the address is still null or empty.
		if(downloadUrl == null || "".equals(downloadUrl)){
			downloadUrl = RegisterManager.getInstance().getServerInfo(UxinApplication.getContext()).getDownload_url();
		}
		return downloadUrl;
	}
	/**
	 * Encrypts with StringCipher in mode 1 under a fixed key; any exception is printed and the
	 * empty string is returned instead of cipher text.
	 */
	public String encrypt(String plainData) {
		String cipherText = "";
		try {
			StringCipher cipher = new StringCipher();
			cipher.setKey("PLACEHOLDER_KEY_24_CHARS");
			cipher.setMode(1);
			cipher.setPlainText(plainData);
			cipherText = cipher.getResult();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return cipherText;
	}

	/** The signed-in user's type, null when nobody is signed in. */
	public String getUserType() {
		User user = AccountHelper.getUser(UxinApplication.getContext());
		return user == null ? null : user.getType();
	}

	/** Where audio and other message files are served from: the domain's download address. */
	public String getFileServerUrl() { return getDownloadUrl(); }

	/**
	 * Same format as getServerAddress, but built from backupServerHost.
	 */
	public String getBackupServerAddress() { return backupServerHost + ":" + httpPort; }
}
