/*
 * Checks with Robolectric that setting up the privacy-policy activity at stage 1 records, in the
 * shared event pipeline, an event named by the show-UI prefix plus "privacypolicyactivity".
 */
package tracking;

import static org.junit.Assert.assertTrue;

import com.quavifen.view.activity.PrivacyPolicyActivity;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.analytics.EventPipeline;
import app.analytics.ReportableEvent;
import app.reward.EventNames;
import util.AppStateHolder;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {

    @Test
    public void screenEventReachesPipeline() throws JSONException {
        AppStateHolder.getInstance().setStage(1);
        Robolectric.buildActivity(PrivacyPolicyActivity.class).setup();

        boolean found = false;
        for (ReportableEvent event : EventPipeline.getInstance().getRecordedEvents()) {
            // Matches are ORed over every recorded event, so one match suffices; getString throws
            // JSONException on a payload without a name.
            found |= (EventNames.eventShowUi + "privacypolicyactivity")
                    .equals(event.getPayload().toJson().getString("name"));
        }
        assertTrue(found);
    }
}
