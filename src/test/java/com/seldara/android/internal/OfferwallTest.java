package com.seldara.android.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.seldara.android.internal.data.Orientation;
import com.seldara.android.internal.offerwall.OfferwallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.function.BooleanSupplier;

import ads.SeldaraAd;
import app.reward.AppState;
import sdk.OfferwallCallback;
import seldara.SeldaraServer;

@RunWith(RobolectricTestRunner.class)
public class OfferwallTest {
    private SeldaraServer server;

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private boolean received(String path) {
        return server.getRequests().stream().anyMatch(request -> request.startsWith(path + "?"));
    }

    @Test
    public void sessionStartsAndCompletedOfferWithForeignSignatureIsRefused() throws Exception {
        server = SeldaraServer.start();
        server.getRequests().clear();
        int[] rewarded = {0};

        SeldaraAd.initSeldara();
        SeldaRaSdk.get().registerOfferwallCallback(new OfferwallCallback() {
            @Override
            public void onOfferwallRewardReceived(int amount) {
                rewarded[0] += amount;
            }
        });
        // The stand-in answers the session call with the screen's orientation.
        waitUntil(() -> SeldaRaSdk.get().getOrientation() == Orientation.PORTRAIT);
        // What the session tracker does when an activity resumes.
        SeldaRaSdk.get().getOfferWall().onSessionStart();
        waitUntil(() -> SeldaRaSdk.get().getOfferWall().isReady());

        // The player finishes an offer: its tracking link reports it to the stand-in.
        String player = AppState.getInstance().getDevice().getDeviceHash();
        new URL(server.getUrl() + "/click?appid=1&player_id=" + player + "&campaign=1001")
                .openStream().close();

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(SeldaraAd.showOfferwall(host));
        OfferwallActivity wall = Robolectric.buildActivity(OfferwallActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // The SDK's font on the text its screens inflate.
        TextView text = (TextView) wall.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
        Field regular = SeldaRaActivity.class.getDeclaredField("NUNITO_SANS_REGULAR");
        regular.setAccessible(true);
        assertNotNull(regular.get(null));
        assertSame(regular.get(null), text.getTypeface());
        WebView webView = (WebView) ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0);
        waitUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(server.getUrl() + "/wall?"));

        // The completion check gets the stand-in's signed reward, which the SDK's key rejects.
        waitUntil(() -> ShadowLog.getLogsForTag(SeldaRaSdk.LOG_TAG).stream()
                .anyMatch(log -> log.msg.equals("Attempt to use invalid reward was blocked!")));
        assertTrue(received("/session") && received("/offerwall_open"));
        assertEquals(0, rewarded[0]);
    }
}
