package com.welbebex.android.qbook;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaRecorder;
import android.net.Uri;

import android.support.v4.content.LocalBroadcastManager;

import com.google.android.vending.expansion.downloader.Helpers;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.squareup.picasso.PicassoProvider;
import com.welbebex.android.qbook.BLD0001.MainActivity;
import com.welbebex.android.qbook.BLD0001.SplashActivity;
import com.welbebex.android.qbook.content.Book;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Does the host's part of starting the program under Robolectric: the expansion file in place,
 * the storage permissions granted, the media player told each source's length, and the launcher
 * activity started and followed to the next activity it starts.
 */
public class AppHost {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The expansion file where Helpers looks for it. */
    public static File expansionFile() {
        return new File(Helpers.getSaveFilePath(app()), Helpers.getExpansionAPKFileName(app(), true, 1));
    }

    /**
     * Zips the sample book, with the given changes if any, into the expansion file as the entry
     * named after the app's database.
     */
    @SafeVarargs
    public static File putSampleExpansionFile(Consumer<SQLiteDatabase>... changes) throws IOException {
        File db = SampleBook.build(new File(app().getCacheDir().getParentFile(), "sample/BLD0001"));
        SQLiteDatabase book = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        for (Consumer<SQLiteDatabase> change : changes)
            change.accept(book);
        book.close();
        File obb = expansionFile();
        obb.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            zip.putNextEntry(new ZipEntry(db.getName()));
            Files.copy(db.toPath(), zip);
        }
        return obb;
    }

    public static File putExpansionFile(File given) throws IOException {
        File obb = expansionFile();
        obb.getParentFile().mkdirs();
        Files.copy(given.toPath(), obb.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return obb;
    }

    public static void grantStoragePermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Robolectric's media player plays a source only once it knows its length: a book's audio
     * (content://<app id><book path>?id=N, as the reader asks AudioProvider for it) lasts its
     * asset's duration, any other source a second.
     */
    public static void tellMediaPlayerLengths() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                int millis = 1000;
                Book book = ((QBookApplication) app()).book;
                if (book != null) {
                    SQLiteDatabase db = SQLiteDatabase.openDatabase(book.getBookPath(), null, SQLiteDatabase.OPEN_READONLY);
                    Cursor c = db.rawQuery("SELECT id, duration FROM assets WHERE type LIKE ?", new String[]{"audio%"});
                    while (c.moveToNext()) {
                        if (source.equals(bookAudio(c.getInt(0))))
                            millis = (int) (c.getDouble(1) * 1000);
                    }
                    c.close();
                    db.close();
                }
                return new ShadowMediaPlayer.MediaInfo(millis, 0);
            }
        });
    }

    /** The media source of the installed book's audio asset, as the reader asks AudioProvider for it. */
    public static DataSource bookAudio(int assetId) {
        return DataSource.toDataSource(app(), Uri.parse("content://" + app().getPackageName()
                + ((QBookApplication) app()).book.getBookPath() + "?id=" + assetId));
    }

    /** Starts the launcher activity and lets it run (its worker threads and delayed steps). */
    public static ActivityController<SplashActivity> startSplash() throws Exception {
        // A new process: the local broadcast manager of an earlier test's application is gone.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        settle();
        return splash;
    }

    /** Runs the main looper until the worker threads are done and no delayed step is left. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(10);
            // On a busy machine the book's install or a page's load may take longer.
            for (int wait = 0; wait < 200 && workerRunning(); wait++)
                Thread.sleep(10);
        }
    }

    /** Whether a worker of the program (an AsyncTask or a plain new Thread) is running. */
    private static boolean workerRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getState() == Thread.State.RUNNABLE
                    && (thread.getName().startsWith("AsyncTask") || thread.getName().startsWith("Thread-")))
                return true;
        return false;
    }

    /** Starts the program with the sample book, as a user would, and returns its reader. */
    @SafeVarargs
    public static MainActivity openReader(Consumer<SQLiteDatabase>... changes) throws Exception {
        putSampleExpansionFile(changes);
        grantStoragePermissions();
        tellMediaPlayerLengths();
        return followToNextActivity(startSplash().get());
    }

    /** Builds and starts the activity that the given one asked to start last, or returns null. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T followToNextActivity(Activity from) throws Exception {
        Intent next = null;
        // Skips what has no activity to start, such as a permission request.
        for (Intent started; (started = shadowOf(from).getNextStartedActivity()) != null; )
            if (started.getComponent() != null)
                next = started;
        if (next == null)
            return null;
        Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, next).setup().get();
        settle();
        return activity;
    }

    /** Adds an entry, such as a video that the book plays from there, to the expansion file. */
    public static void addToExpansionFile(String name, byte[] content) throws IOException {
        File obb = expansionFile(), old = new File(obb.getPath() + ".old");
        Files.move(obb.toPath(), old.toPath(), StandardCopyOption.REPLACE_EXISTING);
        try (ZipFile from = new ZipFile(old); ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            for (ZipEntry entry : Collections.list(from.entries())) {
                zip.putNextEntry(new ZipEntry(entry.getName()));
                from.getInputStream(entry).transferTo(zip);
            }
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content);
        }
        old.delete();
    }

    /**
     * The microphone (with @Config(shadows = AppHost.Microphone.class)): a recorder that starts
     * writes ten frames of sound, AAC in MP4, to its output file.
     */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            super.start();
            // ADTS frames of AAC-LC at 44.1 kHz, mono: a 7-byte header and 2 bytes of silence each
            byte[] frame = {(byte) 0xFF, (byte) 0xF1, 0x50, 0x40, 0x01, 0x3F, (byte) 0xFC, 0x21, 0x00};
            ByteBuffer sound = ByteBuffer.allocate(10 * frame.length);
            while (sound.hasRemaining())
                sound.put(frame);
            Movie movie = new Movie();
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                movie.addTrack(new AACTrackImpl(new MemoryDataSourceImpl(sound.array())));
                new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Android creates the app's content providers as its process starts, Robolectric only when a
     * resolver first asks; Picasso's provider, which only gives Picasso its context, never is.
     */
    public static void createPicassoProvider() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }
}
