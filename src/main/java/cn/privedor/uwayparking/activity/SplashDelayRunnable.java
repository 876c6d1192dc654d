/*
 * Decides where the splash leads: the "shown" flag in the "intro" preferences picks the intro
 * screen on the first run and the main screen afterwards.
 */
package cn.privedor.uwayparking.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * 欢迎页结束：首次运行打开引导页，否则打开主界面，并关闭欢迎页
 */
public class SplashDelayRunnable implements Runnable {
    private final Activity activity;

    public SplashDelayRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        SharedPreferences preferences = activity.getSharedPreferences("intro", Context.MODE_PRIVATE);
        boolean firstRun = !preferences.getBoolean("shown", false);
        // The flag is written before the next screen starts, so the intro opens only once even if
        // the user leaves it early; finish keeps Back from returning to the splash.
        preferences.edit().putBoolean("shown", true).apply();
        activity.startActivity(new Intent(activity, firstRun ? FirstIntroActivity.class : MainActivity.class));
        activity.finish();
    }
}
