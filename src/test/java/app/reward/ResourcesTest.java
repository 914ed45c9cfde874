/*
 * Checks under Robolectric that the click-prompt Lottie animation loads from raw resources and
 * that, for each entry of PaymentMethods.paymentMethods, three string names and two drawable names
 * built from it exist in the app package.
 */
package app.reward;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.res.Resources;

import com.airbnb.lottie.LottieCompositionFactory;
import com.yiqing.spacetreasure.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void clickPromptAnimationAndRewardNamesResolve() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertNotNull(LottieCompositionFactory.fromRawResSync(ctx, R.raw.click_prompt).getValue());
        Resources res = ctx.getResources();
        for (String t : PaymentMethods.paymentMethods) {
            for (String s : new String[]{t, "reward_" + t, "reward_" + t + "_singular"}) {
                // getIdentifier returns 0 for an unknown name; the name itself is the failure
                // message, so a missing resource is reported by name.
                assertNotEquals(s, 0, res.getIdentifier(s, "string", ctx.getPackageName()));
            }
            for (String d : new String[]{"bg_card_" + t + "_round", "bg_card_" + t + "_redeem"}) {
                assertNotEquals(d, 0, res.getIdentifier(d, "drawable", ctx.getPackageName()));
            }
        }
    }
}
