/*
 * Renders charts and graphs in a Robolectric activity with native graphics, then checks the
 * bitmaps by counting pixels in rectangles, either of one exact colour or of any strong colour.
 * solve asserts that each request succeeds and gives an image taller than one pixel, so the tests
 * only inspect where things are drawn. One test swaps in a Canvas that records drawText calls so
 * it can read the axis labels.
 */
package algebra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** Charts and graphs through MathSolver.solveRequest, as the tutor's renderer asks for them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static boolean coloured(int pixel) {
        int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
        // A pixel counts as coloured when its largest and smallest channels differ by more than
        // 40, so white, black and greys never count; for example, (200, 150, 150) differs by 50
        // and counts.
        return Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 40;
    }

    /** Pixels in the columns from x0 to x1 and rows from y0 to y1 of the given colour, or with 0 any strong colour. */
    private static int pixels(Bitmap bitmap, int colour, int x0, int x1, int y0, int y1) {
        int count = 0;
        // The ranges are half-open: x0 and y0 are included, x1 and y1 are excluded.
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++)
                if (colour == 0 ? coloured(bitmap.getPixel(x, y)) : bitmap.getPixel(x, y) == colour) count++;
        return count;
    }

    private static int pixels(Bitmap bitmap, int colour) {
        return pixels(bitmap, colour, 0, bitmap.getWidth(), 0, bitmap.getHeight());
    }

    private SolutionResult solve(String spec, String... data) {
        SolutionResult result = MathSolver.solveRequest(RenderSpec.parse(spec), data, activity);
        assertTrue(spec, result.isSuccessful() && result.isComplete() && result.getBitmap().getHeight() > 1);
        return result;
    }

    @Test
    public void barPieLineAndScatterChartsFromData() {
        for (String type : new String[]{"Bar Chart", "Pie Chart", "Line Chart", "Scatter Plot"}) {
            SolutionResult result = solve("Statistics: " + type, "Rice,Beans,Maize", "10,40,20");
            // 10 + 40 + 20 gives the total of 70 that every chart type must report in its first
            // working.
            assertTrue(result.workings.get(0), result.workings.get(0).contains("Total Value = 70.0"));
            // Only the pie chart lists sector angles: 40/70 of 360 is 205.71429 degrees.
            assertEquals(type.equals("Pie Chart"), result.workings.get(0).contains("Beans (205.71429\u00b0)"));
            assertTrue(type, pixels(result.bitmap, 0) > 100);
        }
        // Each x tick of a line chart over the years is labelled with its own value.
        List<String> texts = new ArrayList<>();
        // Drawing onto this overridden canvas collects the label texts without rendering them; the
        // 360 by 240 bitmap only gives the canvas a size.
        solve("Statistics: Line Chart", "2019,2020,2021,2022", "5,7,6,9").container.draw(new Canvas(Bitmap.createBitmap(360, 240, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        // The ticks fall at quarter steps of the 2019 to 2022 span, 0.75 apart, so some labels sit
        // between years.
        assertTrue(texts.toString(), texts.containsAll(List.of("2019", "2019.75", "2020.5", "2021.25", "2022")));
    }

    @Test
    public void scatterPlotsEachPointAtItsX() {
        Bitmap bitmap = solve("Statistics: Scatter Plot", "1,2,3,10,11,12", "2,4,6,20,22,24").bitmap;
        // 1, 2 and 3 on the left, 10, 11 and 12 on the right, nothing between
        assertTrue(pixels(bitmap, 0, 30, 90, 0, 240) > 100 && pixels(bitmap, 0, 225, 290, 0, 240) > 100);
        assertEquals(0, pixels(bitmap, 0, 95, 220, 0, 240));
    }

    @Test
    public void plotsAnEquationAndShadesAnInequality() {
        // The data alternates an expression and its range: the curve first, then the inequality,
        // each over -4 to 4.
        Bitmap bitmap = solve("Graphs: Inequality", "y=x^(2)-4", "from -4 to 4", "y>2x+1", "from -4 to 4").bitmap;
        // The area above y = 2x + 1 is shaded in the second series colour: top left of the plot,
        // not bottom right
        int shade = bitmap.getPixel(45, 25);
        assertTrue(Color.red(shade) > Color.blue(shade) + 30);
        // Near the bottom right, below the line, the pixel must be unsaturated, so only the y >
        // side is shaded.
        assertTrue(!coloured(bitmap.getPixel(bitmap.getWidth() - 20, bitmap.getHeight() - 60)));
        // The curve, in the first series colour, where the shading leaves it uncovered
        assertTrue(pixels(bitmap, 0xFF42A5F5) > 200);
    }

    @Test
    public void verticalInequalityShadesItsSideAndStandsAtItsBoundary() {
        // x > 1 has no y in it, so its boundary is a vertical line.
        Bitmap bitmap = solve("Graphs: Inequality", "y=x", "from -4 to 4", "x>1").bitmap;
        // The point on the right lies where x > 1 and must be shaded; the point on the left, at
        // the same height, must not.
        assertTrue(coloured(bitmap.getPixel(bitmap.getWidth() - 20, 25)));
        assertTrue(!coloured(bitmap.getPixel(45, 25)));
        // The dashed boundary, in the second series colour, stands upright at x = 1
        assertTrue(pixels(bitmap, 0xFFEF5350, 182, 194, 0, 200) > 200);
    }

    @Test
    public void tangentToACurveAtAPoint() {
        SolutionResult result = solve("Graphs: Tangent", "y=x^(2)", "3");
        // The derivative 2x is 6 at x = 3, and 9 - 6*3 = -9 puts the line through (3, 9).
        assertEquals("Slope = 6.0, slope equation: y = 6.0*x-9.0", result.answer);
        assertTrue(pixels(result.bitmap, 0) > 500);
    }
}
