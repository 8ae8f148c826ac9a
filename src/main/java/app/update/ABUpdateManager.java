package app.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;
import android.util.Log;
import android.widget.Toast;

import com.example.myapplication2.MainActivity;

import java.text.DecimalFormat;

public class ABUpdateManager {

    public UpdateEngine engine = new UpdateEngine();

    /**
     * 升级状态回调
     */
    public UpdateEngineCallback engineCallback = new UpdateEngineCallback() {
        /**
         * @param status 升级的状态
         * @param percent 升级的进度，0~1之间
         */
        @Override
        public void onStatusUpdate(int status, float percent) {
            Log.d("ABUpdateManager", "onStatusUpdate  status: " + status);
            switch (status) {
                // On this status only a message is shown; nothing here restarts the device. Other
                // statuses apart from DOWNLOADING are only logged.
                case UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT:
                    rebootNow();
                    break;

                case UpdateEngine.UpdateStatusConstants.DOWNLOADING:
                    // The "#" pattern drops decimals and rounds, so percent = 0.456 gives 45.6 and
                    // shows "46%".
                    DecimalFormat df = new DecimalFormat("#");
                    String progress = df.format(percent * 100);
                    // Callbacks come on a binder thread; the view is set on the main thread.
                    new Handler(Looper.getMainLooper()).post(() -> MainActivity.statusText.setText(progress+"%"));
                    Log.d("ABUpdateManager", "update progress: " + progress);
                    break;

            }
        }

        /**
         * @param errorCode 升级失败的错误码，在UpdateEngine.ErrorCodeConstants中定义
         */
        @Override
        public void onPayloadApplicationComplete(int errorCode) {
            Log.d("ABUpdateManager", "onPayloadApplicationComplete errorCode=" + errorCode);
            // On success the status text is left unchanged and keeps the last progress value.
            if (errorCode == UpdateEngine.ErrorCodeConstants.SUCCESS) {
                Log.d("ABUpdateManager", "UPDATE SUCCESS!");
            } else {
                new Handler(Looper.getMainLooper()).post(() -> MainActivity.statusText.setText("Update failed"));
            }
        }
    };
    public Context context;

    /**
     * This context is used only for the Toast in rebootNow.
     */
    public ABUpdateManager(Context context) {
        this.context = context;
    }

    private void rebootNow() {
        Log.e("ABUpdateManager", "rebootNow");
        // The Toast and the text are shown on the main thread, so the callback thread returns.
        new Handler(Looper.getMainLooper()).post(() -> {
            Toast.makeText(context, "After the update is completed, please restart the phone for system upgrade", Toast.LENGTH_SHORT).show();
            MainActivity.statusText.setText("After the update is completed, please restart the phone for system upgrade");
        });
    }


}
