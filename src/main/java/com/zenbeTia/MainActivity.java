/*
 * Unpacks bundled zip assets into the app's own storage directories, then hands off to another
 * activity. On the first run it shows a screen with one checkbox per archive. A single-thread
 * executor reads the archives and checks for marker files, and results come back to the UI thread
 * through runOnUiThread or uiHandler. Extraction runs on the same executor and copies each entry
 * to disk. The pause and cancel flags and the shared arrays link the dialog buttons to the worker.
 * A finished archive gets a marker file that later checks read to mark it as installed.
 */
package com.zenbeTia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The UI thread and the executor thread share state here. The three parallel arrays below use the
 * same index as archiveNames and archivePaths, where 0 is the app data directory, 1 is the
 * external app directory and 2 is the obb directory.
 */
public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";
    private static final String PREFS_NAME = "ArchiveManagerPrefs";
    private static final String HIDE_MENU_KEY = "hide_menu";
    private static final int PERMISSION_REQUEST_CODE = 1000;
    private static final int MANAGE_EXTERNAL_STORAGE_REQUEST_CODE = 1001;

    /**
     * One size serves both the BufferedInputStream wrapping each archive and the copy buffer, so a
     * single read from the zip returns at most 512 KB.
     */
    private static final int BUFFER_SIZE = 512 * 1024; // 512KB
    /**
     * Appended to an archive name to form the marker file, for example
     * "archiveData.zip.extraction_complete" inside that archive's target directory.
     */
    private static final String EXTRACTION_MARKER = ".extraction_complete";
    /**
     * Progress is posted only after the running extracted total grows by at least this much. With
     * full 512 KB reads that is about every second read.
     */
    private static final long PROGRESS_UPDATE_THRESHOLD = 1024 * 1024; // Update progress every 1MB

    private final String[] archiveNames = {"archiveData.zip", "archiveUserData.zip", "archiveObbCache.zip"};
    private String[] archivePaths;

    /**
     * Written on the executor by checkArchiveExistence and read on the UI thread only after a
     * later posted callback, so the single executor orders the writes before the reads.
     */
    private final boolean[] archiveExists = new boolean[3];
    /**
     * Filled on the UI thread from the results of each unpacked check, just before onComplete
     * runs.
     */
    private final boolean[] archiveUnpacked = new boolean[3];
    private final long[] archiveSizes = new long[3];

    private LinearLayout archiveContainer;
    private Button extractButton;

    private CheckBox archive1CheckBox, archive2CheckBox, archive3CheckBox;
    private TextView archive1Text, archive2Text, archive3Text;
    private String packageName;

    /**
     * Holds the indeterminate spinner shown while the archives are checked. A new dialog replaces
     * the reference each time a check starts.
     */
    private AlertDialog progressDialog;
    private AlertDialog extractionProgressDialog;

    /**
     * A single thread makes tasks run one at a time in the order they were submitted. The size
     * scan, the marker check and any extraction depend on this and never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Toggled by the pause button on the UI thread and polled by the worker in waitForUnpause.
     */
    private final AtomicBoolean isExtractionPaused = new AtomicBoolean(false);
    /**
     * Set by the cancel button or onDestroy, and cleared by startExtraction before each new run.
     */
    private final AtomicBoolean isExtractionCancelled = new AtomicBoolean(false);
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Volatile so background loops see teardown without taking a lock. Every method that touches
     * views or posts to the UI checks it first.
     */
    private volatile boolean isActivityDestroyed = false;

    /**
     * If the hide-menu flag is already saved, the activity hands off right away and never sets up
     * paths, views or background work. Otherwise it builds the extraction screen and starts the
     * archive check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs.getBoolean(HIDE_MENU_KEY, false)) {
            startMyActivity();
            return;
        }

        setContentView(R.layout.main_activity_extraction);

        CheckBox hideMenuCheckBox = findViewById(R.id.mrrobot_hide_menu_checkbox);
        Button launchButton = findViewById(R.id.mrrobot_launch_button);

        // The preference is saved only when the checkbox is ticked at the moment of the click.
        // Once saved, later launches skip this screen.
        launchButton.setOnClickListener(v -> {
            if (hideMenuCheckBox.isChecked()) {
                prefs.edit().putBoolean(HIDE_MENU_KEY, true).apply();
            }
            startMyActivity();
        });

        packageName = getPackageName();

        // Order matters: paths and existence flags must be filled before the background check
        // reads them (the one-thread executor runs the existence check first), and views must
        // exist before setupUI runs after the check.
        initializePaths();
        initializeViews();
        // Queued ahead of the unpacked check that startArchiveCheck submits, so the sizes and
        // existence flags are ready before markers are checked.
        executor.execute(this::checkArchiveExistence);
        startArchiveCheck();

        ((TextView)findViewById(R.id.mrrobot_versionText)).setText("v0.209 hardcoded by Alex Sample");
    }

    /**
     * The destroyed flag is set before anything else so any loop still running stops at its next
     * check. The cancel flag stops an extraction at its next entry or buffer read.
     * executor.shutdown lets tasks already submitted run on, but it accepts no new ones.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActivityDestroyed = true;
        isExtractionCancelled.set(true);
        
        // Очистка handler'а
        uiHandler.removeCallbacksAndMessages(null);
        
        // Shutdown executor gracefully
        executor.shutdown();
        
        // Закрытие диалогов
        dismissDialogSafely(progressDialog);
        // Both dialogs are closed so they do not outlive the window. A dialog that is null or
        // already hidden is skipped.
        dismissDialogSafely(extractionProgressDialog);
    }
    
    /**
     * Any exception from dismiss is logged and swallowed, so closing a dialog never stops the
     * caller.
     */
    private void dismissDialogSafely(AlertDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                Log.w(TAG, "Error dismissing dialog", e);
            }
        }
    }

    /**
     * Index 0 is the parent of the internal files directory, which is the app's private data
     * directory. Index 1 is the parent of the external files directory, or an Android/data path
     * built from the external storage root when that directory is unavailable. Index 2 is the obb
     * directory, and it stays null if there is none. requireNonNull throws if the external files
     * directory has no parent.
     */
    private void initializePaths() {
        archivePaths = new String[3];
        
        archivePaths[0] = getFilesDir().getParentFile().getAbsolutePath();
        
        File externalFilesDir = getExternalFilesDir(null);
        if (externalFilesDir != null) {
            archivePaths[1] = Objects.requireNonNull(externalFilesDir.getParentFile()).getAbsolutePath();
        } else {
            archivePaths[1] = new File(Environment.getExternalStorageDirectory(), "Android/data/" + getPackageName()).getAbsolutePath();
        }
        
        File obbDir = getObbDir();
        archivePaths[2] = (obbDir != null) ? obbDir.getAbsolutePath() : null;
    }

    private void initializeViews() {
        archiveContainer = findViewById(R.id.mrrobot_archiveContainer);
        archive1CheckBox = findViewById(R.id.mrrobot_archive1CheckBox);
        archive2CheckBox = findViewById(R.id.mrrobot_archive2CheckBox);
        archive3CheckBox = findViewById(R.id.mrrobot_archive3CheckBox);

        archive1Text = findViewById(R.id.mrrobot_archive1Text);
        archive2Text = findViewById(R.id.mrrobot_archive2Text);
        archive3Text = findViewById(R.id.mrrobot_archive3Text);

        // The extract button stays disabled until updateExtractButton finds a selectable checkbox
        // that is ticked.
        extractButton = findViewById(R.id.mrrobot_extractButton);
        if (extractButton != null) {
            extractButton.setOnClickListener(v -> startExtraction());
        }
    }

    /**
     * On Android 11 and later this asks only about all-files access. From 6 up to 10 both runtime
     * storage permissions must be granted. Below 6 permissions are granted at install, so it
     * returns true.
     */
    private boolean hasAllPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * This no-argument overload is distinct from the framework's requestPermissions(String[],
     * int), which requestLegacyPermissions calls. Below Android 6 it does nothing.
     */
    private void requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                showManageStoragePermissionDialog();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestLegacyPermissions();
        }
    }

    private void showManageStoragePermissionDialog() {
        // The dialog cannot be cancelled, so the user must choose. Open Settings starts a screen
        // whose result comes back through onActivityResult, and Cancel ends the activity.
        new AlertDialog.Builder(this).setTitle("File Permissions Required").setMessage("This app needs access to manage files. Please grant 'All files access' permission.").setPositiveButton("Open Settings", (dialog, which) -> {
            try {
                // The per-app settings screen is tried first. If starting it throws, the general
                // all-files-access list is opened with the same request code.
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, MANAGE_EXTERNAL_STORAGE_REQUEST_CODE);
            } catch (Exception e) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                startActivityForResult(intent, MANAGE_EXTERNAL_STORAGE_REQUEST_CODE);
            }
        }).setNegativeButton("Cancel", (dialog, which) -> showPermissionDeniedMessage()).setCancelable(false).show();
    }

    /**
     * Only the permissions not yet granted are requested. If both are already granted, no request
     * is made and no callback follows.
     */
    private void requestLegacyPermissions() {
        List<String> permissions = new ArrayList<>();

        if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (!permissions.isEmpty()) {
            requestPermissions(permissions.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Finishes the activity, so a refusal ends this screen instead of leaving it half set up.
     */
    private void showPermissionDeniedMessage() {
        Toast.makeText(this, "File access permissions are required.", Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any denied entry counts as a refusal, while an empty result array leaves allGranted
        // true.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (allGranted) {
                setupUI();
            } else {
                showPermissionDeniedMessage();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The outcome is read again from Environment rather than from resultCode, because the
        // settings screen reports no grant itself.
        if (requestCode == MANAGE_EXTERNAL_STORAGE_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
                setupUI();
            } else {
                showPermissionDeniedMessage();
            }
        }
    }

    /**
     * A single asset with the exact name is used if it exists. Otherwise numbered parts are opened
     * in order and joined as one stream.
     */
    private InputStream getArchiveInputStream(String archiveName) throws IOException {
        AssetManager am = getAssets();
        try {
            return am.open(archiveName);
        } catch (IOException e) {
            // Fall back to a split archive stored as numbered parts (.001, .002, ...)
            List<InputStream> partStreams = new ArrayList<>();
            try {
                // The loop stops at the first missing number. With parts .001, .002 and .004, only
                // the first two are joined.
                for (int part = 1; ; part++) {
                    String partName = String.format("%s.%03d", archiveName, part);
                    try {
                        partStreams.add(am.open(partName));
                    } catch (IOException e1) {
                        break;
                    }
                }
            
                if (partStreams.isEmpty()) {
                    // The original exception for the plain name is rethrown, so the caller sees
                    // why the whole archive is missing.
                    throw e;
                }
                // The parts are read back to back in the order they were added. The returned
                // stream owns them, and closing it closes each part.
                return new SequenceInputStream(Collections.enumeration(partStreams));
            } catch (Exception ex) {
                // Any part opened before a failure is closed before the exception propagates, so
                // no asset handle is left open.
                for (InputStream stream : partStreams) {
                    try {
                        stream.close();
                    } catch (IOException closeEx) {
                        Log.w(TAG, "Error closing part stream", closeEx);
                    }
                }
                throw ex;
            }
        }
    }

    /**
     * Runs on the executor and reads each archive to its end. Sizes come from the entry
     * headers; entries reporting -1 or 0 add nothing. Any IOException, including a corrupt
     * archive, marks the archive as absent with size 0.
     */
    private void checkArchiveExistence() {
        // The loop runs for every archive name and does not stop at the first failure. Each index
        // is set to either exists with a size or absent with size 0.
        for (int i = 0; i < archiveNames.length; i++) {
            try (InputStream is = getArchiveInputStream(archiveNames[i])) {
                long totalSize = 0;
                
                // Проверяем размер ZIP-архива, а не его частей
                try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is, BUFFER_SIZE))) {
                    ZipEntry entry;
                    while ((entry = zis.getNextEntry()) != null) {
                        if (!entry.isDirectory() && entry.getSize() > 0) {
                            totalSize += entry.getSize();
                        }
                        // Closing the entry skips any data left unread, so the loop walks only
                        // headers and the data it must pass over.
                        zis.closeEntry();
                    }
                }

                archiveSizes[i] = totalSize;
                archiveExists[i] = true;
                Log.d(TAG, "Archive " + archiveNames[i] + " size (ZIP): " + totalSize + " bytes");
            } catch (IOException e) {
                Log.w(TAG, "Archive " + archiveNames[i] + " not found or error reading", e);
                archiveExists[i] = false;
                archiveSizes[i] = 0;
            }
        }
    }

    /**
     * The spinner is shown at once on the UI thread. The work is queued behind any earlier
     * executor tasks, so the existence flags it reads are already set.
     */
    private void checkUnpackedArchivesAsync(ArchiveCheckCallback callback) {
        showProgressDialog();

        executor.execute(() -> {
            try {
                boolean[] results = new boolean[archivePaths.length];

                for (int i = 0; i < archivePaths.length; i++) {
                    final int index = i;
                    final String archiveName = archiveNames[i];
                    
                    // Проверка отмены операции
                    if (isActivityDestroyed) {
                        return;
                    }
                    
                    runOnUiThread(() -> {
                        if (callback != null && !isActivityDestroyed) {
                            callback.onProgress(index, archivePaths.length, archiveName);
                        }
                    });

                    // Marker files are checked on the executor because it touches the file system.
                    results[i] = isArchiveUnpackedBackground(i);
                    
                    // Небольшая пауза
                    Thread.sleep(10);
                }

                if (!isActivityDestroyed) {
                    runOnUiThread(() -> {
                        hideProgressDialog();
                        // Results are copied into archiveUnpacked on the UI thread before
                        // onComplete runs, so setupUI, which is reached from onComplete, sees the
                        // new values.
                        System.arraycopy(results, 0, archiveUnpacked, 0, results.length);
                        if (callback != null) {
                            callback.onComplete(results);
                        }
                    });
                }
            } catch (Exception e) {
                if (!isActivityDestroyed) {
                    runOnUiThread(() -> {
                        hideProgressDialog();
                        if (callback != null) callback.onError("Failed check: " + e.getMessage());
                    });
                }
            }
        });
    }

    /**
     * An archive counts as unpacked only if it exists in assets, has a target path, and its marker
     * file is in that directory. File contents are not checked.
     */
    private boolean isArchiveUnpackedBackground(int archiveIndex) {
        if (!archiveExists[archiveIndex]) {
            return false;
        }

        if (archivePaths[archiveIndex] == null) {
            return false;
        }

        File extractDir = new File(archivePaths[archiveIndex]);
        File markerFile = new File(extractDir, archiveNames[archiveIndex] + EXTRACTION_MARKER);
        
        return markerFile.exists();
    }

    /**
     * The spinner cannot be cancelled, and its window background is transparent so only the
     * ProgressBar shows. It is closed by hideProgressDialog or onDestroy.
     */
    private void showProgressDialog() {
        if (isActivityDestroyed) return;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ProgressBar progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);

        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setGravity(android.view.Gravity.CENTER);
        layout.addView(progressBar);

        builder.setView(layout).setCancelable(false);

        progressDialog = builder.create();
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();
    }

    private void hideProgressDialog() {
        dismissDialogSafely(progressDialog);
    }

    /**
     * Callbacks arrive on the UI thread. Only onComplete moves on to the permission check and UI
     * setup, so after an error the checkboxes keep their previous state.
     */
    private void startArchiveCheck() {
        checkUnpackedArchivesAsync(new ArchiveCheckCallback() {
            @Override
            public void onProgress(int archiveIndex, int totalArchives, String currentArchive) {
                Log.d(TAG, "Checking archive " + (archiveIndex + 1) + "/" + totalArchives + ": " + currentArchive);
            }

            @Override
            public void onComplete(boolean[] results) {
                Log.d(TAG, "Archive check completed");
                onArchiveCheckComplete();
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "Archive check error: " + error);
                if (!isActivityDestroyed) {
                    Toast.makeText(MainActivity.this, error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Once permissions are in place the checkboxes are set up at once. Otherwise setup is left to
     * the permission result handlers once access is granted.
     */
    private void onArchiveCheckComplete() {
        if (hasAllPermissions()) {
            setupUI();
        } else {
            requestPermissions();
        }
    }

    /**
     * This runs after every check, both at startup and after each extraction, so it is where
     * checkboxes pick up new INSTALLED states.
     */
    private void setupUI() {
        if (isActivityDestroyed) return;
        
        setupArchiveCheckBox(0, archive1CheckBox, archive1Text, "App Data (/data/data/)");
        setupArchiveCheckBox(1, archive2CheckBox, archive2Text, "User Data (/Android/data/)");
        setupArchiveCheckBox(2, archive3CheckBox, archive3Text, "Obb Cache (/Android/obb/)");

        updateExtractButton();
    }

    /**
     * There are three cases. A missing path or a missing archive shows as disabled and
     * UNAVAILABLE. A marker shows as disabled, ticked and INSTALLED. Anything else shows as
     * enabled and unticked with its size, and only then does the checkbox get the listener that
     * updates the extract button.
     */
    private void setupArchiveCheckBox(int index, CheckBox checkBox, TextView textView, String label) {
        if (checkBox == null || textView == null) {
            Log.w(TAG, "CheckBox or TextView is null for index " + index);
            return;
        }

        if (archivePaths[index] == null) {
            checkBox.setEnabled(false);
            checkBox.setChecked(false);
            textView.setText(label + " - UNAVAILABLE");
            textView.setTextColor(Color.parseColor("#B91C1C"));
            return;
        }

        if (!archiveExists[index]) {
            checkBox.setEnabled(false);
            checkBox.setChecked(false);
            textView.setText(label + " - UNAVAILABLE");
            textView.setTextColor(Color.parseColor("#B91C1C"));
        } else if (archiveUnpacked[index]) {
            checkBox.setEnabled(false);
            // It is ticked but disabled, so updateExtractButton and startExtraction both ignore it
            // and an installed archive is never extracted again.
            checkBox.setChecked(true);
            textView.setText(label + " - INSTALLED");
            textView.setTextColor(Color.parseColor("#16A34A"));
        } else {
            checkBox.setEnabled(true);
            checkBox.setChecked(false);
            String sizeText = formatFileSize(archiveSizes[index]);
            textView.setText(label + " (" + sizeText + ")");

            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> updateExtractButton());
        }
    }

    /**
     * Units are base 1024 with one decimal place, formatted in the default locale. For example,
     * 1536 gives "1.5 KB" and 5242880 gives "5.0 MB". Under 1024 the count is shown whole, such as
     * "900 B".
     */
    private String formatFileSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
    }

    private void updateExtractButton() {
        if (extractButton == null) return;

        // Only boxes that are both enabled and ticked count, which leaves out installed archives
        // that show as ticked.
        boolean anyChecked = (archive1CheckBox != null && archive1CheckBox.isEnabled() && archive1CheckBox.isChecked()) || (archive2CheckBox != null && archive2CheckBox.isEnabled() && archive2CheckBox.isChecked()) || (archive3CheckBox != null && archive3CheckBox.isEnabled() && archive3CheckBox.isChecked());

        extractButton.setEnabled(anyChecked);
    }

    /**
     * Indexes are collected in the fixed order 0, 1, 2, and extraction follows that order. Both
     * flags are reset so an earlier cancel or pause does not affect the new run.
     */
    private void startExtraction() {
        List<Integer> selectedArchives = new ArrayList<>();

        if (archive1CheckBox != null && archive1CheckBox.isEnabled() && archive1CheckBox.isChecked()) {
            selectedArchives.add(0);
        }
        if (archive2CheckBox != null && archive2CheckBox.isEnabled() && archive2CheckBox.isChecked()) {
            selectedArchives.add(1);
        }
        if (archive3CheckBox != null && archive3CheckBox.isEnabled() && archive3CheckBox.isChecked()) {
            selectedArchives.add(2);
        }

        if (!selectedArchives.isEmpty()) {
            isExtractionCancelled.set(false);
            isExtractionPaused.set(false);
            executeExtraction(selectedArchives);
        }
    }

    /**
     * The progress dialog opens at once. The worker then scans the sizes and extracts each
     * selected archive in turn, stopping at the first cancel or failure. Archives finished before
     * that keep their files and markers.
     */
    private void executeExtraction(List<Integer> archivesToExtract) {
        showExtractionProgressDialog();

        executor.execute(() -> {
            // Each selected archive is read fully once here just for sizes, then read again to
            // extract.
            long totalSize = calculateTotalExtractionSize(archivesToExtract);
            // One counter runs across all selected archives, so the bar shows combined progress
            // rather than starting again for each archive.
            AtomicLong extractedSize = new AtomicLong(0);
            boolean success = true;

            if (!isActivityDestroyed) {
                runOnUiThread(() -> updateExtractionProgress(0, totalSize, "Starting extraction...", -1));
            }

            for (int archiveIndex : archivesToExtract) {
                if (isExtractionCancelled.get() || isActivityDestroyed) {
                    success = false;
                    break;
                }

                String archiveName = getArchiveDisplayName(archiveIndex);
                if (!isActivityDestroyed) {
                    runOnUiThread(() -> updateExtractionProgress(extractedSize.get(), totalSize, "Extracting: " + archiveName, archiveIndex));
                }

                if (!extractSingleArchive(archiveIndex, extractedSize, totalSize)) {
                    success = false;
                    break;
                }
            }

            // Copied into an effectively final local so the posted lambda can capture it.
            boolean finalSuccess = success;
            if (!isActivityDestroyed) {
                runOnUiThread(() -> onExtractionFinished(finalSuccess));
            }
        });
    }

    private void showExtractionProgressDialog() {
        if (isActivityDestroyed) return;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.main_activity_extraction_progress_dialog, null);

        Button pauseButton = dialogView.findViewById(R.id.mrrobot_pauseButton);
        Button cancelButton = dialogView.findViewById(R.id.mrrobot_cancelButton);
        Button minimizeButton = dialogView.findViewById(R.id.mrrobot_minimizeButton);

        if (pauseButton != null) {
            // The label shows the action the next click performs. A click while running sets
            // paused to true and changes the label to "Continue".
            pauseButton.setOnClickListener(v -> {
                boolean paused = isExtractionPaused.get();
                isExtractionPaused.set(!paused);
                pauseButton.setText(paused ? "Pause" : "Continue");
            });
        }

        if (cancelButton != null) {
            // The dialog closes at once, but the worker stops only at its next waitForUnpause
            // check. onExtractionFinished then shows no error, because the cancel flag is set.
            cancelButton.setOnClickListener(v -> {
                isExtractionCancelled.set(true);
                dismissDialogSafely(extractionProgressDialog);
                if (!isActivityDestroyed) {
                    Toast.makeText(this, "Extraction cancelled", Toast.LENGTH_SHORT).show();
                }
            });
        }

        if (minimizeButton != null) {
            // Only the dialog closes. The worker keeps running, and onExtractionFinished still
            // refreshes the checkboxes and shows the result dialog.
            minimizeButton.setOnClickListener(v -> {
                dismissDialogSafely(extractionProgressDialog);
                if (!isActivityDestroyed) {
                    Toast.makeText(this, "Extraction continues in background", Toast.LENGTH_SHORT).show();
                }
            });
        }

        builder.setView(dialogView).setCancelable(false);
        extractionProgressDialog = builder.create();
        extractionProgressDialog.show();
    }

    /**
     * The default branch is reached only for indexes past 2. For example, index 3 gives "Archive
     * 4".
     */
    private String getArchiveDisplayName(int archiveIndex) {
        switch (archiveIndex) {
            case 0:
                return "App Data";
            case 1:
                return "User Data";
            case 2:
                return "Obb Cache";
            default:
                return "Archive " + (archiveIndex + 1);
        }
    }

    /**
     * An archive that fails to read is logged and adds only the bytes counted before the error,
     * and the other archives are still summed. Entries with unknown sizes add nothing, so the real
     * output can exceed this total.
     */
    private long calculateTotalExtractionSize(List<Integer> archivesToExtract) {
        long totalSize = 0;
        for (int archiveIndex : archivesToExtract) {
            try (InputStream is = getArchiveInputStream(archiveNames[archiveIndex]);
                 ZipInputStream zis = new ZipInputStream(is)) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    if (!entry.isDirectory() && entry.getSize() > 0) {
                        totalSize += entry.getSize();
                    }
                    zis.closeEntry();
                }
            } catch (IOException e) {
                Log.e(TAG, "Error calculating size for archive " + archiveIndex, e);
            }
        }
        return totalSize;
    }

    private boolean extractSingleArchive(int archiveIndex, AtomicLong totalExtractedSize, long totalSize) {
        File markerFile = null;
        // The asset stream opens before the path is checked. try-with-resources closes it on every
        // early return below.
        try (InputStream is = getArchiveInputStream(archiveNames[archiveIndex]);
             ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is, BUFFER_SIZE))) {

            if (archivePaths[archiveIndex] == null) {
                Log.e(TAG, "Archive path is null for index " + archiveIndex);
                return false;
            }

            File extractDir = new File(archivePaths[archiveIndex]);
            if (!extractDir.exists()) {
                if (!extractDir.mkdirs()) {
                    Log.e(TAG, "Failed to create directory: " + extractDir.getAbsolutePath());
                    return false;
                }
            }

            ZipEntry entry;
            byte[] buffer = new byte[BUFFER_SIZE];
            long lastProgressUpdate = 0;

            // Any early return during the loop leaves partly written files in place and no marker,
            // so the next check still shows the archive as not installed.
            while ((entry = zis.getNextEntry()) != null) {
                // Checked before each entry as well as before each buffer write, so pause and
                // cancel take effect between entries and inside large files.
                if (!waitForUnpause()) {
                    return false;
                }

                File entryFile = new File(extractDir, entry.getName());
                String extractDirPath = extractDir.getCanonicalPath();
                String entryPath = entryFile.getCanonicalPath();
                // Both sides are canonical. An entry such as "../x" that resolves outside the
                // target is skipped. Adding the separator stops a sibling such as ".../app2" from
                // matching ".../app".
                if (!entryPath.equals(extractDirPath) && !entryPath.startsWith(extractDirPath + File.separator)) {
                    Log.w(TAG, "Zip Slip attempt detected: " + entry.getName());
                    continue;
                }

                if (!entry.isDirectory()) {
                    File parentDir = entryFile.getParentFile();
                    if (parentDir == null) {
                        Log.e(TAG, "Parent directory is null for: " + entryFile.getAbsolutePath());
                        return false;
                    }
                    
                    if (!parentDir.exists()) {
                        if (!parentDir.mkdirs()) {
                            Log.e(TAG, "Failed to create parent directory: " + parentDir.getAbsolutePath());
                            return false;
                        }
                    }

                    // An existing file at the same path is overwritten.
                    try (FileOutputStream fos = new FileOutputStream(entryFile)) {
                        int bytesRead;
                        while ((bytesRead = zis.read(buffer)) != -1) {
                            if (!waitForUnpause()) {
                                return false;
                            }

                            fos.write(buffer, 0, bytesRead);
                            long currentExtracted = totalExtractedSize.addAndGet(bytesRead);

                            // lastProgressUpdate starts at 0 for each archive while the counter is
                            // cumulative, so the first read of a later archive posts an update at
                            // once.
                            if (currentExtracted - lastProgressUpdate >= PROGRESS_UPDATE_THRESHOLD) {
                                lastProgressUpdate = currentExtracted;
                                if (!isActivityDestroyed) {
                                    // Posted through uiHandler, so onDestroy's
                                    // removeCallbacksAndMessages drops any update still waiting.
                                    uiHandler.post(() -> updateExtractionProgress(currentExtracted, totalSize, "Extracting: " + getArchiveDisplayName(archiveIndex), archiveIndex));
                                }
                            }
                        }
                    }
                } else {
                    // mkdirs returns false when the directory already exists, so that case counts
                    // as success.
                    if (!entryFile.mkdirs() && !entryFile.exists()) {
                        Log.e(TAG, "Failed to create directory: " + entryFile.getAbsolutePath());
                        return false;
                    }
                }
                zis.closeEntry();
            }

            // Create extraction marker file
            markerFile = new File(extractDir, archiveNames[archiveIndex] + EXTRACTION_MARKER);
            // A marker that cannot be created is only logged, and the method still returns true.
            // The UI then shows success, but the next check does not show the archive as
            // installed.
            try {
                if (!markerFile.createNewFile() && !markerFile.exists()) {
                    Log.w(TAG, "Failed to create extraction marker");
                }
            } catch (IOException e) {
                Log.w(TAG, "Failed to create extraction marker", e);
            }

            return true;
        } catch (IOException e) {
            Log.e(TAG, "Error extracting archive " + archiveIndex + ": " + e.getMessage(), e);
            
            // Clean up marker file on failure
            if (markerFile != null && markerFile.exists()) {
                // The marker is deleted so a failed run cannot be taken for a finished one at the
                // next check.
                if (!markerFile.delete()) {
                    Log.w(TAG, "Failed to delete marker file after extraction error");
                }
            }
            
            // The toast is posted to the UI thread because this runs on the executor. The caller
            // treats false as a failure and stops the run.
            if (!isActivityDestroyed) {
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "Extraction failed: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
            return false;
        }
    }

    /**
     * The loop polls every 100 ms while paused. It returns false if cancel or teardown happens, or
     * if the thread is interrupted, in which case the interrupt flag is restored for code further
     * up.
     */
    private boolean waitForUnpause() {
        while (isExtractionPaused.get() && !isExtractionCancelled.get() && !isActivityDestroyed) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Log.w(TAG, "Extraction thread interrupted");
                return false;
            }
        }
        return !isExtractionCancelled.get() && !isActivityDestroyed;
    }

    /**
     * Views are looked up in the dialog on every call and each one is checked for null. Calls that
     * come after the dialog is closed change no visible UI.
     */
    private void updateExtractionProgress(long extractedSize, long totalSize, String currentArchive, int archiveIndex) {
        if (extractionProgressDialog == null || isActivityDestroyed) return;

        ProgressBar progressBar = extractionProgressDialog.findViewById(R.id.mrrobot_progressBar);
        TextView progressText = extractionProgressDialog.findViewById(R.id.mrrobot_progressText);
        TextView sizeText = extractionProgressDialog.findViewById(R.id.mrrobot_sizeText);
        TextView currentArchiveText = extractionProgressDialog.findViewById(R.id.mrrobot_currentArchiveText);

        // A total of zero means no sizes could be counted, so a placeholder is shown. This also
        // avoids dividing by zero below.
        if (totalSize <= 0) {
            if (progressBar != null) progressBar.setProgress(0);
            if (progressText != null) progressText.setText("0%");
            if (sizeText != null) sizeText.setText("Calculating size...");
            if (currentArchiveText != null) currentArchiveText.setText(currentArchive);
            return;
        }

        // For example, 3 MB extracted out of 12 MB gives 314572800 / 12582912 = 25%.
        int progress = (int) ((extractedSize * 100) / totalSize);
        // The value is clamped because entries without sizes can push the extracted bytes past the
        // total.
        progress = Math.min(100, Math.max(0, progress));

        if (progressBar != null) {
            progressBar.setProgress(progress);
        }

        if (progressText != null) {
            progressText.setText(progress + "%");
        }

        if (currentArchiveText != null) {
            currentArchiveText.setText(currentArchive);
        }

        if (sizeText != null) {
            String extractedSizeStr = formatFileSize(extractedSize);
            String totalSizeStr = formatFileSize(totalSize);
            sizeText.setText(String.format("%s / %s", extractedSizeStr, totalSizeStr));
        }
    }

    private void onExtractionFinished(boolean success) {
        if (isActivityDestroyed) return;
        
        dismissDialogSafely(extractionProgressDialog);

        // Refresh UI state
        startArchiveCheck();

        // The check is restarted first, and it brings back the spinner while the result dialog
        // opens. Cancel shows neither result dialog because the cancel button already showed a
        // toast.
        if (success) {
            showSuccessDialog();
        } else if (!isExtractionCancelled.get()) {
            showErrorDialog();
        }
    }

    /**
     * The dialog shows a fixed message, while the detail from the exception has already appeared
     * in the toast from extractSingleArchive.
     */
    private void showErrorDialog() {
        if (isActivityDestroyed) return;
        
        new AlertDialog.Builder(this)
                .setTitle("Installation Error")
                .setMessage("An error occurred during installation. Please try again.")
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                .show();
    }    

    private void showSuccessDialog() {
        if (isActivityDestroyed) return;
        
        new AlertDialog.Builder(this).setTitle("Installation Complete").setMessage("All selected archives have been successfully installed!").setPositiveButton("OK", (dialog, which) -> dialog.dismiss()).show();
    }

    /**
     * This activity is finished only once the launch succeeds, so Back does not return to it. If
     * starting the activity throws, the screen stays open and a toast is shown.
     */
    private void startMyActivity() {
        try {
            Intent intent = new Intent(this, org.xproger.openlara.MainActivity.class);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            Log.e(TAG, "Error starting Activity", e);
            if (!isActivityDestroyed) {
                Toast.makeText(this, "Error launching application", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Every method is called on the UI thread through runOnUiThread. onProgress fires before each
     * archive is checked, and only one of onComplete or onError fires, unless the activity is
     * destroyed first.
     */
    public interface ArchiveCheckCallback {
        void onProgress(int archiveIndex, int totalArchives, String currentArchive);

        void onComplete(boolean[] results);

        void onError(String error);
    }
}
