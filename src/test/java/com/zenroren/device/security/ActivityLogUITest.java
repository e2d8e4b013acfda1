/*
 * Robolectric tests for the two log screens: entries written with AgentLogger.writeLog are read
 * back from ActivityLogUI's list and from EventLogUI's list adapter, newest first. A second test
 * checks that EventLogUI closes its old cursor after a pause and resume. Both screens use the same
 * Robolectric application context, so they read the same two entries.
 */
package com.zenroren.device.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.integrity.AgentLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityLogUITest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a new row view for the position, with no view to recycle and no parent, then returns
     * the text of the TextView with the given id. The cast fails if that view is not a TextView.
     */
    static String text(ListAdapter rows, int position, int id) {
        return ((TextView) rows.getView(position, null, null).findViewById(id)).getText().toString();
    }

    @Test
    public void bothLogScreensListTheEntriesNewestFirst() {
        AgentLogger.writeLog(context, "Agent is running.");
        AgentLogger.writeLog(context, "WiFi Disconnected");

        ActivityLogUI activityLog = Robolectric.buildActivity(ActivityLogUI.class).setup().get();
        ListAdapter rows = ((ListView) activityLog.findViewById(R.id.activityLogList)).getAdapter();
        assertEquals(2, rows.getCount());
        assertEquals("WiFi Disconnected", text(rows, 0, R.id.logContent));
        assertEquals("Agent is running.", text(rows, 1, R.id.logContent));
        // Only the date's length, 19 characters, is checked, so the test passes whatever time the
        // entry was written.
        assertEquals(19, text(rows, 0, R.id.logDate).length());

        ListAdapter eventRows = Robolectric.buildActivity(EventLogUI.class).setup().get().getListAdapter();
        assertEquals(2, eventRows.getCount());
        assertEquals("WiFi Disconnected", text(eventRows, 0, R.id.log));
        // The second row on each screen is the older entry, and equal dates there show that both
        // screens render the stored time the same way.
        assertEquals(text(rows, 1, R.id.logDate), text(eventRows, 1, R.id.date));
    }

    @Test
    public void theEventLogClosesThePreviousListsCursorWhenItComesBack() {
        ActivityController<EventLogUI> eventLog = Robolectric.buildActivity(EventLogUI.class).setup();
        Cursor shown = ((CursorAdapter) eventLog.get().getListAdapter()).getCursor();
        // Pausing and resuming makes EventLogUI give its list a new cursor; the cursor captured
        // before must be closed by then.
        eventLog.pause().resume();
        assertTrue(shown.isClosed());
    }
}
