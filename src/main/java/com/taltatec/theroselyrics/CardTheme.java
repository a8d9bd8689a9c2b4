package com.taltatec.theroselyrics;

// The adapter's card color, used by a card that has none of its own.
public final class CardTheme {
    int color;

    public void setColor(int color) {
        this.color = color;
    }
}
