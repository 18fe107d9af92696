// Stand-in for the store's expansion-zip content provider library (not served by any registry):
// it serves the entry named by a URI's path out of the app's main expansion zip, copied once into
// the cache folder.
package com.google.android.vending.expansion.zipfile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Maps a URI's path to a file under cache/zip and refuses names that resolve outside the cache
 * folder. On first use it copies that entry out of the main expansion zip, then opens the copy
 * read-only. Any failure, such as a missing entry, reaches the caller as FileNotFoundException.
 */
public abstract class APEZProvider extends ContentProvider {

    public abstract String getAuthority();

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = uri.getPath().substring(1);
        File out = new File(getContext().getCacheDir(), "zip" + File.separator + name);
        try {
            if (!out.getCanonicalPath().startsWith(getContext().getCacheDir().getCanonicalPath() + File.separator)) {
                throw new FileNotFoundException("Invalid entry: " + name);
            }
            if (!out.exists()) {
                int versionCode = getContext().getPackageManager()
                        .getPackageInfo(getContext().getPackageName(), 0).versionCode;
                File obb = new File(Helpers.getSaveFilePath(getContext()),
                        Helpers.getExpansionAPKFileName(getContext(), true, versionCode));
                try (ZipFile zip = new ZipFile(obb)) {
                    ZipEntry entry = zip.getEntry(name);
                    if (entry == null) {
                        throw new FileNotFoundException("No entry " + name + " in " + obb);
                    }
                    out.getParentFile().mkdirs();
                    try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            os.write(buffer, 0, n);
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new FileNotFoundException(e.toString());
        }
        return ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        return new AssetFileDescriptor(openFile(uri, mode), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * This stub always answers null, unlike the library's provider, which returns a cursor listing
     * the zip's entries.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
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
