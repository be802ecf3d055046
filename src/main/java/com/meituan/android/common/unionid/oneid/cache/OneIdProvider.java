/*
 * Content provider that lets other processes read and write the one id and local id kept in
 * OneIdCache. The authority is the host package name plus ".OneIdProvider". buildUri makes the
 * same URIs that onCreate registers in the shared matcher. query answers with a one-row,
 * one-column cursor, and update stores a value taken from ContentValues. insert, delete and
 * getType do nothing, and unmatched URIs make query and update throw IllegalArgumentException.
 */
package com.meituan.android.common.unionid.oneid.cache;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class OneIdProvider extends ContentProvider {

    private final static int QUERY_ONEID = 0;
    private final static int SAVE_ONEID = 1;
    public final static int QUERY_LOCAL_ID = 3;
    public final static int SAVE_LOCAL_ID = 4;
    /**
     * Static and shared by every instance, but it holds no routes until onCreate adds them, so
     * match() returns NO_MATCH before then.
     */
    private final static UriMatcher uriMatcher;

    private String packageName = null;
    private Context mContext = null;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    }

    public static final Uri buildUri(String authority, int type) {
        String t = "";
        switch (type) {
            case QUERY_ONEID:
                t = "/query";
                break;
            case SAVE_ONEID:
                t = "/save";
                break;
            case QUERY_LOCAL_ID:
                t = "/query_local_id";
                break;
            case SAVE_LOCAL_ID:
                t = "/save_local_id";
                break;
            default:
                break;
        }
        return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + authority + ".OneIdProvider" + t);
    }

    @Override
    public boolean onCreate() {
        // The application context is what gets passed to OneIdCache.getInstance, so the singleton
        // keeps that context rather than a shorter-lived one.
        mContext = getContext().getApplicationContext();
        packageName = getContext().getPackageName();
        uriMatcher.addURI(packageName + ".OneIdProvider", "query", QUERY_ONEID);
        uriMatcher.addURI(packageName + ".OneIdProvider", "save", SAVE_ONEID);
        uriMatcher.addURI(packageName + ".OneIdProvider", "query_local_id", QUERY_LOCAL_ID);
        uriMatcher.addURI(packageName + ".OneIdProvider", "save_local_id", SAVE_LOCAL_ID);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = null;
        // An empty stored value or an exception leaves c null, so callers get null instead of an
        // empty cursor and must check for it.
        switch (uriMatcher.match(uri)) {
            case QUERY_ONEID:
                try {
                    String oneidStr = OneIdCache.getInstance(mContext).getOneId();
                    if (!TextUtils.isEmpty(oneidStr)) {
                        c = createOneIdCursor(oneidStr);
                    }
                } catch (Exception e) {
                    Log.e("OneIdProvider", "query oneId: ", e);
                }
                break;
            case QUERY_LOCAL_ID:
                try {
                    String tmpId = OneIdCache.getInstance(mContext).getLocalId();
                    if (!TextUtils.isEmpty(tmpId)) {
                        c = createLocalIdCursor(tmpId);
                    }
                } catch (Exception e) {
                    Log.e("OneIdProvider", "query localId: ", e);
                }
                break;
            default:
                throw new IllegalArgumentException("unknown URI " + uri);
        }
        return c;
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
        // Returns 1 only when a non-empty value was stored. A missing or empty value, or a failed
        // write, falls through to 0. Callers must use the ContentValues keys "oneid" and "localId"
        // exactly.
        switch (uriMatcher.match(uri)) {
            case SAVE_ONEID:
                String oneid = values.getAsString("oneid");
                if (!TextUtils.isEmpty(oneid)) {
                    try {
                        OneIdCache.getInstance(mContext).setOneId(oneid);
                        return 1;
                    } catch (Exception e) {
                        Log.e("OneIdProvider", "update oneId: ", e);
                    }
                }
                break;
            case SAVE_LOCAL_ID:
                String localId = values.getAsString("localId");
                if (!TextUtils.isEmpty(localId)) {
                    try {
                        OneIdCache.getInstance(mContext).setLocalId(localId);
                        return 1;
                    } catch (Exception e) {
                        Log.e("OneIdProvider", "update localId: ", e);
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return 0;
    }

    /**
     * The column name "oneid" matches the key update reads, so one name works for both directions.
     */
    private Cursor createOneIdCursor(String oneId) {
        String[] columns = {"oneid"};
        MatrixCursor cursor = new MatrixCursor(columns);
        cursor.addRow(new Object[]{oneId});
        return cursor;
    }

    private Cursor createLocalIdCursor(String localId) {
        String[] columns = {"localId"};
        MatrixCursor cursor = new MatrixCursor(columns);
        cursor.addRow(new Object[]{localId});
        return cursor;
    }
}
