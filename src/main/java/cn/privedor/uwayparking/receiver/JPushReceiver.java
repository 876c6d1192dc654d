/*
 * Handles JPush broadcasts by comparing the intent action. Custom messages become a row with
 * title, content and local receive time, inserted through the content resolver into the message
 * table. Opening a notification launches MainActivity. Registration-ID broadcasts are ignored,
 * plain notification arrivals are only printed, and any other action is logged.
 */
package cn.privedor.uwayparking.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import cn.jpush.android.api.JPushInterface;
import cn.privedor.uwayparking.activity.MainActivity;
import cn.privedor.uwayparking.database.MessageTable;
import cn.privedor.uwayparking.provider.MyContentProvider;

/**
 * JPush Receiver
 */
public class JPushReceiver extends BroadcastReceiver {

    static final String TAG = "JPushReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Extras are read only in the custom-message branch, so the other actions never touch the
        // bundle.
        Bundle bundle = intent.getExtras();
        Log.d(TAG, "onReceive - " + intent.getAction());

        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            //注册ID广播不做处理
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            System.out.println("收到了自定义消息。消息内容是：" + bundle.getString(JPushInterface.EXTRA_MESSAGE));
            ContentValues contentValues = new ContentValues();
            contentValues.put(MessageTable.TITLE, bundle.getString(JPushInterface.EXTRA_TITLE));
            contentValues.put(MessageTable.CONTENT, bundle.getString(JPushInterface.EXTRA_MESSAGE));
            // The receive time uses the device's default time zone, formatted as year-month-day
            // and 24-hour time.
            contentValues.put(MessageTable.TIME, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            // The insert URI is built from the provider authority string plus the table name.
            context.getContentResolver().insert(MyContentProvider.getUri("content://cn.privedor.uwayparking.provider.MyContentProvider", MessageTable.TABLE_NAME), contentValues);
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            System.out.println("收到了通知");
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            System.out.println("用户点击打开了通知");
            Intent i = new Intent(context, MainActivity.class);  //自定义打开的界面
            // A receiver's context is not an activity, so NEW_TASK is needed to start one from
            // here.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else {
            Log.d(TAG, "Unhandled intent - " + intent.getAction());
        }
    }
}
