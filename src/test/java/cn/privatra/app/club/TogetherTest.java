/*
 * Reaches the together screen the way a user does, from the club events list, after queuing
 * answers for the invite list and the club info. open() returns the screen once the club data is
 * drawn. One test pages through the sayings, edits one, and posts the card to moments through the
 * share dialog. The other picks a time and checks how it is shown.
 */
package cn.privatra.app.club;

import static cn.privatra.app.Session.clock;
import static cn.privatra.app.Session.started;
import static cn.privatra.app.Session.texts;
import static cn.privatra.app.club.ClubTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.club.activity.ActivityClubActivityList;
import cn.privatra.app.club.activity.ActivityTogether;
import cn.privatra.app.club.fragment.FragmentTogetherShareDialog;
import cn.privatra.app.common.model.ItemUser;

/** "Work out together": a card made from the club's pictures and sayings, posted to the club's moments. */
@RunWith(RobolectricTestRunner.class)
public class TogetherTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(ItemUser.RoleType.User);
        // the device's storage is there: the card is written to a file for the share targets
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private ActivityTogether open() throws Exception {
        // A single invite entry, whose image is clicked to open the together screen. Each answer
        // is queued before the screen that requests it is created.
        StandIn.answerOk("app/club/invite/get-list", new JSONObject().put("inviteData", new JSONArray()
                .put(new JSONObject().put("title", "Together").put("type", "systemACTIVITY").put("cover", ""))));
        // imgDesc holds the two sayings that become the pages of the text pager.
        StandIn.answerOk("app/clubs/info", new JSONObject().put("clubData", new JSONObject().put("name", "Club One")
                .put("logo", "").put("images", new JSONArray()).put("imgDesc", new JSONArray().put("Move together").put("Sweat together"))));
        ActivityClubActivityList.redirectToActivity(app(), "Club events");
        ActivityClubActivityList list = Session.openNext();
        StandIn.awaitRequest("app/club/invite/get-list");
        clock(200);
        list.findViewById(R.id.iv_club_activity).performClick();
        // started returns the intent the click produced, and Session.open builds the together
        // screen from it.
        ActivityTogether a = Session.open(started(ActivityTogether.class));
        StandIn.awaitRequest("app/clubs/info");
        clock(200);
        return a;
    }

    @Test
    public void theCardShowsTheClubAndItsSayingsAndIsPostedToMoments() throws Exception {
        ActivityTogether a = open();
        assertTrue(texts(a).toString(), texts(a).containsAll(java.util.Arrays.asList("Club One", "Move together")));
        assertEquals(4, ((LinearLayout) a.findViewById(R.id.lay_together_points)).getChildCount());
        // The right button moves the pager from the first saying to index 1.
        a.findViewById(R.id.iv_together_right_btn).performClick();
        assertEquals(1, ((ViewPager) a.findViewById(R.id.vp_together_text)).getCurrentItem());

        a.findViewById(R.id.iv_together_edit).performClick();
        // The edit field on page 1 starts with that page's saying. Its new text is what gets
        // posted.
        EditText et = ((ViewPager) a.findViewById(R.id.vp_together_text)).getChildAt(1).findViewById(R.id.et);
        assertEquals("Sweat together", et.getText().toString());
        et.setText("Leg day at seven");

        // Session.withText finds the post button by its label in the window's view tree.
        Session.withText(a.getWindow().getDecorView(), a.getString(R.string.txt_together_post)).performClick();
        clock(200);
        // The share dialog is looked up by its tag, the package name.
        FragmentTogetherShareDialog share = (FragmentTogetherShareDialog) a.getSupportFragmentManager().findFragmentByTag(a.getPackageName());
        assertTrue(texts(share.getView()).contains(a.getString(R.string.club_together_share_moments)));
        // Both answers are queued just before confirming, since confirming uploads the card image
        // and then posts it.
        StandIn.answerOk("app/welcome/upyun-file", new JSONObject().put("policy", "p").put("signature", "s"));
        StandIn.answerOk("app/club/circles/add", new JSONObject());
        share.getView().findViewById(R.id.btn_together_share_confirm).performClick();
        JSONObject sent = StandIn.awaitRequest("app/club/circles/add");
        // The posted content is the edited text inside the moments template, with the uploaded
        // card under date/ and type "1".
        assertEquals(a.getString(R.string.txt_together_share_content_moments, "Leg day at seven"), sent.getString("content"));
        assertTrue(sent.getString("images").startsWith("http://upyun.sample-fitness.example/date/"));
        assertEquals("1", sent.getString("type"));
        assertEquals(a.getString(R.string.toast_together_share_moments_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPickedTimeTodayShowsOnlyTheClockTime() throws Exception {
        ActivityTogether a = open();
        a.findViewById(R.id.ry_time).performClick();
        Dialog time = ShadowDialog.getLatestDialog();
        time.findViewById(R.id.tv_dialog_confirm).performClick();
        // Confirming the picker unchanged picks the current time. For the same day only HH:mm is
        // shown, after a tab, inside the time template.
        String now = new SimpleDateFormat("HH:mm").format(new Date());
        assertEquals(a.getString(R.string.txt_together_time, "\t" + now),
                ((TextView) a.findViewById(R.id.tv_together_time)).getText().toString());
    }
}
