/*
 * Starts the application under Robolectric and checks three things: the running application is
 * TheApp, TheApp.randomToken is not empty after start, and a permission stored through
 * DbFacade.updatePermission is then reported granted by isPermissionGranted.
 */
package com.garmelin.ssm21;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.db.DbFacade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TheAppTest {
    @Test
    public void startsWithNativeLibraryAndDatabase() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TheApp);
        // the key for stored credentials comes from the native library
        assertFalse(TheApp.randomToken.isEmpty());
        // onCreate opened the database: the permissions table takes and gives back a value
        assertTrue(DbFacade.updatePermission("writeexternal", true));
        assertTrue(DbFacade.isPermissionGranted("writeexternal"));
    }
}
