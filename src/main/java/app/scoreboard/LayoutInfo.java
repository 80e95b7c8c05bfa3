package app.scoreboard;

/**
 * Layout figures shared by the console's input fields.
 */
class LayoutInfo {
    /**
     * A plain holder with no logic; lineGap starts at zero.
     */
    public int lineGap;
}
