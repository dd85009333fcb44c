/*
 * Static entry points, each forwarding to the AdjustInfo singleton, FloatButton or the Real
 * helpers below; results of AdjustInfo's initialization lookups come back through the native call
 * method.
 */
package com.google.api;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * SDK入口类
 * 包含Adjust统计
 * 屏幕方向设置
 * 全屏无导航栏设置
 * 浮动按钮显示
 * 日志可配置输出
 * */
public class GoogleSDK {

    /**
     * 日志开关
     * **/
    public static boolean DEBUG = true;

     public static void initAdjust(Activity activity){
         // sandboxMode(false) selects the production environment; repeated calls are ignored by
         // initialize.
         AdjustInfo.Config config = new AdjustInfo.Config.Builder("YOUR_ADJUST_APP_TOKEN")
                 .sandboxMode(false)
                 .fbAppId("YOUR_FB_APP_ID")
                 .build();
         AdjustInfo.getInstance().initialize(activity, config);
     }

    public static void fetchInfo(Activity activity){
        // Not gated on initialization, but a fetch requested after initAdjust runs on the same
        // executor, so it starts only after SDK setup has finished.
        AdjustInfo.getInstance().fetchInfo(activity);
    }

    public static void trackAdjustEvent(String key, String jsonParameters){

        AdjustInfo.getInstance().trackEvent(key,jsonParameters);

    }

    /**
     * Unlike trackAdjustEvent, the READY check happens immediately on the caller's thread, so
     * parameters sent while still initializing are dropped with a warning.
     */
    public static void addGlobalSessionParameter(String jsonParameters){
        AdjustInfo.getInstance().addGlobalParameter(jsonParameters);
    }

    public static void configOri(Activity activity, int orientation) {
        configOriReal(activity,orientation);
    }

    public static void hideFloat() {
        FloatButton.removeView();
    }

    public static void configWindow(Activity activity) {
        configWindowReal(activity);
    }

    public static void showFloat(Activity activity) {
        // No reference needs keeping; the constructor attaches the view and hideFloat finds it
        // through the static reference.
        new FloatButton(activity);
    }

    /**
     * 仅在DEBUG模式下输出日志
     *
     * @param message 日志内容
     */
    public static void logDebug(String message) {
        if (DEBUG) {
            Log.d("GoogleSDK", message);
        }
    }

    /**
     * 设置屏幕方向
     * 仅接受传感器横屏、传感器竖屏和未指定
     *
     * **/
    public static void configOriReal(Activity activity, int orientation) {
        if (activity == null) {
            logDebug("configOri failed: activity cannot be null!");
            return;
        }
        String threadName = Thread.currentThread().getName();
        logDebug("[configOri]: flag = " + orientation + ",thread: " + threadName);
        // Any other value, such as SCREEN_ORIENTATION_LANDSCAPE, is only logged and the
        // orientation stays unchanged.
        if(orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        {
            activity.setRequestedOrientation(orientation);
        }else{
            logDebug("[configOri]: error args to set!");
        }
    }

    public static void configWindowReal(Activity activity) {
        //去除状态栏
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //保持屏幕常亮
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //去掉标题
        activity.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        //确保是全屏状态下
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    // 回调到原生层
    public static native void call(String data);

}
