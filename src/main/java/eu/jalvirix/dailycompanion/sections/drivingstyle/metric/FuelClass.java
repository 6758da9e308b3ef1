/*
 * Splits fuel values into 19 named bands that share eight ClassLevel groups, so several bands
 * collapse onto one level. The static counts are taken from values() at class load.
 * buildLevelIndexes gives, per band ordinal, the zero-based index of its group, and getLabel
 * returns the group's text, so all bands in a group show the same label. Declaration order matters
 * because ordinal() indexes the returned array.
 */
package eu.jalvirix.dailycompanion.sections.drivingstyle.metric;

import java.util.HashSet;
import java.util.Set;

/**
 * Class that defines different states for Fuel in DSE
 * Each state provides means for their label and class level
 */
public enum FuelClass {
    /**
     * Bands are grouped in runs: three on LEVEL_1, one on LEVEL_2, pairs on LEVEL_3 to LEVEL_6,
     * three on LEVEL_7 and four on LEVEL_8, ending with the open-ended FUEL_CLASS_20_INF.
     */
    FUEL_CLASS_0_3(ClassLevel.LEVEL_1),
    FUEL_CLASS_3_4(ClassLevel.LEVEL_1),
    FUEL_CLASS_4_5(ClassLevel.LEVEL_1),
    FUEL_CLASS_5_6(ClassLevel.LEVEL_2),
    FUEL_CLASS_6_7(ClassLevel.LEVEL_3),
    FUEL_CLASS_7_8(ClassLevel.LEVEL_3),
    FUEL_CLASS_8_9(ClassLevel.LEVEL_4),
    FUEL_CLASS_9_10(ClassLevel.LEVEL_4),
    FUEL_CLASS_10_11(ClassLevel.LEVEL_5),
    FUEL_CLASS_11_12(ClassLevel.LEVEL_5),
    FUEL_CLASS_12_13(ClassLevel.LEVEL_6),
    FUEL_CLASS_13_14(ClassLevel.LEVEL_6),
    FUEL_CLASS_14_15(ClassLevel.LEVEL_7),
    FUEL_CLASS_15_16(ClassLevel.LEVEL_7),
    FUEL_CLASS_16_17(ClassLevel.LEVEL_7),
    FUEL_CLASS_17_18(ClassLevel.LEVEL_8),
    FUEL_CLASS_18_19(ClassLevel.LEVEL_8),
    FUEL_CLASS_19_20(ClassLevel.LEVEL_8),
    FUEL_CLASS_20_INF(ClassLevel.LEVEL_8);
    private ClassLevel level;

    /**
     * uniqueLevelCount is 8 while levelCount is 19, so a table built from buildLevelIndexes has
     * more entries than there are groups.
     */
    public static int uniqueLevelCount = FuelClass.countUniqueLevels();
    public static final int levelCount = FuelClass.values().length;

    private FuelClass(ClassLevel labelLevel) {
        this.level = labelLevel;
    }

    public static int countUniqueLevels() {
        Set<ClassLevel> uniqueLevels = new HashSet<>();
        int count = 0;
        for (FuelClass item : FuelClass.values()) {
            if (!uniqueLevels.contains(item.level)) {
                uniqueLevels.add(item.level);
                count++;
            }
        }
        return count;
    }

    /**
     * Result: {0,0,0,1,2,2,3,3,4,4,5,5,6,6,6,7,7,7,7}; FUEL_CLASS_8_9 at ordinal 6 maps to 3.
     */
    public static int[] buildLevelIndexes() {
        int[] resultIndexes = new int[levelCount];
        for (FuelClass item : FuelClass.values()) {
            resultIndexes[item.ordinal()] =item.getLevelIndex();
        }
        return resultIndexes;
    }

    public int getLevelIndex() {
        return level.ordinal();
    }

    /**
     * Labels run opposite to band order: FUEL_CLASS_6_7 has LEVEL_3 and returns "13", while
     * FUEL_CLASS_0_3 on LEVEL_1 returns ">16".
     */
    public String getLabel() {
        switch (level) {
            case LEVEL_1:
                return ">16";
            case LEVEL_2:
                return "16";
            case LEVEL_3:
                return "13";
            case LEVEL_4:
                return "11";
            case LEVEL_5:
                return "9";
            case LEVEL_6:
                return "7";
            case LEVEL_7:
                return "6";
            case LEVEL_8:
                return "<6";
        }
        return "n/a";
    }
}
