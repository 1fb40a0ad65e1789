/*
 * Draws one named map from an SVG asset into a bitmap, first painting a grey base colour and then
 * the caller's colour for each region it lists. The constructor finds the map in a catalog read
 * from the map configuration file and parses the SVG it points to. It also collects the map's
 * sub-region names, which decide whether render paints and draws the whole document or only those
 * sub-regions. normalizeNames uses the alias table from getAliases to turn alternative spellings
 * into the region names the map uses before a colour map is built.
 */
package app.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import graphics.Alignment;
import graphics.BitmapRenderer;
import graphics.MapRegion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.numeric.AppConfig;
import app.numeric.AssetReader;
import app.numeric.Numbers;

public class MapFlagRenderer {
    /**
     * Parsed SVG document; render writes fill attributes into it in place rather than into a copy.
     */
    BitmapRenderer svgMap;
    String name="";
    String fillColor="#BDBDBD";
    List<String> regionNames=new ArrayList<>();
    int width=800;
    int height=600;
    /**
     * itemName must not be null, since it is compared with equalsIgnoreCase before any catalog
     * lookup.
     */
    public MapFlagRenderer(String itemName, Context context) {
        this.name=itemName;

        MapCatalog catalog=new MapCatalog(AppConfig.mapConfFile, "flags", "map");

        String svgContent= AssetReader.readText(context, catalog.svgPathFor(itemName));
        svgMap=new BitmapRenderer(svgContent);
        svgMap.getRoot().normalize();
        // For these three names, and a name the catalog lacks, regionNames stays empty, so render
        // colours the whole document and draws the full map instead of only the listed sub-regions.
        if (itemName.equalsIgnoreCase("nigeria") || itemName.equalsIgnoreCase("australia") || itemName.equalsIgnoreCase("world")){
            //skip subregions
        }else{
            // loadRegionByName can return null for an unknown name, and that leaves regionNames
            // empty.
            RegionData data=catalog.loadRegionByName(itemName);
            if (data != null) regionNames.addAll(data.getRegionNames());
        }
    }
    /**
     * Rewrites the given array in place and returns the same array, so the caller's array changes
     * too. Matching is exact and case-sensitive: {"fct", "lagos"} becomes {"federal capital
     * territory", "lagos"}, while "FCT" is left as it is.
     */
    public static String[] normalizeNames(String[] names){
        Map<String, String> aliases=getAliases();
        int len=names.length;
        for (int i=0;i<len;i++){
            String thisName=names[i];
            if (aliases.containsKey(thisName)){
                names[i]=aliases.get(thisName);
            }
        }
        return names;
    }

    /**
     * Builds a new map on every call, so callers can change the result without affecting later
     * calls.
     */
    public static Map<String, String> getAliases() {
        Map<String, String> aliases = new HashMap<>();
// Add a map of aliases to be replaced with the official names of the regions
        aliases.put("abuja", "federal capital territory");
        aliases.put("fct", "federal capital territory");
        aliases.put("usa", "united states");
        aliases.put("us", "united states");
        aliases.put("united states of america", "united states");
        return aliases;
    }

    private void fillAll(List<MapRegion> regions, String fillColor) {
        for (MapRegion region:regions){
            region.setAttribute("fill", fillColor);
        }
    }

    /**
     * Paints the base colour first and the caller's colours second, so a region that is both
     * listed and in regionFills ends up with the caller's colour. The output is always width by
     * height (800 by 600), centred.
     */
    public Bitmap render(Map<String, String> regionFills) {
        List<MapRegion> subRegions=new ArrayList<>();
        if (regionNames.size()==0){
            svgMap.getRoot().setAttributeDeep("fill", fillColor, true);
        }else{
            subRegions=svgMap.getRoot().findAll(regionNames);
            fillAll(subRegions, fillColor);
        }
        List<String> fillNames=Numbers.toList(regionFills.keySet());
        // Regions are found by the keys of regionFills, and each colour is then looked up by the
        // region's id in lower case, so the keys are expected in lower case.
        List<MapRegion> regions=svgMap.getRoot().findAll(fillNames);

        for (MapRegion region:regions){
            // This local fillColor hides the grey base colour field within the loop.
            String fillColor=regionFills.get(region.attributes.id.toLowerCase());
            region.setAttribute("fill", fillColor);
        }
        if (regionNames.size()==0){
            return svgMap.render(width, height, Alignment.MiddleCenter);
        }else{
            // Draws only the sub-regions on a white background, so anything outside them is not
            // shown.
            return BitmapRenderer.render(subRegions, width, height, Alignment.MiddleCenter, new Matrix(), Color.WHITE);
        }

    }



}
