/*
 * Tries each date pattern in turn with the US locale and strict parsing, and returns the first
 * that parses. It returns null when none does.
 */
package com.mivorio.dev459376.app973202;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates that episode lists carry: RFC 822 as in feeds, ISO 8601, or a plain date or year.
 */
public final class DateParser {

    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd", "yyyy"};

    private DateParser() {
    }

    /**
     * The date, or null when the text is in none of the known forms.
     */
    public static Date parse(String text) {
        if (text == null) return null;
        for (String pattern : PATTERNS) {
            // A new SimpleDateFormat is made for each pattern and call, because its instances are
            // not thread-safe; none is shared.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing rejects out-of-range fields, such as month 13, instead of rolling
            // them over into the next year.
            format.setLenient(false);
            try {
                return format.parse(text.trim());
            } catch (ParseException e) {
                // Try the next form.
            }
        }
        return null;
    }
}
