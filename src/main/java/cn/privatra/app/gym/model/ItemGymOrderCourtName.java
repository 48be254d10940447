/*
 * Pairs a court name with a half-court flag; the static factory just fills both fields on a new
 * instance.
 */
package cn.privatra.app.gym.model;

public class ItemGymOrderCourtName {
    public String courtName;
    public boolean isHalfCourtOpen;

    public static ItemGymOrderCourtName getGymOrderCourtNameItem(String courtName,boolean isHalfCourt){
        ItemGymOrderCourtName item = new ItemGymOrderCourtName();
        item.courtName = courtName;
        item.isHalfCourtOpen = isHalfCourt;
        return item;
    }
}
