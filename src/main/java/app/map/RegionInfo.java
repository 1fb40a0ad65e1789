/*
 * Holds one region's fields, filled in by RegionData. It renders the name in bold and the info on
 * the next line as an HTML fragment.
 */
package app.map;

/**
 * One region of a map: its name (the id of its shape in the map's SVG), its group, what is told
 * about it, and its flag's file under the flags folder (empty when it has none).
 */
public class RegionInfo {
    public String name;
    String group;
    String info;
    String flag;

    public String toHtml() {
        return "<b>" + name + "</b><br>" + info;
    }

    public boolean hasFlag() {
        // Both null and an empty string count as having no flag.
        return flag != null && !flag.isEmpty();
    }

    public String getFlagFile() {
        return flag;
    }
}
