/*
 * Robolectric tests for the setup screen, which lists archives, extracts the ticked ones and
 * starts the game activity. Each test adds external storage, builds MainActivity and waits for its
 * background work through settle(). Afterwards the app's external data folder is deleted so that
 * markers and extracted files do not carry into later tests. Helpers reach the private executor
 * and archiveExists fields by reflection and read dialogs and toasts from Robolectric shadows. To
 * observe a state partway through, a test queues a latch task on the executor ahead of the app's
 * own work and releases it later.
 */
package com.zenbeTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The same Application the activity runs in, so preferences and files written here are the
     * ones the activity reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void addStorage() {
        ShadowEnvironment.addExternalDir("sdcard0");
    }

    @After
    public void cleanAndroidData() throws Exception {
        // Walks from the parent of getExternalFilesDir(null), the package's whole external folder.
        // Paths are sorted in reverse so children come before their parents, because File.delete
        // fails on a directory that is not empty.
        try (Stream<Path> files = Files.walk(app.getExternalFilesDir(null).getParentFile().toPath())) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    /**
     * setup() runs create, start and resume and makes the window visible; settle then waits for
     * the archive reading that startup queues.
     */
    private void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    private ExecutorService executor() throws Exception {
        // Throws NoSuchFieldException if the activity's field is renamed. Submitting to the
        // returned executor is how tests wait for or block the app's background work.
        Field field = MainActivity.class.getDeclaredField("executor");
        field.setAccessible(true);
        return (ExecutorService) field.get(activity);
    }

    /** Waits for the app's background work twice: a finished extraction queues the installed check. */
    private void settle() throws Exception {
        for (int round = 0; round < 2; round++) {
            // Waiting on an empty task, then idling the main looper, lets results the work posted
            // to the main thread run. The 10 second limit turns a hang into a TimeoutException.
            executor().submit(() -> { }).get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Sets the MANAGE_EXTERNAL_STORAGE app-op for this package in the shadow AppOpsManager.
     * Despite the name, passing MODE_ALLOWED grants access.
     */
    private void refuseAllFilesAccess(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    /**
     * which is an AlertDialog.BUTTON_* constant; idling afterwards runs whatever the click posts.
     */
    private void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private CheckBox box(int id) {
        return activity.findViewById(id);
    }

    /**
     * Covers every dialog shown during the test, not just the latest, so a dialog already replaced
     * still counts. A null title becomes "null".
     */
    private List<String> dialogTitles() {
        return ShadowDialog.getShownDialogs().stream()
                .map(dialog -> String.valueOf(shadowOf((AlertDialog) dialog).getTitle())).collect(Collectors.toList());
    }

    private File dataDir() {
        // The app's internal data folder, which archiveData.zip extracts into and where its marker
        // file lives.
        return app.getFilesDir().getParentFile();
    }

    private void assertGameStarted() {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(org.xproger.openlara.MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private void assertRefusedAndFinished() {
        assertEquals("File access permissions are required.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void setupScreenShowsVersionRowsAndButtons() throws Exception {
        start();
        assertEquals("v0.209 hardcoded by Alex Sample", text(R.id.mrrobot_versionText));
        assertEquals("Hide this menu", text(R.id.mrrobot_hide_menu_checkbox));
        assertEquals("Launch", text(R.id.mrrobot_launch_button));
        // Extract starts disabled because no row is ticked yet.
        assertFalse(activity.findViewById(R.id.mrrobot_extractButton).isEnabled());
        assertTrue(box(R.id.mrrobot_archive1CheckBox).isEnabled());
    }

    @Test
    public void launchWithHideBoxStoresFlagAndStartsGame() throws Exception {
        start();
        // The click ticks the box before launch, so the stored flag must read true.
        box(R.id.mrrobot_hide_menu_checkbox).performClick();
        activity.findViewById(R.id.mrrobot_launch_button).performClick();
        assertGameStarted();
        assertTrue(app.getSharedPreferences("ArchiveManagerPrefs", 0).getBoolean("hide_menu", false));
    }

    @Test
    public void storedHideFlagSkipsToGame() {
        app.getSharedPreferences("ArchiveManagerPrefs", 0).edit().putBoolean("hide_menu", true).commit();
        // No settle here: with the flag stored, the activity starts the game during setup, and the
        // null lookup below shows the setup layout was never inflated.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertGameStarted();
        assertNull(activity.findViewById(R.id.mrrobot_launch_button));
    }

    @Test
    public void rowsShowSummedSizesSplitPartsAndUnavailable() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.get();
        CountDownLatch workerHeld = new CountDownLatch(1);
        // get() returns the activity before any lifecycle call, so this latch task enters the
        // executor ahead of the work setup() queues.
        executor().submit(() -> { workerHeld.await(); return null; });
        controller.setup();
        // The screen opens before any archive is read: the reading waits for the held worker.
        Field exists = MainActivity.class.getDeclaredField("archiveExists");
        exists.setAccessible(true);
        // Index 0 is the first archive row.
        assertFalse(((boolean[]) exists.get(activity))[0]);
        workerHeld.countDown();
        settle();
        // With the packaged archives, the first archive totals 2.0 MB and the second 44 bytes, and
        // the third is absent. That is why the third row reads UNAVAILABLE in the error colour and
        // its box cannot be ticked.
        assertEquals("App Data (/data/data/) (2.0 MB)", text(R.id.mrrobot_archive1Text));
        assertEquals("User Data (/Android/data/) (44 B)", text(R.id.mrrobot_archive2Text));
        assertEquals("Obb Cache (/Android/obb/) - UNAVAILABLE", text(R.id.mrrobot_archive3Text));
        assertEquals(Color.parseColor("#B91C1C"), ((TextView) activity.findViewById(R.id.mrrobot_archive3Text)).getCurrentTextColor());
        assertFalse(box(R.id.mrrobot_archive3CheckBox).isEnabled());
    }

    @Test
    public void markerFileShowsInstalled() throws Exception {
        // Only an empty marker file next to the data folder is needed for the row to read
        // INSTALLED, ticked and locked.
        new File(dataDir(), "archiveData.zip.extraction_complete").createNewFile();
        start();
        assertEquals("App Data (/data/data/) - INSTALLED", text(R.id.mrrobot_archive1Text));
        assertEquals(Color.parseColor("#16A34A"), ((TextView) activity.findViewById(R.id.mrrobot_archive1Text)).getCurrentTextColor());
        assertTrue(box(R.id.mrrobot_archive1CheckBox).isChecked());
        assertFalse(box(R.id.mrrobot_archive1CheckBox).isEnabled());
    }

    @Test
    public void allFilesAccessIsAskedForInSettings() throws Exception {
        // With access refused, start() stops at the permission dialog and no archive row is filled
        // in.
        refuseAllFilesAccess(AppOpsManager.MODE_ERRORED);
        start();
        assertEquals("File Permissions Required", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        assertEquals("", text(R.id.mrrobot_archive1Text));

        // The positive button opens the all-files settings page for this package's URI.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:com.zenbeTia", settings.getDataString());

        // Access is granted before the result is delivered, so the activity's re-check passes and
        // it fills the rows.
        refuseAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals("App Data (/data/data/) (2.0 MB)", text(R.id.mrrobot_archive1Text));
    }

    @Test
    public void refusedFileAccessEndsTheScreen() throws Exception {
        // Covers three refusal paths, each on a fresh start(): the negative button, a cancelled
        // settings result, and a denial delivered directly to the permission callback. Each one
        // must toast and finish.
        refuseAllFilesAccess(AppOpsManager.MODE_ERRORED);
        start();
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertRefusedAndFinished();

        start();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertRefusedAndFinished();

        start();
        activity.onRequestPermissionsResult(1000, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertRefusedAndFinished();
    }

    @Test
    public void tickingRowsEnablesExtract() throws Exception {
        start();
        // Extract becomes enabled with both rows ticked and disabled again once both are unticked.
        box(R.id.mrrobot_archive1CheckBox).performClick();
        box(R.id.mrrobot_archive2CheckBox).performClick();
        assertTrue(activity.findViewById(R.id.mrrobot_extractButton).isEnabled());
        box(R.id.mrrobot_archive1CheckBox).performClick();
        box(R.id.mrrobot_archive2CheckBox).performClick();
        assertFalse(activity.findViewById(R.id.mrrobot_extractButton).isEnabled());
    }

    @Test
    public void extractUnpacksTickedArchivesIntoTheirFolders() throws Exception {
        start();
        box(R.id.mrrobot_archive1CheckBox).performClick();
        box(R.id.mrrobot_archive2CheckBox).performClick();
        activity.findViewById(R.id.mrrobot_extractButton).performClick();
        // Taken right after the click, before settle adds the completion dialog, so this is still
        // the progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        settle();

        File userDir = activity.getExternalFilesDir(null).getParentFile();
        // 2097152 bytes is 2 × 1024 × 1024, the 2.0 MB the first row shows. Each marker is the
        // archive name plus ".extraction_complete" and sits in that archive's target folder.
        assertEquals(2097152, new File(dataDir(), "data/level.txt").length());
        assertTrue(new File(dataDir(), "archiveData.zip.extraction_complete").exists());
        assertEquals("slot=1\nlevel=1\nscore=0\n", new String(Files.readAllBytes(new File(userDir, "saves/slot1.txt").toPath())));
        assertTrue(new File(userDir, "archiveUserData.zip.extraction_complete").exists());

        // The progress dialog keeps the texts of the last archive extracted, here User Data.
        assertEquals("Extracting: User Data", ((TextView) progress.findViewById(R.id.mrrobot_currentArchiveText)).getText().toString());
        assertTrue(((TextView) progress.findViewById(R.id.mrrobot_sizeText)).getText().toString().endsWith(" / 2.0 MB"));
        assertTrue(((TextView) progress.findViewById(R.id.mrrobot_progressText)).getText().toString().endsWith("%"));
        assertTrue(dialogTitles().contains("Installation Complete"));
        assertEquals("App Data (/data/data/) - INSTALLED", text(R.id.mrrobot_archive1Text));
        assertEquals("User Data (/Android/data/) - INSTALLED", text(R.id.mrrobot_archive2Text));
    }

    @Test
    public void pauseHoldsAndCancelStopsExtraction() throws Exception {
        start();
        box(R.id.mrrobot_archive1CheckBox).performClick();
        CountDownLatch workerHeld = new CountDownLatch(1);
        // Queued before the click, so extraction cannot begin until the latch is released. The
        // pause is clicked while the worker is still held.
        executor().submit(() -> { workerHeld.await(); return null; });
        activity.findViewById(R.id.mrrobot_extractButton).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        Button pause = progress.findViewById(R.id.mrrobot_pauseButton);
        pause.performClick();
        assertEquals("Continue", pause.getText().toString());
        workerHeld.countDown();
        // Gives the released worker time to run; while paused it must not reach the point of
        // writing the marker.
        Thread.sleep(300);
        File marker = new File(dataDir(), "archiveData.zip.extraction_complete");
        assertFalse(marker.exists());

        // Cancelling shows its own toast and no error dialog, and the row goes back to showing its
        // size.
        progress.findViewById(R.id.mrrobot_cancelButton).performClick();
        assertEquals("Extraction cancelled", ShadowToast.getTextOfLatestToast());
        settle();
        assertFalse(marker.exists());
        assertFalse(dialogTitles().contains("Installation Error"));
        assertEquals("App Data (/data/data/) (2.0 MB)", text(R.id.mrrobot_archive1Text));
    }

    @Test
    public void failedExtractionShowsErrorDialog() throws Exception {
        start();
        // A plain file named data sits where extraction needs a folder, so the extraction fails.
        // The test then expects an error toast and dialog, and no marker.
        new File(dataDir(), "data").createNewFile();
        box(R.id.mrrobot_archive1CheckBox).performClick();
        activity.findViewById(R.id.mrrobot_extractButton).performClick();
        settle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Extraction failed: "));
        assertTrue(dialogTitles().contains("Installation Error"));
        assertFalse(new File(dataDir(), "archiveData.zip.extraction_complete").exists());
    }
}
