package com.taltatec.theroselyrics;

// The user's theme choices.
public final class ThemeSettings {
    // 0 for none: cards then take the theme's colorPrimary.
    public static int accentColor = 0;
}
