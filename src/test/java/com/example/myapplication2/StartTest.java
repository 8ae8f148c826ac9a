/*
 * Opens the app as a launcher would. It asks the package manager for the single MAIN/LAUNCHER
 * activity of the app's package, loads that class by name and builds it with the launch intent.
 * Robolectric creates no service on a bind, so the test creates LocalService from the bind's
 * recorded intent. It then checks the static handler, the registered install receiver, and the
 * button and title text, and prints the screen's four views.
 */
package com.example.myapplication2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.TextView;

import com.example.myapplication2.service.LocalService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The README's start: the launcher activity from the manifest opens its screen in the
 * host, with LocalService created as Android does on bind.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    @SuppressWarnings("unchecked")
    public void launcherOpensItsScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The query resolves from the manifest, so exactly one launcher activity is required and a
        // second entry would fail here.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(1, found.size());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);

        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // This intent is the activity's bind, which Robolectric records among the started
        // services.
        Intent bound = shadowOf(app).getNextStartedService();
        Robolectric.buildService(LocalService.class, bound).create();
        assertNotNull(LocalService.messageHandler);
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof MainActivity.InstallPromptReceiver));

        Button button = activity.findViewById(R.id.open_file);
        TextView title = activity.findViewById(R.id.title2);
        TextView version = activity.findViewById(R.id.version);
        TextView state = activity.findViewById(R.id.state);
        assertEquals("Select package", button.getText().toString());
        assertEquals("Local Update", title.getText().toString());
        // version and state are only printed, never asserted.
        System.out.println("Screen of " + launcher.getName() + ":");
        System.out.println("  title2:    " + title.getText());
        System.out.println("  version:   " + version.getText());
        System.out.println("  open_file: [" + button.getText() + "]");
        System.out.println("  state:     " + state.getText());
    }
}
