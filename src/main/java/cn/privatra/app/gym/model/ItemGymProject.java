/*
 * Parses a JSON array of gym projects into ItemGymProject objects. Each project's facility strings
 * are joined into one description, and its day list is left empty.
 */
package cn.privatra.app.gym.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemGymProject extends JsonParserBase {
    public String id;
    public String name;
    public String img;
    public String colorStart;
    public String colorEnd;
    public boolean isHalf; //是否可约半场
    public String des;

    public List<ItemGymProjectDay> days;

    /**
     * Package-private; the output keeps the array's order.
     */
    static List<ItemGymProject> parseList(JSONArray array) throws JSONException {
        List<ItemGymProject> gymProjects = new ArrayList<ItemGymProject>();
        for(int i = 0; i < array.length(); i++){
            ItemGymProject project = new ItemGymProject();
            JSONObject object = array.getJSONObject(i);
            project.id = getString(object, "id");
            project.name = getString(object, "name");
            project.img = getString(object,"projectCover");
            project.colorStart = getString(object, "endColor");
            project.colorEnd = getString(object, "startColor");
            // Only a half value of exactly 1 enables half-court booking; any other number reads as
            // false.
            project.isHalf = getInt(object, "half") == 1;
            StringBuilder builder = new StringBuilder();
            JSONArray desArray = getJSONArray(object, "facility");
            // Entries are joined with a newline between them but none after the last, e.g. [A, B,
            // C] gives "A\nB\nC"; an empty array gives an empty string.
            for(int j = 0; j < desArray.length(); j++){
                builder.append(desArray.getString(j));
                if(j != desArray.length() - 1){
                    builder.append("\n");
                }
            }
            project.des = builder.toString();
            // days starts as an empty list rather than null, and nothing in parseList fills it.
            project.days = new ArrayList<ItemGymProjectDay>();
            gymProjects.add(project);
        }
        return gymProjects;
    }
}
