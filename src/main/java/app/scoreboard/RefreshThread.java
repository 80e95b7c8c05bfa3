package app.scoreboard;

/**
 * Thread that periodically asks the console to redraw its loading display.
 */
class RefreshThread extends Thread {

    private long interval;
    private JegRenderer console;

    /**
     * Runs until the thread is stopped; exceptions from drawing or sleep are swallowed, and the
     * loop continues.
     */
    public void run() {
        while (true) {
            try {
                console.drawLoading();
                Thread.sleep(interval);
            } catch (Exception ex) {
            }
        }
    }

    public RefreshThread(JegRenderer console, long interval) {
        this.console = console;
        this.interval = interval;
    }
}
