/*
 * Snapshots two entries cursors into lists of Entry values that DiffUtil then compares. The
 * constructor walks each cursor once from first to last row. It takes the row id from the caller's
 * column index and the title, description, pubdate and thumb columns by name. Rows count as the
 * same item when their ids match, and as unchanged when all five fields match. Because the lists
 * are filled up front, the comparison itself never moves either cursor.
 */
package com.taltatec.theroselyrics;

import android.database.Cursor;
import android.support.v7.util.DiffUtil;

import java.util.ArrayList;
import java.util.List;

// Compares the rows of the old and the new entries cursor.
public final class EntryDiffCallback extends DiffUtil.Callback {

    /**
     * Filled only in the constructor, in cursor order: old rows from cursor, new rows from
     * swapCursor, so list indexes equal row positions.
     */
    private final List<Entry> oldItems;
    private final List<Entry> newItems;

    public EntryDiffCallback(Cursor cursor, Cursor swapCursor, int prevRowIdColumnIndex, int rowIdColumnIndex) {

        // Initial capacity comes from the row count, so filling the list does not regrow it.
        this.oldItems = new ArrayList<>(cursor.getCount());
        this.newItems = new ArrayList<>(swapCursor.getCount());

        int titleIndex = cursor.getColumnIndexOrThrow("title");
        int descriptionIndex = cursor.getColumnIndexOrThrow("description");
        int publishedDateIndex = cursor.getColumnIndexOrThrow("pubdate");
        int thumbnailIndex = cursor.getColumnIndexOrThrow("thumb");
        // On an empty cursor moveToFirst fails and isAfterLast is already true, so the list stays
        // empty.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            oldItems.add(
                    new Entry(
                            cursor.getLong(prevRowIdColumnIndex)
                            , cursor.getString(titleIndex)
                            , cursor.getString(descriptionIndex)
                            , cursor.getString(publishedDateIndex)
                            , cursor.getString(thumbnailIndex)
                    ));
        }

        // Indexes are looked up again because the new cursor's projection may place these columns
        // elsewhere.
        titleIndex = swapCursor.getColumnIndexOrThrow("title");
        descriptionIndex = swapCursor.getColumnIndexOrThrow("description");
        publishedDateIndex = swapCursor.getColumnIndexOrThrow("pubdate");
        thumbnailIndex = swapCursor.getColumnIndexOrThrow("thumb");
        for (swapCursor.moveToFirst(); !swapCursor.isAfterLast(); swapCursor.moveToNext()) {
            newItems.add(
                    new Entry(
                            swapCursor.getLong(rowIdColumnIndex)
                            , swapCursor.getString(titleIndex)
                            , swapCursor.getString(descriptionIndex)
                            , swapCursor.getString(publishedDateIndex)
                            , swapCursor.getString(thumbnailIndex)
                    ));
        }
    }

    @Override
    public int getOldListSize() {
        return oldItems != null ? oldItems.size() : 0;
    }
    @Override
    public int getNewListSize() {
        return newItems != null ? newItems.size() : 0;
    }
    @Override
    public boolean areItemsTheSame(int i, int j) {
        // i indexes the old list and j the new one; ids are primitive longs, so == compares
        // values.
        return newItems.get(j).id == oldItems.get(i).id;
    }
    @Override
    public boolean areContentsTheSame(int i, int j) {
        return newItems.get(j).equals(oldItems.get(i));
    }
    @Override
    public Object getChangePayload(int i, int j) {
        // DiffUtil's default returns null, so a changed row carries no partial payload.
        return super.getChangePayload(i, j);
    }

    public static final class Entry {

        public final long id;
        public final String title;
        public final String description;
        public final String publishedDate;
        public final String thumbnailUrl;

        /**
         * A value of 0 means not yet computed. volatile makes a stored hash visible to other
         * threads, and racing first calls compute the same value. A hash that truly is 0 is
         * recomputed on every call.
         */
        private volatile int cachedHash;

        public Entry(long id, String title, String description, String publishedDate, String thumbnailUrl) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.publishedDate = publishedDate;
            this.thumbnailUrl = thumbnailUrl;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this)
                return true;
            if (!(o instanceof Entry))
                return false;
            Entry entry = (Entry) o;
            return ObjectUtil.equal(this.id, entry.id)
                    && ObjectUtil.equal(this.title, entry.title)
                    && ObjectUtil.equal(this.description, entry.description)
                    && ObjectUtil.equal(this.publishedDate, entry.publishedDate)
                    && ObjectUtil.equal(this.thumbnailUrl, entry.thumbnailUrl);
        }

        @Override
        public int hashCode() {
            int hash = this.cachedHash;
            if (hash == 0) {
                long idValue = this.id;
                // Folds the 64-bit id into 32 bits the way Long.hashCode does, then adds 851; id 5
                // gives 856 before the strings are mixed in.
                hash = (int) (idValue ^ (idValue >>> 32)) + 851;
                // The four strings follow in a fixed order and are the same fields that equals
                // compares.
                hash = HashUtil.hash(hash, title);
                hash = HashUtil.hash(hash, description);
                hash = HashUtil.hash(hash, publishedDate);
                hash = HashUtil.hash(hash, thumbnailUrl);
                this.cachedHash = hash;
            }
            return hash;
        }
    }
}
