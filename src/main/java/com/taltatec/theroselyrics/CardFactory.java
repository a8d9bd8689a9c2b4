/*
 * Collects a card's values through chained setters on a nested Builder. Each setter writes
 * straight into one CardModel and returns the builder, and build hands back that same model.
 * Fields left unset keep Java defaults, null or 0, which CardViewHolder reads as no subtitle, no
 * date or the theme color.
 */
package com.taltatec.theroselyrics;

import android.content.Context;

import java.util.Date;

// Builds the cards of the list.
public final class CardFactory {

    public static final class Builder {
        /**
         * The one model every setter writes to; build returns it without copying, so a setter
         * called after build still changes the returned card, and a second build returns the same
         * object.
         */
        private final CardModel card = new CardModel();

        public Builder setTitle(String title) {
            card.title = title;
            return this;
        }

        public Builder setSubtitle(String subtitle) {
            card.subtitle = subtitle;
            return this;
        }

        public Builder setDate(Date date) {
            card.date = date;
            return this;
        }

        public Builder setImage(String image, com.bumptech.glide.load.Key signature) {
            card.image = image;
            card.signature = signature;
            return this;
        }

        public Builder setStyle(int style) {
            card.style = style;
            return this;
        }

        public Builder setOptions(int options) {
            card.options = options;
            return this;
        }

        public Builder setLayoutId(int layoutId) {
            card.layoutId = layoutId;
            return this;
        }

        public Builder setContext(Context context) {
            card.context = context;
            return this;
        }

        public Builder setPosition(int position) {
            card.position = position;
            return this;
        }

        public Builder setOnItemClickListener(OnItemClickListener listener) {
            card.onItemClickListener = listener;
            return this;
        }

        public Builder setOnItemLongClickListener(OnItemLongClickListener listener) {
            card.onItemLongClickListener = listener;
            return this;
        }

        public Builder setColor(int color) {
            card.color = color;
            return this;
        }

        public CardModel build() {
            return card;
        }
    }
}
