/*
 * Splits RPM into sixteen named buckets, from RPM_CLASS_0_500 to the open-ended
 * RPM_CLASS_4000_INF, which fold into seven ClassLevel groups. Static counts come from values() at
 * class load. buildLevelIndexes gives the zero-based group index for each bucket ordinal. getLabel
 * returns one label per group, so all buckets in a group share it.
 */
package eu.jalvirix.dailycompanion.sections.drivingstyle.metric;

import java.util.HashSet;
import java.util.Set;

/**
 * Class that defines different states for RPM in DSE
 * Each class has a bucket of RPM values that it can represent
 * Each state provides means for their label and class level
 */
public enum  RpmClass  {
    /**
     * The first four buckets share LEVEL_1; the remaining twelve fall in pairs on LEVEL_2 to
     * LEVEL_7.
     */
    RPM_CLASS_0_500(ClassLevel.LEVEL_1),
    RPM_CLASS_500_750(ClassLevel.LEVEL_1),
    RPM_CLASS_750_1000(ClassLevel.LEVEL_1),
    RPM_CLASS_1000_1250(ClassLevel.LEVEL_1),
    RPM_CLASS_1250_1500(ClassLevel.LEVEL_2),
    RPM_CLASS_1500_1750(ClassLevel.LEVEL_2),
    RPM_CLASS_1750_2000(ClassLevel.LEVEL_3),
    RPM_CLASS_2000_2250(ClassLevel.LEVEL_3),
    RPM_CLASS_2250_2500(ClassLevel.LEVEL_4),
    RPM_CLASS_2500_2750(ClassLevel.LEVEL_4),
    RPM_CLASS_2750_3000(ClassLevel.LEVEL_5),
    RPM_CLASS_3000_3250(ClassLevel.LEVEL_5),
    RPM_CLASS_3250_3500(ClassLevel.LEVEL_6),
    RPM_CLASS_3500_3750(ClassLevel.LEVEL_6),
    RPM_CLASS_3750_4000(ClassLevel.LEVEL_7),
    RPM_CLASS_4000_INF(ClassLevel.LEVEL_7);
    private ClassLevel level;

    /**
     * uniqueLevelCount is 7 while levelCount is 16, so level indexes never exceed 6.
     */
    public static int uniqueLevelCount = RpmClass.countUniqueLevels();
    public static final int levelCount = RpmClass.values().length;

    private RpmClass(ClassLevel baseLevel) {
        this.level = baseLevel;
    }

    public static int countUniqueLevels() {
        Set<ClassLevel> uniqueLevels = new HashSet<>();
        int count = 0;
        for (RpmClass item : RpmClass.values()) {
            if (!uniqueLevels.contains(item.level)) {
                uniqueLevels.add(item.level);
                count++;
            }
        }
        return count;
    }

    /**
     * Result: {0,0,0,0,1,1,2,2,3,3,4,4,5,5,6,6}; RPM_CLASS_2000_2250 at ordinal 7 maps to 2.
     */
    public static int[] buildLevelIndexes() {
        int[] resultIndexes = new int[levelCount];
        for (RpmClass item : RpmClass.values()) {
            resultIndexes[item.ordinal()] =item.getLevelIndex();
        }
        return resultIndexes;
    }

    public int getLevelIndex() {
        return level.ordinal();
    }

    /**
     * RPM_CLASS_2000_2250 has LEVEL_3 and returns "22"; only the LEVEL_1 and LEVEL_7 labels carry
     * "<" and ">", and "n/a" is for a level the switch lacks.
     */
    public String getLabel() {
        switch (level) {
            case LEVEL_1:
                return "<12";
            case LEVEL_2:
                return "17";
            case LEVEL_3:
                return "22";
            case LEVEL_4:
                return "27";
            case LEVEL_5:
                return "32";
            case LEVEL_6:
                return "37";
            case LEVEL_7:
                return ">37";
        }
        return "n/a";
    }
}
