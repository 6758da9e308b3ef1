package eu.jalvirix.dailycompanion.sections.drivingstyle.metric;

/**
 * Class used to group different other classes
 * Shared by all classes based on 'classes' concept
 */
public enum  ClassLevel {
    /**
     * Order is significant: the metric enums use this ordinal as their level index, with LEVEL_1
     * giving 0.
     */
    LEVEL_1,
    LEVEL_2,
    LEVEL_3,
    LEVEL_4,
    LEVEL_5,
    LEVEL_6,
    LEVEL_7,
    LEVEL_8,
    LEVEL_9,
    LEVEL_10
}
