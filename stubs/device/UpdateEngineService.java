/*
 * Device stand-in for the A/B update engine ("android.os.UpdateEngineService"), which Robolectric
 * lacks. Tests and runs register it with ShadowServiceManager.addBinderService. applyPayload works
 * on its own daemon thread, as the device's engine answers from a binder thread: it reads the
 * payload's byte range from the package file, reporting DOWNLOADING progress, then reports success
 * and UPDATED_NEED_REBOOT, or an error code when the range cannot be read or does not start with
 * the payload magic "CrAU".
 */
package device;

import android.os.IUpdateEngine;
import android.os.IUpdateEngineCallback;
import android.os.ParcelFileDescriptor;
import android.os.UpdateEngine;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public class UpdateEngineService extends IUpdateEngine.Stub {
    private static final String TAG = "UpdateEngineService";

    public volatile IUpdateEngineCallback callback;
    /** What the last applyPayload call was given, or null before one. */
    public volatile String url;
    public volatile long offset;
    public volatile long size;
    public volatile String[] headers;
    /** The thread of the last applyPayload call. */
    public volatile Thread worker;

    @Override
    public boolean bind(IUpdateEngineCallback callback) {
        this.callback = callback;
        return true;
    }

    @Override
    public boolean unbind(IUpdateEngineCallback callback) {
        if (this.callback == callback) {
            this.callback = null;
        }
        return true;
    }

    @Override
    public void applyPayload(final String url, final long offset, final long size, final String[] headers) {
        this.url = url;
        this.offset = offset;
        this.size = size;
        this.headers = headers;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // Only reads the range and checks the magic; no partition is written and the
                // payload's signature and hashes are never checked, unlike the device's engine.
                int errorCode = apply(url, offset, size);
                complete(errorCode);
                if (errorCode == UpdateEngine.ErrorCodeConstants.SUCCESS) {
                    status(UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT, 1f);
                }
            }
        }, TAG);
        worker.setDaemon(true);
        worker.start();
    }

    private int apply(String url, long offset, long size) {
        if (url == null || !url.startsWith("file://")) {
            return UpdateEngine.ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR;
        }
        File file = new File(url.substring("file://".length()));
        if (!file.isFile() || offset < 0 || size < 4 || offset + size > file.length()) {
            return UpdateEngine.ErrorCodeConstants.PAYLOAD_SIZE_MISMATCH_ERROR;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(offset);
            byte[] magic = new byte[4];
            raf.readFully(magic);
            if (!"CrAU".equals(new String(magic, StandardCharsets.US_ASCII))) {
                return UpdateEngine.ErrorCodeConstants.DOWNLOAD_PAYLOAD_VERIFICATION_ERROR;
            }
            raf.seek(offset);
            byte[] buffer = new byte[(int) Math.min(size, 64 * 1024)];
            long done = 0;
            while (done < size) {
                int count = (int) Math.min(buffer.length, size - done);
                raf.readFully(buffer, 0, count);
                done += count;
                status(UpdateEngine.UpdateStatusConstants.DOWNLOADING, (float) done / size);
            }
            return UpdateEngine.ErrorCodeConstants.SUCCESS;
        } catch (IOException e) {
            Log.e(TAG, "payload read failed", e);
            return UpdateEngine.ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR;
        }
    }

    // As the binder layer does for a one-way call, an exception thrown by the callback is logged
    // and does not reach the engine.
    private void status(int status, float percent) {
        IUpdateEngineCallback target = callback;
        if (target == null) {
            return;
        }
        try {
            target.onStatusUpdate(status, percent);
        } catch (Exception e) {
            Log.w(TAG, "onStatusUpdate threw", e);
        }
    }

    private void complete(int errorCode) {
        IUpdateEngineCallback target = callback;
        if (target == null) {
            return;
        }
        try {
            target.onPayloadApplicationComplete(errorCode);
        } catch (Exception e) {
            Log.w(TAG, "onPayloadApplicationComplete threw", e);
        }
    }

    /**
     * Ignores its arguments and never reports through the callback, where the device's engine
     * applies the payload from the descriptor.
     */
    @Override
    public void applyPayloadFd(ParcelFileDescriptor pfd, long offset, long size, String[] headers) {
    }

    @Override
    public void suspend() {
    }

    @Override
    public void resume() {
    }

    /**
     * Does nothing, so a running applyPayload thread keeps going; the device's engine stops the
     * update.
     */
    @Override
    public void cancel() {
    }

    @Override
    public void resetStatus() {
    }

    @Override
    public void setShouldSwitchSlotOnReboot(String metadataFilename) {
    }

    @Override
    public void resetShouldSwitchSlotOnReboot() {
    }

    @Override
    public boolean verifyPayloadApplicable(String metadataFilename) {
        return false;
    }

    @Override
    public long allocateSpaceForPayload(String metadataFilename, String[] headerKeyValuePairs) {
        return 0;
    }

    /**
     * The callback is never called here, while the device's engine reports the cleanup result to
     * it.
     */
    @Override
    public void cleanupSuccessfulUpdate(IUpdateEngineCallback callback) {
    }
}
