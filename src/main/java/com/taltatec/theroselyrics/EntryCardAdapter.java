/*
 * Turns rows of an entries cursor into video cards and handles taps on them. buildEntryCard reads
 * the title, description, pubdate and thumb columns of the current row into a CardModel that names
 * this adapter as its click and long-click listener. Both handlers below therefore look the row up
 * again by adapter position and read its video_id. A tap opens the video and a long press shares
 * its watch url. calculateDiff compares an old and a swapped-in cursor through EntryDiffCallback.
 */
package com.taltatec.theroselyrics;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.util.DiffUtil;
import android.view.View;

import java.util.Date;
import java.util.List;

public final class EntryCardAdapter extends CursorRecyclerAdapter
    implements OnItemClickListener, OnItemLongClickListener {
    /**
     * Theme colorPrimary, resolved once in the constructor; buildEntryCard uses it only while
     * ThemeSettings.accentColor is 0.
     */
    private int primaryColor;
    /**
     * When false, buildEntryCard never reads the thumb column and passes a null image url.
     */
    protected boolean showThumbnails;
    protected boolean showDescription;

    public EntryCardAdapter(Context context, String colId) {
        super(new CardLayout(R.layout.list_4x3_title_desc_date_01), colId);
        diffEnabled = true;
        cardTheme.setColor(ThemeSettings.accentColor);
        primaryColor = ResourceUtil.getAttrColor(context, R.attr.colorPrimary);
        showThumbnails = true;
        showDescription = false;
    }

    @Override
    protected final DiffUtil.DiffResult calculateDiff(Cursor cursor, Cursor swapCursor, int oldColumnRowIdIndex, int newColumnRowIdIndex) {
        // The callback copies every row of both cursors into lists while it is constructed,
        // leaving both cursors after their last row.
        final EntryDiffCallback diffCallback = new EntryDiffCallback(cursor, swapCursor, oldColumnRowIdIndex, newColumnRowIdIndex);
        // detectMoves is false, so DiffUtil reports only inserts, removals and changes; a row that
        // moved shows up as a removal plus an insertion.
        return DiffUtil.calculateDiff(diffCallback, false);
    }

    // Opens the video in the YouTube app, or by its web url when no app handles it.
    @Override
    public final void onItemClick(View v, CardViewHolder holder) {
        int position = holder.getAdapterPosition();
        Cursor cursor = getCursorAt(position);
        String videoIdStr;
        String videoUrlStr;
        String videoDeepUrlStr;
        // getAdapterPosition gives -1 (NO_POSITION) for a holder whose position is not known, and
        // the tap is then ignored.
        if (position >= 0) {
            videoIdStr = cursor.getString(cursor.getColumnIndexOrThrow("video_id"));
            // Example: video_id abc gives the web watch url ending in v=abc here and the app link
            // vnd.youtube:abc below.
            if (videoIdStr == null || videoIdStr.equals(""))
                videoUrlStr = "";
            else
                videoUrlStr = "http://www.youtube.com/watch?v=" + videoIdStr;
            Intent viewIntent = null;
            // With a null or empty id the web url is empty too, so viewIntent stays null and
            // nothing is launched.
            if (videoIdStr == null || videoIdStr.equals("")) {
                if (videoUrlStr != null && !videoUrlStr.equals(""))
                    viewIntent = new Intent("android.intent.action.VIEW",
                            Uri.parse(videoUrlStr));
            }
            else {
                videoDeepUrlStr = "vnd.youtube:" + videoIdStr;
                viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(videoDeepUrlStr));
                viewIntent.putExtra("VIDEO_ID", videoIdStr);
                // Verify it resolves
                PackageManager packageManager = v.getContext().getPackageManager();
                // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which are
                // the ones startActivity can pick for an implicit intent.
                List<ResolveInfo> activities = packageManager.queryIntentActivities(viewIntent, PackageManager.MATCH_DEFAULT_ONLY);
                boolean isIntentSafe = activities.size() > 0;
                // No app handles the vnd.youtube scheme, so the intent falls back to the http
                // watch url, which a browser can open.
                if (!isIntentSafe) {
                    viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(videoUrlStr));
                }
            }
            if (viewIntent != null) {
                try {
                    v.getContext().startActivity(viewIntent);
                }
                catch (ActivityNotFoundException e) {
                    // If the launch still finds no activity, the web url is tried once more; any
                    // exception from that second attempt is swallowed.
                    viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(videoUrlStr));
                    try {
                        v.getContext().startActivity(viewIntent);
                    }
                    catch (Exception e1) {}
                }
            }
        }
    }

    // Shares the video url as plain text.
    @Override
    public final boolean onItemLongClick(View v, CardViewHolder holder) {
        int position = holder.getAdapterPosition();
        Cursor cursor = getCursorAt(position);
        String videoIdStr;
        String shareMailBody = "";
        if (position >= 0) {
            videoIdStr = cursor.getString(cursor.getColumnIndexOrThrow("video_id"));
            shareMailBody = "http://www.youtube.com/watch?v=" + videoIdStr;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, !shareMailBody.equals("") ? shareMailBody + ": " : shareMailBody);
            // createChooser makes the user pick a target app each time, under the share_using
            // title.
            v.getContext().startActivity(Intent.createChooser(intent, v.getContext().getString(R.string.share_using)));
        }
        // Returns true on both paths, including when the position was -1.
        return true;
    }

    // Builds the card for the cursor's current row.
    @Override
    public final CardModel buildEntryCard(Context context, Cursor cursor, int position) {
        if (cursor == null)
            return null;
        String imageStr = null;
        String headerStr;
        String descStr;
        String dateStrUnparsed;
        Date date = null;

        if (showThumbnails) {
            int columnIndex = cursor.getColumnIndexOrThrow("thumb");
            imageStr = cursor.getString(columnIndex);
        }

        int headerCol = cursor.getColumnIndexOrThrow("title");
        headerStr = cursor.getString(headerCol);

        int descCol = cursor.getColumnIndexOrThrow("description");
        descStr = cursor.getString(descCol);
        // A description that equals the title or is empty becomes null. Otherwise only leading
        // whitespace is removed: a newline and two spaces before Lyrics leave just Lyrics.
        if (descStr != null) {
            if (descStr.equals(headerStr) || descStr.equals(""))
                descStr = null;
            else
                descStr = descStr.replaceAll("^\\s+", "");
        }

        int dateCol = cursor.getColumnIndexOrThrow("pubdate");
        dateStrUnparsed = cursor.getString(dateCol);
        // DateParser is called only for a non-empty pubdate; otherwise date stays null.
        if (dateStrUnparsed != null && !dateStrUnparsed.equals(""))
            date = DateParser.parse(dateStrUnparsed);

        // The pubdate string serves as Glide's cache signature for the thumbnail, so a new pubdate
        // for the same url gives a new cache key; rows without a pubdate use EmptySignature.
        return   new CardFactory.Builder()
                .setTitle(headerStr)
                .setSubtitle(descStr)
                .setDate(date)
                .setImage(imageStr, dateStrUnparsed != null && !dateStrUnparsed.equals("")
                        ? new com.bumptech.glide.signature.StringSignature(dateStrUnparsed)
                        : com.bumptech.glide.signature.EmptySignature.obtain())
                .setStyle(cardStyle)
                .setOptions(cardOptions)
                .setLayoutId(this.cardLayout.layoutId)
                .setContext(context)
                .setPosition(position)
                .setOnItemClickListener(this)
                .setOnItemLongClickListener(this)
                .setColor(ThemeSettings.accentColor != 0 ? ThemeSettings.accentColor : primaryColor)
                .build();
    }
}
