package bosch.dse.debug;

/**
 * Interface which automates all events related to dseInput, dseOutput.
 */
public interface DebugListener {

    /**
     * Automates processing of dse input arguments. Override it in your custom DebugListener
     * implementation.
     *
     * @param dseInput as passed to dseInput method call argument
     */
    void onDseInput(double[] dseInput);

    /**
     * Automates processing of dse output. Override it in your custom DebugListener
     * implementation.
     *
     * @param dseOutput result of dseOutput method call
     */
    void onDseOutput(double[] dseOutput);

    /**
     * Automates processing of dse events. Override it in your custom DebugListener
     * implementation.
     *
     * @param event string representing the event
     */
    void printDseEventString(String event);

}
