package app.drive.data;

import android.content.Context;
import android.graphics.Color;

/**
 * One vehicle signal as a widget of the extended dashboard shows it: its kind, and its name and
 * unit in the current language. The static helpers check, convert and format signal values.
 */
public class DseConstants {

    private static final int[] NONE = new int[0];

    /**
     * The signals the app shows. value is the id the dashboard layouts store. minValue and maxValue
     * bound a valid value and scale the gauge. A kind with thresholds is active beyond thresholds[0]
     * (activationType 1 below it, 2 above it); with one colour more than thresholds it also draws
     * them as bands on a gauge. The three DSE kinds get their thresholds from the DSE engine.
     */
    public enum ScoreKind {
        DSE_ACCELERATION(100, "PB_Dse_4A.DseIxVal_1_Accel", "ext_dash_label_dse_acceleration", null, "%.0f", 0, 100, 0,
                new int[2], new int[]{Color.RED, Color.YELLOW, Color.GREEN}),
        DSE_DECELERATION(101, "PB_Dse_4A.DseIxVal_2_Decel", "ext_dash_label_dse_deceleration", null, "%.0f", 0, 100, 0,
                new int[2], new int[]{Color.RED, Color.YELLOW, Color.GREEN}),
        DSE_ENGINE_USE(102, "PB_Dse_4A.DseIxVal_3_EngUse", "ext_dash_label_dse_engine_use", null, "%.0f", 0, 100, 0,
                new int[2], new int[]{Color.RED, Color.YELLOW, Color.GREEN}),
        TOT_VEHIC_DIST(12, "VDHR.TotVehDistHr", "ext_dash_label_total_distance", "ext_dash_unit_distance", "%.0f", 0, 21055406, 0,
                NONE, NONE),
        ENGINE_TOTAL_HOURS_OPERATION(1, "HOURS.EngTotHrOfOp", "ext_dash_label_engine_hours", "ext_dash_unit_hours", "%.0f", 0, 210554060, 0,
                NONE, NONE),
        FUEL_LEVEL(2, "DD1_21.FuelLev1", "ext_dash_label_fuel_level", "ext_dash_unit_percent", "%.0f", 0, 100, 1,
                new int[]{10}, new int[]{Color.RED, Color.GREEN}),
        SERVICE_DISTANCE(3, "SERV_21.ServDist", "ext_dash_label_service_distance", "ext_dash_unit_distance", "%.0f", -160635, 160635, 1,
                new int[]{1000}, NONE),
        BATTERY_VOLT_LEVEL(4, "MuxInfo_L.BatVLev", "ext_dash_label_battery_voltage", "ext_dash_unit_volts", "%.1f", 0, 32, 1,
                new int[]{11}, new int[]{Color.RED, Color.GREEN}),
        VIN(5, "VI.VehIdentNum", "ext_dash_label_vin", null, "%s", 0, 0, 0,
                NONE, NONE),
        ENGINE_SPEED(6, "EEC1.EngSpeed", "ext_dash_label_engine_speed", "ext_dash_unit_rpm", "%.0f", 0, 8000, 2,
                new int[]{4000}, new int[]{Color.GREEN, Color.RED}),
        VEHICLE_SPEED(7, "CCVS1.WhBasedVehSpeed", "ext_dash_label_vehicle_speed", "ext_dash_unit_speed", "%.0f", 0, 250, 2,
                new int[]{130}, new int[]{Color.GREEN, Color.RED}),
        COOLANT_TEMPERATURE(8, "ET1.EngCoolTemp", "ext_dash_label_coolant_temperature", "ext_dash_unit_temperature", "%.0f", -40, 210, 2,
                new int[]{105}, new int[]{Color.GREEN, Color.RED}),
        FUEL_RATE(9, "LFE1.EngFuelRate", "ext_dash_label_fuel_rate", "ext_dash_unit_fuel_rate", "%.1f", 0, 3212.75, 0,
                NONE, NONE),
        ACCELERATOR_PEDAL(10, "EEC2.AccPedPos1", "ext_dash_label_accelerator_pedal", "ext_dash_unit_percent", "%.0f", 0, 100, 2,
                new int[]{90}, new int[]{Color.GREEN, Color.RED}),
        CURRENT_GEAR(11, "ETC2.TransmCurGear", "ext_dash_label_current_gear", null, "%.0f", -125, 125, 0,
                NONE, NONE);

