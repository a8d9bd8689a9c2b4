package com.taltatec.theroselyrics;

import android.view.View;

// Called when a card is long-clicked; returns whether the click was consumed.
public interface OnItemLongClickListener {
    boolean onItemLongClick(View v, CardViewHolder holder);
}
