package com.taltatec.theroselyrics;

// The layout resource that a card is inflated from.
public final class CardLayout {
    public final int layoutId;

    public CardLayout(int layoutId) {
        this.layoutId = layoutId;
    }
}
