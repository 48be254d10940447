/*
 * Checks how ItemGymCourtOrder.parseGymCourtOrderData turns one court's slot list into a
 * whole-court row and a half-court row. Each test builds a single court with a single slot running
 * from a given start time to 23:59, optionally with existing bookings. The results show that a
 * booked half blocks the whole court but only its own half, and that a slot starting within ten
 * minutes of now cannot be booked at all.
 */
package cn.privatra.app.gym;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import cn.privatra.app.gym.model.ItemGymCourtOrder;
import cn.privatra.app.gym.model.ItemGymCourtOrderOneCourt;

/** How the booking grid is built from the server's per-court slots. */
@RunWith(RobolectricTestRunner.class)
public class GymRulesTest {

    /**
     * Builds a single court c1 with half set to 1 and one slot from start to 23:59. isSubscribe is
     * 1 only when the subscribe list is non-empty. dayOffset is turned from seconds into
     * milliseconds for the day being parsed.
     */
    private static ItemGymCourtOrder parse(String start, String subscribe, int dayOffset) throws Exception {
        JSONObject jo = GymData.json("{list:[{courtId:'c1',name:'Court 1',half:1,time:[{startTime:'" + start
                + "',endTime:'23:59',isSubscribe:" + (subscribe.isEmpty() ? 0 : 1) + ",isLock:0,isPermanent:0,"
                + "price:{price:'50',priceHalf:'30'},subscribe:[" + subscribe + "]}]}]}");
        return ItemGymCourtOrder.parseGymCourtOrderData(jo, GymData.daySec(dayOffset) * 1000, false);
    }

    @Test
    public void aBookedHalfLeavesOnlyTheOtherHalfFree() throws Exception {
        ItemGymCourtOrder order = parse("10:00", "{half:2}", 1);
        // The booking on half 2 makes the whole-court cell unbookable. The half row then holds two
        // cells: the first stays bookable and the second does not.
        assertFalse(order.wholeCourtOrderInfoListInRow.get(0).courtOrderInRow.get(0).isEnableOrder);
        List<ItemGymCourtOrderOneCourt> halves = order.halfCourtOrderInfoListInRow.get(0).courtOrderInRow;
        assertEquals(2, halves.size());
        assertTrue(halves.get(0).isEnableOrder);
        assertFalse(halves.get(1).isEnableOrder);
        // The gym's end time is taken from the slot's endTime.
        assertEquals("23:59", order.courtOfGymEndTime);
    }

    @Test
    public void aSlotStartingWithinTenMinutesCannotBeBooked() throws Exception {
        // The slot starts five minutes from now, which is inside the ten-minute limit.
        long soon = System.currentTimeMillis() + 5 * 60 * 1000;
        String start = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(soon));
        // If now plus five minutes falls on the next calendar day, the slot is parsed for day 1.
        // For example, at 23:58 the start is 00:03 tomorrow.
        int day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(soon))
                .equals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date())) ? 0 : 1;
        ItemGymCourtOrder order = parse(start, "{half:1}", day);
        assertFalse(order.wholeCourtOrderInfoListInRow.get(0).courtOrderInRow.get(0).isEnableOrder);
        // Only half 1 is booked, yet the second half is also unbookable, because the start time
        // alone blocks it.
        assertFalse(order.halfCourtOrderInfoListInRow.get(0).courtOrderInRow.get(1).isEnableOrder);
    }
}
