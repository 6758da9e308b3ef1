/*
 * Lists dashboard signals, each pairing a dotted signal name with a numeric range.
 * ExtDashSignalService reads these fields directly to draw random values inside the range, and it
 * broadcasts the signal name as the property name that DemoExtDashSignalListener matches. Only the
 * constants the service lists are ever simulated.
 */
package eu.jalvirix.demo.extdashboard;

public enum DashSignal {
    /**
     * Bounds may be negative: a draw of 0.5 here gives -40 + 125 * 0.5 = 22.5.
     */
    AMBIENT_AIR_TEMP("MuxInfo_L.AmbAirTemp", -40, 85),
    BAROMETRIC_PRESSURE("AMB_EEC.BaromPrs", 96, 106),
    /**
     * Fractional bounds are kept because the range is stored as double, so a draw of 0.5 gives
     * 13.0.
     */
    BATTERY_VOLT_LEVEL("MuxInfo_L.BatVLev", 11.5, 14.5),
    BRAKE_PEDAL_POS("EBC1.BrkPedPos", 0, 100),
    /**
     * Equal bounds make the simulated value constant, since 90 + 0 * r is always 90.
     */
    CRUISE_CONTROL_SPEED("CCVS1.CcSetSpeed", 90, 90),
    ENGINE_SPEED("EEC1.EngSpeed", 0, 8000),
    /**
     * Large integer bounds still fit exactly in a double, so the range is not rounded.
     */
    ENGINE_TOT_FUEL_SPEED("LFC1.EngTotFuelUsed", 0, 2000000000),
    ENGINE_ACT_TORQUE("EEC1.ActEngPcTrq", 0, 100),
    ENGINE_ACT_TORQUE_FRACT("EEC1.ActEngPcTrqFract", 0, 100),
    ENGINE_OIL_LEVEL("EFLP1.EngOilLev", 0, 100),
    DPF_PRESSURE("AT1IMG.At1DpfDiffPrs", 0, 400),
    DPF_TANK_TEMPERATURE("AT1T1I1.At1DefTankVol", 0, 100),
    FUEL_LEVEL("DD_BC.FuelLev1", 5, 80),
    FUEL_LEVEL_B("DD1_00.FuelLev1", 0, 100),
    FRONT_AXLE_SPEED("EBC2.FaSpeed", 0, 180),
    REL_SPEED_FRAX_LW("EBC2.RelSpeedFaL", 0, 16),
    REL_SPEED_FRAX_RW("EBC2.RelSpeedFaR", 0, 16),
    REL_SPEED_REAX_LW("EBC2.RelSpeedRa1L", 0, 16),
    REL_SPEED_REAX_RW("EBC2.RelSpeedRa1R", 0, 16),
    MAX_SPEED_LIM_SETPOINT("Edc2Bc.MaxVehSpeedLimSetp", 0, 150),
    DRIV_DEM_ENGINE_PERC_TORQ("EEC1.DrivDemEngPcTrq", 0, 100),
    ENGINE_PERC_TORQ("EEC1.EngDemPcTrq", 0, 80),
    ACC_PEDAL_POS_1("EEC2.AccPedPos1", 0, 70),
    ACTUAL_MAX_AVAIL_ENGIN_PERC_TORQ_1("EEC2.ActMaxAvEngPcTrq", 0,100),
    ENGINE_COOL_PRESSURE_1("EFLP1.EngCoolPrs1", 0, 150),
    ACTUAL_RETARDER_PERC_TORQ("ERC1_DR.ActRetPcTrq", 0, 100),
    ENGINE_COOL_TEMPERATURE("ET1.EngCoolTemp", -20, 140),
    ENGINE_FUEL_1_TEMPERATURE_1("ET1.EngFuel1Temp1", 0, 50),
    ENGINE_OIL_TEMPERATURE_1("ET1.EngOilTemp1", -30, 150),
    ENGINE_TURBO_CHARGER_OIL_TEMP("ET1.EngTcOilTemp", -30, 150),
    ENGINE_INTERCOOLER_TEMP("ET1.EngIntercoolTemp", 0, 150),
    ENGINE_CHARGER_AIR_COOLER_THERM_OPENING("ET1.EngChgAirCoolThermOpen", 0, 100),
    ENGINE_TOTAL_HOURS_OPERATION("HOURS.EngTotHrOfOp", 0, 200000000),
    ENGINE_FUEL_RATE("LFE1.EngFuelRate", 0, 30),
    ENGINE_FUEL_RATE_B("FUELE2.EngFuelRate", 0, 30),
    POWER_TAKEOFF_SET_SPEED("PTO_EEC.PtoSetSpeed", 0, 5000),
    SERVICE_DISTANCE("SERV_BC.ServDist", 0, 300000),
    SERVICE_DELAY_CALENDAR_BASED("SERV_BC.ServDel_CalTimeBased", 0, 4000),
    SERVICE_DELAY_CALENDAR_BASED_B("SERV_EE.ServDel_CalTimeBased", 0, 250),
    TOT_VEHIC_DIST("VDHR.TotVehDistHr", 0, 9999999),
    TRANSM_OIL_TEMPERATURE("TRF1.TransmOilTemp1", 0, 150),
    TRANSM_TORQ_CONV_OIL_OUTLET_TEMP("TRF2.TransmTrqConvOilOutTemp", 0, 150),
    TRIP_DISTANCE_HI_RES("VDHR.TripDistHr", 0, 10000000),
    SPEED_THRESHOLD("VehSetupIpc.SpeedThrs", 0, 180),
    WHEEL_SPEED("CCVS1.WhBasedVehSpeed", 0, 220),
    GEAR_SHIFT("StsEcm2_C.GearShiftInd", 0, 3);

    /**
     * These fields are package-private with no setters, so the service reads them directly and
     * they never change after construction.
     */
    String signalName;
    double minValue;
    double maxValue;

    /**
     * Integer literals in the constants widen to double here, so every range is handled in
     * floating point.
     */
    DashSignal(String name, double minValue, double maxValue) {
        this.signalName = name;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }
}
