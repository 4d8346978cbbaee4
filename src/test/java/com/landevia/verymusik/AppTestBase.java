package com.landevia.verymusik;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.parse.ParseTestHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Each test starts as the app does: the stand-ins up, Parse initialised, the library unscanned. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Context app;

	@Before
	public void startApp() throws IOException {
		// start returns at once after its first call, so the servers stay up across all tests in
		// the JVM.
		StandInServer.start();
		app = RuntimeEnvironment.getApplication();
		// Each test writes its own folders, so the list must be rebuilt from the files dir, not
		// reused.
		VmusManager.needReloadMusicList = true;
	}

	@After
	public void resetParse() {
		// Parse may be initialised only once per JVM; this lets the next test's Application
		// initialise it again.
		ParseTestHelper.reset();
	}

	/** Runs the main looper until the condition holds, for up to five seconds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds of about 10 ms make the five seconds; a condition that never holds fails the
		// assert below.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Writes a score in the stand-in engine's format under the app's files dir. */
	File writeScore(String folder, String name, String notes) throws IOException {
		File dir = new File(app.getFilesDir(), folder);
		dir.mkdirs();
		File file = new File(dir, name);
		try (FileWriter out = new FileWriter(file)) {
			out.write(notes);
		}
		return file;
	}

	/** Clicks a list row and returns the activity that the click started. */
	static Intent click(android.app.Activity activity, ListView list, int position) {
		// No row view is passed, and the position doubles as the id, as ArrayAdapter ids are
		// positions.
		list.performItemClick(null, position, position);
		// null if the click started no activity.
		return shadowOf(activity).getNextStartedActivity();
	}
}
