/*
 * Serves offline HTML pages packaged as app assets through a read-only content provider. A query
 * on CONTENT_URI takes a page key in selectionArgs[0] and hashes it with MD5 to find
 * html/<hex>.html. getData then rewrites every quoted ../css/ and ../img/ reference into an inline
 * base64 data URI, so the page needs no other files. The result is returned as a one-row,
 * one-column cursor. The digest and the regex matcher are instance fields shared across calls, and
 * the methods using them are synchronized.
 */
package ru.lormenia.offline;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OfflineDataProvider extends ContentProvider {

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/data";

    private static final String
            AUTHORITY = "ru.lormenia.offline.provider.OfflineData",
            HTML_COLUMN = "html";

    /**
     * Only this exact path matches in sURIMatcher; any other path under the authority makes query
     * and getType throw IllegalArgumentException.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/data");

    private static final int DATA = 100;

    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(AUTHORITY, "data", DATA);
        return matcher;
    }

    private static final UriMatcher sURIMatcher = buildUriMatcher();

    private Context mContext;
    private MessageDigest mMd5Digest;

    /**
     * Holds the matcher getData is currently running; it is set to null when getData finishes.
     */
    private Matcher mMatcher;

    /**
     * Matches a double-quoted path beginning ../img/ and captures the rest up to the closing
     * quote, e.g. "../img/a.png" captures a.png, which getData reads from assets as img/a.png.
     */
    private final Pattern mImgPattern = Pattern.compile("\"\\.\\./img/([^\"]+)\"");
    private final Pattern mCssPattern = Pattern.compile("\"\\.\\./css/([^\"]+)\"");

    @Override
    public boolean onCreate() {
        mContext = getContext();
        try {
            // If MD5 is unavailable the exception is only logged and mMd5Digest stays null.
            mMd5Digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor result;

        switch (sURIMatcher.match(uri)) {
            case DATA:
                // Only selectionArgs[0] is used as the page key; projection, selection and
                // sortOrder are ignored. An empty array passes this check and then throws
                // ArrayIndexOutOfBoundsException on the index.
                if (selectionArgs == null) {
                    throw new IllegalArgumentException("selectionArgs must be provided for the Uri: " + uri);
                }
                result = getData(selectionArgs[0]);
                break;

            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }

        return result;
    }

    /**
     * Synchronized because the single mMatcher field is shared by queries that may run on
     * different binder threads.
     */
    private synchronized Cursor getData(String url) {

        // Asset names are the 32-character lowercase hex MD5 of the key; a key with no matching
        // asset yields a row whose html is null.
        String filename = "html/" + md5(url) + ".html";
        String result = null;
        String html = readAssetFile(filename);

        if(html != null) {

            String replacement;
            StringBuffer buffer = new StringBuffer();

            // The CSS pass runs first over the raw page and its output feeds the image pass; since
            // inlined stylesheets are base64, ../img/ references inside them are not rewritten.
            mMatcher = mCssPattern.matcher(html);
            while (mMatcher.find()) {
                replacement = "data:text/css;base64," + readCssFile64("css/" + mMatcher.group(1));
                // appendReplacement gives $ and \ special meaning, and base64 output contains
                // neither, so the encoded text is copied literally.
                mMatcher.appendReplacement(buffer, "\"" + replacement + "\"");
            }
            mMatcher.appendTail(buffer);

            result = buffer.toString();

            buffer = new StringBuffer();
            mMatcher.reset();
            mMatcher = mImgPattern.matcher(result);
            while (mMatcher.find()) {
                replacement = "data:image/jpeg;base64," + readImageFile64("img/" + mMatcher.group(1));
                mMatcher.appendReplacement(buffer, "\"" + replacement + "\"");
            }
            mMatcher.appendTail(buffer);
            mMatcher.reset();
            mMatcher = null;

            result = buffer.toString();
        }

        // The cursor always has exactly one row; moveToFirst lets callers read it without moving
        // first.
        MatrixCursor cursor = new MatrixCursor(new String[]{ HTML_COLUMN });
        cursor.addRow(new Object[] { result });
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Reads the stylesheet as UTF-8 text, then takes its bytes in the platform default charset
     * before base64 encoding.
     */
    private String readCssFile64(String fileName) {
        String css = readAssetFile(fileName);
        // A missing stylesheet yields null, as a missing image does.
        return css == null ? null : Base64.encodeToString(css.getBytes(), Base64.DEFAULT);
    }

    /**
     * Sizes the buffer from available(); readFully either fills it or throws EOFException, which
     * the IOException handler logs, returning null. Base64.DEFAULT splits the output into lines.
     */
    private String readImageFile64(String fileName) {

        String encoded = null;

        AssetManager assetManager = mContext.getAssets();

        try {
            InputStream stream = assetManager.open(fileName);
            int size = stream.available();
            byte[] buffer = new byte[size];
            new DataInputStream(stream).readFully(buffer);
            stream.close();
            encoded = Base64.encodeToString(buffer, Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return encoded;
    }

    /**
     * Returns the asset decoded as UTF-8 with each line ending in \n, or null on any failure such
     * as a missing file; the reader is closed in finally either way.
     */
    private String readAssetFile(String fileName) {

        String contents;
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(mContext.getAssets().open(fileName),"utf-8"));
            String line;
            StringBuilder builder = new StringBuilder();
            // readLine() strips line terminators, so each line gets its break back. For example,
            // "a\nb" stays "a\nb".
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }

            contents = builder.toString();

        } catch (Exception e) {
            e.printStackTrace();
            contents = null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return contents;
    }

    /**
     * Synchronized because the shared digest is reset, fed and read in separate steps that
     * interleaving calls would mix. Masking with 0xFF keeps negative bytes positive and padding
     * keeps two digits: byte -1 gives "ff", byte 10 gives "a" padded to "0a".
     */
    private synchronized String md5(String s) {
        mMd5Digest.reset();
        mMd5Digest.update(s.getBytes());
        byte[] messageDigest = mMd5Digest.digest();

        StringBuilder hexString = new StringBuilder();
        String h;
        for (byte aMessageDigest : messageDigest) {
            h = Integer.toHexString(0xFF & aMessageDigest);
            while (h.length() < 2) h = "0" + h;
            hexString.append(h);
        }
        return hexString.toString();
    }

    /**
     * The provider is read-only: insert, delete and update all throw.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public String getType(Uri uri) {

        String result;

        // Uses the same matcher as query, so getType answers only for CONTENT_URI and throws for
        // anything else.
        switch (sURIMatcher.match(uri)) {
            case DATA:
                result = CONTENT_TYPE;
                break;

            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }

        return result;
    }
}
