/*
 * Device stand-in for the recovery system service ("recovery"), which Robolectric lacks. Tests and
 * runs register it with ShadowServiceManager.addBinderService. It keeps the bootloader command it
 * is given, as the device writes it to the bootloader control block.
 */
package device;

import android.content.IntentSender;
import android.os.IRecoverySystem;
import android.os.IRecoverySystemProgressListener;

public class RecoveryService extends IRecoverySystem.Stub {
    /** The command last written by setupBcb, or null. */
    public volatile String bootloaderCommand;

    @Override
    public boolean setupBcb(String command) {
        bootloaderCommand = command;
        return true;
    }

    @Override
    public boolean clearBcb() {
        bootloaderCommand = null;
        return true;
    }

    @Override
    public boolean allocateSpaceForUpdate(String packageFilePath) {
        return false;
    }

    @Override
    public boolean uncrypt(String packageFile, IRecoverySystemProgressListener listener) {
        return false;
    }

    @Override
    public void rebootRecoveryWithCommand(String command) {
        // Only records the command; the device's service also writes it to the bootloader control
        // block and reboots into recovery, which never happens here.
        bootloaderCommand = command;
    }

    @Override
    public boolean requestLskf(String packageName, IntentSender sender) {
        return false;
    }

    @Override
    public boolean clearLskf(String packageName) {
        return false;
    }

    @Override
    public boolean isLskfCaptured(String packageName) {
        return false;
    }

    @Override
    public int rebootWithLskfAssumeSlotSwitch(String packageName, String reason) {
        return 0;
    }

    @Override
    public int rebootWithLskf(String packageName, String reason, boolean slotSwitch) {
        return 0;
    }
}
