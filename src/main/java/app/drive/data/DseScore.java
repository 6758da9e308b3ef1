/*
 * Mutable holder for one score with its kind, trend and validity flag. It is filled field by
 * field, read from a Bundle, or put back to a neutral state, and both reset and invalidate set
 * value to -1.
 */
package app.drive.data;

import android.os.Bundle;

import bosch.dse.realtime.ScoreTrend;

/**
 * A DSE score with its kind, trend and validity, as a simple DTO without boundary checks.
 */

public class DseScore {

    public DseConstants.ScoreKind type;
    public int value = -1;
    public ScoreTrend trend;
    public boolean valid;


    public DseScore() {
    }

    public void update(DseConstants.ScoreKind kind, int value, ScoreTrend trend, boolean valid) {
        this.type = kind;
        this.value = value;
        this.trend = trend;
        this.valid = valid;
    }

    /**
     * Clears value and trend but marks the score valid, unlike invalidate, which marks it invalid.
     */
    public void reset() {
        value = -1;
        trend = ScoreTrend.NO_TREND;
        valid = true;
    }

    @Override
    public String toString() {
        return "DSE score. " +
                "[type: " + type +
                " - value: " + value +
                " - trend: " + trend +
                " - validity: " + valid +
                "]";
    }


    /**
     * Field initializers run before this body, so a missing "value" falls back to -1 and a missing
     * "validity" to false, while a missing "type" or "trend" leaves null.
     */
    public DseScore(Bundle params) {

        this.type = (DseConstants.ScoreKind) params.getSerializable("type");
        this.value = params.getInt("value", value);
        this.trend = (ScoreTrend) params.getSerializable("trend");
        this.valid = params.getBoolean("validity", valid);
    }

    public void invalidate() {
        valid = false;
        value = -1;
    }
}
