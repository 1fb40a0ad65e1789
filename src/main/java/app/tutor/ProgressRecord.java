/*
 * Keeps a learner's position and activity in one material and converts it to and from a JSON
 * object. Every field still at its default is left out, so an untouched record serializes to an
 * empty string.
 */
package app.tutor;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import app.numeric.Numbers;

public class ProgressRecord {
    public int pageNumber = 0;
    public double videoTime = 0;
    public int pageViewCount = 0;
    public int watchTime = 0;
    public String note = "";
    public boolean fileSaved = false;

    public Map<String, Object> toMap(){
        //convert the progress fields to a map
        Map<String, Object> data = new HashMap<>();
        if(pageNumber > 0) data.put("page_number", pageNumber);
        if(videoTime > 0) data.put("video_time", videoTime);
        if(pageViewCount > 0) data.put("page_view_count", pageViewCount);
        if(watchTime > 0) data.put("watch_time", watchTime);
        if(!note.isEmpty()) data.put("note", note);
        if(fileSaved) data.put("file_saved", fileSaved);
        
        return data;
    }
    
    public String toJson() {
        Map<String, Object> map = toMap();
        // When no field differs from its default, an empty string is returned instead of "{}".
        if(map.size() == 0) return "";
        Gson gson = new Gson();
        return gson.toJson(map);
    }
    
    public ProgressRecord(String json){
        try {
            Gson gson = new Gson();
            // Parsing into a raw HashMap makes Gson read every JSON number as a Double, so page 3
            // comes back as 3.0 and fromMap converts it with Numbers.toInt. Malformed JSON is
            // swallowed and leaves the defaults.
            Map<String, Object> map = gson.fromJson(json, new HashMap().getClass());
            //populate the fields from this map
            fromMap(map);
        }
        catch (Exception ignored){
            
        }
    }
    
    public void fromMap(Map<String, Object> data){
        // A null map, which Gson returns for empty input, leaves every field unchanged, as does
        // any missing key below.
        if(data == null) return;
        //update this instances fields with data map
        if(data.containsKey("page_number")) pageNumber = Numbers.toInt( data.get("page_number"));
        if(data.containsKey("video_time")) videoTime = (Double) data.get("video_time");
        if(data.containsKey("page_view_count")) pageViewCount = Numbers.toInt( data.get("page_view_count"));
        if(data.containsKey("watch_time")) watchTime = Numbers.toInt( data.get("watch_time"));
        if(data.containsKey("note")) note = data.get("note").toString();
        if(data.containsKey("file_saved")) fileSaved = (Boolean) data.get("file_saved");
    }
}
