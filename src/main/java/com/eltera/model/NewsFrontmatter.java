/*
 * Holds the header fields read from an article's frontmatter and formats dates for display,
 * falling back to caller-supplied values when a field is null or blank.
 */
package com.eltera.model;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

public record NewsFrontmatter(String title, String date, String description, String cover, String server) {
    /**
     * Every field is empty, so each display method on it returns its fallback.
     */
    public static final NewsFrontmatter EMPTY = new NewsFrontmatter("", "", "", "", "");

    public String displayTitle(String fallbackTitle) {
        return this.title == null || this.title.isBlank() ? fallbackTitle : this.title;
    }

    public String displayDate(String fallbackDate) {
        String raw = this.date == null || this.date.isBlank() ? fallbackDate : this.date;
        return formatDate(raw, Locale.ENGLISH);
    }

    public String displayDate(String fallbackDate, Locale locale) {
        String raw = this.date == null || this.date.isBlank() ? fallbackDate : this.date;
        return formatDate(raw, locale);
    }

    public static String formatDate(String raw) {
        return formatDate(raw, Locale.ENGLISH);
    }

    /**
     * Null or blank input is returned as given; a null locale means English.
     */
    public static String formatDate(String raw, Locale locale) {
        if (raw == null || raw.isBlank()) {
            return raw;
        }
        Locale effectiveLocale = locale != null ? locale : Locale.ENGLISH;
        // Try common input formatters
        String[] formats = {
            "yyyy-MM-dd",
            "dd.MM.yyyy",
            "MM/dd/yyyy",
            "yyyy/MM/dd"
        };
        // Patterns are tried in order on the trimmed value, and the first that parses is rendered
        // as the day without a leading zero, the locale's abbreviated month name and a four-digit
        // year; if none parses, the original untrimmed string is returned.
        for (String fmt : formats) {
            try {
                LocalDate ld = LocalDate.parse(raw.trim(), DateTimeFormatter.ofPattern(fmt));
                DateTimeFormatter out = DateTimeFormatter.ofPattern("d MMM yyyy", effectiveLocale);
                return ld.format(out);
            } catch (DateTimeParseException ignored) {}
        }
        // If parsing fails, return raw value
        return raw;
    }
}
