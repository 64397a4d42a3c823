/*
 * Plays the first hour of cam-1's recording from today's timeline, then works the player's
 * controls in order. These are pause and play, the speed list, seeking, flipping, and switching to
 * the low stream, which reopens the player at the same position. The run ends with playing past
 * the end of the window. Progress is read from the play-time text as seconds since the window's
 * 00:00:00 start, and AppHost.settle lets real time pass. The bounds are kept loose so that timing
 * jitter does not fail the test.
 */
package com.garmelin.ssm.search;

import static com.garmelin.ssm.search.SearchSteps.text;
import static com.garmelin.ssm.search.SearchSteps.todaysTimeline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import c.c.a.a.stream.StreamUrl;

import com.garmelin.ssm21.AppHost;
import com.garmelin.ssm21.R;
import com.garmelin.ssm21.StandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final StandIn standIn;

    public PlaybackTest() throws Exception {
        standIn = new StandIn();
    }

    @After
    public void stop() {
        standIn.stop();
    }

    /** Seconds into the window the play time shows (the window starts at 00:00:00). */
    private static int shown(Activity player) {
        // Expects three colon-separated fields: "00:30:05" gives 0*3600 + 30*60 + 5 = 1805.
        String[] hms = text(player, R.id.PlayTime_TextView).split(":");
        return Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Integer.parseInt(hms[2]);
    }

    /**
     * Wraps setProgress in the activity's start-tracking and stop-tracking handlers, so the seek
     * takes the same path as a drag on the bar.
     */
    private static void seek(Activity player, int seconds) {
        SeekBar bar = player.findViewById(R.id.Time_SeekBar);
        ((SearchSinglePlayerActivity) player).onStartTrackingTouch(bar);
        bar.setProgress(seconds);
        ((SearchSinglePlayerActivity) player).onStopTrackingTouch(bar);
    }

    /** Speeds from the recorder, play, pause, speed, seek, flip, the low stream and the end of the window. */
    @Test
    public void playerPlaysPausesSpeedsSeeksFlipsAndEnds() {
        // cam-1 today 00:00-06:00: the window is 00:00 to 01:00
        todaysTimeline(standIn, "Lobby", "Lobby Entrance").findViewById(R.id.Play_Button).performClick();
        Activity player = standIn.host.follow(1, 2000);
        assertEquals(SearchSinglePlayerActivity.class, player.getClass());
        ListView speeds = player.findViewById(R.id.Speed_Change_ListView);
        // The recorder offers four speeds, and row 3 is used below as x8.
        assertEquals(4, speeds.getAdapter().getCount());
        AppHost.settle(1500);
        int playing = shown(player);
        // After 1.5 s of play, the shown time must be between 1 and 9 seconds.
        assertTrue("playing " + playing, playing >= 1 && playing < 10);

        player.findViewById(R.id.Pause_Button).performClick();
        AppHost.settle(500);
        int paused = shown(player);
        AppHost.settle(1000);
        // While paused, the time must stay unchanged across one more second.
        assertEquals(paused, shown(player));
        assertEquals(View.VISIBLE, player.findViewById(R.id.Play_Button).getVisibility());
        player.findViewById(R.id.Play_Button).performClick();
        AppHost.settle(1500);
        assertTrue(shown(player) > paused);

        player.findViewById(R.id.FF_Button).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.Speed_Change_RelativeLayout).getVisibility());
        speeds.performItemClick(null, 3, 3);
        AppHost.settle(500);
        assertEquals("x8", text(player, R.id.Speed_TextView));
        int fast = shown(player);
        AppHost.settle(1000);
        // At x8, one second must move the time on by at least 6 seconds, leaving slack under the
        // nominal 8.
        assertTrue(shown(player) - fast >= 6);

        // 1800 seconds is the window's half-hour point; after one second of play the time must be
        // within 10 seconds of it.
        seek(player, 1800);
        player.findViewById(R.id.Play_Button).performClick();
        AppHost.settle(1000);
        assertTrue(shown(player) >= 1800 && shown(player) < 1810);

        // The channel list is taken by reflection before the flip, and the flip must set mirrored
        // on its first entry.
        ArrayList<?> meshes = ReflectionHelpers.getField(player.findViewById(R.id.SearchGLStreamView), "channels");
        player.findViewById(R.id.Flip_Button).performClick();
        assertTrue((Boolean) ReflectionHelpers.getField(meshes.get(0), "mirrored"));

        // the low recording stream: the player comes back on it at the same place
        player.findViewById(R.id.Transcode_Button).performClick();
        // The low stream opens as a new player activity with the same title, and "L" is passed in
        // the MultiRecord extra.
        Activity low = standIn.host.follow(2, 2000);
        assertNotEquals(player, low);
        assertEquals("L", low.getIntent().getStringExtra("MultiRecord"));
        assertEquals(text(player, R.id.Title_TextView), text(low, R.id.Title_TextView));
        ArrayList<StreamUrl> streams = ReflectionHelpers.getField(low.findViewById(R.id.SearchGLStreamView), "streamSettings");
        assertTrue(streams.get(0).getUrl(), streams.get(0).getUrl().contains("/cam-1/3/playback?limitResolution=2097152&quality=L"));
        // 15 seconds of slack are allowed, since the reopen itself takes time.
        assertTrue(shown(low) >= 1800 && shown(low) < 1815);

        // 3597 is three seconds before the 3600-second end, so 4.5 s of play runs past it. The
        // End_Playback toast appears, the play button comes back, and the seek bar is disabled.
        seek(low, 3597);
        low.findViewById(R.id.Play_Button).performClick();
        AppHost.settle(4500);
        assertEquals(low.getString(R.string.End_Playback), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, low.findViewById(R.id.Play_Button).getVisibility());
        assertFalse(low.findViewById(R.id.Time_SeekBar).isEnabled());
    }
}
