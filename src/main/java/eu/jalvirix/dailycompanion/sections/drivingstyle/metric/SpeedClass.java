/*
 * Splits speed into sixteen named bands, fifteen of them ten units wide and SPEED_CLASS_150_INF
 * open-ended. The bands are folded into seven ClassLevel groups held in baseLevel. Static counts
 * come from values() at class load. buildLevelIndexes gives the zero-based group index for each
 * band ordinal, and getLabel returns one label per group.
 */
package eu.jalvirix.dailycompanion.sections.drivingstyle.metric;

import java.util.HashSet;
import java.util.Set;

/**
 * Class that defines different states for Speed in DSE
 * Each state provides means for their label and class level
 */
public enum SpeedClass {
    /**
     * Three bands share LEVEL_1, LEVEL_2 to LEVEL_6 take two each, and LEVEL_7 takes the last
     * three.
     */
    SPEED_CLASS_0_10(ClassLevel.LEVEL_1),
    SPEED_CLASS_10_20(ClassLevel.LEVEL_1),
    SPEED_CLASS_20_30(ClassLevel.LEVEL_1),
    SPEED_CLASS_30_40(ClassLevel.LEVEL_2),
    SPEED_CLASS_40_50(ClassLevel.LEVEL_2),
    SPEED_CLASS_50_60(ClassLevel.LEVEL_3),
    SPEED_CLASS_60_70(ClassLevel.LEVEL_3),
    SPEED_CLASS_70_80(ClassLevel.LEVEL_4),
    SPEED_CLASS_80_90(ClassLevel.LEVEL_4),
    SPEED_CLASS_90_100(ClassLevel.LEVEL_5),
    SPEED_CLASS_100_110(ClassLevel.LEVEL_5),
    SPEED_CLASS_110_120(ClassLevel.LEVEL_6),
    SPEED_CLASS_120_130(ClassLevel.LEVEL_6),
    SPEED_CLASS_130_140(ClassLevel.LEVEL_7),
    SPEED_CLASS_140_150(ClassLevel.LEVEL_7),
    SPEED_CLASS_150_INF(ClassLevel.LEVEL_7);
    private ClassLevel baseLevel;

    /**
     * uniqueLevelCount is 7 while levelCount is 16.
     */
    public static int uniqueLevelCount = SpeedClass.countUniqueLevels();
    public static final int levelCount = SpeedClass.values().length;

    private SpeedClass(ClassLevel baseLevel) {
        this.baseLevel = baseLevel;
    }

    public static int countUniqueLevels() {
        Set<ClassLevel> uniqueLevels = new HashSet<>();
        int count = 0;
        for (SpeedClass item : SpeedClass.values()) {
            if (!uniqueLevels.contains(item.baseLevel)) {
                uniqueLevels.add(item.baseLevel);
                count++;
            }
        }
        return count;
    }

    /**
     * Result: {0,0,0,1,1,2,2,3,3,4,4,5,5,6,6,6}; SPEED_CLASS_100_110 at ordinal 10 maps to 4.
     */
    public static int[] buildLevelIndexes() {
        int[] resultIndexes = new int[levelCount];
        for (SpeedClass item : SpeedClass.values()) {
            resultIndexes[item.ordinal()] =item.getLevelIndex();
        }
        return resultIndexes;
    }

    public int getLevelIndex() {
        return baseLevel.ordinal();
    }

    /**
     * SPEED_CLASS_50_60 has LEVEL_3 and returns "70", and SPEED_CLASS_60_70 returns the same,
     * since a label belongs to the whole group; "n/a" is for a level the switch lacks.
     */
    public String getLabel() {
        switch (baseLevel) {
            case LEVEL_1:
                return "<30";
            case LEVEL_2:
                return "50";
            case LEVEL_3:
                return "70";
            case LEVEL_4:
                return "90";
            case LEVEL_5:
                return "110";
            case LEVEL_6:
                return "130";
            case LEVEL_7:
                return ">130";
        }
        return "n/a";
    }
}
