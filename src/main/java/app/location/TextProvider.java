package app.location;

/**
 * Something that can be shown as text and placed at a source location.
 */
public interface TextProvider {

    String getText();

    SourceLocation asLocation();
}
