/*
 * Checks that AntiEmulator, with its telephony check turned off, reports true for a build whose
 * fingerprint the test sets.
 */
package com.quavifen.misc.antiemulator;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AntiEmulatorTest {

    @Test
    public void emulatorBuildIsReportedAsEmulator() throws Exception {
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:user/release-keys");
        // A capacity-one queue receives the callback result, from whatever thread detect uses;
        // poll waits up to 5 s for it.
        BlockingQueue<Boolean> result = new ArrayBlockingQueue<>(1);
        // Turning the telephony check off leaves the result to the other checks, including the
        // build fingerprint.
        AntiEmulator.with(RuntimeEnvironment.getApplication()).setCheckTelephony(false).detect(result::add);
        assertTrue(result.poll(5, TimeUnit.SECONDS));
    }
}
