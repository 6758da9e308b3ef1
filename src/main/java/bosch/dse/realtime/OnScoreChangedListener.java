package bosch.dse.realtime;

/**
 * Realtime SDK score changed listener.
 */
@SuppressWarnings({"unused"})
public interface OnScoreChangedListener {

    /**
     * Called to notify that a score has changed.
     *
     * @param scoreType the {@link ScoreType}.
     * @param scoreValue the new score value.
     * @param trend the ScoreTrend.
     * @param isCurrentTrip if the updated score is in trip mode or mean score.
     */
    void onScoreChanged(ScoreType scoreType, int scoreValue, ScoreTrend trend, boolean isCurrentTrip);
}
