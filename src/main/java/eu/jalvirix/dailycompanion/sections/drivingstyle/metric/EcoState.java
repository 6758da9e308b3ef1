/*
 * Models the eco-mode on and off states, each tied to a ClassLevel whose zero-based ordinal serves
 * as its level index. Enum constants are built before the other static fields, so values() is
 * complete when the counts are taken at class load. buildLevelIndexes turns the constants into an
 * ordinal-to-level table, and getLabel picks a localized string by level.
 */
package eu.jalvirix.dailycompanion.sections.drivingstyle.metric;

import android.content.Context;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.application.DailyApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * Class that defines different states for Eco mode in DSE
 */
public enum EcoState {
    ECO_ON(ClassLevel.LEVEL_1),
    ECO_OFF(ClassLevel.LEVEL_2);
    private ClassLevel level;

    /**
     * With two constants on two distinct levels both counts are 2, and buildLevelIndexes yields
     * {0, 1}.
     */
    public static int uniqueLevelCount = EcoState.countUniqueLevels();
    public static final int levelCount = EcoState.values().length;

    private EcoState(ClassLevel level) {
        this.level = level;
    }

    public static int countUniqueLevels() {
        Set<ClassLevel> uniqueLevels = new HashSet<>();
        int count = 0;
        for (EcoState item : EcoState.values()) {
            if (!uniqueLevels.contains(item.level)) {
                uniqueLevels.add(item.level);
                count++;
            }
        }
        return count;
    }

    public static int[] buildLevelIndexes() {
        int[] resultIndexes = new int[levelCount];
        for (EcoState item : EcoState.values()) {
            resultIndexes[item.ordinal()] =item.getLevelIndex();
        }
        return resultIndexes;
    }

    public int getLevelIndex() {
        return level.ordinal();
    }

    /**
     * Looks the text up through the application context on every call; the "n/a" fallback is only
     * reached for a level the switch does not list.
     */
    public String getLabel() {
        Context context = DailyApplication.getInstance().getApplicationContext();

        switch (level) {
            case LEVEL_1:
                return context.getResources().getString(R.string.dse_eco_stats_on);
            case LEVEL_2:
                return context.getResources().getString(R.string.dse_eco_stats_off);
        }
        return "n/a";
    }
}
