package app.tutor;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import algebra.MathSolver;
import algebra.RenderSpec;
import algebra.SolutionResult;

import app.map.MapFlagRenderer;

import com.gallatec.testdriller.AppController;

import app.numeric.AssetReader;
import app.numeric.BackgroundTask;
import app.numeric.HashUtil;
import app.numeric.TextUtil;
import app.numeric.MarkupProcessor;
import app.numeric.Numbers;

public class CustomMarkupRenderer {
    /**
     * Group 1 is the kind folder (chart, plot or map, as written by the tag processors) and group
     * 2 is the id. Callers use find(), so the URL may sit anywhere inside a larger string such as
     * an HTML page.
     */
    public static Pattern customUrlPattern = Pattern.compile("custom://(\\w+)/(\\w+)", Pattern.CASE_INSENSITIVE);
    /**
     * Filled lazily by getChartTitles; the keys are lowercase so they match the lowercased chart
     * type.
     */
    private static Map<String, String> chartTitles = new HashMap<>();
    /**
     * Maps an id to its spec: {title, data} for charts and plots, {region, places, colors} for
     * maps. renderPendingSpec and renderMapBitmap read the array by those positions.
     */
    private static Map<String, String[]> pendingSpecs = new HashMap<>();

    /**
     * processChartTags wraps the tag body between the brackets in braces and reads it as JSON.
     * This format therefore has to stay as key:value pairs with string values; a numeric value
     * would not cast to String and the tag would become [Chart].
     */
    public static String getChartPrompt(){
        return "If a chart is required, provide a code for the chart." +
                " The code is a custom chart function." +
                " The format for the code is: ```chartfunc[type:\"pie\",x:\"Rice,Beans,Maize\",y:\"10,40,20\"]```." +
                " 'type' must be one of pie, bar, line or scatter." +
                " 'x' are the values on the x-axis." +
                " 'x' can be numbers or labels." +
                " 'y' are the values on the y-axis." +
                " 'y' must be strictly made of numbers." +
                " You should assume that the chart will be drawn";
    }

    public static void deleteCachedImages(String html){
        Matcher matcher = customUrlPattern.matcher(html);
        while (matcher.find()){
            deleteCachedImage(matcher.group(0));
        }
    }

