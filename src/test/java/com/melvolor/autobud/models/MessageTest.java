/*
 * Checks Message texts produced by getMessageDefaultTranslation for messages parsed from
 * server-style JSON. It covers which types give "0", which have actions, and how comments and
 * reports read. A user with id 7 is stored before each test, because comment messages compare
 * trip_user_id against the stored user.
 */
package com.melvolor.autobud.models;

import android.content.Context;

import com.melvolor.autobud.helpers.SerializationHelper;
import com.melvolor.autobud.helpers.UserHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The texts that decide which messages the Messages tab keeps (it drops those whose text is "0") and how they read. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signedIn() {
        User me = new User();
        me.setId(7);
        UserHelper.saveUserOnSharedPreferences(context, me);
    }

    private static Message message(String json) {
        // Uses the app's own Gson setup, so JSON field names map exactly as they would for the
        // app.
        return SerializationHelper.getGsonBuilder().fromJson(json, Message.class);
    }

    private String text(String json) {
        // The 3 shows up as "#3 days#" in reminder texts; false gives the brief form.
        return message(json).getMessageDefaultTranslation(context, 3, false);
    }

    @Test
    public void onlyATipNamingNoKnownTextIsDropped() {
        // A tip whose key matches no known text yields "0", the value the Messages tab drops.
        assertEquals("0", text("{\"message_type\":\"2\",\"message_text\":\"no_such_tip\"}"));
        assertTrue(text("{\"message_type\":\"2\",\"message_text\":\"WASHABLE_AIR_FILTER\"}").startsWith("Clean a washable air filter every "));
        Locale before = Locale.getDefault();   // in Turkish "I" lower-cases to a dotless i
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            // The tip key must still be found while the default locale is Turkish.
            assertTrue(text("{\"message_type\":\"2\",\"message_text\":\"WASHABLE_AIR_FILTER\"}").startsWith("Clean a washable air filter every "));
        } finally {
            Locale.setDefault(before);
        }
        String[] kept = {"{\"message_type\":\"0\"}", "{\"message_type\":\"1\"}",
                "{\"message_type\":\"3\",\"user_name\":\"Ann\",\"trip_user_id\":7,\"trip_end_timestamp\":1700000000}",
                "{\"message_type\":\"4\",\"user_name\":\"Ann\"}", "{\"message_type\":\"6\",\"user_name\":\"Ann\"}",
                "{\"message_type\":\"5\",\"report_type\":1,\"report_start_date\":1700000000,\"report_end_date\":1702000000,"
                        + "\"new_values\":{\"total_trips\":2,\"avg_score\":75}}"};
        // Every other known type must produce real text, never "0".
        for (String json : kept) assertNotEquals(json, "0", text(json));
        // An unknown type yields an empty string, which is different from the dropped "0".
        assertEquals("", text("{\"message_type\":\"9\"}"));
    }

    @Test
    public void onlyRemindersCarryActionsAndTheirDaysLeft() {
        for (String type : new String[] {"0", "1"}) {
            // Only types 0 and 1, the reminders, report an action.
            assertTrue(message("{\"message_type\":\"" + type + "\"}").hasAction());
            assertTrue(text("{\"message_type\":\"" + type + "\"}").contains("in #3 days#"));
        }
        for (String type : new String[] {"2", "3", "4", "5", "6"}) assertFalse(message("{\"message_type\":\"" + type + "\"}").hasAction());
    }

    @Test
    public void aCommentReadsAsOnMyTripOrAsAlsoCommented() {
        // A trip_user_id of 7 equals the stored user's id, so the text says "your trip" followed
        // by the trip's date.
        assertTrue(text("{\"message_type\":\"3\",\"user_name\":\"Ann\",\"trip_user_id\":7,\"trip_end_timestamp\":1700000000}")
                .startsWith("#Ann# commented on your trip of "));
        // A trip_user_id of 8 is someone else's trip, so the text switches to the "also commented"
        // wording.
        assertEquals("#Ann# also commented on a trip you commented on",
                text("{\"message_type\":\"3\",\"user_name\":\"Ann\",\"trip_user_id\":8}"));
    }

    @Test
    public void aReportNamesItsPeriodAndShowsMoreOnlyWhenAsked() {
        Message report = message("{\"message_type\":\"5\",\"report_type\":0,\"report_start_date\":1700000000,"
                + "\"report_end_date\":1700600000,\"new_values\":{\"total_trips\":2.9,\"avg_score\":74.8,"
                + "\"num_abrupt_acceleration_events\":2,\"num_hard_breaking_events\":3,\"num_hard_cornering_events\":1}}");
        String brief = report.getMessageDefaultTranslation(context, 0, false);
        String full = report.getMessageDefaultTranslation(context, 0, true);
        // With report_type 0 the title reads "Weekly report", and 2.9 trips show as 2. The brief
        // form leaves out the score.
        assertTrue(brief, brief.startsWith("#Weekly report ") && brief.contains("\nTrips: 2\n") && !brief.contains("Score"));
        // The full form adds the events line, 2 + 3 + 1 = 6, and ends with the score 74.8 shown as
        // 74.
        assertTrue(full, full.contains("\nEvents: 6\n") && full.endsWith("\nScore: 74"));
    }
}
