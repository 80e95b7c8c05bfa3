/*
 * Reads a comma-separated list of integer x,y offsets, then places that shape at a position by
 * randomly choosing one of four sign pairs that mirror it. tryPlace must return true before
 * nextPoint is used, because it resets the read position and fixes the mirroring; nextPoint then
 * returns mirrored copies in order until null.
 */
package prilevo;

import app.scoreboard.MathUtils;
import app.scoreboard.JegRenderer;

import java.awt.Point;
import java.util.StringTokenizer;

public class SpawnShape {
    private final int quadrant0 = 0;
    private final int quadrant1 = 1;
    private final int quadrant2 = 2;
    private final int quadrant3 = 3;
    private int direction, sumX, sumY, pointCount, pointIndex;
    private int[] xSigns = {1, 1, -1, -1}, ySigns = {1, -1, 1, -1};
    private Point[] points;
    private JegRenderer owner;

    public SpawnShape() {
    }

    public SpawnShape(JegRenderer owner, String data) {
        StringTokenizer tokens = new StringTokenizer(data, ",");
        this.owner = owner;
        sumX = 0;
        sumY = 0;
        // An odd token count leaves the final token unread.
        pointCount = tokens.countTokens() / 2;
        points = new Point[pointCount];
        for (int c = 0; c < pointCount; c++) {
            int x, y;
            x = Integer.parseInt(tokens.nextToken());
            y = Integer.parseInt(tokens.nextToken());
            points[c] = new Point(x , y);
            sumX += x;
            sumY += y;
        }
    }

    // Picks a random mirroring quadrant in which the shape stays inside the play area.
    public boolean tryPlace(int x, int y) {
        int quadrant;
        boolean[] quadranttried = {false, false, false, false};
        int tries = 0;
        // Repeated draws of an already tried quadrant don't count, so the loop ends only once all
        // four have failed.
        while (tries < 4) {
            quadrant = MathUtils.randomInt(0, 3);
            if (!quadranttried[quadrant]) {
                // Tests the position plus the signed offset sums, e.g. x=10 with sumX=10: sign 1
                // gives 20, inside; sign -1 gives 0, rejected.
                if (x + (sumX * xSigns[quadrant]) > 16 && x + (sumX * xSigns[quadrant]) < 560 &&
                        y + (sumY * ySigns[quadrant]) > 16 && y + (sumY * ySigns[quadrant]) < 368) {
                    pointIndex = 0;
                    direction = quadrant;
                    return true;
                } else {
                    tries++;
                    quadranttried[quadrant] = true;
                }
            }
        }
        return false;
    }

    public Point nextPoint() {
        if (pointIndex == pointCount) {
            return null;
        } else {
            Point p;
            p = points[pointIndex++];
            // Returns a new Point, so the stored offsets stay unmirrored for later placements.
            return new Point(p.x * xSigns[direction], p.y * ySigns[direction]);
        }
    }
}
