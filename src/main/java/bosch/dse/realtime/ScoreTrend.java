package bosch.dse.realtime;

/**
 * Score trend identifier. The direction indicates whether the current value of a score is
 * more (positive) or less (negative) than before
 */
public enum ScoreTrend { NO_TREND, POSITIVE, NEGATIVE }
