/*
 * Runs itself through JUnitCore from main so the Robolectric runner sets up the app, prints each
 * failure trace and exits with 0 on success or 1 otherwise. The test starts a StandIn that saves
 * screens to target/screens and prints the server's ports. It then follows up to ten screens with
 * a 4000 ms quiet window, prints the activity left on top and stops.
 */
package com.garmelin.ssm21;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The README's start command: starts the stand-in server, then runs the app under Robolectric
 * from its launcher, following the screens it opens, printing each and saving a PNG of it under
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        StandIn standIn = new StandIn(new File("target/screens"));
        System.out.println("[host] stand-in server on " + standIn.server.host() + ": http "
                + standIn.server.port() + ", https " + standIn.server.sslPort() + ", ddns "
                + standIn.server.ddnsPort());
        standIn.host.launch();
        standIn.host.follow(10, 4000);
        System.out.println("[host] the app waits on " + standIn.host.current().getClass().getName());
        standIn.stop();
    }
}
