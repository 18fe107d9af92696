/*
 * Runs the app's launch screen and prepares the book content before handing over to the main
 * activity a subclass names. In normal mode onCreate clears the cache, gets storage permission and
 * calls checkObbOrDownload. That method either starts extraction at once or starts the
 * expansion-file download, whose broadcasts DownloaderClient turns into progress, retry prompts or
 * extraction. Extraction runs in InstallQbookTask, which calls installAndLoadDB to unzip the
 * database, open the Book and store it on QBookApplication, then startMainActivity waits out the
 * rest of the splash time. StateHolder carries the progress-dialog flag across configuration
 * changes.
 */
package com.welbebex.android.qbook.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.impl.BroadcastDownloaderClient;
import com.google.android.vending.expansion.downloader.impl.DownloaderProxy;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.Constants;
import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.content.Book;
import com.welbebex.android.qbook.content.Font;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Subclasses only have to supply getMainActivityClass. The download, extraction and timing logic
 * all live here.
 */
public abstract class QBookSplashActivity extends Activity implements
        Constants {
    private static final String TAG = "QBookSplashActivity";
    /**
     * Passed with SALT to startDownloadServiceIfRequired in DownloadAPKExtension.
     */
    public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    // Placeholder salt; replace with the app's own values
    public static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private static final String QBOOK_DB_VERSION_KEY = "QBookDbVersionKey";
    /**
     * Request code matched in onRequestPermissionsResult to tell this request apart from any
     * other.
     */
    private final int REQUEST_READ_WRITE_PERMISSION = 400;

    /**
     * Deletes the whole cache directory tree and swallows any exception, so a failed cleanup never
     * stops onCreate.
     */
    public static void trimCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes depth first: for a directory holding a/b.txt it removes b.txt, then a, then the
     * directory itself. It stops and returns false at the first child that cannot be deleted,
     * leaving the rest in place. A plain file skips the loop and is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }

    /**
     * Read from the "IsRefresh" extra, default false. In refresh mode the splash layout,
     * permission check and expansion handling are skipped.
     */
    private Boolean isRefresh;
    /**
     * From the "RefreshPageNumber" extra, default 1. It is forwarded to the main activity only in
     * refresh mode.
     */
    private int refreshPageNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ((QBookApplication) getApplication()).storageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);

        Intent intent = getIntent();
        isRefresh = intent.getBooleanExtra("IsRefresh", false);
        refreshPageNumber = intent.getIntExtra("RefreshPageNumber", 1);

        // Registers the broadcast client so download state and progress reach DownloaderClient.
        // onDestroy unregisters it.
        mClient.register(this);
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
        super.onCreate(savedInstanceState);

        // Start of the splash period. startMainActivity subtracts the elapsed time from
        // splashDisplayLength.
        startMillis = System.currentTimeMillis();

        // Clear cache (if any)
        trimCache(this);

        if (!isRefresh) {
            setContentView(R.layout.activity_splash);
        } else {
            // A zero splash length removes any wait if startMainActivity is reached later. Here
            // the main activity is started at once, without the refresh extras.
            splashDisplayLength = 0;
            startActivity(new Intent(getApplicationContext(), getMainActivityClass()));
        }

        // We exploit onRetainNonConfigurationInstance() to save state when
        // the activity goes away (for example, because of a rotation
        // change). First try to retrieve the saved state, if any...
        Object retained = getLastNonConfigurationInstance();
        if (retained != null && retained instanceof StateHolder) {
            mStateHolder = (StateHolder) retained;
        } else {
            // ...else create new State holder for the new activity
            // instance. State holder is simply an object where
            // temporary state can
            // be stored for future activity instances.
            mStateHolder = new StateHolder();
        }


        // Storage permission and the expansion-file check run only on a normal launch.
        if (!isRefresh) {
            // If either permission is missing, both are requested together. The flow then resumes
            // in onRequestPermissionsResult instead of here.
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_READ_WRITE_PERMISSION);
            } else {
                checkObbOrDownload();
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result, the read permission, is checked. On refusal nothing further is
        // started.
        if (requestCode == REQUEST_READ_WRITE_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkObbOrDownload();
        }
    }

    /**
     * Builds the main expansion file's path for the current version code. If the file is present,
     * extraction starts directly. Otherwise a download is requested: a 0 result means nothing has
     * to be fetched, so extraction starts at once. Any other result leaves DownloaderClient to
     * drive the next step.
     */
    private void checkObbOrDownload() {
        String fileName = Helpers.getSaveFilePath(this) + "/"
                + Helpers.getExpansionAPKFileName(this,true,getAppVersionCode());
        File obbFile = new File(fileName);
        if(obbFile.exists()) {
            mountObb();
        } else {
            // obb file does not exist, download it
            int result = DownloadAPKExtension();

            if (result == 0) {
                mountObb();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the downloader proxy before unregistering the broadcast client.
        mDownloaderProxy.disconnect();
        mClient.unregister(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Handed back to the next instance through getLastNonConfigurationInstance in onCreate.
        return mStateHolder;
    }

    /**
     * The version code selects the expansion file's name. If the package lookup fails, the method
     * falls back to 1, so version 1's file name is used.
     */
    private int getAppVersionCode() {
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int versionCode = pInfo.versionCode;
            return versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * The pending intent reopens this activity from the download notification. NEW_TASK with
     * CLEAR_TOP reuses an existing instance rather than stacking another. It returns the
     * downloader's result, or -1 when the package lookup fails. Any non-zero library result shows
     * a progress dialog that the user cannot cancel.
     */
    protected int DownloadAPKExtension() {
        // Build PendingIntent used to open this activity when user selects
        // notification
        Intent launchIntent = new Intent(this, getClass());
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            Log.d("Gravity:", "Here it comes.....in DowloAD APK");

            int result = DownloaderService.startDownloadServiceIfRequired(this,
                    "downloader-channel", pendingIntent, SALT,
                    BASE64_PUBLIC_KEY);

            Log.d("Gravity:", "4 Here it comes.....in DowloAD APK" + " result: " + result);
            // 0 means no download is required
            if (result != 0) {
                Log.d("Gravity:", "Here it comes.....in DowloAD APK");

                downloadDialog = new ProgressDialog(QBookSplashActivity.this);
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadDialog.setTitle("Download progress");
                downloadDialog.setMessage("Downloading expansion files...");
                downloadDialog.setCancelable(false);
                downloadDialog.setCanceledOnTouchOutside(false);
                downloadDialog.show();
            }

            return result;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("apk-expansion-files", "NameNotFoundException occurred. "
                    + e.getMessage(), e);
            return -1;
        }
    }

    protected long startMillis;
    /**
     * Splash time in milliseconds. Refresh mode sets it to 0.
     */
    protected long splashDisplayLength = 2500;

    @Override
    public void onPause() {
        super.onPause();

        // The flag must be read before dismissing, because isShowing is false afterwards. onResume
        // uses it to show the dialog again.
        mStateHolder.mIsShowingDialog = downloadDialog != null && downloadDialog.isShowing();
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        View v = getWindow().getDecorView();
        // Dims the system bars on every resume, since they can come back while the activity is
        // paused.
        int vis = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        v.setSystemUiVisibility(vis);

        // Shown again only if a dialog was created, that is, only if a download had been required.
        if (mStateHolder.mIsShowingDialog && downloadDialog != null) {
            downloadDialog.show();
        }
    }
    
    /**
     * Moves extraction and book loading off the UI thread. onPostExecute then runs on the UI
     * thread and either launches the main activity or shows an error.
     */
    private class InstallQbookTask extends AsyncTask<Context, Integer, String> {

    	/**
    	 * Kept for the Toast shown in onPostExecute.
    	 */
    	private Context mContext;
    	
    	public InstallQbookTask(Context mContext) {
    		this.mContext = mContext;
    	}
    	
		@Override
		protected String doInBackground(Context... params) {
			// installAndLoadDB runs on the background thread, so its own toasts go through
			// runOnUiThread.
			installAndLoadDB();
			return "OK";
		}    
		
		 @Override
		 protected void onPostExecute(String result) {
			 // activityDidFinish is true when extraction threw an IOException, no database file
			 // exists after it or no book opens from it.
			 if(!activityDidFinish)
				  startMainActivity();
			 else {
				 Toast.makeText(mContext, "The app either failed to extract the data or the obb is invalid. Please contact the vendor.", Toast.LENGTH_LONG).show();
			 }
		 }
    }

    /**
     * Opens the book at the given path, sized to the screen's pixel dimensions. Only a non-null
     * book gets its fonts loaded and replaces app.book.
     */
    private void loadBook(String filePath) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        Book book = Book.openBook(filePath, width, height, this);
        if (book != null) {
            Font.loadFonts(book);
            ((QBookApplication) getApplication()).book = book;
        }
    }

    /**
     * Starts the extraction task. A new task is created on each call because an AsyncTask instance
     * can be executed only once.
     */
    private void mountObb() {
        InstallQbookTask iTask = new InstallQbookTask(this);
        iTask.execute(this);
    }

    /**
     * Reacts to download broadcasts by updating downloadDialog, starting extraction or asking the
     * user to retry.
     */
    class DownloaderClient extends BroadcastDownloaderClient {

        // Download states arrive as the downloader library's numeric codes
        @Override
        public void onDownloadStateChanged(int newState) {
            // Default failure text. Only code 17 replaces it.
            String message = "The download of the content failed. Try it again?";
            boolean showError = false;
            Log.d(TAG, "New State: " + newState);
            switch (newState) {
                // These codes leave the dialog as it is.
                case 1:
                case 2:
                case 3:
                    break;

                // Puts the text back to downloading, for example after it showed the paused text.
                case 4:
                    downloadDialog.setMessage("Downloading expansion files...");

                    break;

                // Deletes any database extracted earlier, so that installAndLoadDB unzips it again
                // from the new expansion file. The dialog flag is then cleared and extraction
                // started.
                case 5:
                    String dbPath = QBookApplication.context.getDatabaseName();

                    // Same location that installAndLoadDB checks and writes.
                    File dbFile = new File(getExternalFilesDir(null), dbPath);
                    if (dbFile.exists()) {
                        dbFile.delete();
                    }
                    mStateHolder.mIsShowingDialog = false;
                    mountObb();
                    break;

                // These codes set the paused text and also raise the failure prompt below.
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    downloadDialog.setMessage("Download paused...");
                    showError = true;

                    break;

                case 17:
                    message = "The download of the content failed (SD full). Try it again?";
                    showError = true;

                    break;

                // Any code not listed above counts as a failure.
                default:
                    showError = true;

                    break;

            }

            if (showError) {
                // Cleared so onResume does not show the progress dialog over the failure prompt.
                mStateHolder.mIsShowingDialog = false;

                if ((downloadDialog != null)
                        && downloadDialog.isShowing()) {
                    // Wrapped so that an exception from the dialog cannot stop the prompt below
                    // from appearing.
                    try {
                        if ((downloadDialog != null)
                                && downloadDialog.isShowing()) {
                            downloadDialog.dismiss();
                        }
                    } catch (Exception e) {
                    }
                }


                new AlertDialog.Builder(QBookSplashActivity.this)
                        .setTitle("Download failed")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        // Retry starts the request again. A 0 means the file is
                                        // in place now, so extraction starts.
                                        if (DownloadAPKExtension() == 0) {
                                            mountObb();
                                        }
                                    }
                                })
                        .setNegativeButton(android.R.string.no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        // Closes the splash and ends the whole process.
                                        finish();
                                        System.exit(0);
                                    }
                                }).show();
            }

        }

        @Override
        public void onDownloadProgress(DownloadProgressInfo progress) {
            // Percent is used only for the log. For example, 50 MB done of 200 MB gives 25.
            int percent = (int) ((progress.mOverallProgress * 100) / progress.mOverallTotal);

            try {
                // The dialog counts whole megabytes: 157286400 bytes / 1024 / 1024 gives 150.
                // Anything under 1 MB shows as 0.
                downloadDialog.setProgressNumberFormat("%1d MB / %2d MB");
                downloadDialog
                        .setMax((int) (progress.mOverallTotal / 1024 / 1024));
                // Exceptions here are swallowed, so a progress update can never break the client.
                downloadDialog.setProgress((int) (progress.mOverallProgress / 1024 / 1024));

            } catch (Exception e) {
            }

            Log.d(TAG, "Download Progress: " + percent);

        }

    }

    private final DownloaderClient mClient = new DownloaderClient();
    private final DownloaderProxy mDownloaderProxy = new DownloaderProxy(this);

    /**
     * Stays null until DownloadAPKExtension finds that a download is needed.
     */
    private ProgressDialog downloadDialog;

    private StateHolder mStateHolder;

    /**
     * Survives configuration changes through onRetainNonConfigurationInstance, so a rotation
     * mid-download keeps the dialog flag.
     */
    private static class StateHolder {
        boolean mIsShowingDialog;

        public StateHolder() {
        }
    }

    /**
     * On a MOUNTED state it checks that the expansion file really is mounted. It then records the
     * mount path on the application, loads the book from the file's path and launches the main
     * activity. All other states are ignored.
     */
    private OnObbStateChangeListener mountListener = new OnObbStateChangeListener() {

        @Override
        public void onObbStateChange(String path, int state) {
            if (state == OnObbStateChangeListener.MOUNTED) {

                QBookApplication app = (QBookApplication) getApplication();
                StorageManager sm = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
                String fileName = Helpers.getSaveFilePath(QBookSplashActivity.this)
                        + "/"
                        + Helpers.getExpansionAPKFileName(QBookSplashActivity.this, true,
                        getAppVersionCode());

                if (sm.isObbMounted(fileName)) {
                    Log.d("Main", "Mounted successful");
                    app.obbPath = sm.getMountedObbPath(fileName);
                    loadBook(fileName);
                    startMainActivity();
                }
            }
        }
    };
    /**
     * Set by installAndLoadDB on any failure. onPostExecute reads it to choose between the error
     * toast and the launch.
     */
    private boolean activityDidFinish = false;

    private void startMainActivity() {
        long currentMillis = System.currentTimeMillis();
        // Holds the splash for what is left of splashDisplayLength since onCreate. For example,
        // 2500 ms with 1800 ms already elapsed waits 700 ms, and with 3000 ms elapsed the negative
        // result is clamped to 0.
        long timeLeft = splashDisplayLength
                - (currentMillis - startMillis);
        if (timeLeft < 0) {
            timeLeft = 0;
        }
        Log.i(TAG, "Will start MainActivity in " + timeLeft + "ms.");
        // Uses the decor view's handler when the view is attached. Otherwise a new Handler on the
        // calling thread's looper is used.
        Handler h = getWindow().getDecorView().getHandler();
        Handler handler = h != null ? h : new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(getApplicationContext(), getMainActivityClass());
                // The refresh extras travel only in refresh mode, so a normal launch carries none.
                if (isRefresh) {
                    i.putExtra("RefreshPageNumber", refreshPageNumber);
                    i.putExtra("IsRefresh", isRefresh);
                }

                startActivity(i);
            }
        }, timeLeft);
    }

    /**
     * Main activity opened after the splash, both in refresh mode and after loading.
     */
    protected abstract Class<?> getMainActivityClass();

    @Override
    protected void onStop() {
        super.onStop();

        // Finishes on stop, so going back from the main activity does not return to the splash.
        finish();
    }

    /**
     * Extracts only when no database exists yet and the expansion file does. The zip is scanned
     * for an entry named like the database, and that entry's bytes are written to the external
     * files directory. Each failure path sets activityDidFinish, shows a toast and finishes. On
     * success the book's fonts are loaded and the book is stored on the application.
     */
    public void installAndLoadDB() {
        String fileName = Helpers.getSaveFilePath(this)
                + "/"
                + Helpers.getExpansionAPKFileName(this, true,
                getAppVersionCode());
        // The zip entry is looked up under this same name.
        String dbFileName = QBookApplication.context.getDatabaseName();
        File dbFile = new File(getExternalFilesDir(null), dbFileName);
        // An existing database skips extraction entirely. The completion handler in
        // DownloaderClient deletes it to force a fresh copy.
        if (!dbFile.exists() && new File(fileName).exists()) {
            {
                try (FileInputStream fin = new FileInputStream(fileName);
                     ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fin))) {

                    ZipEntry ze = null;
                    while ((ze = zin.getNextEntry()) != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        int size;
                        byte[] buffer = new byte[1024];
                        // Case-insensitive match: an entry "BOOK.DB" would match a database name
                        // "book.db". Entries that do not match are skipped by closeEntry.
                        if (ze.getName().toLowerCase().equals(dbFileName.toLowerCase())) {
                            try (FileOutputStream fileoutputstream = new FileOutputStream(dbFile)) {
                                // Each chunk of up to 1024 bytes goes through baos and is written
                                // out. reset then empties baos, so it never holds more than one
                                // chunk.
                                while ((size = zin.read(buffer)) != -1) {
                                    baos.write(buffer, 0, size);
                                    byte[] zippedData = baos.toByteArray();
                                    fileoutputstream.write(zippedData);
                                    baos.reset();
                                }
                            }
                        }
                        zin.closeEntry();
                    }
                } catch (IOException e) {
                    // A part of the database must not stay, or the next start would skip the
                    // extraction and open it.
                    dbFile.delete();
                    activityDidFinish = true;
                    runOnUiThread(() -> Toast.makeText(this, "App failed to install the required content. Please free up some storage space and try again", Toast.LENGTH_LONG).show());
                    finish();
                }
            }

        }

        // Covers every way no database ends up on disk, such as a zip without a matching entry or
        // a missing expansion file.
        if (!dbFile.exists()) {
            activityDidFinish = true;
            runOnUiThread(() -> Toast.makeText(this, "App failed to install the required content. Please free up some storage space and try again", Toast.LENGTH_LONG).show());
            finish();
        }


        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        Book book = Book.openBook(dbFile.getAbsolutePath(), width, height, this);
        // A book without a path counts as failed, the same as a null book.
        if(book== null || book.getBookPath() == null) {
            activityDidFinish = true;
            runOnUiThread(() -> Toast.makeText(this, "App failed to install the required content. Please free up some storage space and try again", Toast.LENGTH_LONG).show());
            finish();
        }
        if (book != null) {
            Font.loadFonts(book);

            QBookApplication app = (QBookApplication) getApplication();
            // Stored both as the "Book" attribute and as app.book.
            app.addAttribute("Book", book);
            app.book = book;
        }
        try {
            // Closes a progress dialog left over from the download. Exceptions are swallowed.
            if ((downloadDialog != null) && downloadDialog.isShowing()) {
                downloadDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copies every top-level asset file into the parent of the external
     * files directory.
     */

    public void copyDBFromAssets() {

        // If listing the assets fails, files stays null and nothing is copied. A failure on one
        // file is logged and the loop moves on to the next.
        AssetManager assetManager = getAssets();
        String[] files = null;
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
        }

        if (files != null)
            for (String filename : files) {

                InputStream in = null;
                OutputStream out = null;
                try {
                    in = assetManager.open(filename);
                    // The parent of the external files directory is the app's own folder on
                    // external storage.
                    File outFile = new File(getExternalFilesDir(null).getParent(), filename);

                    out = new FileOutputStream(outFile);
                    copyFile(in, out);
                } catch (IOException e) {
                    Log.e("tag", "Failed to copy asset file: " + filename, e);
                } finally {
                    // The streams are closed separately, so a failure closing one still lets the
                    // other close.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            // NOOP
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            // NOOP
                        }
                    }
                }
            }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Only the bytes actually read are written,
     * so a final short chunk is not padded. The caller closes both streams.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }


}
