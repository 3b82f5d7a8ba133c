/*
 * Each method logs its signature under COVRA and ignores its arguments: query always gives an
 * empty cursor, insert gives null, and delete and update give zero, so nothing is ever stored.
 */
package com.example.sample;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

/** A read-only provider with one empty "notes" table. */
public class NotesProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        Log.i("COVRA", "METHOD=<com.example.sample.NotesProvider: boolean onCreate()>");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.i("COVRA", "METHOD=<com.example.sample.NotesProvider: android.database.Cursor query(android.net.Uri,java.lang.String[],java.lang.String,java.lang.String[],java.lang.String)>");
        return new MatrixCursor(new String[]{"_id", "text"});
    }

    @Override
    public String getType(Uri uri) {
        Log.i("COVRA", "METHOD=<com.example.sample.NotesProvider: java.lang.String getType(android.net.Uri)>");
        return "vnd.android.cursor.dir/vnd.com.example.sample.note";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Log.i("COVRA", "METHOD=<com.example.sample.NotesProvider: android.net.Uri insert(android.net.Uri,android.content.ContentValues)>");
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.i("COVRA", "METHOD=<com.example.sample.NotesProvider: int delete(android.net.Uri,java.lang.String,java.lang.String[])>");
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.i("COVRA", "METHOD=<com.example.sample.NotesProvider: int update(android.net.Uri,android.content.ContentValues,java.lang.String,java.lang.String[])>");
        return 0;
    }
}
