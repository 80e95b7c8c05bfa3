package app.scoreboard;

/**
 * Developer-mode support: reads the dev-mode flag and holds a Crypto helper.
 */
class DeveloperSupport {

    private final String key = "CHANGE_ME";

    private JegRenderer console;
    private boolean devMode;
    private Crypto crypto = null;

    public DeveloperSupport(JegRenderer console) {
        this.console = console;
        // Dev mode is on only when the parameter equals "1".
        this.devMode = console.getFlag("JEG_DEVMODE", "1");
        this.crypto = new Crypto(console);
    }

    public void init() {
    }
}
