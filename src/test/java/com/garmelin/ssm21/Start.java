package com.garmelin.ssm21;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The README's start command: runs the app under Robolectric from its launcher, following the
 * screens it opens, printing each and saving a PNG of it under target/screens/.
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
    public void run() {
        AppHost host = new AppHost(new File("target/screens"));
        host.launch();
        host.follow(10, 4000);
        System.out.println("[host] the app waits on " + host.current().getClass().getName());
    }
}
