/*
 * Runs MainActivity's package-picking flow under Robolectric. A test clicks the open-file button
 * and answers the chooser that was started for result with a Uri. settle() then idles the main
 * looper, passes every recorded service start to LocalService, waits on that service's executor
 * and idles again, so one pick() carries the whole chain through. Outcomes are read from the
 * local_update_data preferences, the latest broadcast to TypeReceiver, the copy in the files
 * directory, the status text and the latest dialog. A pick that is meant to copy needs battery()
 * first.
 */
package com.example.myapplication2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.DocumentsContract;
import android.widget.TextView;

import com.example.myapplication2.broadcast.TypeReceiver;
import com.example.myapplication2.service.LocalService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Pick a full package, copy it, ask to install, cancel. */
@RunWith(RobolectricTestRunner.class)
public class PickAndCopyTest {
    private Application app;
    private MainActivity activity;
    /**
     * The instance that settle() passes starts to. Setting it to null makes settle() build a new
     * one from the next started intent, as happens to a service created after the pick.
     */
    private LocalService service;
    private SharedPreferences prefs;

    /** Answers a "_data" column made of the queried path and selection arguments. */
    public static class DataProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{"/storage" + uri.getPath() + (args == null ? "" : "/" + args[0])});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        service = Robolectric.buildService(LocalService.class).create().get();
        // The activity's bind is not a start.
        shadowOf(app).clearStartedServices();
        prefs = app.getSharedPreferences("local_update_data", Context.MODE_PRIVATE);
    }

    private Intent clickAndGetChooser() {
        activity.openFileButton.performClick();
        // receiveResult later matches its answer to this intent to find the request code, so this
        // must be the intent that was just started. The assertion pins that code at 1.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        return started.intent;
    }

    /** Answers the chooser as the file manager would, then runs what that sets going. */
    private void pick(Uri uri) throws Exception {
        shadowOf(activity).receiveResult(clickAndGetChooser(), Activity.RESULT_OK, new Intent().setData(uri));
        settle();
    }

    private void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // As Android does: a start creates LocalService when none runs, then hands it the intent.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(LocalService.class, started).create().get();
            }
            service.onStartCommand(started, 0, 1);
        }
        // Queues an empty task and waits for it, so work the start put on the executor ahead of it
        // has finished, provided tasks run in order. The second idle then runs whatever that work
        // posted to the main thread, such as the status text and the dialog.
        service.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void battery(int level) {
        // A sticky broadcast stays in place, so any later registration for ACTION_BATTERY_CHANGED
        // receives this intent. Only EXTRA_LEVEL is set. Before the first call no battery intent
        // exists at all, which is the case lowBatteryFailsAndAbSkipsTheCopy starts from.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
    }

    private String lastTypeAnswer() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks the broadcasts newest first so the latest pick's answer wins, skipping broadcasts
        // that have no explicit component. null means no broadcast ever targeted TypeReceiver.
        for (int i = sent.size() - 1; i >= 0; i--) {
            ComponentName target = sent.get(i).getComponent();
            if (target != null && target.getClassName().equals(TypeReceiver.class.getName())) {
                return sent.get(i).getStringExtra("isComponent");
            }
        }
        return null;
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.state)).getText().toString();
    }

    private File packageFile(String name, byte[] bytes) throws Exception {
        File file = new File(app.getCacheDir(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void buttonOpensChooserOrAsksForFileManager() {
        Intent chooser = clickAndGetChooser();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, inner.getAction());
        assertEquals("*/*", inner.getType());

        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // nothing resolves. Nothing resolves the chooser here, so the second click takes the app's
        // toast path instead of recording a start.
        shadowOf(app).checkActivities(true);
        activity.openFileButton.performClick();
        assertEquals("Please install the file manager", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedUriBecomesStoredPathAndType() throws Exception {
        battery(80);
        File full = packageFile("full.zip", new byte[]{1, 2, 3});
        pick(Uri.fromFile(full));
        assertEquals(full.getPath(), prefs.getString("packagePath", null));
        // A file Uri keeps its own path. The TypeReceiver answer is "no" for it, against "yes" for
        // the /component/ path below.
        assertEquals("no", lastTypeAnswer());

        // With DataProvider under test.files, the app's _data lookup on the content Uri returns
        // "/storage" followed by the Uri's path.
        Robolectric.setupContentProvider(DataProvider.class, "test.files");
        pick(Uri.parse("content://test.files/component/p.zip"));
        assertEquals("/storage/component/p.zip", prefs.getString("packagePath", null));
        assertEquals("yes", lastTypeAnswer());
    }

    @Test
    public void documentProvidersPhotosAndCancel() throws Exception {
        battery(80);
        // Each authority needs an installed provider with the DocumentsContract.PROVIDER_INTERFACE
        // filter, because DocumentsContract.isDocumentUri checks for it.
        for (String authority : new String[]{"com.android.externalstorage.documents",
                "com.android.providers.downloads.documents", "com.android.providers.media.documents"}) {
            ProviderInfo info = new ProviderInfo();
            info.authority = authority;
            info.packageName = authority;
            info.name = authority + ".Provider";
            shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
            shadowOf(app.getPackageManager()).addIntentFilterForProvider(
                    new ComponentName(info.packageName, info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        }
        // Every "/storage/..." result comes from DataProvider. "/storage/public_downloads/42"
        // therefore means the lookup reached the downloads authority with /public_downloads and 42
        // in its path or first argument.
        Robolectric.setupContentProvider(DataProvider.class, "downloads");
        Robolectric.setupContentProvider(DataProvider.class, "media");

        pick(DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download/u.zip"));
        assertEquals(Environment.getExternalStorageDirectory() + "/Download/u.zip", prefs.getString("packagePath", null));

        pick(DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "42"));
        assertEquals("/storage/public_downloads/42", prefs.getString("packagePath", null));

        pick(DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "raw:/sdcard/r.zip"));
        // The result has no /storage prefix, so no DataProvider answered: the part after raw: is
        // used as the path.
        assertEquals("/sdcard/r.zip", prefs.getString("packagePath", null));

        pick(DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "msf:5"));
        assertEquals("/storage/external/file/5", prefs.getString("packagePath", null));

        pick(DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:17"));
        assertEquals("/storage/external/images/media/17", prefs.getString("packagePath", null));

        pick(DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "document:9"));
        assertEquals("/storage/external/file/9", prefs.getString("packagePath", null));

        pick(Uri.parse("content://com.google.android.apps.photos.content/0/photo.zip"));
        assertEquals("photo.zip", prefs.getString("packagePath", null));

        // A volume other than primary resolves to no path: the stored one is removed.
        pick(DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "1234-5678:u.zip"));
        assertNull(prefs.getString("packagePath", null));

        // commit() writes at once, so the value is in place before the canceled result arrives,
        // and the canceled result must leave it unchanged.
        prefs.edit().putString("packagePath", "/kept.zip").commit();
        shadowOf(activity).receiveResult(clickAndGetChooser(), Activity.RESULT_CANCELED, null);
        assertEquals("/kept.zip", prefs.getString("packagePath", null));
    }

    @Test
    public void fullPackageIsCopiedThenCancelDeletesIt() throws Exception {
        battery(80);
        // A fixed seed makes the 100,000-byte payload repeatable, so a short or reordered copy
        // fails the byte comparison.
        byte[] bytes = new byte[100_000];
        new java.util.Random(7).nextBytes(bytes);
        pick(Uri.fromFile(packageFile("full.zip", bytes)));

        File copy = new File(app.getFilesDir(), "localUpdate.zip");
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        assertEquals(copy.getAbsolutePath(), prefs.getString("local_pkg_path", null));
        assertEquals("Copying installation package", status());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Installation options", shadowOf(dialog).getTitle().toString());

        // The looper idles before the check, so anything the click posted to the main thread has
        // run.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(copy.exists());
    }

    @Test
    public void pickReachesAServiceCreatedAfterIt() throws Exception {
        battery(80);
        File source = packageFile("full.zip", new byte[]{1, 2, 3});
        File copy = new File(app.getFilesDir(), "localUpdate.zip");

        // A destroyed service leaves its handler behind.
        service.onDestroy();
        service = null;
        pick(Uri.fromFile(source));
        // delete() returning true proves the copy was made and clears it before the second pick.
        assertTrue(copy.delete());

        // No service has run in this process yet.
        LocalService.messageHandler = null;
        service = null;
        pick(Uri.fromFile(source));
        assertTrue(copy.exists());
    }

    @Test
    public void lowBatteryFailsAndAbSkipsTheCopy() throws Exception {
        File source = packageFile("full.zip", new byte[]{1, 2, 3});
        File copy = new File(app.getFilesDir(), "localUpdate.zip");

        // No battery() call precedes this pick, so no battery intent exists: the copy fails, the
        // failure status shows and no dialog appears.
        pick(Uri.fromFile(source));
        assertFalse(copy.exists());
        assertEquals("Copy failed\uff01", status());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A level of 19 also gives no copy and no dialog, while 80 in the other tests lets the
        // copy run.
        battery(19);
        pick(Uri.fromFile(source));
        assertFalse(copy.exists());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With virtual A/B set, the same level-19 pick shows the dialog without writing the copy.
        SystemProperties.set("ro.virtual_ab.enabled", "true");
        pick(Uri.fromFile(source));
        assertFalse(copy.exists());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
