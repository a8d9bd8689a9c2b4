/*
 * Checks EntryCardAdapter through a real RecyclerView on a plain Robolectric activity. Each test
 * fills a MatrixCursor with entry rows, lays the list out at a fixed size, and then reads or
 * clicks the resulting cards. The tests cover how row text and dates are bound, where a click or
 * long click sends the user, and which change notifications a cursor swap produces.
 */
package com.taltatec.theroselyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntryCardAdapterTest {
    private Activity activity;
    private EntryCardAdapter adapter;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = new EntryCardAdapter(activity, "_id");
    }

    private static MatrixCursor entries(Object[]... rows) {
        // These are the columns the adapter reads; each row array must give its values in this
        // order.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "video_id", "title", "description", "pubdate", "thumb"});
        for (Object[] row : rows)
            cursor.addRow(row);
        return cursor;
    }

    // Shows the rows in a laid-out list, as MainActivity does.
    private RecyclerView show(Object[]... rows) {
        adapter.swapCursor(entries(rows));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // Measuring and laying out at 480 by 800 pixels makes the list create its child cards;
        // without it getChildAt returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static TextView text(RecyclerView list, int position, int id) {
        // Child index equals adapter position only while the list is unscrolled at the top, as it
        // is in these tests.
        return list.getChildAt(position).findViewById(id);
    }

    @Test
    public void bindsEachRowIntoACard() {
        // Row 1 has leading blanks and a +02:00 offset, row 2 repeats its title and has a null
        // thumb, and row 3 has no description and an unparsable date.
        RecyclerView list = show(
                new Object[]{1, "a1", "Sorry", "  \nSorry, with lyrics", "2024-05-01T23:30:00.000+02:00", ""},
                new Object[]{2, "a2", "Dawn", "Dawn", "2024-06-03T15:00:00Z", null},
                new Object[]{3, "a3", "Alive", "", "yesterday", ""});

        assertEquals("Sorry", text(list, 0, R.id.title).getText().toString());
        // The leading spaces and newline are dropped before the description is shown.
        assertEquals("Sorry, with lyrics", text(list, 0, R.id.subtitle).getText().toString());
        // 23:30 at +02:00 is 21:30 UTC on the same day; both sides go through the same device date
        // format, so the check holds in any default time zone.
        assertEquals(DateFormat.getDateFormat(activity).format(new Date(Instant.parse("2024-05-01T21:30:00Z").toEpochMilli())),
                text(list, 0, R.id.date).getText().toString());
        assertEquals(View.VISIBLE, text(list, 0, R.id.date).getVisibility());
        assertEquals(View.GONE, text(list, 1, R.id.subtitle).getVisibility()); // same as the title
        assertEquals(View.VISIBLE, text(list, 1, R.id.date).getVisibility());
        assertEquals(View.GONE, text(list, 2, R.id.subtitle).getVisibility()); // empty
        assertEquals(View.GONE, text(list, 2, R.id.date).getVisibility()); // not a date
    }

    @Test
    public void clickOpensTheVideo() {
        RecyclerView list = show(
                new Object[]{1, "Kx3lqTQ7UaA", "Sorry", "", "", ""},
                new Object[]{2, "", "No video", "", "", ""});

        // No app handles vnd.youtube yet, so the click falls back to the web watch URL.
        list.getChildAt(0).performClick();
        assertEquals(Uri.parse("http://www.youtube.com/watch?v=Kx3lqTQ7UaA"), shadowOf(activity).getNextStartedActivity().getData());

        Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:Kx3lqTQ7UaA"));
        // Registering a resolver for the app URI makes the same click open the app URI instead of
        // the web page.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(app, new ResolveInfo());
        list.getChildAt(0).performClick();
        assertEquals(Uri.parse("vnd.youtube:Kx3lqTQ7UaA"), shadowOf(activity).getNextStartedActivity().getData());

        list.getChildAt(1).performClick();
        // An empty video_id starts nothing, so no started activity is left to take.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void longClickSharesTheWatchUrl() {
        RecyclerView list = show(new Object[]{1, "Kx3lqTQ7UaA", "Sorry", "", "", ""});

        list.getChildAt(0).performLongClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.share_using), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://www.youtube.com/watch?v=Kx3lqTQ7UaA: ", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void swapNotifiesOnlyTheRowsThatChanged() {
        List<String> notified = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notified.add("reload");
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notified.add("change " + positionStart + "+" + itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notified.add("insert " + positionStart + "+" + itemCount);
            }
        });
        // The first swap replaces no cursor, so the adapter reports one full reload rather than
        // row inserts.
        adapter.swapCursor(entries(
                new Object[]{2, "b", "Dawn", "", "2024-06-03T15:00:00Z", ""},
                new Object[]{1, "a", "Sorry", "", "2023-02-14T09:00:00Z", ""}));
        // Against the previous rows, id 2 sat at position 0 and its title changed, id 3 is new at
        // position 0, and id 1 is unchanged. So the expected events are a change at 0 and an
        // insert at 0, with nothing for id 1.
        adapter.swapCursor(entries(
                new Object[]{3, "c", "Alive", "", "2024-09-17T16:25:00Z", ""},
                new Object[]{2, "b", "Dawn (Lyrics)", "", "2024-06-03T15:00:00Z", ""},
                new Object[]{1, "a", "Sorry", "", "2023-02-14T09:00:00Z", ""}));

        assertEquals(List.of("reload", "change 0+1", "insert 0+1"), notified);
    }
}
