/*
 * Plain holder of one card's values, filled by CardFactory.Builder and read by CardViewHolder;
 * package-private fields keep writes inside this package.
 */
package com.taltatec.theroselyrics;

import android.content.Context;

import java.util.Date;

// The values of one built card.
public final class CardModel {
    String title;
    String subtitle;
    Date date;
    String image;
    com.bumptech.glide.load.Key signature;
    int style;
    int options;
    int layoutId;
    Context context;
    int position;
    OnItemClickListener onItemClickListener;
    OnItemLongClickListener onItemLongClickListener;
    int color;
}
