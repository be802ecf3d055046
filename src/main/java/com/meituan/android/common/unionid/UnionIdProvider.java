/*
 * Shares the stored union id through a content provider. A query on the query path returns it as a
 * one-row cursor, and an update on the save path stores a new value; both go through
 * UnionIdStorage. buildUri forms matching URIs under the authority package name plus
 * ".UnionIdProvider". insert, delete and getType do nothing.
 */
package com.meituan.android.common.unionid;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class UnionIdProvider extends ContentProvider {
    private final String logTag = UnionIdProvider.class.getSimpleName();
    /**
     * The matcher is static, and its patterns are added in onCreate, so it matches nothing before
     * a provider instance has been created.
     */
    private static final UriMatcher uriMatcher;
    private String packageName = null;
    private Context mContext = null;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    }

    public static final Uri buildUri(String pkgName, int operation) {
        String path = "";
        switch (operation) {
            case 0:
                path = "/query";
                break;
            case 1:
                path = "/save";
                break;
        }
        return Uri.parse("content://" + pkgName + ".UnionIdProvider" + path);
    }

    @Override
    public boolean onCreate() {
        mContext = getContext().getApplicationContext();
        packageName = getContext().getPackageName();
        uriMatcher.addURI(packageName + ".UnionIdProvider", "query", 0);
        uriMatcher.addURI(packageName + ".UnionIdProvider", "save", 1);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String whereClause, String[] whereArgs, String sortOrder) {
        Cursor cursor = null;
        // The cursor stays null when the stored id is empty or storage throws. Any URI other than
        // query throws IllegalArgumentException.
        switch (uriMatcher.match(uri)) {
            case 0:
                try {
                    String unionId = UnionIdStorage.getInstance(mContext).getUnionId();
                    if (!TextUtils.isEmpty(unionId)) {
                        cursor = buildCursor(unionId);
                    }
                } catch (Exception e) {
                    Log.e(logTag, "query is error:" + e.getMessage(), e);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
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
        int result = 0;

        // Only the save URI is accepted, and it reads the "unionid" value. The method returns 1
        // when the value is stored, and 0 when it is empty or storage throws.
        switch (uriMatcher.match(uri)) {
            case 1:
                String unionId = values.getAsString("unionid");
                if (!TextUtils.isEmpty(unionId)) {
                    try {
                        UnionIdStorage.getInstance(mContext).setUnionId(unionId);
                        result = 1;
                    } catch (Exception e) {
                        Log.e(logTag, "update is error" + e.getMessage(), e);
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return result;
    }

    private Cursor buildCursor(String unionId) {
        // The single column name matches the key that update reads.
        String[] columns = new String[] { "unionid" };
        MatrixCursor cursor = new MatrixCursor(columns);
        cursor.addRow(new Object[] { unionId });
        return cursor;
    }
}
