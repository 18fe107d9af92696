/*
 * Drives the launcher activity either to the reader or to a failure, with one scenario per test: a
 * good sample book, an expansion file without the book, an extraction cut short, a book with no
 * books row, no expansion file at all, downloader state broadcasts, and the first-start tutorial.
 * Each test prepares storage and permissions through AppHost before starting the splash. It then
 * asserts on toasts, dialogs, finishing, or the activity the splash hands over to.
 */
package com.welbebex.android.qbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.BLD0001.MainActivity;
import com.welbebex.android.qbook.BLD0001.SplashActivity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theLauncherReachesTheReaderOnPageOneOfTheSampleBook() throws Exception {
        AppHost.putSampleExpansionFile();
        AppHost.tellMediaPlayerLengths();
        ActivityController<SplashActivity> splash = AppHost.startSplash();
        // On a first start the user grants the storage permissions the splash asks for.
        ShadowActivity.PermissionsRequest asked = shadowOf(splash.get()).getLastRequestedPermission();
        AppHost.grantStoragePermissions();
        // The reply carries the request code and permissions the splash asked with, so it answers
        // the splash's own request; each of the two results is a grant.
        splash.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        AppHost.settle();
        MainActivity reader = AppHost.followToNextActivity(splash.get());
        assertNotNull(reader);
        // A non-null book field on the application shows a book is held, not just that a reader
        // started.
        assertNotNull(((QBookApplication) reader.getApplication()).book);
        assertEquals(1, reader.getCurrentPageNumber());
    }

    @Test
    public void anExpansionFileWithoutTheBookEndsOnTheVendorMessage() throws Exception {
        File obb = AppHost.expansionFile();
        obb.getParentFile().mkdirs();
        // The zip holds one empty entry and nothing else, so the splash finds no book in it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            zip.putNextEntry(new ZipEntry("video.m4v"));
        }
        AppHost.grantStoragePermissions();
        ActivityController<SplashActivity> splash = AppHost.startSplash();
        assertTrue(ShadowToast.showedToast("App failed to install the required content. Please free up some storage space and try again"));
        // The exact text above has no vendor hint, so the latest toast is a second, different one.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("contact the vendor"));
        assertNull(AppHost.followToNextActivity(splash.get()));
    }

    @Test
    public void anExtractionCutShortIsDoneAgainOnTheNextStart() throws Exception {
        // The first start's extraction stops half-way, as on a full disk; the next one has a whole file.
        File obb = AppHost.putSampleExpansionFile();
        byte[] whole = Files.readAllBytes(obb.toPath());
        // Keeping only the first half, e.g. 1000 of 2000 bytes, cuts the first start's extraction
        // short.
        Files.write(obb.toPath(), Arrays.copyOf(whole, whole.length / 2));
        AppHost.grantStoragePermissions();
        AppHost.startSplash();

        // The whole file is restored before the second start; the reader is reached only if the
        // partial result of the first start is not taken as done.
        AppHost.putSampleExpansionFile();
        assertNotNull(AppHost.followToNextActivity(AppHost.startSplash().get()));
    }

    @Test
    public void aBookFileWithoutABooksRowEndsOnTheMessageAndStartsNoReader() throws Exception {
        AppHost.putSampleExpansionFile(db -> db.execSQL("DELETE FROM books"));
        AppHost.grantStoragePermissions();
        ActivityController<SplashActivity> splash = AppHost.startSplash();
        // The splash finishes itself rather than staying on screen.
        assertTrue(splash.get().isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("contact the vendor"));
        assertNull(AppHost.followToNextActivity(splash.get()));
    }

    @Test
    public void withoutAnExpansionFileTheRefusedDownloadFailsAndRetryAsksAgain() throws Exception {
        AppHost.grantStoragePermissions();
        AppHost.startSplash();
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Download failed", shadowOf(failed).getTitle().toString());
        // The positive button is the retry; after it, a different dialog must be the latest and
        // showing.
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertNotSame(failed, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theDownloadersIdleAndConnectingStatesAreNoFailure() throws Exception {
        AppHost.grantStoragePermissions();
        ActivityController<SplashActivity> splash = AppHost.startSplash();
        Dialog failed = ShadowDialog.getLatestDialog();
        // Neither state 1 nor state 3 may bring up a new dialog, so the failure dialog from the
        // start stays the latest.
        for (int state : new int[]{1, 3})
            LocalBroadcastManager.getInstance(splash.get()).sendBroadcast(
                    new Intent("com.google.android.vending.expansion.downloader.STATE").putExtra("state", state));
        AppHost.settle();
        assertSame(failed, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theWelcomeTutorialShowsOnTheFirstStartOnly() throws Exception {
        AppHost.openReader();
        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertTrue(tutorial.isShowing());
        // The tutorial is closed by its close button; the second openReader then must show no
        // dialog of its own.
        tutorial.findViewById(R.id.btnClose).performClick();
        assertFalse(tutorial.isShowing());

        AppHost.openReader();

        assertSame(tutorial, ShadowDialog.getLatestDialog());
    }
}
