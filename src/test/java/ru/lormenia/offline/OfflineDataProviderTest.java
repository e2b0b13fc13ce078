/*
 * Robolectric tests for the read-only content provider that serves offline pages. A query passes
 * the page path as its only selection argument and gets back one row whose html column holds the
 * page, or null if no page exists. In the returned page the stylesheet and image are inlined as
 * base64 data URIs rather than linked by relative paths.
 */
package ru.lormenia.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineDataProviderTest {

    private static final Uri OTHER_URI =
            Uri.parse("content://ru.lormenia.offline.provider.OfflineData/other");

    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Asserts exactly one row; a missing page still yields a row, with null html.
     */
    private String queryHtml(String path) {
        try (Cursor c = mResolver.query(OfflineDataProvider.CONTENT_URI, null, null,
                new String[]{path}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(c.getColumnIndexOrThrow("html"));
        }
    }

    private static void assertInlined(String html, String type, String asset) throws Exception {
        // Captures the base64 payload inside a quoted data URI of the given MIME type, then checks
        // that its decoded bytes equal the asset file read from the module's assets directory.
        Matcher m = Pattern.compile("\"data:" + type + ";base64,([^\"]*)\"").matcher(html);
        assertTrue(type + " not inlined", m.find());
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets", asset)),
                Base64.decode(m.group(1), Base64.DEFAULT));
    }

    @Test
    public void servesPageWithInlinedStylesheetAndImage() throws Exception {
        String html = queryHtml("/popular/");
        // The newline inside the expected text shows the page body is served unchanged, line
        // breaks included.
        assertTrue(html.contains("<p>This page is kept\nfor reading offline.</p>"));
        assertInlined(html, "text/css", "css/style.css");
        assertInlined(html, "image/jpeg", "img/logo.jpg");
        // No relative stylesheet or image path may remain once the assets are inlined.
        assertFalse(html.contains("../css/"));
        assertFalse(html.contains("../img/"));
    }

    @Test
    public void missingPageGivesNullRowAndMissingStylesheetKeepsPage() {
        // A missing page gives a null html value rather than an exception.
        assertEquals(null, queryHtml("/missing/"));
        // The test page (src/test/assets) links a stylesheet that no asset holds.
        assertTrue(queryHtml("/no-style/").contains("<p>No style</p>"));
    }

    @Test
    public void concurrentQueriesEachGetTheWholePage() throws Exception {
        String expected = queryHtml("/popular/");
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<String>> pages = new ArrayList<>();
        // 400 queries run on 4 threads, and each result must equal the page from a single query,
        // so concurrent queries must not mix or cut short each other's output.
        for (int i = 0; i < 400; i++) {
            pages.add(pool.submit(() -> queryHtml("/popular/")));
        }
        for (Future<String> page : pages) {
            assertEquals(expected, page.get());
        }
        pool.shutdown();
    }

    @Test
    public void queryRejectsMissingArgumentsAndUnknownUri() {
        // Without selection arguments there is no path, so the query throws instead of returning
        // an empty cursor.
        assertThrows(IllegalArgumentException.class,
                () -> mResolver.query(OfflineDataProvider.CONTENT_URI, null, null, null, null));
        assertThrows(IllegalArgumentException.class,
                () -> mResolver.query(OTHER_URI, null, null, new String[]{"/popular/"}, null));
    }

    @Test
    public void typeOfDataUriAndReadOnly() {
        // Only the data URI has a MIME type; any other URI throws.
        assertEquals("vnd.android.cursor.dir/data", mResolver.getType(OfflineDataProvider.CONTENT_URI));
        assertThrows(IllegalArgumentException.class, () -> mResolver.getType(OTHER_URI));
        ContentValues values = new ContentValues();
        // Insert, update and delete all throw, so the provider cannot be written through the
        // resolver.
        assertThrows(UnsupportedOperationException.class,
                () -> mResolver.insert(OfflineDataProvider.CONTENT_URI, values));
        assertThrows(UnsupportedOperationException.class,
                () -> mResolver.update(OfflineDataProvider.CONTENT_URI, values, null, null));
        assertThrows(UnsupportedOperationException.class,
                () -> mResolver.delete(OfflineDataProvider.CONTENT_URI, null, null));
    }
}
