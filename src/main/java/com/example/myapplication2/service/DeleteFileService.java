/*
 * A one-shot service that empties the local update directory and then stops. Each direct child is
 * deleted, along with everything beneath it.
 */
package com.example.myapplication2.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.File;

import app.update.FileManager;

/**
 * Started at boot by BootCompleteReceiver. Deletes what an update left in the local update
 * directory, then stops itself.
 */
public class DeleteFileService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // listFiles gives null when the directory is missing or unreadable, so that case deletes
        // nothing; an empty directory gives an empty array.
        File[] files = FileManager.getLocalUpdateDir(this).listFiles();
        if (files != null) {
            for (File file : files) {
                FileManager.deleteRecursively(file);
            }
        }
        Log.d("DeleteFileService", "local update files deleted");
        // Passing startId stops the service only if no later start request has arrived.
        stopSelf(startId);
        // If killed, the service is not restarted.
        return START_NOT_STICKY;
    }
}
