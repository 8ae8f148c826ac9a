/*
 * Starts DeleteFileService with an explicit intent whenever a broadcast reaches it. The intent's
 * action is not checked, so every broadcast routed here has the same effect.
 */
package com.example.myapplication2.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.example.myapplication2.service.DeleteFileService;

public class BootCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // 启动服务
        Intent serviceIntent = new Intent(context, DeleteFileService.class);
        context.startService(serviceIntent);
    }
}
