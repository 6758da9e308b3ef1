/*
 * Evaluates the formula by recursive descent over its whitespace-split tokens. expression reads
 * the token at next; for a bracket or a function, it recurses for each operand and steps over the
 * punctuation tokens without checking them. Tokens must therefore be separated exactly as the
 * parser writes them, and binary operators need full brackets, since there is no precedence.
 */
package com.dralelix.sdk.util;

/**
 * Applies a property's conversion formula to a raw number. The formula is the space-separated
 * expression the configuration parser builds, e.g. " ( ( in * 3 ) + 2 ) ", where "in" stands for
 * the raw value; a null or empty formula leaves the value as it is.
 */
public final class ValueConverter {
    private final String[] tokens;
    private final double input;
    private int next;

    private ValueConverter(String formula, double input) {
        this.tokens = formula.trim().split("\\s+");
        this.input = input;
    }

    /** Returns a Double. */
    public static Object convert(String formula, long value) {
        if (formula == null || formula.trim().isEmpty()) return (double) value;
        return new ValueConverter(formula, value).expression();
    }

    private double expression() {
        String token = tokens[next++];
        switch (token) {
            case "in":
                return input;
            // Example: " ( ( in * 3 ) + 2 ) " with in = 4 evaluates the inner bracket to 12, then
            // the outer one to 14.
            case "(":
                double left = expression();
                String operator = tokens[next++];
                double right = expression();
                next++; // ")"
                return apply(operator, left, right);
            case "pow":
                next++; // "("
                double base = expression();
                next++; // ","
                double exponent = expression();
                next++; // ")"
                return Math.pow(base, exponent);
            case "sqrt":
            case "reverse":
                next++; // "("
                double operand = expression();
                next++; // ")"
                // reverse flips the bit order of the 64-bit value, so 1 becomes Long.MIN_VALUE.
                return token.equals("sqrt") ? Math.sqrt(operand) : Long.reverse((long) operand);
            default:
                // Any other token is parsed as a number, so an unknown word or misplaced
                // punctuation throws NumberFormatException.
                return Double.parseDouble(token);
        }
    }

    private static double apply(String operator, double left, double right) {
        switch (operator) {
            case "+": return left + right;
            case "-": return left - right;
            case "*": return left * right;
            case "/": return left / right;
            // Shift and bit operators truncate both sides to long and drop fractions: 5.7 << 1
            // gives 10.
            case "<<": return (long) left << (long) right;
            case ">>": return (long) left >> (long) right;
            case "&": return (long) left & (long) right;
            case "|": return (long) left | (long) right;
            case "^": return (long) left ^ (long) right;
            default: throw new IllegalArgumentException("Unknown operator " + operator);
        }
    }
}
