package app.help2;

/**
 * Receives the code of the top bar's button the user tapped (1 back, 2 help, 3 settings, 4 menu).
 */
public interface ProgressListener {

    void onMenuButton(int button);
}