        public static final ScoreKind[] ALL_KINDS = values();

        public final int value;
        public final String formatPattern;
        public final double minValue;
        public final double maxValue;
        public final int activationType;
        public final int[] thresholds;
        public final int[] thresholdOptions;
        public final boolean showGauge;
        /** Factor from the signal's unit to miles; 1 for signals that are not distances. */
        public final double milesFactor;
        /** Factor from the radio's value to the unit shown: the odometer comes in metres. */
        public final double displayFactor;
        private final String propertyName;
        private final String labelKey;
        private final String unitKey;

        ScoreKind(int value, String propertyName, String labelKey, String unitKey, String formatPattern,
                  double minValue, double maxValue, int activationType, int[] thresholds, int[] thresholdOptions) {
            this.value = value;
            this.propertyName = propertyName;
            this.labelKey = labelKey;
            this.unitKey = unitKey;
            this.formatPattern = formatPattern;
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.activationType = activationType;
            this.thresholds = thresholds;
            this.thresholdOptions = thresholdOptions;
            this.showGauge = thresholds.length > 0 && thresholdOptions.length == thresholds.length + 1;
            this.milesFactor = "ext_dash_unit_distance".equals(unitKey) ? 0.621371 : 1;
            this.displayFactor = "VDHR.TotVehDistHr".equals(propertyName) ? 0.001 : 1;
        }

        /** The radio's name of the signal. */
        public String getPropertyName() {
            return propertyName;
        }

        /** Name of the string resource that labels the signal. */
        public String getLabelKey() {
            return labelKey;
        }
    }

    private final ScoreKind scoreKind;
    private final String name;
    private final String unit;

    /**
     * The signal whose kind has the given value; throws IllegalArgumentException for an unknown
     * one.
     */
    public DseConstants(int propertyId, Context context) {
        ScoreKind found = null;
        for (ScoreKind kind : ScoreKind.ALL_KINDS) {
            if (kind.value == propertyId) {
                found = kind;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("No signal with id " + propertyId);
        }
        scoreKind = found;
        name = context.getString(getStringResId(context, found.labelKey));
        unit = found.unitKey == null ? "" : context.getString(getStringResId(context, found.unitKey));
    }

    public ScoreKind getScoreKind() {
        return scoreKind;
    }

    public String getPropertyName() {
        return scoreKind.getPropertyName();
    }

    public String getName() {
        return name;
    }

    /** The unit label, empty for a signal without unit. */
    public String getUnit() {
        return unit;
    }

    /** True when the value drives a gauge or an active state. */
    public boolean isGauge() {
        return scoreKind.thresholds.length > 0;
    }

    /** The value to compare with the thresholds, or -999999 when it is not valid. */
    public double mapValue(double value) {
        return isInvalid(scoreKind, value) ? -999999 : convertValue(scoreKind, value);
    }

    public static int getStringResId(Context context, String key) {
        return context.getResources().getIdentifier(key, "string", context.getPackageName());
    }

    /** True when value lies outside the kind's valid range. */
    public static boolean isInvalid(ScoreKind kind, double value) {
        return Double.isNaN(value) || value < kind.minValue || value > kind.maxValue;
    }

    /** The value, or -1 when it is not valid. */
    public static double convertValue(ScoreKind kind, double value) {
        return isInvalid(kind, value) ? -1 : value;
    }

    /** The radio's value in the kind's unit and format, or "---" when it is not valid. */
    public static String formatValue(ScoreKind kind, double value) {
        value *= kind.displayFactor;
        return isInvalid(kind, value) ? "---" : String.format(kind.formatPattern, value);
    }
}
