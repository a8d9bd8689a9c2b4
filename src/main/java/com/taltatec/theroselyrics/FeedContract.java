/*
 * Names the content URIs for channels, entries and an entries list under one provider authority;
 * insertVideo writes to Entries.contentUri, and both nested classes take _ID and _COUNT from
 * BaseColumns.
 */
package com.taltatec.theroselyrics;

import android.net.Uri;
import android.provider.BaseColumns;

// Content URIs of the YouTube feed provider.
public final class FeedContract {

    public static final class Channels implements BaseColumns {
        public static final Uri contentUri =
                Uri.parse("content://com.taltatec.theroselyrics.provider.YouTubeFeed/channels");
    }

    public static final class Entries implements BaseColumns {
        public static final Uri contentUri = Uri.parse(
                "content://com.taltatec.theroselyrics.provider.YouTubeFeed/entries");
        public static final Uri entriesListUri = Uri.parse(
                "content://com.taltatec.theroselyrics.provider.YouTubeFeed/entrieslist");
    }
}
