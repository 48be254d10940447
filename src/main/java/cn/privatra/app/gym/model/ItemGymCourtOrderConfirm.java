/*
 * Bundles the courts a user picked with the project and gym they belong to, ready for the
 * order-confirmation step. It copies ids and names from the given ItemGymProject and ItemGym and
 * stores its own list of the selected courts.
 */
package cn.privatra.app.gym.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

/**
 * 已选定场地信息
 */
public class ItemGymCourtOrderConfirm extends JsonParserBase{
    public List<ItemGymCourtOrderOneCourt> mCourtSelectedList;
    public String courtProjectId;
    public String courtProjectName;
    public String courtWeek;
    public int gymId;
    public String gymName;
    public String gymLogo;
    public String totalPrice;

    public static ItemGymCourtOrderConfirm getItemGymCourtOrderConfirm(List<ItemGymCourtOrderOneCourt> mCourtSelectedList, ItemGymProject project, ItemGym gym) {

        List<ItemGymCourtOrderOneCourt> mCourtSelectedListTemp = new ArrayList<>();

        ItemGymCourtOrderConfirm itemGymCourtOrderConfirm = new ItemGymCourtOrderConfirm();

        // The selection is copied into a new list so that later changes to the caller's list do
        // not alter this confirmation. The court objects themselves are still shared.
        mCourtSelectedListTemp.addAll(mCourtSelectedList);
        itemGymCourtOrderConfirm.mCourtSelectedList = mCourtSelectedListTemp;
        itemGymCourtOrderConfirm.courtProjectId = project.id;
        itemGymCourtOrderConfirm.courtProjectName = project.name;
        itemGymCourtOrderConfirm.gymName = gym.name;
        itemGymCourtOrderConfirm.gymLogo = gym.logo;
        itemGymCourtOrderConfirm.gymId = gym.id;

        return itemGymCourtOrderConfirm;
    }

}
