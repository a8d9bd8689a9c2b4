package com.taltatec.theroselyrics;

import android.view.View;

// Called when a card is clicked.
public interface OnItemClickListener {
    void onItemClick(View v, CardViewHolder holder);
}
