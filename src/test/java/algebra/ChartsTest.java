package algebra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.numeric.BadgeRenderer;
import chart.ChartRenderer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static boolean coloured(int pixel) {
        int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
        return Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 40;
    }

    private static int colouredPixels(Bitmap bitmap) {
        return pixels(bitmap, 0);
    }

    /** Pixels of the given colour, or with 0 any strong colour. */
    private static int pixels(Bitmap bitmap, int colour) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (colour == 0 ? coloured(bitmap.getPixel(x, y)) : bitmap.getPixel(x, y) == colour) count++;
        return count;
    }

    @Test
    public void barPieLineAndScatterChartsFromData() {
        Map<String, String> labels = new HashMap<>();
        labels.put("xlabel", "Crop");
        labels.put("ylabel", "Bags");
        labels.put("title", "Harvest");
        for (ChartRenderer.ChartType type : Arrays.asList(ChartRenderer.ChartType.Bar, ChartRenderer.ChartType.Pie,
                ChartRenderer.ChartType.Line, ChartRenderer.ChartType.Scatter)) {
            LinearLayout group = new LinearLayout(activity);
            List<String> workings = DescriptiveFormulas.buildChartAndWorkings("Rice,Beans,Maize", "10,40,20", type, group, labels);
            assertTrue(workings.get(0), workings.get(0).contains("Total Value = 70.0"));
            assertEquals(type == ChartRenderer.ChartType.Pie, workings.get(0).contains("Beans (205.71429\u00b0)"));
            assertTrue(type.name(), colouredPixels(BadgeRenderer.captureView(group.getChildAt(0))) > 100);
        }
    }

    /** The equations plotted over -4 to 4. */
    private Bitmap plot(String... equations) {
        Double[] xs = new Double[17];
        for (int i = 0; i < xs.length; i++) xs[i] = -4 + i * 0.5;
        Equation[] parsed = new Equation[equations.length];
        for (int i = 0; i < equations.length; i++) parsed[i] = new Equation(equations[i]);
        LinearLayout group = new LinearLayout(activity);
        TangentPlotter.plotFunctions(group, parsed, Collections.singletonList(xs), 0, -4.0, 4.0, "x", new HashMap<String, String>());
        return BadgeRenderer.captureView(group.getChildAt(0));
    }

    @Test
    public void plotsAnEquationAndShadesAnInequality() {
        Bitmap bitmap = plot("y=x^(2)-4", "y>2x+1");
        // The area above y = 2x + 1 is shaded in the second series colour: top left of the plot,
        // not bottom right
        int shade = bitmap.getPixel(45, 25);
        assertTrue(Color.red(shade) > Color.blue(shade) + 30);
        assertTrue(!coloured(bitmap.getPixel(bitmap.getWidth() - 20, bitmap.getHeight() - 60)));
        // The curve, in the first series colour, where the shading leaves it uncovered
        assertTrue(pixels(bitmap, 0xFF42A5F5) > 200);
    }

    @Test
    public void verticalBoundaryShadesItsOwnSide() {
        Bitmap bitmap = plot("y=x", "x>1");
        assertTrue(coloured(bitmap.getPixel(bitmap.getWidth() - 20, 25)));
        assertTrue(!coloured(bitmap.getPixel(45, 25)));
    }

    @Test
    public void tangentToACurveAtAPoint() {
        LinearLayout group = new LinearLayout(activity);
        Map<String, Object> result = TangentPlotter.tangentWorkings(group, new Equation("y=x^(2)"), 3.0,
                Collections.singletonMap("title", "y = x^2"), 0.0, 0.0, 0, 0.0);
        assertEquals("Slope = 6.0, slope equation: y = 6.0*x-9.0", result.get("answer"));
        assertTrue(colouredPixels(BadgeRenderer.captureView(group.getChildAt(0))) > 500);
    }
}