    /**
     * Runs deleteCachedImages on a BackgroundTask and returns at once. The start and completion
     * callbacks are empty, so the caller gets no signal when deletion ends.
     */
    public static void deleteCachedImagesAsync(String html){
        BackgroundTask task = new BackgroundTask(new BackgroundTask.TaskCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void doInBackground() {
                deleteCachedImages(html);
            }
        });
        task.execute();
    }

    public static boolean deleteCachedImage(String url){
        Matcher matcher = customUrlPattern.matcher(url);
        if (!matcher.find()) return false;
        File file = AssetReader.resolveFile(AppController.getInstance(), matcher.group(1) + "/" + matcher.group(2).trim() + ".png");
        if (file.exists()){
            return file.delete();
        }
        return true;
    }

    /**
     * Returns null for an id not registered in this process. Only "map" is tested on kind; for
     * charts and plots the stored title goes to RenderSpec.parse and the data is split on runs of
     * ';'. For example, "Rice,Beans,Maize;10,40,20" yields the x and y tokens, and "y=x;from 0 to
     * 4" yields the function and its range.
     */
    public static Bitmap renderPendingSpec(String kind, String id, Context context){
        if (!pendingSpecs.containsKey(id)) return null;
        if (kind.equalsIgnoreCase("map")) return renderMapBitmap(id, context);
        String[] spec = pendingSpecs.get(id);
        String desc = spec[0];
        String[] tokens = spec[1].split(";+");
        RenderSpec renderSpec = RenderSpec.parse(desc);
        if (renderSpec == null) return null;
        SolutionResult result = MathSolver.solveRequest(renderSpec, tokens, context);
        if (result==null || !result.isSuccessful()) return null;
        try{
            // Polls at most 100 times with 10 ms sleeps, about one second in all, until the result
            // is complete and its bitmap has a positive height. After that the bitmap is returned
            // whatever its state, and any exception while waiting, such as an interrupt, gives
            // null.
            int max = 100;
            int i = 0;
            // Wait a short while for the rendering to produce a usable bitmap
            while (i < max && (!result.isComplete() || result.bitmap.getHeight() <= 0)){
                i += 1;
                Thread.sleep(10);
            }
            return result.getBitmap();
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Encodes the whole image in memory; PNG is lossless, so the quality argument has no effect.
     */
    private static InputStream bitmapToStream(Bitmap bitmap){
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return new ByteArrayInputStream(stream.toByteArray());
    }

    /**
     * Cache first: an existing kind/id.png is streamed directly, and if opening it throws, the
     * code falls through to render again. A fresh render is saved to the same relative path so the
     * next request finds the file.
     */
    public static InputStream getImageStream(String url, Context context){
        Matcher matcher = customUrlPattern.matcher(url);
        if (!matcher.find()) return null;
        String kind = matcher.group(1);
        String id = matcher.group(2).trim();
        String filename = kind + "/" + id + ".png";
        File folder = AssetReader.resolveFile(context, kind);
        File file = AssetReader.resolveFile(context, filename);
        if (file.exists()){
            try {
                return new FileInputStream(file);
            }catch (Exception e){}
        }
        Bitmap bitmap = renderPendingSpec(kind, id, context);
        if (bitmap != null){
            InputStream stream = bitmapToStream(bitmap);
            // mkdir creates only the kind folder, so its parent must already exist.
            if (!folder.exists()) folder.mkdir();
            AssetReader.save(stream, filename);
            // A second stream is built for the caller because the first one was handed to save and
            // may have been read to its end.
            return bitmapToStream(bitmap);
        }
        return null;
    }

    /**
     * The id must be in pendingSpecs with the map layout; renderPendingSpec checks that before
     * calling. Colors are reused in turn: places nigeria, ghana, mali with colors orange, #2196f3
     * give orange, #2196f3, orange. Places that normalize to the same name keep the last color.
     */
    public static Bitmap renderMapBitmap(String id, Context context){
        String[] spec = pendingSpecs.get(id);
        String region = spec[0];
        String[] places = spec[1].split("\\s*,\\s*");
        places = MapFlagRenderer.normalizeNames(places);
        String[] colors = spec[2].split("\\s*,\\s*");
        int count = places.length;
        Map<String, String> colorMap = new HashMap<>();
        for (int i=0; i<count; i++){
            String color = colors[i % colors.length];
            colorMap.put(places[i], color);
        }
        MapFlagRenderer renderer = new MapFlagRenderer(region, context);
        return renderer.render(colorMap);
    }

    /**
     * Returns the same static map on every call after the first.
     */
    private static Map<String, String> getChartTitles(){
        if (!chartTitles.isEmpty()) return chartTitles;
        chartTitles.put("bar", "Statistics: Bar Chart");
        chartTitles.put("pie", "Statistics: Pie Chart");
        chartTitles.put("line", "Statistics: Line Chart");
        chartTitles.put("scatter", "Statistics: Scatter Plot");
        return chartTitles;
    }

    /**
     * The plotfunc syntax here is what processPlotTags accepts. ';' separates each function from
     * its range, and renderPendingSpec later splits on it to get the tokens.
     */
    public static String getGraphPrompt(){
        return "If a graph of a function is required, provide a code for the graph." +
                " The code is a custom graph function that will create the graph and replace the code." +
                " The format of the code is: ```plotfunc[y=f1(x);from xmin to xmax;y=f2(x);from xmin to xmax]```." +
                " f1 and f2 are functions of x." +
                " The function must be close-form." +
                " xmin and xmax are define the range of x." +
                " An example of a placeholder is: ```plotfunc[y=sin(x)/x;from -10 to 10;y=x^(2)+4x-7;from 0 to 4]```." +
                " The equation could be inequality like this: ```plotfunc[y>2x-4;from 0 to 6;]```." +
                " For inequality, the unshaded region is the solution." +
                " You should assume that the graph will be drawn." +
                "Here are the allowed functions: [sin, cos, tan, asin, acos, atan, exp, log, sqrt, abs].";
    }


    /**
     * The keys location, places and colors are the ones processMapTags reads. Colors beyond the
     * count of places are unused, and fewer colors are cycled.
     */
    public static String getMapPrompt(){
        return "If you need to show countries or state on a map, provide a code for creating the map." +
                " The code is a custom map creating function." +
                " The format for the code is: ```mapfunc[location:\"africa\",places:\"nigeria,ghana,mali\",colors:\"orange,#2196F3\"]```." +
                " 'location' must be one of africa,asia,europe,north america,south america,australia,nigeria,world." +
                " 'places' are countries or states in the location." +
                " 'colors' define the colors to be used to indicate the places on the map." +
                " Each place must have a unique color." +
                " You should assume that the map will be drawn." +
                " Do not use any other external web library for map.";
    }

    /**
     * Each pass returns a rewritten string that feeds the next, and each pass also registers the
     * specs that getImageStream will later need.
     */
    public static String processAllTags(String text, Context context){
        text = processPlotTags(text, context);
        text = processChartTags(text, context);
        text = processMapTags(text, context);
        return text;
    }

    public static String processChartTags(String text, Context context){
        Map<String, String> titles = getChartTitles();
        Gson gson = new Gson();
        // The pattern also swallows surrounding backticks and line breaks, so a fenced tag is
        // replaced whole. A body containing '[' or ']' does not match and stays in the text.
        text = new MarkupProcessor("[`\\r\\n]*chartfunc\\[([^\\[\\]]+)\\][`\\r\\n]*"){
            @Override
            public String replacement() {
                // This default is returned when parsing fails, a key is missing, a value is not a
                // string or the type is not one of the four titles.
                String expression = "[Chart]";
                String arg = group(1);
                try {
                    LinkedTreeMap<String, Object> map = new LinkedTreeMap<>();
                    // map.getClass() is LinkedTreeMap, so Gson returns its own map of keys to
                    // parsed values.
                    map = gson.fromJson("{" + arg + "}", map.getClass());
                    String typeStr = ((String)map.get("type")).toLowerCase();
                    String xData = (String)(map.get("x"));
                    String yData = (String)(map.get("y"));
                    // Unknown types return early without storing a spec, so no image URL is
                    // produced.
                    if (!titles.containsKey(typeStr)) return expression;
                    String title = titles.get(typeStr);
                    String[] data = {xData, yData};
                    // Hashing the raw argument makes identical tags share one id and therefore one
                    // cached file.
                    String id = HashUtil.hash(arg);
                    id = id.substring(0, 15);
                    // Stored as "Rice,Beans,Maize;10,40,20". renderPendingSpec splits this on ';'
                    // back into the x and y tokens.
                    String[] spec = {title, Numbers.join(data, ";")};
                    pendingSpecs.put(id, spec);
                    // %% in the format gives a literal %, producing width:100%.
                    expression = String.format("<img src=\"custom://chart/%s\" alt=\"Chart\" style=\"width:100%%;\"/>", id);
                }catch (Exception e){}
                return expression;
            }
        }.apply(text);
        return text;
    }

    public static String processPlotTags(String text, Context context){
        // Uses the same pattern shape as the chart tag. Inequality is tested before '=', so
        // y>=2x-4 is treated as an inequality and gets the shading note; a body with none of <, >
        // or = is replaced by a single space.
        text = new MarkupProcessor("[`\\r\\n]*plotfunc\\[([^\\[\\]]+)\\][`\\r\\n]*") {
            @Override
            public String replacement() {
                String expression = group(1);
                expression = MathSolver.wrapPowers(expression);
                String title, extra;
                if (expression.contains(">") || expression.contains("<")) {
                    title = "Graphs: Inequality";
                    extra = "<p class=\"bg-warning\" style=\"padding:6px;\">Note: The unshaded region is the solution.</p>";
                } else if (expression.contains("=")) {
                    title = "Graphs: Equations";
                    extra = "";
                } else {
                    return " ";
                }
                // The id is hashed from the expression after wrapPowers but before sqrt is
                // rewritten, so the stored spec text can differ from what was hashed.
                String id = HashUtil.hash(expression);
                id = id.substring(0, 15);
                // Only the stored spec has sqrt rewritten to sqr; for example, y=sqrt(x);from 0 to
                // 4 is stored as y=sqr(x);from 0 to 4.
                String[] spec = {title, expression.replace("sqrt", "sqr")};
                pendingSpecs.put(id, spec);
                return String.format("<img src=\"custom://plot/%s\" alt=\"Graph\" style=\"width:100%%;\" />" + extra, id);
            }
        }.apply(text);
        return text;
    }

    public static String processMapTags(String text, Context context){
        Gson gson = new Gson();
        text = new MarkupProcessor("[`\\r\\n]*mapfunc\\[([^\\[\\]]+)\\][`\\r\\n]*") {
            @Override
            public String replacement() {
                // The whole argument is lowercased before parsing, so region, places and colors
                // are all lowercase (#2196F3 becomes #2196f3). The hash is also taken from this
                // lowercased text.
                String arg = group(1).toLowerCase();
                try{
                    LinkedTreeMap<String, Object> map = new LinkedTreeMap<>();
                    map = gson.fromJson("{"+arg+"}", map.getClass());
                    String region = (String) map.get("location");
                    String places = (String) map.get("places");
                    String colors = (String) map.get("colors");
                    String id = HashUtil.hash(arg);
                    id = id.substring(0, 15);
                    String[] spec = {region, places, colors};
                    pendingSpecs.put(id, spec);
                    // The legend uses the same comma split and color cycling as renderMapBitmap,
                    // but without name normalization, so it lists the places as written.
                    String[] placeArr = places.split("\\s*,\\s*");
                    String[] colorArr = colors.split("\\s*,\\s*");
                    int count = placeArr.length;
                    String display = "";
                    for (int i=0; i<count; i++){
                        String place = placeArr[i];
                        String color = colorArr[i % colorArr.length];
                        String row = String.format("<tr><td>%s</td><td><span style=\"background-color:%s;padding:10px;\"></span></td></tr>",
                                TextUtil.escape(place), TextUtil.escape(color));
                        display += row;
                    }
                    // The region is uppercased for the alt text, so africa gives "AFRICA Map";
                    // place and color text is escaped before it goes into the HTML.
                    return String.format("<img src=\"custom://map/%s\" alt=\"%s Map\" style=\"width:100%%;\"/>" +
                            "<table class=\"table table-borderless\">%s</table>", id, TextUtil.escape(region.toUpperCase()), display);
                }catch (Exception e){}
                // Reached only when parsing or building the legend threw.
                return "[Map]";
            }
        }.apply(text);
        return text;
    }
}
