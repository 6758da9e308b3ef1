/*
 * Models the gear positions reverse, neutral and gears one to eight, each on its own ClassLevel,
 * so a position's level index equals its ordinal. Static counts are filled from values() at class
 * load. buildLevelIndexes turns those ordinals into level indexes, and getLabel shows the gear
 * letter or number.
 */
package eu.jalvirix.dailycompanion.sections.drivingstyle.metric;

import java.util.HashSet;
import java.util.Set;

/**
 * Class that defines different states for GearPosition in DSE
 * Each state provides means for their label and class level
 */
public enum GearPosition {
    GEAR_REV(ClassLevel.LEVEL_1),
    GEAR_NEUTRAL(ClassLevel.LEVEL_2),
    GEAR_1(ClassLevel.LEVEL_3),
    GEAR_2(ClassLevel.LEVEL_4),
    GEAR_3(ClassLevel.LEVEL_5),
    GEAR_4(ClassLevel.LEVEL_6),
    GEAR_5(ClassLevel.LEVEL_7),
    GEAR_6(ClassLevel.LEVEL_8),
    GEAR_7(ClassLevel.LEVEL_9),
    GEAR_8(ClassLevel.LEVEL_10);

    private ClassLevel level;
    /**
     * Ten constants on ten distinct levels give both counts 10, and buildLevelIndexes returns {0,
     * 1, ..., 9}.
     */
    public static int uniqueLevelCount = GearPosition.countUniqueLevels();
    public static final int levelCount = GearPosition.values().length;

    /**
     * Levels are assigned in declaration order, which is what keeps index equal to ordinal; GEAR_1
     * has LEVEL_3, index 2.
     */
    private GearPosition(ClassLevel letterLevel) {
        this.level = letterLevel;
    }

    public static int countUniqueLevels() {
        Set<ClassLevel> uniqueLevels = new HashSet<>();
        int count = 0;
        for (GearPosition item : GearPosition.values()) {
            if (!uniqueLevels.contains(item.level)) {
                uniqueLevels.add(item.level);
                count++;
            }
        }
        return count;
    }

    public static int[] buildLevelIndexes() {
        int[] resultIndexes = new int[levelCount];
        for (GearPosition item : GearPosition.values()) {
            resultIndexes[item.ordinal()] =item.getLevelIndex();
        }
        return resultIndexes;
    }

    public int getLevelIndex() {
        return level.ordinal();
    }

    /**
     * LEVEL_1 reads "R", LEVEL_2 "N" and the rest digits, so GEAR_5 on LEVEL_7 shows "5"; "n/a"
     * covers only a level the switch does not list.
     */
    public String getLabel() {
        switch (level) {
            case LEVEL_1:
                return "R";
            case LEVEL_2:
                return "N";
            case LEVEL_3:
                return "1";
            case LEVEL_4:
                return "2";
            case LEVEL_5:
                return "3";
            case LEVEL_6:
                return "4";
            case LEVEL_7:
                return "5";
            case LEVEL_8:
                return "6";
            case LEVEL_9:
                return "7";
            case LEVEL_10:
                return "8";
        }
        return "n/a";
    }
}
