/*
 * Holds a named source position and renders it as text, so getText and toString give the same
 * string, and asLocation returns the object itself.
 */
package app.location;

public class SourceLocation implements TextProvider {
    private final String name;
    private final int line;
    private final int column;

    public SourceLocation(String name, int line, int column) {
        this.name = name;
        this.line = line;
        this.column = column;
    }

    @Override
    public String getText() {
        return toString();
    }

    public int getColumn() {
        return column;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name == null ? "" : name);
        if (line > 0) {
            sb.append("@").append(line);
            if (column > 0) {
                sb.append(":").append(column);
            }
        }
        return sb.toString();
    }

    @Override
    public SourceLocation asLocation() {
        return this;
    }
}
