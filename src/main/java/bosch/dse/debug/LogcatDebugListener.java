/*
 * Builds a string such as "IN[0] 1.5" for each input and output value, but prints none of them,
 * and ignores events. A null array makes both methods throw.
 */
package bosch.dse.debug;

/**
 * Builds a log line for each input and output value.
 */
public class LogcatDebugListener implements DebugListener {
    public static final String TAG = "DSELOG";
    @Override
    public void onDseInput(double[] dseInput) {
        for (int i = 0; i < dseInput.length; i++) {
            String msg = "IN[" + i + "] " + dseInput[i];
        }
    }

    @Override
    public void onDseOutput(double[] dseOutput) {
        for (int i = 0; i < dseOutput.length; i++) {
            String msg = "OUT[" + i + "] " + dseOutput[i];
        }
    }

    @Override
    public void printDseEventString(String event) {
    }
}
