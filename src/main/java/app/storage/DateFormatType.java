package app.storage;

/**
 * Names three date-time pattern strings, each read through getPattern.
 */
public enum DateFormatType {

    FORMATTER_1("d MMM yyyy @ HH:mm"), FORMATTER_2("dd/MM/yyyy - HH:mm"), FORMATTER_3("d MMM yyyy");

    private String pattern;

    DateFormatType(String pattern) {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }
}
