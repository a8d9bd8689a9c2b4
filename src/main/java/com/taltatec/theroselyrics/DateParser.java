package com.taltatec.theroselyrics;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;

public final class DateParser {

    // Reads an RFC 3339 date, with or without milliseconds, Z or an offset; null for other text.
    public static Date parse(String text) {
        try {
            return new Date(OffsetDateTime.parse(text).toInstant().toEpochMilli());
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
