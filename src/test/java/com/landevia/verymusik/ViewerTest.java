/*
 * Opens scores in MusicViewerActivity as the app does, through a folder's detail list. The tests
 * check the first page, page turns by fling and their slide, a recreation that keeps the pages,
 * and the toast for a missing file. open clicks a row of ItemDetailFragment's list, builds the
 * viewer from the started intent and returns once page 1's data is in the WebView. Tests scan the
 * library with VmusManager.getMusicList before opening.
 */
package com.landevia.verymusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class ViewerTest extends AppTestBase {
	/** Opens a piece from its folder's list, as a user would, and waits for page 1. */
	static ActivityController<MusicViewerActivity> open(String folder, int position) throws InterruptedException {
		Intent intent = new Intent().putExtra(ItemDetailFragment.ARG_ITEM_ID, folder);
		// The folder path is the detail screen's argument, as the launcher passes it.
		ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
		ItemDetailFragment fragment = (ItemDetailFragment) detail.getFragmentManager().findFragmentById(android.R.id.content);
		Intent piece = click(detail, fragment.getListView(), position);
		ActivityController<MusicViewerActivity> viewer = Robolectric.buildActivity(MusicViewerActivity.class, piece).setup();
		WebView page = (WebView) viewer.get().findViewById(R.id.webView);
		waitFor(() -> shadowOf(page).getLastLoadData() != null);
		return viewer;
	}

	static String shown(MusicViewerActivity viewer, int id) {
		// The HTML last handed to loadData on that WebView.
		return shadowOf((WebView) viewer.findViewById(id)).getLastLoadData().data;
	}

	@Test
	public void aBundledPieceOpensOnItsFirstPage() throws Exception {
		VmusManager.getMusicList(app);
		ActivityController<MusicViewerActivity> viewer = open("Basic musics", 0);
		// The title is the file name, extension included.
		assertEquals("Beyer 01-02.vmus", viewer.get().getTitle());
		// The page is SVG, with note heads drawn as ellipses.
		assertTrue(shown(viewer.get(), R.id.webView).contains("<ellipse"));
		viewer.pause().stop().destroy();
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void aLongPieceUnderTheFilesDirTurnsPagesWithFlings() throws Exception {
		StringBuilder notes = new StringBuilder();
		// 40 notes of 240 ticks end to end, enough for more than one page.
		for (int i = 0; i < 40; i++)
			notes.append(i * 240).append(" 60 240 1\n");
		File score = writeScore("Mine", "Long.vmus", notes.toString());
		VmusManager.getMusicList(app);
		ActivityController<MusicViewerActivity> viewer = open(score.getParent(), 0);
		String first = shown(viewer.get(), R.id.webView);

		// A right-to-left fling, from 300 to 50, brings the next page into the second WebView.
		fling(viewer.get(), 300, 50);
		String second = shown(viewer.get(), R.id.webView2);
		assertTrue(second.contains("<ellipse"));
		assertNotEquals(first, second);
		// The page that was shown slides a whole screen width (640 px at xhdpi) to the left.
		Animation slide = viewer.get().findViewById(R.id.webView).getAnimation();
		Transformation end = new Transformation();
		slide.initialize(0, 0, 0, 0);
		slide.setStartTime(0);
		// Time 1000 is past the slide's end, so the matrix holds the final offset.
		slide.getTransformation(1000, end);
		float[] matrix = new float[9];
		end.getMatrix().getValues(matrix);
		// MTRANS_X is the x translation. The 640 px width at xhdpi gives -640.
		assertEquals(-640, matrix[Matrix.MTRANS_X], 0.5);

		// The opposite fling puts page 1 back in the first WebView.
		fling(viewer.get(), 50, 300);
		assertEquals(first, shown(viewer.get(), R.id.webView));
		viewer.pause().stop().destroy();
	}

	@Test
	public void aRecreatedViewerKeepsTheLoadedPages() throws Exception {
		File score = writeScore("Mine", "Short.vmus", "0 60 240 1\n");
		VmusManager.getMusicList(app);
		ActivityController<MusicViewerActivity> viewer = open(score.getParent(), 0);
		String first = shown(viewer.get(), R.id.webView);
		// With the file gone, the same page after recreation must come from saved state, not from
		// the file.
		score.delete();
		viewer.recreate();
		waitFor(() -> shadowOf((WebView) viewer.get().findViewById(R.id.webView)).getLastLoadData() != null);
		assertEquals(first, shown(viewer.get(), R.id.webView));
		viewer.pause().stop().destroy();
	}

	@Test
	public void aFileThatCantBeOpenedShowsTheToast() throws Exception {
		// No Gone.vmus exists in the bundled folder, so the toast reads "无法打开" (cannot open) plus
		// the name.
		Intent intent = new Intent(app, MusicViewerActivity.class).putExtra("folder", "Basic musics").putExtra("file", "Gone.vmus");
		ActivityController<MusicViewerActivity> viewer = Robolectric.buildActivity(MusicViewerActivity.class, intent).setup();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("无法打开Gone.vmus", ShadowToast.getTextOfLatestToast());
		viewer.pause().stop().destroy();
	}

	/** A quick horizontal swipe from one x to another. */
	static void fling(MusicViewerActivity viewer, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		// Two moves at one third and two thirds of the way, 10 ms apart, give the gesture detector
		// a speed: 250 px in 30 ms for the 300 to 50 fling.
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX * 2 + toX) / 3, 200, 0));
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX * 2) / 3, 200, 0));
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, toX, 200, 0));
	}
}
