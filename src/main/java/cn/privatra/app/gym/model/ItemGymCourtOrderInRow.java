/*
 * One time-slot row of the booking grid, holding its court cells from left to right.
 */
package cn.privatra.app.gym.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

public class ItemGymCourtOrderInRow extends JsonParserBase {

    public List<ItemGymCourtOrderOneCourt> courtOrderInRow = new ArrayList<>();

}
