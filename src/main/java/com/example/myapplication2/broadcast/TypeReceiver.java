/*
 * Maps MainActivity's isComponent extra to a LocalService code, 2 for "yes" and 1 for "no", and
 * starts LocalService with that code in the what extra.
 */
package com.example.myapplication2.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.example.myapplication2.service.LocalService;

public class TypeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, LocalService.class);
        String isComponent = intent.getStringExtra("isComponent");
        Message msg = new Message();
        // A missing or unexpected value leaves what at 0, which LocalService's handler ignores in
        // its default case.
        if("yes".equals(isComponent)){
            msg.what = 2;
        }else if("no".equals(isComponent)){
            msg.what = 1;
            Log.e("TypeReceiver","receive!");
        }
        // startService is asynchronous: LocalService.onStartCommand hands the message to the
        // messageHandler that its onCreate set.
        serviceIntent.putExtra("what", msg.what);
        // 启动服务
        context.startService(serviceIntent);

    }

}
