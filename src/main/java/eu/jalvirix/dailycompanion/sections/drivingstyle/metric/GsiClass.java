/*
 * Models three GSI outcomes, downshift, no popup and upshift, each on its own ClassLevel. Static
 * counts come from values() at class load. buildLevelIndexes maps each ordinal to its zero-based
 * level index, and getLabel fetches a localized string for the level.
 */
package eu.jalvirix.dailycompanion.sections.drivingstyle.metric;

import android.content.Context;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.application.DailyApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * Class that defines different states for GSI in DSE
 */
public enum GsiClass {
    GSI_CLASS_DOWNSHIFT(ClassLevel.LEVEL_1),
    GSI_CLASS_NO_POPUP(ClassLevel.LEVEL_2),
    GSI_CLASS_UPSHIFT(ClassLevel.LEVEL_3);
    private ClassLevel level;

    /**
     * Three constants on three distinct levels make both counts 3, and buildLevelIndexes returns
     * {0, 1, 2}, with GSI_CLASS_NO_POPUP at index 1.
     */
    public static int uniqueLevelCount = GsiClass.countUniqueLevels();
    public static final int levelCount = GsiClass.values().length;

    private GsiClass(ClassLevel level) {
        this.level = level;
    }

    public static int countUniqueLevels() {
        Set<ClassLevel> uniqueLevels = new HashSet<>();
        int count = 0;
        for (GsiClass item : GsiClass.values()) {
            if (!uniqueLevels.contains(item.level)) {
                uniqueLevels.add(item.level);
                count++;
            }
        }
        return count;
    }

    public static int[] buildLevelIndexes() {
        int[] resultIndexes = new int[levelCount];
        for (GsiClass item : GsiClass.values()) {
            resultIndexes[item.ordinal()] =item.getLevelIndex();
        }
        return resultIndexes;
    }

    public int getLevelIndex() {
        return level.ordinal();
    }

    /**
     * Resolves strings through the application context each time it runs, so labels follow the
     * current resources; "n/a" is returned only for a level the switch lacks.
     */
    public String getLabel() {
        Context context = DailyApplication.getInstance().getApplicationContext();

        switch (level) {
            case LEVEL_1:
                return context.getResources().getString(R.string.dse_gsi_stats_down);
            case LEVEL_2:
                return context.getResources().getString(R.string.dse_gsi_stats_none);
            case LEVEL_3:
                return context.getResources().getString(R.string.dse_gsi_stats_up);
        }
        return "n/a";
    }
}
