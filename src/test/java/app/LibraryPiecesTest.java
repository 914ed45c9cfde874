/*
 * Runs one Robolectric test per group of small app helpers, each building its input directly and
 * asserting on the output: the reveal animator and listener, theme colour lookup, drawable loading
 * and decoding, HTTP header parsing, the coroutine wrapper and the analytics pieces. The tests
 * share nothing but the application context, so their order does not matter. The analytics test
 * chains three checks: a gzip round trip, a time-zone broadcast drained through the main looper,
 * and a session-start event that must reach a subscriber within five seconds.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import androidx.appcompat.view.ContextThemeWrapper;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.google.android.material.circularreveal.CircularRevealFrameLayout;
import com.google.android.material.circularreveal.CircularRevealWidget;
import com.yiqing.spacetreasure.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.analytics.AppInfoStore;
import app.analytics.ByteArrayTransformer;
import app.analytics.GzipTransformer;
import app.analytics.SessionChange;
import app.analytics.SessionController;
import app.analytics.SessionEvent;
import app.analytics.SessionEventType;
import app.analytics.SessionPropertyProvider;
import app.analytics.TimeZoneProvider;
import app.color.ColorResolver;
import app.coroutine.SuspendState;
import app.coroutine.SuspendUtilsKt;
import app.drawable.DrawableLoader;
import app.drawable.DrawableResourceDecoder;
import app.http.HeaderReader;
import app.reveal.RevealAnimations;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import okhttp3.Headers;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    /**
     * Robolectric's application, used as the base context by every test; only the theme test wraps
     * it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void revealAnimatesTheWidget() {
        CircularRevealFrameLayout view = new CircularRevealFrameLayout(context);
        // Attaches the view to a set-up activity so it sits in a window when the animator is
        // built.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        // Gives the widget a zero-radius reveal state before the animator is requested.
        view.setRevealInfo(new CircularRevealWidget.RevealInfo(0, 0, 0));
        Animator animator = RevealAnimations.createRevealAnimator(view, 10, 10, 50);
        // The cast fails the test with ClassCastException if anything other than an AnimatorSet
        // comes back, and the set must hold exactly two child animators.
        assertEquals(2, ((AnimatorSet) animator).getChildAnimations().size());
        assertNotNull(RevealAnimations.createRevealListener(view));
    }

    @Test
    public void colorResolvesThemeAttribute() {
        // Wraps the context in AppTheme so the attribute lookup resolves against that theme; the
        // expected value is the colorPrimary resource, so the theme must map the attribute to it.
        Context themed = new ContextThemeWrapper(context, R.style.AppTheme);
        assertEquals(context.getColor(R.color.colorPrimary),
                ColorResolver.getAttrColor(themed, com.google.android.material.R.attr.colorPrimary, 0));
    }

    @Test
    public void drawableLoadsAndDecodes() throws Exception {
        assertNotNull(DrawableLoader.getDrawable(context, R.drawable.ad_badge, null));
        ColorDrawable source = new ColorDrawable(Color.RED);
        // Decodes at 1x1 with empty Glide Options; the two assertions require a new drawable
        // object that keeps the source's red colour, not the source returned as it is.
        Resource<Drawable> resource = new DrawableResourceDecoder().decode(source, 1, 1, new Options());
        assertNotSame(source, resource.get());
        assertEquals(Color.RED, ((ColorDrawable) resource.get()).getColor());
    }

    @Test
    public void httpReadsHeaderBlock() throws Exception {
        // Header lines end in CRLF and an empty CRLF line ends the block, so a size of 2 shows
        // that the trailing body was not read as a header.
        Buffer source = new Buffer().writeUtf8("Content-Type: text/plain\r\nX-Count: 2\r\n\r\nbody");
        Headers headers = new HeaderReader(source).readHeaders();
        assertEquals("2", headers.get("X-Count"));
        assertEquals(2, headers.size());
    }

    @Test
    public void coroutineRunsWrappedBlock() {
        Object[] result = new Object[1];
        // Minimal completion that records whatever resumeWith receives, so the test can read the
        // block's result right after resuming.
        Continuation<Object> completion = new Continuation<Object>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object value) {
                result[0] = value;
            }
        };
        // Java form of a suspend block taking a receiver and a continuation; it returns its value
        // at once instead of the suspended marker, so the coroutine finishes in one step.
        Function2<Object, Object, Object> block = (receiver, continuation) -> "done:" + receiver;
        // Resuming with Unit runs the block with receiver "x", and its return value reaches the
        // completion as "done:x".
        SuspendUtilsKt.interceptContinuation(SuspendUtilsKt.wrapSuspendBlock(block, "x", completion))
                .resumeWith(Unit.INSTANCE);
        assertEquals("done:x", result[0]);
        // Checked by identity, so the marker must be the very enum constant.
        assertSame(SuspendState.COROUTINE_SUSPENDED, SuspendUtilsKt.getSuspendedMarker());
    }

    @Test
    public void analyticsTransformersAndProviders() throws Exception {
        GzipTransformer<byte[]> gzip = new GzipTransformer<>(new ByteArrayTransformer());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The gzip transformer wraps the byte-array one: write compresses into the stream, read
        // decompresses, and the round trip must return the original bytes.
        gzip.write(out, "payload".getBytes());
        assertArrayEquals("payload".getBytes(), gzip.read(new ByteArrayInputStream(out.toByteArray())));

        List<String> zones = new ArrayList<>();
        new TimeZoneProvider().subscribe(zones::add);
        context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        // The broadcast is delivered through the main looper, so idling it runs the provider's
        // receiver before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TimeZone.getDefault().getID(), zones.get(0));

        SessionController sessions = new SessionController();
        SessionPropertyProvider provider = new SessionPropertyProvider(sessions, new AppInfoStore());
        // The latch allows up to 5 seconds in case the change arrives on another thread; the
        // one-element array carries the value out of the lambda.
        CountDownLatch changed = new CountDownLatch(1);
        SessionChange[] change = new SessionChange[1];
        provider.subscribe(value -> {
            change[0] = value;
            changed.countDown();
        });
        sessions.notifyObservers(new SessionEvent(SessionEventType.SESSION_START));
        assertTrue(changed.await(5, TimeUnit.SECONDS));
        assertTrue(change[0].sessionStarted);
    }
}
