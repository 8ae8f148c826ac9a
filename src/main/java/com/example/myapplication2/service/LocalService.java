/*
 * Runs the local update steps one at a time on a background thread, driven by integer codes given
 * to ServiceMessageHandler. Codes 1 (copy) and 2 (extract) arrive from TypeReceiver through
 * onStartCommand, and code 4 (install) comes from MainActivity's dialog. The runnables receive
 * this same handler, and codes 11100, 11101 and 11103 read an int named result from the message
 * data. A success broadcasts START_INSTALL, which MainActivity turns into the install prompt. The
 * package path comes from MainActivity's preferences, and progress goes to its static statusText.
 */
package com.example.myapplication2.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import androidx.savedstate.d_2;

import com.example.myapplication2.MainActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.localupdate.AbInstallRunnable;
import app.localupdate.CopyRunnable;
import app.localupdate.InstallRunnable;
import app.localupdate.UnzipLocalPackageRunnable;

public class LocalService extends Service {

    // Binder given to clients.
    public final IBinder binder = new LocalBinder();
    /**
     * A single thread, so copy, extract and install tasks run one after another in submission
     * order; it is created in onCreate and shut down in onDestroy.
     */
    public ExecutorService executor;
    /**
     * Static and reassigned on every onCreate. The activity's install prompt calls it directly.
     */
    public static ServiceMessageHandler messageHandler;
    public Context context;
    public Intent installIntent;
    /** 唤醒锁 */
    public PowerManager.WakeLock wakeLock = null;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class LocalBinder extends Binder {
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Stored statically so that MainActivity's dialog can reach it without using the binder.
        messageHandler = new ServiceMessageHandler();
        context = getApplicationContext();
        executor = Executors.newSingleThreadExecutor();
        Log.e("LocalService", "onCreate");

    }

    /**
     * Hands TypeReceiver's message to this service's handler, so it never reaches a handler that
     * is missing or left by a destroyed service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = new Message();
        // A missing extra gives 0, which falls to the default case. START_NOT_STICKY keeps the
        // system from restarting the service after it is killed.
        msg.what = intent.getIntExtra("what", 0);
        messageHandler.handleMessage(msg);
        return START_NOT_STICKY;
    }

    // 提交任务的方法
    public static void submitTask(LocalService service, Runnable task) {
        // A task submitted after onDestroy has shut the executor down is dropped without any
        // error.
        if (service.executor != null && !service.executor.isTerminated() && !service.executor.isShutdown()) {
            Log.d("LocalService", "the executor is not shut down. do it!");
            service.executor.execute(task);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (executor != null) {
            executor.shutdown();
            Log.e("TAG","onDestroy");
        }
    }

    public class ServiceMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            SharedPreferences settings = getSharedPreferences("local_update_data", Context.MODE_PRIVATE);
            // Read again for every message; it is "" when no path was ever saved or a null path
            // removed the key.
            String packagePath = settings.getString("packagePath", "");

            switch (msg.what) {
                case 1:
                    MainActivity.statusText.setText("Copying installation package");
                    // Execute this method in a separate thread using the executor
                    submitTask(LocalService.this, new CopyRunnable(context, packagePath,messageHandler));
                    break;
                case 2:
                    MainActivity.statusText.setText("Extracting installation package");

                    Runnable unzipPackage = new UnzipLocalPackageRunnable(context,messageHandler, packagePath,0);
                    submitTask(LocalService.this, unzipPackage);
                    break;
                case 4:
                    MainActivity.statusText.setText("Installing");
                    Runnable installRun;
                    // When d_2.h() is true, AbInstallRunnable runs and is given packagePath;
                    // otherwise InstallRunnable runs without the path.
                    if (d_2.h()) {
                        installRun = new AbInstallRunnable(context,messageHandler, packagePath);
                    }else {
                        installRun = new InstallRunnable(context, messageHandler);
                    }
                    submitTask(LocalService.this, installRun);
                    break;
                case 11103: // 解压及校验结束
                    // The lock is taken only if none is held, and it is released at the end of
                    // this case whatever the result.
                    if(wakeLock == null){
                        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                        //新建一个部分唤醒锁，保持CPU运行
                        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "LocalService");
                        wakeLock.acquire();}
                        // For codes 11103 and 11100, result 0 means success; any other value shows
                        // failure and sends no install prompt.
                        if(msg.getData().getInt("result")==0){
                            MainActivity.statusText.setText("Decompression and verification succeeded");
                            installIntent = new Intent("com.example.localUpdate.START_INSTALL");
                            sendBroadcast(installIntent);
                        }else{
                            MainActivity.statusText.setText("Decompression and verification failed\uff01");
                        }
                        // Always cleanup wakelock
                        if (wakeLock != null) {
                            wakeLock.release();
                            wakeLock = null;
                        }
                    break;
                case 11100: // 校验结束
                    if(msg.getData().getInt("result")==0){
                        MainActivity.statusText.setText("Verification successful");
                        installIntent = new Intent("com.example.localUpdate.START_INSTALL");
                        sendBroadcast(installIntent);
                    }else{
                        MainActivity.statusText.setText("Verification failed");
                    }
                    break;
                case 11101: // 复制结束
                    // Here success is result 1, the opposite of codes 11100 and 11103. Because
                    // getInt returns 0 for a missing key, a message without result counts as a
                    // failed copy here but as a success there.
                    if (msg.getData().getInt("result") == 1) {
                        // 发送启动广播
                        installIntent = new Intent("com.example.localUpdate.START_INSTALL");
                        sendBroadcast(installIntent);
                    } else {
                        MainActivity.statusText.setText("Copy failed\uff01");
                    }
                default:
                    break;
            }
        }
    }
}
