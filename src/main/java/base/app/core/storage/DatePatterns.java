/*
 * Normalizes the locale's short date pattern and splits it into tokens for the date entry field,
 * then parses typed text against a format string. getDatePattern widens every run of d and M to
 * two letters and every run of y to four, and the DatePattern constructor walks that string once
 * to build the tokens and count the letters. parseDate and isValidDate each build a new
 * SimpleDateFormat in the default locale on every call.
 */
package base.app.core.storage;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Date helpers of the date entry field: the locale's short date pattern with two-digit day and
 * month and a four-digit year, split into digit elements and separators.
 */
public final class DatePatterns {
    private DatePatterns() {}

    public enum TokenType { ELEMENT, SEPARATOR }

    public static class PatternToken {
        public final TokenType type;
        public final String text;

        PatternToken(TokenType type, String text) {
            this.type = type;
            this.text = text;
        }
    }

    public static class DatePattern {
        public final List<PatternToken> tokens = new ArrayList<>();
        private final String format;
        private int digitCount;

        DatePattern(String format) {
            this.format = format;
            // Each pass takes one token: a letter run stops where the letter changes, and a
            // separator run takes all consecutive non-letters, so dd.MM.yyyy gives dd, ., MM, .,
            // yyyy and a digit count of 2 + 2 + 4 = 8.
            for (int i = 0; i < format.length(); ) {
                boolean letter = Character.isLetter(format.charAt(i));
                int end = i;
                while (end < format.length() && Character.isLetter(format.charAt(end)) == letter
                        && (!letter || format.charAt(end) == format.charAt(i))) end++;
                tokens.add(new PatternToken(letter ? TokenType.ELEMENT : TokenType.SEPARATOR, format.substring(i, end)));
                if (letter) digitCount += end - i;
                i = end;
            }
        }

        public String getFormat() { return format; }

        public int getDigitCount() { return digitCount; }
    }

    public static DatePattern getDatePattern(Locale locale) {
        String pattern = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale)).toPattern();
        // For a pattern such as M/d/yy this yields MM/dd/yyyy.
        pattern = pattern.replaceAll("d+", "dd").replaceAll("M+", "MM").replaceAll("y+", "yyyy");
        return new DatePattern(pattern);
    }

    /** The date text holds in format, or null when it does not parse. */
    public static Date parseDate(String text, String format) {
        try {
            return new SimpleDateFormat(format, Locale.getDefault()).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static boolean isValidDate(String text, String format, boolean lenient) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        dateFormat.setLenient(lenient);
        try {
            // The length check rejects text that would parse but is shorter than the format, such
            // as 1.2.2020 against dd.MM.yyyy.
            return text.length() == format.length() && dateFormat.parse(text) != null;
        } catch (ParseException e) {
            return false;
        }
    }
}
