/*
 * Shares one lazily created object whose public fields hold the app's enabled and connected flags
 * and a status text.
 */
package app.notify;

public class AppState {

    private static AppState instance = null;
    public boolean enabled, connected;
    public String status;

    private AppState() {
        // Exist to defeat instantiation.
        enabled = false;
        connected = false;
        status = "";
    }

    public static AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }
}
