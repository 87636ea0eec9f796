/*
 * Runs ContactSelector, which returns a contact_info string made of a SIM index, a number and an
 * optional name joined by '#'. The number comes from typing, from a search, or from the contact
 * list, followed by a SIM choice. A ContentProvider defined in the test is registered under the
 * contacts authority; it serves rows from a static array and filters them by the URI's last path
 * segment. With the key_short_cut_save extra, the selection is also saved in the default
 * SharedPreferences as JSON.
 */
package com.elvator.settings.contactmanager;

import android.app.Activity;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.*;

import com.elvator.common.CmdItem;
import com.elvator.desktop.LauncherTestBase;
import com.elvator.desktop.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: the number selector, typed, searched or listed, then the SIM. */
public class ContactSelectorTest extends LauncherTestBase {

    /** Contacts: name and number rows; a filter URI matches either. */
    public static class Contacts extends ContentProvider {
        /**
         * Static, so a test sets the rows before the activity queries; a query while it is null
         * throws in the loop below.
         */
        static String[][] rows;

        public Cursor query(Uri uri, String[] projection, String s, String[] a, String order) {
            // Filter URIs carry the search text as their last segment; other URIs use "", which
            // every row contains, so all rows are returned.
            String filter = uri.getPathSegments().contains("filter") ? uri.getLastPathSegment() : "";
            // addRow fills columns by position, so each array's order must match the projection
            // the activity asks for.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Name and number are joined before matching: "955" matches the nameless 95588 row,
            // and "李" matches no row.
            for (String[] row : rows) if ((row[0] + row[1]).contains(filter)) cursor.addRow(row);
            return cursor;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static ContactSelector open(String key) {
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        Intent intent = new Intent().putExtra("key_short_cut_save", key);
        return Robolectric.buildActivity(ContactSelector.class, intent).setup().get();
    }

    private static void click(Activity activity, int... rows) {
        // Several indexes click in turn, for example 0, 0 picks the first contact and then the
        // first SIM.
        for (int row : rows) ((ListView) activity.findViewById(R.id.list)).performItemClick(null, row, row);
    }

    /** Types the text into the latest input dialog and presses OK. */
    private static void type(String text) {
        // Walks a fixed dialog layout: child 1 is the input and child 2 the OK button, so a layout
        // change breaks this helper.
        ViewGroup dialog = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) dialog.getChildAt(1)).setText(text);
        assertEquals("确定", ((Button) dialog.getChildAt(2)).getText());
        dialog.getChildAt(2).performClick();
    }

    private static String result(Activity activity) {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultIntent().getStringExtra("contact_info");
    }

    @Test
    public void typedNumberThenSimGivesResultAndSavesShortcut() {
        ContactSelector activity = open("new_KEY_1");
        assertTrue(speech.heard("打电话号码设置界面"));
        // Row 0 opens typed number entry.
        click(activity, 0);
        type("10086");
        assertTrue(speech.heard("sim卡选择界面"));
        assertTrue(((CmdItem) activity.getListItems().get(1)).cmdStr.endsWith("卡二"));
        // The second SIM row gives the index 1 at the front of the result.
        click(activity, 1);

        assertEquals("1#10086", result(activity));
        assertEquals("new_KEY_1", shadowOf(activity).getResultIntent().getStringExtra("key_short_cut_save"));
        // The saved type is the key without its "new_" prefix, so new_KEY_1 becomes KEY_1.
        assertEquals("{\"data\":\"1#10086\",\"function\":\"CALL_SOMEONE\",\"type\":\"KEY_1\"}",
                PreferenceManager.getDefaultSharedPreferences(app).getString("new_KEY_1", null));
    }

    @Test
    public void contactListAndSearch() {
        // The list: a named contact gives "sim#number#name".
        Contacts.rows = new String[][] {{"张三", "13800000001"}, {"", "95588"}};
        ContactSelector activity = open(null);
        // Row 2 opens the contact list.
        click(activity, 2);
        assertTrue(speech.heard("联系人列表界面"));
        assertEquals(2, activity.getListItems().size());
        click(activity, 0, 0);
        assertEquals("0#13800000001#张三", result(activity));

        // Search: no match is spoken; a match lists only it; no name, no "#name".
        activity = open(null);
        click(activity, 1);
        type("李");
        assertTrue(speech.heard("找不到相关联系人"));
        // After a failed search, row 1 starts a new search.
        click(activity, 1);
        type("955");
        assertEquals(1, activity.getListItems().size());
        click(activity, 0, 0);
        // A nameless contact gives just sim#number, with no trailing name part.
        assertEquals("0#95588", result(activity));
    }
}
