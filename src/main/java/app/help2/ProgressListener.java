package app.help2;

/**
 * Receives progress updates as a plain int value.
 */
public interface ProgressListener {

    void onProgress(int value);
}
