/*
 * Edits a single line of text from key codes and redraws it as a console graphic. Backspace or
 * delete drops the last character, and codes 32 to 255 append while the text still fits. Each key
 * replaces the previous graphic with a new one.
 */
package app.scoreboard;

import java.awt.Point;

class TextInputField {
    private JegRenderer console;
    public int margin;
    public int left;
    public int top;
    public int inputHandle;
    public int padding;
    public String text;
    public Point bounds;
    public Point rightInset;
    private LayoutInfo layout;

    public void handleKey(int inKey) {
        if (inKey == 8 || inKey == 127) {
            if (text.length() > 1) {
                text = text.substring(0, text.length() - 1);
            } else if (text.length() == 1) {
                text = "";
            }
        } else if (inKey > 31 && inKey < 256) {
            String test = text + (char)inKey;
            // only accept the character while the text still fits the field
            if (console.measureText(test) <= bounds.x - padding * 2 - rightInset.x) {
                text = test;
            }
        }

        redraw();
    }

    private void redraw() {
        console.removeGfx(inputHandle);
        int asc = console.fontAscent();
        int desc = console.fontDescent();
        int hgt = asc + desc;
        int advance = console.measureText(text);
        int drawX = left + padding + advance / 2;
        // Centres the baseline in the field: top 10, height 30, ascent 12 and descent 4 give 10 +
        // 23 - 4 = 29.
        int drawY = top + (bounds.y + hgt) / 2 - desc;
        inputHandle = console.createInputGfx("__input__", drawX, drawY, "@" + text, false);
        console.moveGfx(inputHandle, layout.lineGap + 1);
    }
}
