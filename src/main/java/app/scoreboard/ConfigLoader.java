/*
 * Loads a line-based text resource from a URL relative to the code base and indexes each value by
 * its section header and position, so callers can fetch the n-th value of a section. load() reads
 * every line, then parseLines() files them into the shared entries table. A failure at either
 * stage records lastError and clears that table. Entries persist across loads until clear(), so a
 * second load adds to the first.
 */
package app.scoreboard;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Thin reader for simple section-keyed config text.
 */
public class ConfigLoader {

    private JegRenderer console;
    /**
     * Keys are the upper-cased bracketed header, an underscore and an index, such as "[SCORES]_0".
     * The table is null until the first parse and again after clear().
     */
    private Hashtable entries;
    /**
     * Set on a read or parse failure and not reset by a later success.
     */
    public String lastError;

    public ConfigLoader(JegRenderer console) {
        this.console = console;
        entries = null;
    }

    public void clear() {
        if (entries != null) {
            entries.clear();
            entries = null;
            console.gcNow();
        }
    }

    /**
     * Returns null before any load or after a failure. The section must match the stored header
     * text, brackets and upper case included, e.g. getValue("[SCORES]", 2).
     */
    public String getValue(String section, int index) {
        String value = null;
        String key = null;
        if (entries == null) {
            value = null;
        } else {
            key = section + "_" + index;
            value = (String)entries.get(key);
        }
        return value;
    }

    /**
     * Returns true on error, the opposite sense of load(). A value line before any header stops
     * parsing at once, leaving the earlier lines stored.
     */
    private boolean parseLines(String[] lines) {
        boolean hadError = false;
        int i = 0;
        String section = null;
        if (entries == null) {
            entries = new Hashtable(8, 0.75F);
        }

        for (i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (!line.equals("") && !line.startsWith("//")) {
                if (line.startsWith("[") && line.endsWith("]")) {
                    // The brackets stay in the header, so "[scores]" becomes "[SCORES]".
                    section = line.toUpperCase();
                } else if (section == null) {
                    hadError = true;
                    lastError = "Missing section header on : " + line;
                    return hadError;
                } else {
                    String key = null;
                    String value = line;
                    int separator = 0;
                    String encoded = null;
                    int keyIndex = 0;
                    // "#<n>,value" stores the value under an explicit numeric index
                    if (line.startsWith("#") && line.length() > 1 && !line.substring(1, 2).equals("#")) {
                        // For "#3,red" the separator is at 3, the index text is "3" and "red" goes
                        // under "<section>_3". "#,x" and "#3," fail this bounds check and are
                        // stored whole.
                        separator = line.indexOf(",");
                        if (separator > 1 && separator < line.length() - 1) {
                            encoded = line.substring(1, separator);
                            if (console.isInteger(encoded)) {
                                key = section + "_" + encoded;
                                // An index already taken is not overwritten: the whole line,
                                // prefix included, goes to the next free automatic slot instead.
                                if (entries.get(key) != null) {
                                    key = null;
                                } else {
                                    value = line.substring(separator + 1);
                                }
                            }
                        }
                    }

                    // Automatic slots search from 0 for every line, so each line fills the lowest
                    // free index in its section. After "#1,a", the next plain lines take 0 and
                    // then 2.
                    if (key == null) do {
                            key = section + "_" + keyIndex++;
                    } while (entries.get(key) != null);

                    entries.put(key, value);
                }
            }
        }

        return hadError;
    }

    public boolean load(URL codeBase, String relativePath) {
        boolean failed = false;
        InputStream stream = null;
        BufferedReader reader = null;
        int i = 0;
        String line = "";
        Vector lines = new Vector();
        try {
            // relativePath is resolved against codeBase, so an absolute URL string replaces it.
            URL configUrl = new URL(codeBase, relativePath);
            stream = configUrl.openStream();
            reader = new BufferedReader(new InputStreamReader(stream));

            while (line != null) {
                line = reader.readLine();
                if (line != null) {
                    lines.addElement(line);
                }
            }

            // If reading fails, the close calls are skipped and the catch path closes the stream.
            reader.close();
            stream.close();
            String[] rows = new String[lines.size()];
            for (i = 0; i < lines.size(); i++) {
                rows[i] = (String)lines.elementAt(i);
            }

            // Parse errors count as failure too, so the clear below discards partly parsed
            // entries.
            failed = parseLines(rows);
            console.gcNow();
        } catch (Exception ex) {
            console.reportError(this, "load", ex);
            lastError = ex.toString();
            failed = true;
            console.closeStream(stream);
        }

        lines.removeAllElements();
        // Any failure clears every entry, including those kept from earlier successful loads.
        if (failed) {
            clear();
        }

        return !failed;
    }
}
