/*
 * Lists the driving maneuvers the driving-style section can report, each pairing an Android string
 * resource id for its title with one for its description. The constants before the "Not good
 * things" marker are the favourable ones and those after it the unfavourable ones. The constructor
 * stores both ids and the two getters hand them back unchanged.
 */
package eu.jalvirix.dailycompanion.sections.drivingstyle.maneuver;

import com.dorvera.businessup.R;

public enum DrivingManeuver {
    GRADUAL_ACCELERATION(R.string.dse_maneuver_gradual_acceleration, R.string.dse_maneuver_gradual_acceleration_desc),
    APPROPRIATE_GEARSHIFT(R.string.dse_maneuver_appropriate_gearshift, R.string.dse_maneuver_appropriate_gearshift_desc),
    GOOD_STOP_APPROACH(R.string.dse_maneuver_good_stop, R.string.dse_maneuver_good_stop_desc),
    /**
     * GOOD_CRUISE passes -1 instead of a description resource, and BAD_CRUISE below does the same;
     * getDescriptionResId returns that -1 as is, so code resolving descriptions has to test for it
     * before looking the id up.
     */
    GOOD_CRUISE(R.string.dse_maneuver_good_cruise, -1),
    GOOD_GAS_BRAKE(R.string.dse_maneuver_good_gas_brake, R.string.dse_maneuver_good_gas_brake_desc),
    GOOD_ECOSWITCH(R.string.dse_maneuver_good_ecoswitch, R.string.dse_maneuver_good_ecoswitch_desc),
    GOOD_RPM(R.string.dse_maneuver_good_rpm, R.string.dse_maneuver_good_rpm_desc),
    GOOD_STARTSTOP(R.string.dse_maneuver_good_startstop, R.string.dse_maneuver_good_startstop_desc),
    GOOD_GASGAS(R.string.dse_maneuver_gasgas, R.string.dse_maneuver_gasgas_desc),

    // Not good things
    STEEP_ACCELERATION(R.string.dse_maneuver_steep_acceleration, R.string.dse_maneuver_steep_acceleration_desc),
    INADEQUATE_GEARSHIFT(R.string.dse_maneuver_inadequate_gearshift,R.string.dse_maneuver_inadequate_gearshift_desc),
    BAD_STOP_APPROACH(R.string.dse_maneuver_bad_stop, R.string.dse_maneuver_bad_stop_desc),
    BAD_CRUISE(R.string.dse_maneuver_bad_cruise, -1),
    BAD_GASBRAKE(R.string.dse_maneuver_bad_gas_brake, R.string.dse_maneuver_bad_gas_brake_desc),
    BAD_ECOSWITCH(R.string.dse_maneuver_bad_ecoswitch, R.string.dse_maneuver_bad_ecoswitch_desc),
    BAD_RPM_HIGH(R.string.dse_maneuver_bad_rpm_high, R.string.dse_maneuver_bad_rpm_high_desc),
    BAD_RPM_LOW(R.string.dse_maneuver_bad_rpm_low,R.string.dse_maneuver_bad_rpm_low_desc),
    BAD_STARTSTOP(R.string.dse_maneuver_bad_startstop,R.string.dse_maneuver_bad_startstop_desc),
    BAD_OVERREVVING(R.string.dse_maneuver_bad_overrev, R.string.dse_maneuver_bad_overrev_desc),
    BAD_SPEED(R.string.dse_maneuver_bad_speed, R.string.dse_maneuver_bad_speed_desc),
    BAD_STARTSTOP_DIS(R.string.dse_maneuver_bad_startstop_disabled,R.string.dse_maneuver_bad_startstop_disabled_desc),
    PANIC_STOP(R.string.dse_maneuver_panic_stop, R.string.dse_maneuver_panic_stop_desc);

    /**
     * Both ids are set once by the constructor and not reassigned here; they are R.string values
     * except for the -1 used by the two cruise constants.
     */
    private int titleResId;
    private int descResId;

    DrivingManeuver(int titleResId, int descResId) {
        this.titleResId = titleResId;
        this.descResId = descResId;
    }

    /**
     * Returns the stored description id, which for GOOD_CRUISE and BAD_CRUISE is -1 rather than a
     * real resource.
     */
    public int getDescriptionResId() {
        return descResId;
    }

    public int getTitleResId() {
        return titleResId;
    }
}
