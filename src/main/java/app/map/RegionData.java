/*
 * Builds a map's model from its parsed region file and answers lookups for the game. The
 * constructor copies the title, name, group label, free flag and aliases, and creates one
 * RegionInfo per entry of the regions list. Name lookups ignore case, and findGroup first turns an
 * alias into the name it points at. RoundState uses getRegionNames, getGroups, findRegion and
 * findGroup to deal and check its rounds, so all of them read the same region list built once
 * here.
 */
package app.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A map's data, from its region file: title, name, the label of its groups, whether it is free,
 * its regions, and aliases, other names for a region or a group.
 */
public class RegionData {
    public String title;
    public String name;
    public String groupLabel;
    public Map<String, String> aliases = new HashMap<>();
    private final boolean free;
    private final List<RegionInfo> regions = new ArrayList<>();

    /** dict is the region file's JSON object; an empty one gives a map with no regions. */
    @SuppressWarnings("unchecked")
    public RegionData(String mapFolder, Map<String, String> dict) {
        // The parsed object holds more than strings, such as a boolean, a list and a map, so it is
        // read through a raw map and each value is cast where it is used.
        Map<String, Object> data = (Map) dict;
        title = (String) data.get("title");
        name = (String) data.get("name");
        groupLabel = (String) data.get("groupLabel");
        // A missing "free" entry, or one that is not the boolean true, leaves the map not free.
        free = Boolean.TRUE.equals(data.get("free"));
        // Aliases map another name to a region or group name. A missing entry leaves the map
        // empty.
        if (data.containsKey("aliases")) aliases.putAll((Map<String, String>) data.get("aliases"));
        if (data.containsKey("regions"))
            for (Map<String, String> item : (List<Map<String, String>>) data.get("regions")) {
                RegionInfo info = new RegionInfo();
                info.name = item.get("name");
                // group may be absent, leaving it null. getGroups skips such regions and findGroup
                // never matches them by group.
                info.group = item.get("group");
                info.info = item.get("info");
                info.flag = item.get("flag");
                regions.add(info);
            }
    }

    /** A new list of the region names, in the file's order. */
    public List<String> getRegionNames() {
        // The list is new on each call, so callers may change it without touching the regions.
        List<String> names = new ArrayList<>();
        for (RegionInfo region : regions) names.add(region.name);
        return names;
    }

    /** Each region's name (and each alias, when withAliases) after the prefix. */
    public List<String> getItems(boolean withAliases, String prefix) {
        List<String> items = new ArrayList<>();
        for (String item : getRegionNames()) items.add(prefix + item);
        // Alias keys come in HashMap order, which is unspecified, after all region names in file
        // order.
        if (withAliases) for (String alias : aliases.keySet()) items.add(prefix + alias);
        return items;
    }

    /** The region of this name, ignoring case, or null. */
    public RegionInfo findRegion(String name) {
        for (RegionInfo region : regions)
            if (region.name.equalsIgnoreCase(name)) return region;
        return null;
    }

    /**
     * The regions in the group of this name, or the region of this name, ignoring case; an alias
     * stands for the name it points at.
     */
    public List<RegionInfo> findGroup(String name) {
        // Each matching alias key replaces name with its target. Later keys are compared against
        // the replaced name.
        for (Map.Entry<String, String> alias : aliases.entrySet())
            if (alias.getKey().equalsIgnoreCase(name)) name = alias.getValue();
        List<RegionInfo> found = new ArrayList<>();
        for (RegionInfo region : regions)
            if (name.equalsIgnoreCase(region.group) || name.equalsIgnoreCase(region.name)) found.add(region);
        return found;
    }

    public boolean isFree() {
        return free;
    }

    /** The distinct groups, in the file's order. */
    List<String> getGroups() {
        List<String> groups = new ArrayList<>();
        for (RegionInfo region : regions)
            if (region.group != null && !groups.contains(region.group)) groups.add(region.group);
        return groups;
    }
}
