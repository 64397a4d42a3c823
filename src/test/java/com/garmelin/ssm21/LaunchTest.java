/*
 * Launches the app with an empty database and no screens folder, follows up to five screens and
 * checks that it ends on the add-server screen. It also checks that the storage permission answer
 * was stored in DbFacade.
 */
package com.garmelin.ssm21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.db.DbFacade;

import com.garmelin.ssm.server.ServerAddActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherAsksPermissionThenAddsAServerWhenNoneIsSaved() {
        AppHost host = new AppHost(null);
        host.launch();
        host.follow(5, 3000);
        assertEquals(ServerAddActivity.class, host.current().getClass());
        // the answer to the storage permission was recorded
        assertTrue(DbFacade.isPermissionGranted("writeexternal"));
    }
}
