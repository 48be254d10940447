/*
 * Checks one-to-one chat end to end: the app registers with IM as a coach, and the chat partner is
 * a second socket connection to the relay on port 9500 that speaks the line protocol directly.
 * peerSignIn, peerWrite, peerLine and peerReceive drive the partner; peerLine keeps idling the
 * app's main looper between short socket reads, so the app can send, acknowledge and redraw while
 * the test waits. The tests cover sending text with an emoji, picture and voice uploads, a failed
 * send that is later resent, messages stored while the chat is closed, and playing a downloaded
 * voice message. tearDown stops the IM service and closes the partner socket so the next test
 * starts without a connection.
 */
package cn.privatra.app.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.im.activity.ActivityIM;
import cn.privatra.app.im.db.IMDBUtils;
import cn.privatra.app.im.db.IMessage;
import cn.privatra.app.im.tools.FileCache;
import cn.privatra.app.im.utils.IMUtils;

import com.beetle.im.IMService;

/**
 * One-to-one chat over the IM stand-in and the chat relay: the app signs in as user 1001 the way
 * login does (IMUtils.register) and the partner is a second connection to the relay.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * The relay host comes from the standin.bind property and falls back to the loopback address.
     */
    private static final String RELAY_HOST = System.getProperty("standin.bind", "127.0.0.1");
    private ItemUser mUser;
    private Socket mPeer;
    /**
     * Holds bytes read from the relay that do not yet form a full line. It carries over between
     * peerLine calls, so a read containing several lines loses none of them.
     */
    private final StringBuilder mPeerIn = new StringBuilder();

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        mUser = Session.signIn(ItemUser.RoleType.Coach);
        // Registers the same way sign-in does, using the token, host, port and id from the
        // signed-in user.
        IMUtils.getInstance().register(mUser.imToken, mUser.imHost, mUser.imPort, mUser.id);
    }

    @After
    public void tearDown() throws Exception {
        IMService.getInstance().stop();
        if (mPeer != null) {
            mPeer.close();
        }
    }

    /** Signs the partner in on its own connection to the relay. */
    private void peerSignIn(long uid) throws Exception {
        mPeer = new Socket(RELAY_HOST, 9500);
        // With a 50 ms read timeout, each read in peerLine returns quickly, so the loop can keep
        // idling the app between reads.
        mPeer.setSoTimeout(50);
        peerWrite("AUTH " + uid + " peer 0");
        // The relay must confirm sign-in with "OK" and the id before the partner may send or
        // receive.
        assertEquals("OK " + uid, peerLine());
    }

    /** The partner's next line from the relay; the app's main looper keeps running meanwhile. */
    private String peerLine() throws Exception {
        byte[] buffer = new byte[8192];
        // Gives up after 10 seconds of real time. Each pass also idles 500 ms of looper time
        // through settle().
        long end = System.currentTimeMillis() + 10000;
        while (mPeerIn.indexOf("\n") < 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("nothing from the relay");
            }
            settle();
            try {
                int n = mPeer.getInputStream().read(buffer);
                if (n < 0) {
                    throw new AssertionError("relay closed");
                }
                mPeerIn.append(new String(buffer, 0, n, StandardCharsets.UTF_8)); // the protocol is ASCII
            } catch (SocketTimeoutException e) {
                // nothing yet
            }
        }
        String line = mPeerIn.substring(0, mPeerIn.indexOf("\n"));
        // Removes the line and its newline from the buffer; any text after it stays for the next
        // call.
        mPeerIn.delete(0, line.length() + 1);
        return line;
    }

    private void peerWrite(String line) throws Exception {
        OutputStream out = mPeer.getOutputStream();
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** The content of the next message the partner receives from user 1001. */
    private JSONObject peerReceive() throws Exception {
        // Drops every line that is not a MSG with "1001" in its fourth field. The seventh field is
        // URL-decoded and parsed as the message JSON.
        while (true) {
            String[] f = peerLine().split(" ");
            if (f[0].equals("MSG") && f[3].equals("1001")) {
                return new JSONObject(URLDecoder.decode(f[6], "UTF-8"));
            }
        }
    }

    private static void settle() {
        // Runs the main looper's tasks due within the next 500 ms of Robolectric time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static ActivityIM openChat(long userId) throws Exception {
        // The chat is opened from a throwaway plain Activity and then taken as the next started
        // activity.
        ActivityIM.redirectToActivity(Robolectric.buildActivity(Activity.class).setup().get(), userId);
        return Session.openNext();
    }

    private static IMessage message(ListView lv, int i) {
        return (IMessage) lv.getAdapter().getItem(i);
    }

    @Test
    public void chatSendsTextWithEmojiToThePartnerAndShowsTheReply() throws Exception {
        peerSignIn(2002);
        StandIn.answerOk("app/club/user/relation-query", new JSONObject().put("data", new JSONObject().put("memberType", 0)
                .put("vipUserId", 5).put("user", new JSONObject().put("id", 2002).put("realname", "Bo Member"))));
        ActivityIM a = openChat(2002);
        ListView lv = (ListView) a.findViewById(R.id.lv_im_messages);
        TextView member = (TextView) a.findViewById(R.id.tv_im_top_club_member_name);
        StandIn.await(() -> { settle(); return "Bo Member".equals(member.getText().toString()); });
        // The member lookup is made for the chat partner's id.
        assertEquals("2002", StandIn.lastRequest("app/club/user/relation-query").getString("userId"));

        ((EditText) a.findViewById(R.id.et_im_input)).setText("hello ");
        a.findViewById(R.id.btn_im_input_emoj).performClick();
        settle();
        assertTrue(a.findViewById(R.id.btn_im_input_emoj).isSelected());
        GridView emoji = (GridView) a.findViewById(R.id.gv_im_input_emoj_pager);
        // Tapping the first emoji cell appends it to the text already typed, so the partner
        // receives "hello " followed by that emoji.
        emoji.performItemClick(null, 0, 0);
        a.findViewById(R.id.btn_im_input_send).performClick();
        JSONObject got = peerReceive();
        assertEquals("hello " + emoji.getAdapter().getItem(0), got.getString("text"));
        StandIn.await(() -> { settle(); return message(lv, 0).isAck(); }); // the relay's ACK reached the row
        // The row's UUID matches the one that went over the wire, which shows that the relay's ACK
        // was applied to this same message.
        assertEquals(got.getString("uuid"), message(lv, 0).getUUID());
        assertEquals("", ((EditText) a.findViewById(R.id.et_im_input)).getText().toString());

        String reply = new JSONObject().put("uuid", "reply-1").put("text", "hi back").toString();
        // A partner message is written as MSG, uuid, sender 2002, receiver 1001, 0, then the
        // URL-encoded JSON.
        peerWrite("MSG reply-1 2002 1001 0 " + URLEncoder.encode(reply, "UTF-8"));
        StandIn.await(() -> { settle(); return lv.getAdapter().getCount() == 2; });
        // Both rows carry the same second, so the received one is whichever row is not marked as
        // sent.
        int received = message(lv, 0).isSent ? 1 : 0; // both carry the same second: either order
        View row = lv.getAdapter().getView(received, null, lv);
        assertEquals("hi back", ((TextView) row.findViewById(R.id.tv_im_row_content)).getText().toString());
        assertFalse(message(lv, received).isSent);
    }

    @Test
    public void pictureAndVoiceAreUploadedThenSentAsTheirUrls() throws Exception {
        peerSignIn(2003);
        // This answer supplies the policy and signature the app needs before it uploads any file.
        StandIn.answerOk("app/welcome/upyun-file", new JSONObject().put("policy", "p").put("signature", "s"));
        ActivityIM a = openChat(2003);
        ListView lv = (ListView) a.findViewById(R.id.lv_im_messages);

        a.findViewById(R.id.btn_im_input_menu).performClick();
        settle();
        a.findViewById(R.id.lay_im_input_menu_select_picture).performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        // A 60 × 40 PNG written with ImageIO, so the width the app reads from the file is known to
        // be 60.
        File png = new File(a.getCacheDir(), "photo.png");
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The row appears while the upload is still running, before anything reaches the partner.
        assertTrue(message(lv, 0).getUploading());
        JSONObject image = peerReceive().getJSONObject("image");
        assertTrue(image.getString("url").startsWith("http://upyun.sample-fitness.example/im/image/1001/"));
        assertEquals(60, image.getInt("width"));
        StandIn.await(() -> { settle(); return message(lv, 0).isAck() && !message(lv, 0).getUploading(); });

        File voice = new File(a.getCacheDir(), "voice.amr");
        Files.write(voice.toPath(), "#!AMR\n0123456789".getBytes(StandardCharsets.US_ASCII));
        // Reports a 3-second recording; the duration is sent unchanged, and the row shows it as
        // 3".
        a.onVoiceRecordComplete(voice.getPath(), 3); // what the recorder reports when a recording ends
        JSONObject audio = peerReceive().getJSONObject("audio");
        assertTrue(audio.getString("url").startsWith("http://upyun.sample-fitness.example/im/audio/1001/"));
        assertEquals(3, audio.getInt("duration"));
        int v = message(lv, 0).content instanceof IMessage.Audio ? 0 : 1; // same second: either order
        StandIn.await(() -> { settle(); return message(lv, v).isAck(); });
        View row = lv.getAdapter().getView(v, null, lv);
        assertEquals("3\"", ((TextView) row.findViewById(R.id.tv_im_row_voice_length)).getText().toString());
    }

    @Test
    public void aMessageThatCannotReachTheRelayFailsAndIsResent() throws Exception {
        // Nothing listens on port 9, so the send cannot reach the relay and the message ends up
        // marked as failed.
        IMUtils.getInstance().register(mUser.imToken, mUser.imHost, 9, mUser.id); // nothing listens there
        StandIn.answerOk("app/club/user/relation-query", new JSONObject().put("data", new JSONObject().put("memberType", "vip")));
        ActivityIM a = openChat(2004);
        StandIn.awaitRequest("app/club/user/relation-query");
        settle();
        // A memberType of "vip" hides the member name bar, its parent view.
        assertEquals(View.GONE, ((View) a.findViewById(R.id.tv_im_top_club_member_name).getParent()).getVisibility());
        ListView lv = (ListView) a.findViewById(R.id.lv_im_messages);
        ((EditText) a.findViewById(R.id.et_im_input)).setText("are you there");
        a.findViewById(R.id.btn_im_input_send).performClick();
        StandIn.await(() -> { settle(); return message(lv, 0).isFailure(); });
        View row = lv.getAdapter().getView(0, null, lv);
        View resend = row.findViewById(R.id.iv_im_row_resend);
        assertEquals(View.VISIBLE, resend.getVisibility());

        peerSignIn(2004);
        // Old answers and recorded requests are cleared, so the auth check below can only match
        // the new registration.
        StandIn.reset();
        IMUtils.getInstance().register(mUser.imToken, mUser.imHost, mUser.imPort, mUser.id);
        // Waits until the app has authenticated on the working port before resending.
        StandIn.await(() -> StandIn.lastRequest("auth") != null);
        resend.performClick();
        // The resend delivers the original text to the partner, who signed in only after the first
        // attempt failed.
        assertEquals("are you there", peerReceive().getString("text"));
        StandIn.await(() -> { settle(); return message(lv, 0).isAck(); });
        assertEquals(View.GONE, resend.getVisibility());
        assertFalse(message(lv, 0).isFailure());
    }

    @Test
    public void messagesThatArriveWhileTheChatIsClosedAreStoredAndShownOnOpen() throws Exception {
        peerSignIn(2005);
        String content = new JSONObject().put("uuid", "away-1").put("text", "while you were out").toString();
        peerWrite("MSG away-1 2005 1001 0 " + URLEncoder.encode(content, "UTF-8"));
        // The second message's content is not JSON, yet it is still stored and counts as unread.
        peerWrite("MSG away-2 2005 1001 0 " + URLEncoder.encode("not json", "UTF-8"));
        StandIn.await(() -> { settle(); return IMDBUtils.getInstance().getUnreadMessagesCount() == 2; });

        ActivityIM a = openChat(2005);
        ListView lv = (ListView) a.findViewById(R.id.lv_im_messages);
        StandIn.await(() -> { settle(); return lv.getAdapter().getCount() == 2; });
        int text = message(lv, 0).content instanceof IMessage.Text ? 0 : 1; // same second: either order
        assertEquals("while you were out", ((IMessage.Text) message(lv, text).content).text);
        assertEquals(IMessage.MessageType.MESSAGE_UNKNOWN, message(lv, 1 - text).content.getType());
        // Content the app cannot read keeps a row and is shown as the text "unknown".
        View unknown = lv.getAdapter().getView(1 - text, null, lv); // content it cannot read shows as text
        assertEquals("unknown", ((TextView) unknown.findViewById(R.id.tv_im_row_content)).getText().toString());
        settle();
        // Opening the chat marks both stored messages as read.
        assertEquals(0, IMDBUtils.getInstance().getUnreadMessagesCount()); // opening the chat reads them
    }

    @Test
    public void aReceivedVoiceIsDownloadedAndPlaysOnTap() throws Exception {
        peerSignIn(2006);
        // The file is placed under StandIn.DATA at the same path as in the URL below, so the app
        // can download the voice message from there.
        File stored = new File(StandIn.DATA, "upyun/im/audio/2006/hi.amr"); // already on the file host
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), "#!AMR\n0123456789".getBytes(StandardCharsets.US_ASCII));
        String url = "http://upyun.sample-fitness.example/im/audio/2006/hi.amr";
        ActivityIM a = openChat(2006);
        ListView lv = (ListView) a.findViewById(R.id.lv_im_messages);
        String voice = new JSONObject().put("uuid", "voice-1")
                .put("audio", new JSONObject().put("url", url).put("duration", 2)).toString();
        peerWrite("MSG voice-1 2006 1001 0 " + URLEncoder.encode(voice, "UTF-8"));
        // The voice message is downloaded into FileCache without being played, and the row shows
        // its unread dot.
        StandIn.await(() -> { settle(); return FileCache.getInstance().isCached(url); });
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_im_row_unread).getVisibility());

        String file = FileCache.getInstance().getCachedFilePath(url); // the device can play it
        // Registers a 2000 ms duration for the cached path with ShadowMediaPlayer, so playback can
        // prepare; without it the tap could not start playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(2000, 0));
        row.findViewById(R.id.lay_im_row_content).performClick();
        assertTrue(message(lv, 0).getPlaying());
        // Tapping the content starts playback and clears the unread dot on the same row view.
        assertEquals(View.GONE, row.findViewById(R.id.iv_im_row_unread).getVisibility()); // now listened
    }
}
