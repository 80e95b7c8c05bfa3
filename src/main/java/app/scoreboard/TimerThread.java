/*
 * Paces the applet forever. Normally it sleeps interval ms per pass. In fast mode, while the
 * applet is idle, it compares its tick count with the intervals elapsed since startTime and only
 * yields while behind. Each counted tick marks the applet busy or not and shows the counts in the
 * status bar.
 */
package app.scoreboard;

/**
 * Timer thread that paces the applet's updates.
 */
class TimerThread extends Thread {

    private JegConsoleApplet applet;
    private long startTime;
    private long interval;
    private long tickCount;
    private boolean fastMode;

    public void run() {
        while (true) {
            long sleepMs = fastMode ? 1L : interval;
            if (fastMode && applet.isIdle()) {
                tickCount++;
                long elapsed = Math.max(0L, System.currentTimeMillis() - startTime);
                long expected = elapsed / interval;
                // Example: interval 20 and 1000 ms elapsed give 50 expected ticks. At tick 51 the
                // thread is ahead, so it sleeps a full interval.
                boolean busy = tickCount >= expected;

                applet.showStatus("" + tickCount + " / " + expected + " / "
                        + (expected - tickCount) + " / " + busy);

                applet.setState(1);
                applet.setBusy(busy);
                applet.setState(0);

                if (busy) {
                    sleepMs = interval;
                }
            }

            try {
                if (sleepMs != 1L) {
                    Thread.sleep(sleepMs);
                } else {
                    Thread.yield();
                }
            } catch (Exception ex) {
            }
        }
    }
}
