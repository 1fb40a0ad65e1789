package graphics;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the SVG library's document (outside code that can't be had): parses svg, g, rect
 * and text elements; elements holds them all under the root.
 */
public class SVGDocument {
    public final SVGElement elements = new SVGElement();
    /** The drawing's own area: the viewBox. */
    public final RectF viewBox = new RectF();

    public SVGDocument(String svgText) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(svgText));
            Deque<SVGElement> open = new ArrayDeque<>();
            open.push(elements);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.END_TAG && !parser.getName().equals("svg")) open.pop();
                if (event != XmlPullParser.START_TAG) continue;
                String tag = parser.getName();
                SVGElement.Attributes attributes = new SVGElement.Attributes();
                for (int i = 0; i < parser.getAttributeCount(); i++)
                    attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                attributes.id = attributes.get("id");
                if (tag.equals("svg")) {
                    String[] box = attributes.get("viewBox").trim().split("[\\s,]+");
                    viewBox.set(Float.parseFloat(box[0]), Float.parseFloat(box[1]),
                            Float.parseFloat(box[0]) + Float.parseFloat(box[2]), Float.parseFloat(box[1]) + Float.parseFloat(box[3]));
                    continue;
                }
                SVGElement element = tag.equals("rect") ? new MapRegion(attributes)
                        : tag.equals("text") ? new TextLabel(attributes, parser.nextText()) : new SVGElement();
                if (element.getClass() == SVGElement.class) element.attributes.putAll(attributes);
                element.attributes.id = attributes.id;
                open.peek().children.add(element);
                if (!(element instanceof TextLabel)) open.push(element);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Not an SVG document", e);
        }
    }

    public SVGElement getRoot() {
        return elements;
    }

    public void draw(Canvas canvas) {
        elements.draw(canvas);
    }
}
