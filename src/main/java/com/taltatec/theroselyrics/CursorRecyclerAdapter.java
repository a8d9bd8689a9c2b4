/*
 * Adapts one Cursor to RecyclerView: the item count is the cursor's row count, and each bind moves
 * that cursor to the row and asks the subclass to turn it into a CardModel. Subclasses supply that
 * mapping and, when diffEnabled is set, a DiffUtil comparison of old and new cursors keyed by the
 * row-id column.
 */
package com.taltatec.theroselyrics;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

// A list of cards over the rows of a cursor.
public abstract class CursorRecyclerAdapter extends RecyclerView.Adapter<CardViewHolder> {
    protected boolean diffEnabled;
    protected CardTheme cardTheme = new CardTheme();
    protected int cardStyle;
    protected int cardOptions;
    protected CardLayout cardLayout;
    private final String rowIdColumn;
    private Cursor cursor;

    public CursorRecyclerAdapter(CardLayout cardLayout, String rowIdColumn) {
        this.cardLayout = cardLayout;
        this.rowIdColumn = rowIdColumn;
    }

    protected abstract DiffUtil.DiffResult calculateDiff(Cursor cursor, Cursor swapCursor, int oldColumnRowIdIndex, int newColumnRowIdIndex);

    public abstract CardModel buildEntryCard(Context context, Cursor cursor, int position);

    @Override
    public int getItemCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CardViewHolder(LayoutInflater.from(parent.getContext()).inflate(cardLayout.layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        // A fresh CardModel is built on every bind; when the row can't be reached, getCursorAt
        // yields null and buildEntryCard receives that null as is.
        holder.bind(buildEntryCard(holder.itemView.getContext(), getCursorAt(position), position), cardTheme);
    }

    // Returns the cursor moved to the row, or null where there is none.
    public Cursor getCursorAt(int position) {
        return cursor != null && cursor.moveToPosition(position) ? cursor : null;
    }

    // Puts the new cursor in place and returns the old one, which the caller closes.
    public Cursor swapCursor(Cursor newCursor) {
        Cursor oldCursor = cursor;
        cursor = newCursor;
        // The diff path needs diffEnabled and both cursors, so a first load (old null) or clearing
        // (new null) takes the full refresh. The row-id column must exist in both cursors, or
        // getColumnIndexOrThrow throws. The field already holds the new cursor, so counts read
        // during dispatch come from it.
        if (diffEnabled && oldCursor != null && newCursor != null)
            calculateDiff(oldCursor, newCursor, oldCursor.getColumnIndexOrThrow(rowIdColumn),
                    newCursor.getColumnIndexOrThrow(rowIdColumn)).dispatchUpdatesTo(this);
        else
            notifyDataSetChanged();
        return oldCursor;
    }
}
