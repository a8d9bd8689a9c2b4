/*
 * Holds the image and three text views of one inflated card and fills them from a CardModel each
 * time the adapter binds it. The constructor registers the holder as the card view's click and
 * long-click handler. Clicks then go to the listeners of whichever card was bound last, so bind
 * must run before the first click.
 */
package com.taltatec.theroselyrics;

import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

// The views of one card, bound to its CardModel.
public final class CardViewHolder extends RecyclerView.ViewHolder
    implements View.OnClickListener, View.OnLongClickListener {
    private final ImageView image;
    private final TextView title;
    private final TextView subtitle;
    private final TextView date;
    private CardModel card;

    public CardViewHolder(View itemView) {
        super(itemView);
        image = itemView.findViewById(R.id.image);
        title = itemView.findViewById(R.id.title);
        subtitle = itemView.findViewById(R.id.subtitle);
        date = itemView.findViewById(R.id.date);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    void bind(CardModel card, CardTheme theme) {
        this.card = card;
        title.setText(card.title);
        subtitle.setText(card.subtitle);
        subtitle.setVisibility(card.subtitle != null ? View.VISIBLE : View.GONE);
        date.setText(card.date != null ? DateFormat.getDateFormat(itemView.getContext()).format(card.date) : null);
        date.setVisibility(card.date != null ? View.VISIBLE : View.GONE);
        // A card color of 0 falls back to the theme's color, so a card can't choose 0 (fully
        // transparent black) as its own date color.
        date.setTextColor(card.color != 0 ? card.color : theme.color);
        Glide.with(itemView.getContext()).load(card.image).signature(card.signature).into(image);
    }

    @Override
    public void onClick(View v) {
        card.onItemClickListener.onItemClick(v, this);
    }

    @Override
    public boolean onLongClick(View v) {
        return card.onItemLongClickListener.onItemLongClick(v, this);
    }
}
