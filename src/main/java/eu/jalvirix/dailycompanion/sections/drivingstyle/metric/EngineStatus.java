/*
 * Models four engine states, each mapped one-to-one onto LEVEL_1 to LEVEL_4, whose zero-based
 * ordinal is the state's level index. levelCount and uniqueLevelCount are filled from values() at
 * class load, buildLevelIndexes maps each constant's ordinal to its level index, and getLabel
 * gives a fixed short label per level.
 */
package eu.jalvirix.dailycompanion.sections.drivingstyle.metric;

import java.util.HashSet;
import java.util.Set;

/**
 * Class that defines different states for EngineStatus in DSE
 */
public enum  EngineStatus {
    ENGINE_STATUS_KEY_ON_ENGINE_OFF(ClassLevel.LEVEL_1),
    ENGINE_STATUS_ENGINE_ON_STOP(ClassLevel.LEVEL_2),
    ENGINE_STATUS_ENGINE_ON_COASTING(ClassLevel.LEVEL_3),
    ENGINE_STATUS_ENGINE_ON_TOWING(ClassLevel.LEVEL_4);

    private ClassLevel level;

    public static final int levelCount = EngineStatus.values().length;
    /**
     * Four constants on four distinct levels give levelCount 4 and uniqueLevelCount 4;
     * buildLevelIndexes returns {0, 1, 2, 3}.
     */
    public static int uniqueLevelCount = EngineStatus.countUniqueLevels();

    private EngineStatus(ClassLevel levelValue) {
        this.level = levelValue;
    }

    /**
     * Counts each level the first time it appears in declaration order, so repeats are skipped and
     * the result equals the number of distinct levels.
     */
    public static int countUniqueLevels() {
        Set<ClassLevel> uniqueLevels = new HashSet<>();
        int count = 0;
        for (EngineStatus item : EngineStatus.values()) {
            if (!uniqueLevels.contains(item.level)) {
                uniqueLevels.add(item.level);
                count++;
            }
        }
        return count;
    }

    public static int[] buildLevelIndexes() {
        int[] resultIndexes = new int[levelCount];
        for (EngineStatus item : EngineStatus.values()) {
            resultIndexes[item.ordinal()] =item.getLevelIndex();
        }
        return resultIndexes;
    }

    public int getLevelIndex() {
        return level.ordinal();
    }

    /**
     * ENGINE_STATUS_ENGINE_ON_COASTING has LEVEL_3 and so reads "RELEASE"; "n/a" is returned only
     * for a level missing from the switch.
     */
    public String getLabel() {
        switch (level) {
            case LEVEL_1:
                return "OFF";
            case LEVEL_2:
                return "IDLE";
            case LEVEL_3:
                return "RELEASE";
            case LEVEL_4:
                return "RUN";
        }
        return "n/a";
    }
}
