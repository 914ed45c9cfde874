/*
 * Robolectric tests that play the two number-memory game screens by tapping start and typing
 * answers, then check the progress text, the wrong-answer mark, point totals and the "fei"
 * requests that server() records. The answer helper reads the shown number, advances the main
 * looper past its display time and types either that number or a changed copy. awaitFei then idles
 * until server() holds a "fei" request other than the one captured before the answer. So each
 * round captures lastRequest("fei") first and calls settle() afterwards, which lets the next
 * number come up before the next answer.
 */
package com.quavifen.view.activity;

import static com.quavifen.view.activity.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.yiqing.spacetreasure.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;

import app.reward.AppPrefs;
import app.reward.AppState;
import app.reward.UserRewards;

@RunWith(RobolectricTestRunner.class)
public class NumberGamesTest {

    // Taps start (or waits for the next number), lets the number show for its time, then types.
    private static String answer(Activity game, boolean right) throws Exception {
        // The number is read before the looper advances, because afterwards the view is invisible,
        // as the assertion below checks.
        String shown = text(game, R.id.nubmerTextView);
        // 3000 ms of simulated main-looper time is taken to cover the number's display time; if
        // the number were still shown, the visibility assertion on the next line would fail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.INVISIBLE, game.findViewById(R.id.nubmerTextView).getVisibility());
        // A wrong answer replaces every occurrence of the first digit with '1', or with '2' when
        // that digit is already '1', so the typed text always differs from the shown one: "1312"
        // becomes "2322", and "5305" becomes "1301".
        String typed = right ? shown : shown.replace(shown.charAt(0), shown.charAt(0) == '1' ? '2' : '1');
        ((EditText) game.findViewById(R.id.inputNumberEditText)).setText(typed);
        return shown;
    }

    /**
     * A new request is detected by reference: lastRequest must return a map object other than the
     * one captured, so even a request with identical fields counts. An exception from server()
     * counts as not yet.
     */
    private static Map<String, String> awaitFei(Map<String, String> before) throws Exception {
        idleUntil(() -> { try { return server().lastRequest("fei") != before; } catch (Exception e) { return false; } });
        return server().lastRequest("fei");
    }

    @Test
    public void speedNumberRightAnswersCountAndReportWrongOnesShowTheMark() throws Exception {
        login();
        UserRewards user = AppState.getInstance().getUser();
        SpeedNumberActivity game = start(SpeedNumberActivity.class);
        int total = AppState.getInstance().getConfig().getTotalTimes();
        int points = user.getPoints();
        tap(game.findViewById(R.id.startButton));
        // The first number shown after start has exactly the configured number length.
        assertEquals(AppState.getInstance().getConfig().getNumberLength(), text(game, R.id.nubmerTextView).length());

        answer(game, false);
        // In the speed game a wrong answer shows the incorrect mark but leaves progress at 0, so
        // only right answers count toward the total.
        assertEquals(View.VISIBLE, game.findViewById(R.id.incorrectImageView).getVisibility());
        assertEquals("0/" + total, text(game, R.id.progressTextView));
        settle();

        // Each right answer i moves progress to i/total and sends a "fei" request whose action is
        // speed_number; with a total of 10, the loop ends at "10/10".
        for (int i = 1; i <= total; i++) {
            Map<String, String> before = server().lastRequest("fei");
            answer(game, true);
            assertEquals(i + "/" + total, text(game, R.id.progressTextView));
            assertEquals("speed_number", awaitFei(before).get("action"));
            settle();
        }
        // Points grow by total times the speed points: a total of 10 at 5 points each adds 50, and
        // the earlier wrong answer adds nothing. The end text shows the same product.
        assertEquals(points + total * AppState.getInstance().getConfig().getSpeedPoints(), user.getPoints());
        assertTrue(user.isSpeedNumberReached());
        assertEquals(game.getString(R.string.speed_number_screen_end_info,
                String.valueOf(AppState.getInstance().getConfig().getSpeedPoints() * total)), text(game, R.id.introTextView));
    }

    @Test
    public void numberGameOpensFromGetMoreClicksAndEveryAnswerCounts() throws Exception {
        MainActivity main = openMain(true);
        main.findViewById(R.id.getMoreClicksButton).performClick();
        Intent intent = nextStarted();
        assertEquals(NumberActivity.class.getName(), intent.getComponent().getClassName());
        NumberActivity game = start(NumberActivity.class, intent);
        UserRewards user = AppState.getInstance().getUser();
        int points = user.getPoints();
        tap(game.findViewById(R.id.startButton));

        Map<String, String> before = server().lastRequest("fei");
        answer(game, false);
        // In this game a wrong answer still advances progress, from 0 to "1/10", and is reported
        // with points "0".
        assertEquals("1/10", text(game, R.id.progressTextView));
        assertEquals(View.VISIBLE, game.findViewById(R.id.incorrectImageView).getVisibility());
        assertEquals("0", awaitFei(before).get("points"));
        settle();

        before = server().lastRequest("fei");
        answer(game, true);
        assertEquals("2/10", text(game, R.id.progressTextView));
        Map<String, String> fei = awaitFei(before);
        assertEquals("number", fei.get("action"));
        int got = Integer.parseInt(fei.get("points"));
        // The reported reward lies in [5, 20), and the user's local points rise by exactly that
        // amount.
        assertTrue(got >= 5 && got < 20);
        assertEquals(points + got, user.getPoints());
    }

    @Test
    public void everyAdTimesTheContinueScreenShowsTheNumberAdThenResumes() throws Exception {
        openMain(true);
        UserRewards user = AppState.getInstance().getUser();
        // Four increments before the screen opens make the next answer the fifth, the one at which
        // the test expects the continue screen.
        for (int i = 0; i < 4; i++) {
            user.incrementNumberTimes();
        }
        NumberActivity game = start(NumberActivity.class);
        tap(game.findViewById(R.id.startButton));
        answer(game, true);
        settle();
        assertEquals(View.VISIBLE, game.findViewById(R.id.continueButton).getVisibility());
        // While the screen waits for continue, the number view shows five asterisks instead of
        // digits.
        assertEquals("*****", text(game, R.id.nubmerTextView));

        tap(game.findViewById(R.id.continueButton));
        // After continue, the test waits until AppPrefs records the number ad as shown; the two
        // settle calls then let the game resume and show a new four-digit number.
        idleUntil(AppPrefs::isNumberAdShowed);
        settle();
        settle();
        assertEquals(View.INVISIBLE, game.findViewById(R.id.continueButton).getVisibility());
        assertEquals(4, text(game, R.id.nubmerTextView).length());
    }

    @Test
    public void numberGameEndsAtTotalTimes() throws Exception {
        login();
        UserRewards user = AppState.getInstance().getUser();
        // Nine increments make the next answer the tenth, so even a wrong one ends the game at
        // "10/10", shows the end text and hides start.
        for (int i = 0; i < 9; i++) {
            user.incrementNumberTimes();
        }
        NumberActivity game = start(NumberActivity.class);
        tap(game.findViewById(R.id.startButton));
        answer(game, false);
        settle();
        assertEquals("10/10", text(game, R.id.progressTextView));
        assertEquals(game.getString(R.string.number_screen_end_info), text(game, R.id.introTextView));
        assertEquals(View.INVISIBLE, game.findViewById(R.id.startButton).getVisibility());
    }
}
