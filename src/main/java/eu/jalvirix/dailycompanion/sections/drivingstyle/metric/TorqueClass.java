/*
 * Splits torque into ten named bands, TORQUE_CLASS_0_10 to TORQUE_CLASS_90_100, each on its own
 * ClassLevel, so the level index equals the ordinal. Static counts come from values() at class
 * load. buildLevelIndexes returns the ordinal-to-level table, and getLabel returns text matching
 * the second number in the band's name.
 */
package eu.jalvirix.dailycompanion.sections.drivingstyle.metric;

import java.util.HashSet;
import java.util.Set;

/**
 * Class that defines different states for Torque
 * Each state provides means for their label and class level
 */
public enum TorqueClass {
    TORQUE_CLASS_0_10(ClassLevel.LEVEL_1),
    TORQUE_CLASS_10_20(ClassLevel.LEVEL_2),
    TORQUE_CLASS_20_30(ClassLevel.LEVEL_3),
    TORQUE_CLASS_30_40(ClassLevel.LEVEL_4),
    TORQUE_CLASS_40_50(ClassLevel.LEVEL_5),
    TORQUE_CLASS_50_60(ClassLevel.LEVEL_6),
    TORQUE_CLASS_60_70(ClassLevel.LEVEL_7),
    TORQUE_CLASS_70_80(ClassLevel.LEVEL_8),
    TORQUE_CLASS_80_90(ClassLevel.LEVEL_9),
    TORQUE_CLASS_90_100(ClassLevel.LEVEL_10);

    private ClassLevel level;

    /**
     * Ten constants on ten distinct levels give both counts 10; buildLevelIndexes returns {0, 1,
     * ..., 9}.
     */
    public static int uniqueLevelCount = TorqueClass.countUniqueLevels();
    public static final int levelCount = TorqueClass.values().length;

    private TorqueClass(ClassLevel level) {
        this.level = level;
    }

    /**
     * Adds each level to the set the first time it is seen, so a level shared by several constants
     * is counted once and the result equals the set's final size.
     */
    public static int countUniqueLevels() {
        Set<ClassLevel> uniqueLevels = new HashSet<>();
        int count = 0;
        for (TorqueClass item : TorqueClass.values()) {
            if (!uniqueLevels.contains(item.level)) {
                uniqueLevels.add(item.level);
                count++;
            }
        }
        return count;
    }

    public static int[] buildLevelIndexes() {
        int[] resultIndexes = new int[levelCount];
        for (TorqueClass item : TorqueClass.values()) {
            resultIndexes[item.ordinal()] =item.getLevelIndex();
        }
        return resultIndexes;
    }

    public int getLevelIndex() {
        return level.ordinal();
    }

    /**
     * TORQUE_CLASS_40_50 has LEVEL_5 and returns "50"; labels go up in steps of ten to "100", and
     * "n/a" covers only a level the switch lacks.
     */
    public String getLabel() {
        switch (level) {
            case LEVEL_1:
                return "10";
            case LEVEL_2:
                return "20";
            case LEVEL_3:
                return "30";
            case LEVEL_4:
                return "40";
            case LEVEL_5:
                return "50";
            case LEVEL_6:
                return "60";
            case LEVEL_7:
                return "70";
            case LEVEL_8:
                return "80";
            case LEVEL_9:
                return "90";
            case LEVEL_10:
                return "100";
        }
        return "n/a";
    }
}
