package bosch.dse.realtime;

/**
 * Score type identifier
 */
public enum ScoreType { GLOBALECO, ACCELERATION, DECELERATION, ENGINEUSE}
