/*
 * Drives MainActivity end to end. Each test starts a local HTTP server that answers YouTube Data
 * API requests, sets the youtube.rootUrl system property to that server's address, adds channel
 * rows and starts the activity. Before reading stored entries, laid-out cards or toasts, the tests
 * wait on the activity's single-thread loader and on the main looper. Channel 1 is the one already
 * present, and channels added by start take the ids that follow, in order.
 */
package com.taltatec.theroselyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import youtube.YouTubeStandIn;

// Runs the app as it starts, against the YouTube Data API stand-in on this machine.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Prefix of the channel URLs these tests add; each URL's last path segment picks the request
     * that MainActivity.load makes.
     */
    private static final String API = "https://www.googleapis.com/youtube/v3/";
    private YouTubeStandIn youtube;
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private void serve(List<String[]> videos) throws Exception {
        youtube = new YouTubeStandIn(0, "YOUR_API_KEY", videos);
        System.setProperty("youtube.rootUrl", "http://127.0.0.1:" + youtube.port() + "/");
    }

    private void serveCatalogue() throws Exception {
        serve(YouTubeStandIn.catalogue(Path.of("stubs/youtube/videos.tsv")));
    }

    @After
    public void tearDown() {
        if (youtube != null)
            youtube.stop();
    }

    // Adds the channels to the seeded one, starts the app and waits for its load.
    private MainActivity start(String... channelUrls) throws Exception {
        for (String url : channelUrls) {
            ContentValues values = new ContentValues();
            values.put("url", url);
            resolver.insert(FeedContract.Channels.contentUri, values);
        }
        // setup() runs onCreate, which queues the first load; settle waits for it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(activity);
        return activity;
    }

    // Waits for the load, shows its results, then waits for any load that showing them started.
    private static void settle(MainActivity activity) throws Exception {
        // An empty task finishes only after every task queued before it on the single loader
        // thread, so get() waits out the running load.
        activity.loader.submit(() -> { }).get();
        // Idling the main looper delivers toasts and the entries observer's cursor swap, and lets
        // the list lay out the new cards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The new layout can leave the list at its bottom, which makes the scroll listener call
        // load again; this waits for that load as well.
        activity.loader.submit(() -> { }).get();
    }

    private static RecyclerView cards(MainActivity activity) {
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private List<String> videoIds(long channelId) {
        List<String> ids = new ArrayList<>();
        try (Cursor cursor = resolver.query(FeedContract.Entries.entriesListUri, null,
                "channel_id = ?", new String[]{String.valueOf(channelId)}, null)) {
            while (cursor.moveToNext())
                ids.add(cursor.getString(cursor.getColumnIndexOrThrow("video_id")));
        }
        return ids;
    }

    @Test
    @Config(qualifiers = "h1200dp") // room for every card
    public void startShowsTheSearchResultsNewestFirst() throws Exception {
        serveCatalogue();
        RecyclerView cards = cards(start());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < cards.getChildCount(); i++)
            titles.add(((TextView) cards.getChildAt(i).findViewById(R.id.title)).getText().toString());

        assertEquals(List.of("The Rose - Dawn (Lyrics)", "The Rose - Alive (Lyrics)", "The Rose - Back To Me (Lyrics)",
                "The Rose - She's In The Rain (Lyrics)", "The Rose - Sorry (Lyrics)"), titles);
    }

    @Test
    public void playlistAndUploadsChannelsFillTheirEntriesOnce() throws Exception {
        serveCatalogue();
        List<String> live = List.of("Ly9gFp6Dc2q", "Vj5sNa0Tb3w", "Zr1cXe4Uo7k", "Ht6yBq3Lm9d");
        List<String> covers = List.of("Ao0uMz2Xs8f", "Ts3hJv7Gi5n", "Ec8mRw1Yk4h");
        start(API + "playlistItems?playlistId=UUtheRoseLive0002&key=YOUR_API_KEY",
                API + "channels?forUsername=kpopcovers&key=YOUR_API_KEY");
        // A second activity loads the same channels again, and the lists below must still hold
        // each video once.
        start();

        // Channel 2 is the playlist URL and channel 3 is the channels URL, in the order start
        // inserted them.
        assertEquals(live, videoIds(2));
        assertEquals(covers, videoIds(3));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        List<String[]> videos = new ArrayList<>();
        for (int i = 0; i < 60; i++)
            videos.add(new String[]{"video" + i, "UCa", "a", "UUa", String.format("2024-%02d-%02dT00:00:00Z", 1 + i / 28, 1 + i % 28),
                    "The Rose lyrics " + i, ""});
        serve(videos);
        MainActivity activity = start();
        // After the first load, both the stored rows and loadMaxItems for channel 1 stop at 50 of
        // the 60 videos.
        assertEquals(50, videoIds(1).size());
        assertEquals(50, YouTubeConnector.loadMaxItems(activity, 1));

        // Showing the last card leaves the list unable to scroll down, so the layout during settle
        // triggers load(true), which brings the remaining 10.
        cards(activity).scrollToPosition(49);
        settle(activity);

        assertEquals(60, videoIds(1).size());
        assertEquals(60, YouTubeConnector.loadMaxItems(activity, 1));
    }

    @Test
    public void errorsAreShown() throws Exception {
        serveCatalogue();
        // Four failing channels: a wrong key, a playlist id and a username the server does not
        // serve, and a search with no q.
        start(API + "search?q=Sorry&key=WRONG_KEY",
                API + "playlistItems?playlistId=UUnone&key=YOUR_API_KEY",
                API + "channels?forUsername=nobody&key=YOUR_API_KEY",
                API + "search?key=YOUR_API_KEY");

        String error = RuntimeEnvironment.getApplication().getString(R.string.youtube_data_error);
        // showedToast checks every toast shown, so the codes may appear in any order.
        for (int code : new int[]{53, 54, 55, 52})
            assertTrue("error " + code, ShadowToast.showedToast(error + " (" + code + ")"));
    }

    @Test
    public void anErrorWithoutAReasonIsShown() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The single error entry has a message but no reason field.
            byte[] body = "{\"error\":{\"code\":400,\"message\":\"Bad Request\",\"errors\":[{\"message\":\"Bad Request\"}]}}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(400, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Replaces any youtube.rootUrl left by an earlier test with this server's address.
        System.setProperty("youtube.rootUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            start();
        } finally {
            // start has already waited for the load, so stopping the server here cuts no request
            // short.
            server.stop(0);
        }

        String error = RuntimeEnvironment.getApplication().getString(R.string.youtube_data_error);
        assertTrue(ShadowToast.showedToast(error + " (99)"));
    }

    @Test
    public void destroyingTheActivityReleasesItsObserverAndLoader() throws Exception {
        serveCatalogue();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle(controller.get());
        controller.destroy();

        assertTrue(shadowOf(resolver).getContentObservers(FeedContract.Entries.contentUri).isEmpty());
        assertTrue(controller.get().loader.isShutdown());
    }
}
