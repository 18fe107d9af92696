/*
 * Serves an audio asset stored as a blob in a SQLite database as an ordinary readable file.
 * openFile reads the database path from the URI path and the asset id from the "id" query
 * parameter. On first request it copies the blob into the app cache directory as "<id>.mp4" and
 * returns a read-only descriptor on that copy. Later requests for the same id reuse the cached
 * file without opening the database. Every failure is logged and rethrown as
 * FileNotFoundException.
 */
package com.welbebex.android.qbook;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class AudioProvider  extends ContentProvider {
    private static final String TAG = "AudioProvider";

    @Override
    public String getType(Uri uri) {
        // The same MIME type is reported for every URI, whatever asset it names.
        return "audio/mpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        SQLiteDatabase db = null;
        try
        {
            Log.d(TAG, "uri: " + uri.toString());
            String assetId = uri.getQueryParameter("id");
            Log.d(TAG, "assetId = " + assetId);
            File outputDir = getContext().getCacheDir();
            File outputFile = new File(outputDir, assetId + ".mp4");
            // The trailing separator makes the prefix test match whole directories, so a sibling
            // directory whose name merely starts with the cache directory's name is not accepted.
            String outputDirPath = outputDir.getCanonicalPath() + File.separator;
            // Canonical paths resolve ".." segments, so an id such as "../x" points outside the
            // cache directory and is rejected before any file is read or written.
            if (!outputFile.getCanonicalPath().startsWith(outputDirPath))
            {
                throw new FileNotFoundException("Invalid id: " + assetId);
            }
            // extract the asset blob from the database into the cache once
            if (!outputFile.exists())
            {
                File f = new File(uri.getPath());
                Log.d(TAG, f.getPath());
                // The URI path is taken as a filesystem path to the database, opened read-only and
                // without localized collators.
                db = SQLiteDatabase.openDatabase(f.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS|SQLiteDatabase.OPEN_READONLY);
                Cursor c = db.rawQuery("select distinct content from assets where id=?",new String[]{assetId});
                // Only the first row is used: its content column is written whole, with the blob
                // held in memory during the write.
                if (c.moveToFirst())
                {
                    try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile)))
                    {
                        out.write(c.getBlob(0));
                    }
                    catch (Exception e)
                    {
                        // a partly written file would later be served as complete
                        outputFile.delete();
                        throw e;
                    }
                    finally
                    {
                        // The cursor is closed whether the write succeeded or failed.
                        c.close();
                    }
                }
                else
                {
                    c.close();
                    throw new FileNotFoundException("No results from query");
                }
            }
            return ParcelFileDescriptor.open(
                    outputFile, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        catch(Exception e)
        {
            Log.e(TAG,"openFile: " + e.getMessage());
            // Every exception, including IOException from the canonical path calls and SQLite
            // errors, is converted here because FileNotFoundException is the only checked type
            // openFile may throw; the original message is kept.
            throw new FileNotFoundException(e.getMessage());
        }
        finally
        {
            // The database is opened only on a cache miss, so it is null otherwise; errors from
            // closing are swallowed so they cannot replace the method's result.
            if (null != db)
                try
                {db.close();}
                catch(Exception e){}
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public boolean onCreate()
    {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder)
    {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
