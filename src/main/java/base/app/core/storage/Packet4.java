package base.app.core.storage;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Numeric date patterns: a locale's short date as fixed-width fields (dd, MM, yyyy) with its own
 * separators, and parsing and checking of text in such a pattern.
 */
public final class Packet4 {

    public enum TokenType { ELEMENT, SEPARATOR }

    /** A date field (its pattern letters) or the separator text between two fields. */
    public static final class PatternToken {
        public final TokenType type;
        public final String text;

        PatternToken(TokenType type, String text) {
            this.type = type;
            this.text = text;
        }
    }

    public static final class DatePattern {
        public final List<PatternToken> tokens;
        private final String format;
        private final int digitCount;

        DatePattern(List<PatternToken> tokens) {
            this.tokens = Collections.unmodifiableList(tokens);
            StringBuilder text = new StringBuilder();
            int digits = 0;
            for (PatternToken token : tokens) {
                text.append(token.text);
                if (token.type == TokenType.ELEMENT) {
                    digits += token.text.length();
                }
            }
            this.format = text.toString();
            this.digitCount = digits;
        }

        /** The pattern as SimpleDateFormat reads it, e.g. "dd/MM/yyyy". */
        public String getFormat() {
            return format;
        }

        public int getDigitCount() {
            return digitCount;
        }
    }

    private Packet4() {
    }

    /** The locale's short date with two-digit day and month and a four-digit year. */
    public static DatePattern getDatePattern(Locale locale) {
        String pattern = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale)).toPattern();
        List<PatternToken> tokens = new ArrayList<>();
        StringBuilder separator = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == 'd' || c == 'M' || c == 'y') {
                if (!tokens.isEmpty() && separator.length() > 0) {
                    tokens.add(new PatternToken(TokenType.SEPARATOR, separator.toString()));
                }
                separator.setLength(0);
                tokens.add(new PatternToken(TokenType.ELEMENT, c == 'y' ? "yyyy" : "" + c + c));
                while (i + 1 < pattern.length() && pattern.charAt(i + 1) == c) {
                    i++;
                }
            } else if (!Character.isLetter(c) && c != '\'') {
                separator.append(c);
            }
        }
        return new DatePattern(tokens);
    }

    /** The date that text holds in format, or null when it holds none. */
    public static Date parseDate(String text, String format) {
        return parse(text, format, false);
    }

    public static boolean isValidDate(String text, String format, boolean lenient) {
        return parse(text, format, lenient) != null;
    }

    private static Date parse(String text, String format, boolean lenient) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
        dateFormat.setLenient(lenient);
        ParsePosition position = new ParsePosition(0);
        Date date = dateFormat.parse(text, position);
        return position.getIndex() == text.length() ? date : null;
    }
}
