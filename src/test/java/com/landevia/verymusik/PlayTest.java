/*
 * Plays scores in MusicViewerActivity with a recording synth, checking the notes sent, the
 * play/pause title, the cursor scripts and the page turn, the tempo dialog and track muting. Each
 * score line is start tick, pitch, length in ticks and track. open writes the score, puts the
 * synth in place between create and start, and returns once page 1 is loaded. Tests then drive the
 * menu and poll with waitFor.
 */
package com.landevia.verymusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlayTest extends AppTestBase {
	/** The synth, with each message that reaches it noted as "status pitch". */
	static class RecordingDriver extends MidiDriver {
		/**
		 * Each entry is the status byte as 0 to 255, then the pitch. So "144 60" is a MIDI note-on
		 * (0x90) of pitch 60 and "128 60" its note-off (0x80).
		 */
		final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

		@Override
		public boolean write(byte[] msg) {
			// & 0xFF undoes Java's signed byte. 0x90 would otherwise read as -112.
			sent.add((msg[0] & 0xFF) + " " + msg[1]);
			// The message still goes on to the driver, so recording changes nothing else.
			return super.write(msg);
		}
	}

	RecordingDriver synth = new RecordingDriver();

	/** Opens a score of one's own in the viewer, with the synth recorded. */
	ActivityController<MusicViewerActivity> open(String notes) throws Exception {
		File score = writeScore("Mine", "Song.vmus", notes);
		Intent intent = new Intent(app, MusicViewerActivity.class).putExtra("folder", score.getParent()).putExtra("file", "Song.vmus");
		ActivityController<MusicViewerActivity> viewer = Robolectric.buildActivity(MusicViewerActivity.class, intent).create();
		// Set after create and before start, so the recording synth is in place before anything
		// can play.
		viewer.get().midi = synth;
		viewer.start().postCreate(null).resume().visible();
		// Waits for page 1, so later menu actions act on a loaded score.
		waitFor(() -> shadowOf(page(viewer)).getLastLoadData() != null);
		return viewer;
	}

	/** The action bar's menu, as the framework makes and prepares it. */
	static Menu menu(MusicViewerActivity viewer) {
		Menu menu = new RoboMenu(viewer);
		viewer.onCreateOptionsMenu(menu);
		viewer.onPrepareOptionsMenu(menu);
		return menu;
	}

	static void select(MusicViewerActivity viewer, Menu menu, int id) {
		viewer.onOptionsItemSelected(menu.findItem(id));
	}

	static WebView page(ActivityController<MusicViewerActivity> viewer) {
		return (WebView) viewer.get().findViewById(R.id.webView);
	}

	static boolean stopped(ActivityController<MusicViewerActivity> viewer) {
		return viewer.get()._midi_play_status == viewer.get().MS_STOPPED;
	}

	@Test
	public void playSendsTheNotesMovesTheCursorsAndTurnsThePage() throws Exception {
		StringBuilder notes = new StringBuilder();
		// 31 notes a beat (60 ticks) apart, with pitches cycling 60 to 71. The last, i=30, has
		// pitch 60+30%12 = 66 and is the one that starts page 2.
		for (int i = 0; i < 31; i++)
			notes.append(i * 60).append(' ').append(60 + i % 12).append(" 60 1\n");
		ActivityController<MusicViewerActivity> viewer = open(notes.toString());
		String first = shadowOf(page(viewer)).getLastLoadData().data;

		Menu menu = menu(viewer.get());
		select(viewer.get(), menu, R.id.action_play);
		// While playing, the play item's title is the pause label (暂停).
		assertEquals("暂停", menu.findItem(R.id.action_play).getTitle());
		waitFor(() -> shadowOf(page(viewer)).getLastLoadedUrl() != null);
		// Cursor moves arrive as JavaScript loaded into the page, addressing the element cursor0.
		assertTrue(shadowOf(page(viewer)).getLastLoadedUrl().contains("getElementById('cursor0')"));
		waitFor(() -> stopped(viewer));
		assertTrue(synth.sent.containsAll(List.of("144 60", "128 60", "144 71", "144 66", "128 66")));
		// The last note starts page 2, in its first column.
		assertTrue(shadowOf(page(viewer)).getLastLoadedUrl().contains("getElementById('cursor0');\nelem.setAttributeNS (null, 'x','25')"));
		// Page 2 replaced page 1's data.
		assertNotEquals(first, shadowOf(page(viewer)).getLastLoadData().data);
		viewer.pause().stop().destroy();
	}

	@Test
	public void playPausesResumesAndStopsOnLeaving() throws Exception {
		StringBuilder notes = new StringBuilder();
		// 40 notes 120 ticks apart give 80 messages at most, one on and one off each. So left < 80
		// below shows that playback stopped early.
		for (int i = 0; i < 40; i++)
			notes.append(i * 120).append(" 60 120 1\n");
		ActivityController<MusicViewerActivity> viewer = open(notes.toString());
		Menu menu = menu(viewer.get());
		select(viewer.get(), menu, R.id.action_play);
		waitFor(() -> synth.sent.size() > 2);

		select(viewer.get(), menu, R.id.action_play);
		assertEquals("播放", menu.findItem(R.id.action_play).getTitle());
		// Gives any message already under way at the pause 300 ms to arrive before the count is
		// frozen.
		Thread.sleep(300);
		int held = synth.sent.size();
		Thread.sleep(400);
		assertEquals(held, synth.sent.size());

		select(viewer.get(), menu, R.id.action_play);
		assertEquals("暂停", menu.findItem(R.id.action_play).getTitle());
		waitFor(() -> synth.sent.size() > held + 2);
		// Pausing the activity, not the music, must end playback.
		viewer.pause();
		waitFor(() -> stopped(viewer));
		int left = synth.sent.size();
		Thread.sleep(400);
		assertEquals(left, synth.sent.size());
		assertTrue(left < 80);
		viewer.stop().destroy();
	}

	@Test
	public void theTempoDialogSetsThePlaybackTempo() throws Exception {
		ActivityController<MusicViewerActivity> viewer = open("0 60 1920 1\n");
		shadowOf(viewer.get()).clickMenuItem(R.id.action_tempo);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		SeekBar bar = (SeekBar) dialog.findViewById(R.id.seekBar);
		// Progress is the tempo less 20. 100 stands for the starting tempo 120, and 300 stands for
		// 320, as the label shows.
		assertEquals(100, bar.getProgress());
		bar.setProgress(300);
		// setProgress does not call onStopTrackingTouch, so the test calls it as a finished drag
		// would.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals("  320", ((TextView) dialog.findViewById(R.id.curValue)).getText().toString());

		// 1920 ticks last 2 s at the first tempo of 120, and 0.75 s at 320.
		long start = System.currentTimeMillis();
		shadowOf(viewer.get()).clickMenuItem(R.id.action_play);
		waitFor(() -> synth.sent.contains("128 60"));
		// 1500 ms lies between the 750 ms expected at 320 and the 2000 ms at 120, with room for
		// delays.
		assertTrue(System.currentTimeMillis() - start < 1500);
		viewer.pause().stop().destroy();
	}

	@Test
	public void anUntickedTrackSendsNoneOfItsNotes() throws Exception {
		// Track 1 holds pitches 60 and 62, and track 2 holds 48. Row 0 of the track dialog is
		// track 1, as tracks[0] shows.
		ActivityController<MusicViewerActivity> viewer = open("0 60 120 1\n0 48 120 2\n120 62 120 1\n");
		shadowOf(viewer.get()).clickMenuItem(R.id.action_track);
		ListView tracks = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Lets the dialog's list lay out its rows, so getChildAt(0) is a real row.
		shadowOf(Looper.getMainLooper()).idle();
		tracks.performItemClick(tracks.getChildAt(0), 0, 0);
		assertFalse(viewer.get().tracks[0]);

		shadowOf(viewer.get()).clickMenuItem(R.id.action_play);
		waitFor(() -> stopped(viewer));
		assertTrue(synth.sent.contains("144 48"));
		assertFalse(synth.sent.contains("144 60"));
		assertFalse(synth.sent.contains("144 62"));
		viewer.pause().stop().destroy();
	}
}
