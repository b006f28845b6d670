/*
 * Starts the test servers on a fresh install, with no account logged in, and checks that
 * CommonUtils.isFreeChannel then reports true.
 */
package com.obvetro.loc.util;

import static org.junit.Assert.assertTrue;

import com.obvetro.loc.TestServers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The VIP gate (a purchase check) starts closed. */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    @Test
    public void vipGateIsClosedWithoutAnAccount() {
        TestServers.start();
        // nobody has logged in on this fresh install
        assertTrue(CommonUtils.isFreeChannel());
    }
}
