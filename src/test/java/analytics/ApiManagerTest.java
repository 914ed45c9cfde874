package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Consumer;

import app.reward.AppPrefs;
import app.reward.AppState;
import app.reward.ServerSettings;
import app.reward.UserRewards;
import server.GameServer;
import util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class ApiManagerTest {
    private static GameServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = GameServer.start();
    }

    // Sends a request through ApiManager and idles the main looper until its reply is delivered
    // (null if none came within ~10 s).
    public static JSONObject call(Consumer<ResponseCallback> send) throws InterruptedException {
        final JSONObject[] reply = new JSONObject[1];
        send.accept((response, params) -> reply[0] = response);
        for (int i = 0; i < 500 && reply[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return reply[0];
    }

    private static JSONObject serverUser() throws Exception {
        return server.userInfo(AppState.getInstance().getDevice().getUuid());
    }

    @Test
    public void loginLoadsSettingsAndUser() throws Exception {
        JSONObject reply = call(cb -> ApiManager.getInstance().login(cb));
        assertNotNull(reply);
        assertEquals("Android", server.lastRequest("login").get("platform"));
        assertEquals(serverUser().getString("id"), AppState.getInstance().getUser().getId());
        assertEquals(server.settings().getInt("inviteeReward"), AppState.getInstance().getConfig().getInviteeReward());
        assertEquals(2, AppState.getInstance().getConfig().getRewardItems().length());
    }

    @Test
    public void settingsWithoutOptionalSectionsGiveTheirDefaults() throws Exception {
        JSONObject json = new JSONObject(server.settings().toString());
        json.remove("applovinNetwork");
        json.remove("crypto");
        json.remove("fortuneWheel");
        json.getJSONObject("offerNum").remove("wheel");
        ServerSettings settings = new ServerSettings();
        settings.loadSettings(json);
        assertEquals("applovin", settings.getApplovinValue("applovin"));
        assertEquals("", settings.getCryptoExchange());
        assertEquals("", settings.getCryptoWeb());
        assertNull(settings.getWheelItemByName("coins"));
        assertEquals(0, settings.getWheelDailyLimit());
    }

    @Test
    public void flyMoneyIsOfferedOnlyWhileTheCashCapTakesIt() throws Exception {
        call(cb -> ApiManager.getInstance().login(cb));
        UserRewards user = AppState.getInstance().getUser();
        user.setFlyRewards(new JSONObject().put("points", 10).put("money", 0.5), user.getFlyTimes());
        user.setQian(user.getMaxQian() - 1);
        assertTrue(user.getFlyRewardMap().containsKey("money"));
        user.setQian(user.getMaxQian());
        assertFalse(user.getFlyRewardMap().containsKey("money"));
    }

    @Test
    public void feiAddsPointsOnBothSides() throws Exception {
        call(cb -> ApiManager.getInstance().login(cb));
        UserRewards user = AppState.getInstance().getUser();
        int before = user.getPoints();
        user.addPoints(30);
        JSONObject reply = call(cb -> ApiManager.getInstance().reportPoints(30, "speed_number", cb));
        assertFalse(reply.has("error"));
        assertEquals("30", server.lastRequest("fei").get("points"));
        assertEquals(before + 30, serverUser().getInt("points"));
        assertEquals(serverUser().getInt("points"), user.getPoints());
    }

    @Test
    public void checkinTwiceTheSameDay() throws Exception {
        call(cb -> ApiManager.getInstance().login(cb));
        UserRewards user = AppState.getInstance().getUser();
        int before = user.getPoints();
        int base = server.settings().getJSONObject("dailyReward").getInt("base");
        assertFalse(call(cb -> ApiManager.getInstance().checkIn(cb)).has("error"));
        assertEquals(before + base, user.getPoints());
        assertEquals(1, user.getContinuousCheckin());
        assertTrue(AppState.getInstance().getCheckinTask().isCheckedInToday());

        assertTrue(call(cb -> ApiManager.getInstance().checkIn(cb)).has("error"));
        assertEquals(before + base, user.getPoints());
        assertEquals(before + base, serverUser().getInt("points"));
    }

    @Test
    public void errorReplyReachesErrorHandling() throws Exception {
        call(cb -> ApiManager.getInstance().login(cb));
        assertFalse(AppUtils.isRestrictedDevice());
        server.failNext("sync", 2028);
        JSONObject reply = call(cb -> ApiManager.getInstance().sync(cb));
        assertEquals(2028, reply.getJSONObject("error").getInt("code"));
        assertTrue(AppPrefs.getServerErrorFlag());
        assertTrue(AppUtils.isRestrictedDevice());
    }

    @Test
    public void replyWithWrongSignatureOrNoneIsDropped() throws Exception {
        call(cb -> ApiManager.getInstance().login(cb));
        String lastModified = AppState.getInstance().getUser().getLastModified();
        // A wrong signature; an unsigned reply with data, whose text holds the network error's
        // code; a reply that is neither JSON nor Base64 (a proxy's page).
        for (String body : new String[] {null, "{\"data\":{\"lastModified\":\"x\",\"code\":\"101\"}}", "<html>Bad Gateway</html>"}) {
            if (body == null) {
                server.badSignatureNext("sync");
            } else {
                server.rawReplyNext("sync", body);
            }
            Object previous = server.lastRequest("sync");
            final boolean[] delivered = new boolean[1];
            ApiManager.getInstance().sync((response, params) -> delivered[0] = true);
            for (int i = 0; i < 500 && server.lastRequest("sync") == previous; i++) {
                Thread.sleep(20);
            }
            for (int i = 0; i < 25; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertFalse(String.valueOf(body), delivered[0]);
        }
        assertEquals(lastModified, AppState.getInstance().getUser().getLastModified());
        assertNotNull(call(cb -> ApiManager.getInstance().sync(cb)));
    }
}
