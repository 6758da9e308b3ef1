package eu.jalvirix.dailycompanion.widget;

/**
 * The marker interface used to mark views as snap positions.
 */
public interface SnapMarker
{
}
