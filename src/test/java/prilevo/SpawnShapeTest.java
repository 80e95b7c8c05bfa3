/*
 * Tests that SpawnShape accepts a start point only where some mirrored quadrant of its path fits
 * the play area, then returns the path's points one per call and null when they run out.
 */
package prilevo;

import java.awt.Point;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SpawnShapeTest {

    @Test
    public void pathsArePlacedInsideThePlayAreaAndMirrored() {
        SpawnShape shape = new SpawnShape(null, "10,0,10,5,1");
        assertFalse("no quadrant fits in the corner", shape.tryPlace(10, 10));

        // only the mirror to the left and down fits at the right edge near the top
        assertTrue(shape.tryPlace(550, 14));
        assertEquals(new Point(-10, 0), shape.nextPoint());
        assertEquals(new Point(-10, 5), shape.nextPoint());
        assertNull(shape.nextPoint());

        // Away from the edges more than one mirror can fit, so only the magnitudes of the
        // coordinates are checked.
        assertTrue(shape.tryPlace(288, 192));
        Point first = shape.nextPoint();
        assertEquals(10, Math.abs(first.x));
        assertEquals(5, Math.abs(shape.nextPoint().y));
    }
}
