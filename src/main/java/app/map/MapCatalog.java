/*
 * Builds an index of regions from an encoded catalog asset and loads each region's own encrypted
 * data on demand. The constructor reads the asset, decodes it, and parses it into a list of string
 * maps. For each entry it records the "name" in order and pairs it with its "map" path under the
 * map folder. Later calls use a position in that list: loadRegion reads the entry's "file" asset
 * and decrypts it with a key derived from the file name. SVG paths and the aggregated item list
 * are built from the same positions.
 */
package app.map;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.gallatec.testdriller.AppController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import app.numeric.AssetReader;
import app.numeric.HashUtil;
import app.numeric.TextUtil;

/**
 * Catalog of maps read from an encoded JSON asset.
 */
public class MapCatalog {
    /**
     * Names in catalog order; a name's position here is the position of its entry in entries, so
     * indexOf results can be passed straight to loadRegion.
     */
    public ArrayList<String> regionNames;
    String catalogFile;
    String flagFolder;
    String mapFolder;
    static String svgFolder = "svg";

    /**
     * Name to joined map path; a repeated name keeps the path of its last entry and is counted
     * once.
     */
    LinkedHashMap<String, String> regionPaths;
    ArrayList<LinkedTreeMap<String, String>> entries;

    public MapCatalog(String catalogFile, String flagFolder, String mapFolder) {
        this.catalogFile = catalogFile;
        this.flagFolder = flagFolder;
        this.mapFolder = mapFolder;
        Gson gson = new Gson();
        entries = new ArrayList<>();
        regionPaths = new LinkedHashMap<>();
        regionNames = new ArrayList<>();
        try {
            String json = AssetReader.readAsset(AppController.getInstance().getApplicationContext(),
                    catalogFile, true);
            json = HashUtil.decode(json);
            // Gson parses each JSON object of the array into a LinkedTreeMap, so entries is
            // replaced by a fresh list.
            entries = gson.fromJson(json, entries.getClass());
            for (int pos = 0; pos < entries.size(); pos++) {
                final LinkedTreeMap<String, String> entry = entries.get(pos);
                String name = entry.get("name");
                String map = TextUtil.joinPath(mapFolder, entry.get("map"));
                regionPaths.put(name, map);
                regionNames.add(name);
            }

        } catch (Exception ex) {
        }

    }

    /**
     * Case-insensitive scan that returns the first match, or -1 when no name matches.
     */
    public int indexOf(String name) {
        int pos = 0;
        for (String regionName : regionNames) {
            if (regionName.equalsIgnoreCase(name))
                return pos;
            pos++;
        }
        return -1;
    }

    public RegionData loadRegion(int position) {
        final Map<String, String> catalogEntry = entries.get(position);
        String mapFile = TextUtil.joinPath(mapFolder, catalogEntry.get("file"));
        // The key is the base name (text before the first dot) repeated three times, lowercased
        // and cut to eight characters, e.g. "Kenya.json" gives "KenyaKenyaKenya" and then
        // "kenyaken". The base name needs at least three characters for the tripled text to reach
        // eight.
        final String fileName = catalogEntry.get("file").split(Pattern.quote("."))[0];
        String key = fileName + fileName + fileName;
        key = key.toLowerCase().substring(0, 8);
        Map<String, String> adict = new LinkedTreeMap<>();
        Gson gson = new Gson();
        try {
            String json = AssetReader.readAsset(AppController.getInstance().getApplicationContext(), mapFile, true);
            json = HashUtil.decrypt(json, key);
            adict = gson.fromJson(json, LinkedTreeMap.class);
        } catch(Exception ex){
        }
        // If reading, decrypting or parsing fails, the region is built from an empty map.
        return new RegionData(mapFolder, adict);
    }

    /** The region of this name, or null when the catalog has no such name. */
    public RegionData loadRegionByName(String name) {
        int index = indexOf(name);
        return index < 0 ? null : loadRegion(index);
    }

    public String getMapSvgPath(int i) {
        String name = regionNames.get(i);
        return svgPathFor(name.toLowerCase());
    }

    /**
     * Only "nigeria" and "australia" (any case) have their own SVG; every other name uses
     * "world.svg", e.g. "Kenya" becomes world.svg inside the svg folder under mapFolder.
     */
    public String svgPathFor(String name) {
        String fileName = name;
        if (! name.equalsIgnoreCase("nigeria") && ! name.equalsIgnoreCase("australia"))
            fileName = "world";
        fileName += ".svg";
        return TextUtil.joinPath(mapFolder, svgFolder, fileName);
    }

    public List<String> loadAllRegions() {
        // Loads and decrypts every region in turn and collects its items, each prefixed with
        // "<title> - ".
        int count = count();
        final List<String> items = new ArrayList<>();
        for(int index = 0; index < count; index++) {
            final RegionData region = loadRegion(index);
            items.addAll(region.getItems(false, region.title + " - "));
        };
        return items;
    }

    /**
     * Counts distinct names, which matches the number of entries only when no name repeats.
     */
    public int count() {
        return regionPaths.size();
    }

    public LinkedHashMap<String, String> getRegionPaths() {
        return this.regionPaths;
    }
}
