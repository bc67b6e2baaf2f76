/*
 * Stores and reads small push-service settings. String values live as one JSON object in the
 * private file serviceData.temp, which getServiceValue and putServiceValue read and rewrite whole.
 * Boolean flags and the last GPS time sit in the App_Info shared preferences. isMainPushProcess
 * combines Consts.PNBean with the stored ismain value, and the remaining helpers validate names
 * and read static int fields by reflection.
 */
package com.syvodor.push.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push 自定义容器
 * 	1.@getServiceValue()  获得保存的数据
 * 	2.@putServiceValue() 保存数据到容器
 * 	3.@isGpsUpdatedWithinDay()  GPS更新时间判断
 * 	4.@isValidName() 验证名称格式
 * 	5.@isMainPushProcess() 是否主要Push Service进程
 * 	6.@getAppFlag() 读开关
 * 	7.@setAppFlag() 保存开关
 * @##通过反射获得静态 int值 
 */
public final class PushUtil {
    /**
     * 通过反射获得静态 int值
     */
    public static int getStaticInt(String className, String name) {
        try {
            Class<?> cls = Class.forName(className);
            Field field = cls.getDeclaredField(name);
            // The field is static, so the object passed to getInt is ignored. Any failure, such as
            // an unknown class or field or a non-int type, ends in a return of 0.
            return field.getInt("");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return 0;
    }

    /**
     * 获得Service节点值
     */
    public static String getServiceValue(Context context, final String key) {
        final String content = new FileContentReader(context, "serviceData.temp").readContent();
        Logger.info("Log", "Tool--------143--------->" + content);
        // An empty file, a missing file and the literal text null all mean no stored data.
        if (content == null || content.equals("null") || content.length() <= 0) {
            return null;
        }
        try {
            final JSONObject jsonObject = new JSONObject(content);
            // Absent keys and JSON null values both map to null; other values come back as
            // strings.
            return jsonObject.isNull(key) ? null : jsonObject.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 保存数据到Service,Service存取到容器
     */
    public static void putServiceValue(Context context, final String key, final String value) {
        final String content = new FileContentReader(context, "serviceData.temp").readContent();
        JSONObject jsonObject;
        if (content == null) {
            jsonObject = new JSONObject();
        } else {
            try {
                // Unparseable content, including an empty file, starts a fresh object, so the next
                // write replaces the old text entirely.
                jsonObject = new JSONObject(content);
            } catch (JSONException e) {
                jsonObject = new JSONObject();
            }
        }

        try {
            // Both arguments null empties the file. A null value with a key removes only that key;
            // for example, key ismain with value null drops it and keeps the rest.
            if (value == null && key == null) {
                new FileContentWriter(context, "serviceData.temp", false).writeContent("");
                return;
            }
            if (value == null) {
                jsonObject.remove(key);
            } else {
                jsonObject.put(key, value);
            }
            String jsonContent = jsonObject.toString();
            new FileContentWriter(context, "serviceData.temp", false).writeContent(jsonContent);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存开关
     */
    public static void setAppFlag(Context context, String flagName, boolean flag) {
        SharedPreferences shared = context.getSharedPreferences("App_Info", Context.MODE_PRIVATE);
        Editor editor = shared.edit();
        editor.putBoolean(flagName, flag);
        editor.commit();
    }

    /**
     * 读开关
     */
    public final static boolean getAppFlag(Context context, String flagName) {
        SharedPreferences shared = context.getSharedPreferences("App_Info", Context.MODE_PRIVATE);
        // Flags that were never set read as false.
        return shared.getBoolean(flagName, false);
    }

    /**
     * 是否主要Push Service进程
     */
    public final static boolean isMainPushProcess(Context context) {
        // Consts.PNBean, when set, decides alone. Otherwise the file must be non-empty and ismain
        // must equal exactly "1".
        if (Consts.PNBean != null) {
            return Consts.PNBean.isMain();
        } else {
            String pushData = new FileContentReader(context, "serviceData.temp").readContent();
            String ismain_Push = getServiceValue(context, "ismain");
            if (pushData == null || pushData.equals("null") || pushData.length() <= 0) {
                return false;
            } else {
                if (ismain_Push == null) {
                    return false;
                } else if (!ismain_Push.equals("1")) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * 验证名称格式
     */
    public static boolean isValidName(String name) {
        // Allows CJK ideographs, digits, ASCII letters, underscore and hyphen in any count, so the
        // empty string also matches.
        Pattern pattern = Pattern.compile("^[\u4e00-\u9fa50-9a-zA-Z_-]{0,}$");
        Matcher matcher = pattern.matcher(name);
        return matcher.matches();
    }

    /**
     * GPS更新时间判断
     * 距上次更新未超过一天时返回true
     */
    public static boolean isGpsUpdatedWithinDay(Context context) {
        SharedPreferences shared = context.getSharedPreferences("App_Info", Context.MODE_PRIVATE);
        long oldGpsTime = shared.getLong(Consts.UPDATE_GPS_TIME, 0);
        // One day is 86,400,000 ms, and the bound is included. With no stored time, oldGpsTime is
        // 0, and the gap since 1970 makes this false.
        return (System.currentTimeMillis() - oldGpsTime) <= 24 * 60 * 60 * 1000;
    }
}
