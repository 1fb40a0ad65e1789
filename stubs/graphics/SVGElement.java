package graphics;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the SVG library's DOM (outside code that can't be had): an element with its
 * attributes and children. A group draws its children; shapes and text are its subclasses.
 */
public class SVGElement {
    /** The element's attributes by name, its id also as a field. */
    public static class Attributes extends HashMap<String, String> {
        public String id;
    }

    public final Attributes attributes = new Attributes();
    public final List<SVGElement> children = new ArrayList<>();

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    /** Sets the attribute on every descendant; overwrite false keeps values already set. */
    public void setAttributeDeep(String name, String value, boolean overwrite) {
        for (SVGElement child : children) {
            if (overwrite || !child.attributes.containsKey(name)) child.setAttribute(name, value);
            child.setAttributeDeep(name, value, overwrite);
        }
    }

    /** Hands a group's fill and stroke down to the children that set none. */
    public void normalize() {
        for (SVGElement child : children) {
            for (String name : new String[]{"fill", "stroke", "stroke-width"})
                if (attributes.containsKey(name) && !child.attributes.containsKey(name))
                    child.setAttribute(name, attributes.get(name));
            child.normalize();
        }
    }

    /** The shapes under this element whose id is one of the names, ignoring case. */
    public List<MapRegion> findAll(List<String> names) {
        List<MapRegion> found = new ArrayList<>();
        collectRegions(found, names);
        return found;
    }

    void collectRegions(List<MapRegion> found, List<String> names) {
        if (this instanceof MapRegion && attributes.id != null)
            for (String name : names)
                if (attributes.id.equalsIgnoreCase(name)) {
                    found.add((MapRegion) this);
                    break;
                }
        for (SVGElement child : children) child.collectRegions(found, names);
    }

    /** The first element at or under this one with the given id. */
    public SVGElement find(String id) {
        if (id.equals(attributes.id)) return this;
        for (SVGElement child : children) {
            SVGElement found = child.find(id);
            if (found != null) return found;
        }
        return null;
    }

    public void draw(Canvas canvas) {
        for (SVGElement child : children) child.draw(canvas);
    }

    /** Adds the extent of the shapes at or under this element to bounds. */
    public void addBounds(RectF bounds) {
        for (SVGElement child : children) child.addBounds(bounds);
    }

    float number(String name, float fallback) {
        String value = attributes.get(name);
        return value == null ? fallback : Float.parseFloat(value);
    }
}
