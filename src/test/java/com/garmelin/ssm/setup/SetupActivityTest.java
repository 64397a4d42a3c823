/*
 * Logs in as a guest to reach the settings screen and checks two of its rows. openSetup logs in
 * through StandIn and returns the preference ListView. tap clicks the row whose preference key
 * matches and follows the screen it starts, and touch builds an ACTION_UP event at a given x. The
 * about test rebuilds the expected build date from the app's own string resources in the default
 * locale's medium date format. The help tests check the PDF viewer's page counter in its title
 * before and after a tap near the page's right edge.
 */
package com.garmelin.ssm.setup;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garmelin.ssm21.AppHost;
import com.garmelin.ssm21.R;
import com.garmelin.ssm21.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        // Saved before each test, so the launcher leads to the login screen for this server.
        standIn.saveServer("guest", "guest1234");
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /** The guest has neither live nor search permission: the login leads to the setup screen. */
    private ListView openSetup() {
        Activity setup = standIn.logIn("guest", "guest1234");
        assertEquals(SetupActivity.class, setup.getClass());
        return (ListView) setup.findViewById(android.R.id.list);
    }

    /** The user taps the settings row with this key. */
    private Activity tap(ListView list, String key) {
        // Every row whose key matches is clicked. The follow after the loop returns whatever
        // screen is on top, even when no key matched.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        return standIn.host.follow(1, 1000);
    }

    private static MotionEvent touch(float x) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, y is fixed at 10 and the meta state is 0, so only
        // x varies.
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0);
    }

    private static int number(Activity a, int id) {
        // The build parts are string resources that must parse as integers, or
        // NumberFormatException fails the test.
        return Integer.parseInt(a.getString(id));
    }

    @Test
    public void aboutShowsVersionAndBuildDateAndClosesOnTouch() {
        ListView list = openSetup();
        Activity about = tap(list, "about");
        assertEquals(AboutActivity.class, about.getClass());
        assertEquals("Version : 2.10.8", ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());
        String built = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new GregorianCalendar(
                number(about, R.string.Build_year), number(about, R.string.Build_month) - 1,
                number(about, R.string.Build_day)).getTime());
        assertEquals("Created Date : " + built, ((TextView) about.findViewById(R.id.tvCreateDate)).getText().toString());
        // One ACTION_UP with no down before it closes the about screen, and follow then returns
        // SetupActivity.
        about.dispatchTouchEvent(touch(10));
        assertEquals(SetupActivity.class, standIn.host.follow(1, 500).getClass());
    }

    /** The help opens the guide for the locale; a tap on its right half turns to the next page. */
    private void help(String guide) {
        Activity pdf = tap(openSetup(), "help");
        assertEquals(PdfViewerActivity.class, pdf.getClass());
        assertEquals(guide + " 1 / 4", pdf.getTitle().toString());
        View page = pdf.findViewById(R.id.pdfView);
        // The x of width minus 1 is the last pixel column, which is on the right half for any
        // laid-out width above 1.
        page.dispatchTouchEvent(touch(page.getWidth() - 1));
        assertEquals(guide + " 2 / 4", pdf.getTitle().toString());
    }

    @Test
    public void helpShowsTheEnglishGuideAndTurnsItsPages() {
        help("SSM_mobile_Android_ENGLISH_v2_1_0304.pdf");
    }

    @Test
    public void helpShowsTheKoreanGuideInKorean() {
        // The default locale is saved and restored in finally, so later tests in the same JVM do
        // not run in Korean.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.KOREA);
        try {
            help("SSM_mobile_Android_KOREAN_v2_1_0304.pdf");
        } finally {
            Locale.setDefault(before);
        }
    }
}
