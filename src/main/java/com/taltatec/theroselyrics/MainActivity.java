/*
 * Keeps a card list of stored entries in step with the content provider, and refills those entries
 * from every stored channel on one background thread. The adapter reads an entries cursor, and
 * each change under the entries URI swaps in a fresh cursor on the main thread. Loads run at
 * creation and whenever the list reaches its bottom; the loading flag drops a new request while
 * one is pending. onDestroy unregisters the observer and stops the executor.
 */
package com.taltatec.theroselyrics;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Lists the entries as cards, and loads each channel through YouTubeConnector.
public final class MainActivity extends Activity {
    /**
     * Not private: tests submit empty tasks here to wait for a load, which works because its one
     * thread runs tasks in order.
     */
    final ExecutorService loader = Executors.newSingleThreadExecutor();
    private volatile boolean loading;
    private EntryCardAdapter adapter;
    private ContentObserver entriesObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new EntryCardAdapter(this, "_id");
        adapter.swapCursor(queryEntries());
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // False once the last card is fully shown, so reaching the bottom loads with
                // background paging on.
                if (!recyclerView.canScrollVertically(1))
                    load(true);
            }
        });
        setContentView(list);
        getContentResolver().registerContentObserver(FeedContract.Entries.contentUri, true,
                entriesObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        // The replaced cursor comes back here and is closed; it is null when none
                        // was set before.
                        Cursor oldCursor = adapter.swapCursor(queryEntries());
                        if (oldCursor != null)
                            oldCursor.close();
                    }
                });
        load(false);
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(entriesObserver);
        loader.shutdown();
        super.onDestroy();
    }

    private Cursor queryEntries() {
        return getContentResolver().query(FeedContract.Entries.entriesListUri, null, null, null, null);
    }

    // Loads every channel off the main thread, one load at a time.
    private void load(final boolean useBackgroundPaging) {
        // Drops, rather than queues, a call made while a load is pending or running.
        if (loading)
            return;
        loading = true;
        loader.execute(() -> {
            YouTubeConnector connector = new YouTubeConnector(this);
            try (Cursor channels = getContentResolver().query(FeedContract.Channels.contentUri, null, null, null, null)) {
                while (channels.moveToNext()) {
                    Uri uri = Uri.parse(channels.getString(channels.getColumnIndexOrThrow("url")));
                    long channelId = channels.getLong(channels.getColumnIndexOrThrow(FeedContract.Channels._ID));
                    String call = uri.getLastPathSegment();
                    // The URL's last path segment picks the request; any segment other than search
                    // or playlistItems, such as channels, goes to the uploads playlist.
                    boolean loaded = "search".equals(call)
                            ? connector.searchVideos(uri, channelId, getContentResolver(), useBackgroundPaging)
                            : "playlistItems".equals(call)
                            ? connector.loadPlaylistItems(uri, channelId, getContentResolver(), useBackgroundPaging)
                            : connector.loadUploadsPlaylist(uri, channelId, getContentResolver(), useBackgroundPaging);
                    if (!loaded) {
                        // Read now, since the next channel's failure can overwrite errorMessage
                        // before the toast runs.
                        String message = connector.errorMessage;
                        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
                    }
                }
            } finally {
                // In finally, so a failed query or request still lets later loads start.
                loading = false;
            }
        });
    }
}
