/*
 * Lets the user pick a local update package, turns the picked URI into a file path and starts the
 * update flow in LocalService. The path is saved as packagePath in the local_update_data
 * preferences. An explicit broadcast then tells TypeReceiver whether the path contains
 * "component", and TypeReceiver starts LocalService with the matching code. When LocalService
 * later broadcasts START_INSTALL, InstallPromptReceiver shows a dialog. Its Install button calls
 * LocalService's static handler with code 4, and its Cancel button deletes the copied zip through
 * this activity's handler.
 */
package com.example.myapplication2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.example.myapplication2.broadcast.TypeReceiver;
import com.example.myapplication2.service.LocalService;

import app.update.FileManager;
import util.ContentUriUtil;

import java.io.File;

public class MainActivity extends Activity {
    public Button openFileButton;
    @SuppressLint("HandlerLeak")
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 取消安装时删除已复制的升级包
            if (msg.what == 1) {
                new File(FileManager.getLocalUpdateDir(appContext) + File.separator + "localUpdate.zip").delete();
            }
        }
    };
    public Intent typeIntent;
    /**
     * Static so that LocalService's handler can write progress into it, which means onCreate must
     * have run before that handler gets any message.
     */
    public static TextView statusText;
    public Context appContext = null;
    public InstallPromptReceiver installReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        appContext = getApplicationContext();//获取上下文

        //找到按钮并设置其点击事件
        openFileButton = findViewById(R.id.open_file);
        statusText = findViewById(R.id.state);

        openFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //使用Intent启动系统文件选择器，请求码为1
                // 创建用于获取文件的Intent
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*"); // 允许选择所有类型的文件
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // 添加FLAG_GRANT_READ_URI_PERMISSION标志，以确保你的应用可以读取该URI
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    // Request code 1 is the one onActivityResult checks for.
                    startActivityForResult(Intent.createChooser(intent, "Please select the installation package"), 1);
                } catch (android.content.ActivityNotFoundException ex) {
                    // 如果没有应用可以处理该Intent，则抛出异常
                    ex.printStackTrace();
                    // 处理异常，比如给出提示或引导用户安装文件管理器
                    Toast.makeText(MainActivity.this, "Please install the file manager", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // 在onCreate中注册广播接收器
        installReceiver = new InstallPromptReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.localUpdate.START_INSTALL");
        // On Android 13 and later the export flag can be passed, and RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out; LocalService sends START_INSTALL from inside this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(installReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(installReceiver, filter);
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick gives RESULT_CANCELED and is ignored.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            //获取用户选择的文件的URI
            Uri uri = data.getData();
            if (uri != null) {
                //解析URI得到文件路径
                String path = null;
                if (DocumentsContract.isDocumentUri(this, uri)) {
                    if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                        // Ids look like "primary:Download/pkg.zip", which splits into "primary"
                        // and "Download/pkg.zip", so the path becomes the external storage root
                        // plus "/Download/pkg.zip". Ids on other volumes leave path null.
                        String[] split = DocumentsContract.getDocumentId(uri).split(":");
                        if ("primary".equalsIgnoreCase(split[0])) {
                            Log.e("ContentUriUtil", split[0]);
                            Log.e("ContentUriUtil", split[1]);
                            path = Environment.getExternalStorageDirectory() + "/" + split[1];
                        }
                    } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                        String documentId = DocumentsContract.getDocumentId(uri);
                        // Newer providers give "raw:" and a path, or "msf:" and a media store id.
                        if (documentId.startsWith("raw:")) {
                            // For "raw:/storage/emulated/0/Download/pkg.zip", dropping the
                            // four-character prefix leaves the absolute path.
                            path = documentId.substring(4);
                        } else if (documentId.startsWith("msf:")) {
                            path = ContentUriUtil.getDataColumn(this, MediaStore.Files.getContentUri("external"),
                                    "_id=?", new String[]{documentId.substring(4)});
                        } else {
                            Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                                    Long.valueOf(documentId));
                            path = ContentUriUtil.getDataColumn(this, contentUri, null, null);
                        }
                    } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                        // An id such as "image:7" splits into the type "image", which picks the
                        // table, and the row id "7", which fills the _id filter.
                        String[] split = DocumentsContract.getDocumentId(uri).split(":");
                        String type = split[0];
                        Uri contentUri = null;
                        if ("image".equals(type)) {
                            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        } else if ("video".equals(type)) {
                            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        } else if ("audio".equals(type)) {
                            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        } else {
                            // Other files, such as "document:5", are rows of the files table.
                            contentUri = MediaStore.Files.getContentUri("external");
                        }
                        path = ContentUriUtil.getDataColumn(this, contentUri, "_id=?", new String[]{split[1]});
                    }
                } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                    // For this authority the last path segment is taken as the path itself, with
                    // no query.
                    if ("com.google.android.apps.photos.content".equals(uri.getAuthority())) {
                        path = uri.getLastPathSegment();
                    } else {
                        path = ContentUriUtil.getDataColumn(this, uri, null, null);
                    }
                } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                    path = uri.getPath();
                }
                Log.e("filepath"," = "+ path);
                // The path is stored even when null, and SharedPreferences treats a null string as
                // removing the key, so LocalService then reads its default "".
                SharedPreferences settings = getSharedPreferences("local_update_data", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("packagePath", path);
                editor.apply();
                if (path != null) {
                    // 创建并发送广播，告知接收者是否为组件包
                    typeIntent = new Intent(this, TypeReceiver.class);
                    // This tests the whole path, so both "/sdcard/component_v2.zip" and a file
                    // inside a folder named "component" count. TypeReceiver maps "yes" to code 2
                    // (extract) and "no" to code 1 (copy).
                    if(path.contains("component")){
                        typeIntent.putExtra("isComponent", "yes");
                    }else{
                        typeIntent.putExtra("isComponent", "no");
                    }
                    sendBroadcast(typeIntent);
                }
            }
        }
    }

    /**
     * Turns LocalService's START_INSTALL broadcast into a confirmation dialog. It is an inner
     * class so the dialog can use MainActivity.this and the Cancel path can reach messageHandler.
     */
    public class InstallPromptReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
            dialog.setTitle("Installation options");
            dialog.setMessage("Do you want to install this local package?");
            // Back and outside taps cannot dismiss it, so the user must choose Install now or
            // Cancel.
            dialog.setCancelable(false);
            dialog.setPositiveButton("Install now", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Message msg = new Message();
                    msg.what = 4;
                    // Calling handleMessage directly runs code 4 at once on this thread rather
                    // than queuing it, so LocalService.onCreate must already have set the static
                    // handler.
                    LocalService.messageHandler.handleMessage(msg);
                }
            });
            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Message msg = new Message();
                    msg.what = 1;
                    // Code 1 goes to this activity's own handler, which deletes the copied
                    // package. In LocalService the same code starts a copy.
                    messageHandler.sendMessage(msg);
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the bindService in onStart and the receiver registration in onCreate.
        unbindService(serviceConnection);
        unregisterReceiver(installReceiver);
        Log.e("MainActivity","Destroy");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bind to LocalService.
        Intent intent = new Intent(this, LocalService.class);
        // BIND_AUTO_CREATE creates LocalService if it is not running, and its onCreate sets the
        // static handler that the dialog calls.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Both callbacks are empty and the binder is never used; the binding only creates the service
     * and keeps it running.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

}
