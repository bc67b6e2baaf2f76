/*
 * Holds the push SDK's shared settings: fixed keys and codes for intents and messages, plus
 * mutable public static flags that other classes read and write as process-wide state. It also
 * builds the receiver action key from the app's appkey metadata on first use. It picks a connect
 * server at random from a private list that the static initializer fills once.
 */
package com.syvodor.push.tool;

import android.content.Context;

import com.syvodor.push.bean.PackageNanmeBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 存储常量的类
 */
public class Consts {
	public static String MAIN_RECEIVER_SERVICE_INFO = "com.syvodor.push.MAINCLIENT";
	public static String ASSISTANT_RECEIVER_SERVICE_INFO = "com.syvodor.push.ASSISTANTCLIENT";
	/**
	 * Cached by getACTION_RECEIVER_KEY; while it is null or empty the key is rebuilt on the next
	 * call.
	 */
	private static String receiverKey;
	public static final String ACTION_RECEIVER_VERSION = "ACTION_RECEIVER_VERSION";
	public static final String CLIENT_DEVICE_ID = "CLIENT_DEVICE_ID";
	public static final String MESSAGE_KEY_SETTAGS = "MESSAGE_KEY_SETTAGS";
	public static final String MESSAGE_KEY_SETALIAS = "MESSAGE_KEY_SETALIAS";
	public static final String MESSAGE_KEY_CONNECT = "MESSAGE_KEY_CONNECT";
	public static final String MESSAGE_KEY_LOGIN = "MESSAGE_KEY_LOGIN";
	public static final String MESSAGE_KEY_LGOUT = "MESSAGE_KEY_LGOUT";
	public static final String MESSAGE_KEY_PUSHSTATECHANGED = "MESSAGE_KEY_PUSHSTATECHANGED";
	public static final String MESSAGE_KEY_CUSTOM = "MESSAGE_KEY_CUSTOM";
	public static final String ACTION_GPS_UPDATE = "ACTION_GPS_UPDATE";

	public static PackageNanmeBean PNBean = null;
	public static boolean IS_SEND_PUSH = false;// 是否启动了服务 默认false
	public static boolean IS_RECONNECTING = true;// 服务断开后是否重连 默认true

	public static String ACTION_SET_TAGS = "ACTION_SET_TAGS";
	public static String ACTION_REMOVE_TAGS = "ACTION_REMOVE_TAGS";
	public static final String USERID_MESSAGE = "USERID_MESSAGE";
	public static final String ACTION_CLEARALAIS = "";
	public static final int MESSAGE_TYPE_NOTIFICATION = 1;
	public static final int MESSAGE_TYPE_PRIVATE = 2;
	public static final int MESSAGE_TYPE_CUSTOM = 3;
	public static final int SETALIAS_FLAG = 3;
	public static final int EXIT_FLAG = 2;
	public static final int REMOVE_FLAG = 1;
	public static final int CLEARALIAS_FLAG = 4;
	public static final int SET_TAGS = 5;
	public static final int REMOVE_TAGS = 6;
	/**
	 * Written by PushManager.setLogDisplay.
	 */
	public static boolean IS_SHOW_LOG = true;
	public static boolean IS_LOGIN_SUCCESS = false;
	public static String UPLOAD_URL;
	public static String MESSAGE_BACK_FLAG = "MESSAGE_BACK_FLAG";
	public static String MESSAGE_KEY_NOTIFICATION = "MESSAGE_KEY_NOTIFICATION";
	public static final int NOTIFICATION_TYPE_JUSTSHOW = 1;// 只显示通知
	public static final int NOTIFICATION_TYPE_CONNECTNET = 2;// 通知后连网
	public static final int NOTIFICATION_TYPE_CONNECTACTIVITY = 3;// 通知后连接到Action的内容
	public static final int NOTIFICATION_TYPE_DOWNLOAD = 4;// 通知后下载
	public static final int NOTIFICATION_TYPE_ACTIVATION = 5;// 直接激活运行
	public static final int RINGING_TYPE_SHAKEANDRING = 1;// 振动加声音
	public static final int RINGING_TYPE_RING = 2;// 声音
	public static final int RINGING_TYPE_SHAKE = 3;// 振动
	public static final int RINGING_NO = 4;// 都没有
	/**
	 * Written by PushManager.isShowNotificationMessage.
	 */
	public static boolean IS_SHOW_NOTIFICATION_LOG = false;
	public static final int PUSH_CONNECTSTATE_CONNECTING = 1;// 正在连接
	public static final int PUSH_CONNECTSTATE_DISCONNECT = 2;// 没连接

	public static String NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
	public static String NOTIFICATION_CONTENT = "NOTIFICATION_CONTENT";
	public static String ACTION_NOTIFICATION_OPENED = "com.zypush.android.intent.NOTIFICATION_OPENED";// 通知点击时会收到这个广播
	public static final int RESULT_Y = 1;
	public static final int RESULT_N = 0;
	public static boolean isFirstRun = false;// 是否初次运行PushService
	public static final String UPDATE_GPS_TIME = "UPDATE_GPS_TIME";
	public static boolean UPLOADING_GPS_STATE = false;// 上传GPS点的状态

	/**
	 * Set by PushManager.connect: true for the one-argument form, the caller's value for the
	 * two-argument form.
	 */
	public static boolean isReAutoConnect = true;// 断开连接时是否重新连接

	/**
	 * Private and filled only by the static initializer below, so getConnectServer sees exactly
	 * the entries added there.
	 */
	private static List<String> connectServers = new ArrayList<String>();// 连接Servers

	/**
	 * Appends the appkey metadata of the application context to a fixed prefix once, then returns
	 * the cached string; later calls reuse it even if a different context is passed.
	 */
	public static String getACTION_RECEIVER_KEY(Context context) {
		if (receiverKey == null || receiverKey.length() <= 0) {
			receiverKey = "com.syvodor.push.message.";
			receiverKey = receiverKey + Tool.getMetaDataByKey(
					context.getApplicationContext(), "appkey");
		}
		return receiverKey;
	}

	/**
	 * A new Random is made on each call; with the single entry added below the result is always
	 * that entry, and an empty list would make nextInt(0) throw IllegalArgumentException.
	 */
	public static String getConnectServer() {
		Random rd = new Random();
		int server = rd.nextInt(connectServers.size());
		return connectServers.get(server);
	}

	/**
	 * Three distinct version status codes, followed by this SDK's own numeric and display version.
	 */
	public static final int  VERSION_LATEST = 10000;  // 最新版本
	public static final int  VERSION_OLD_PERMIT = 10001; // 版本老，但是可以服务
	public static final int  VERSION_OLD_REFUSE= 10002;  // 版本老，不可以服务
	public static final int  VERSION_CODE = 11; // 当前版本
	public static final String VERSION_NAME = "2.2.0"; // 当前版本
	static {
	   // Runs once when the class is first loaded, so the server list and the upload address are
	   // set before any static method here is used.
	   connectServers.add("http://test.pushserver.example:225/push/");
	   UPLOAD_URL="http://developer.pushvendor.example/push/saveDataNoImage";
	}

}
