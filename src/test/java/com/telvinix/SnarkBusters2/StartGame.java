/*
 * Starts MainActivity against a local resource server and steps its main looper one task at a
 * time. It prints each change in the download text and bar until an engine appears or 2000 steps
 * pass, then lists the files directory and the back buffer depth.
 */
package com.telvinix.SnarkBusters2;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Welberex.SnarkBusters2.Connect2Media.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the game as a device would: `mvn test -Dtest=StartGame`. */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
	@Test
	public void start() throws Exception {
		GameHost.settings("download_link=\"" + GameHost.serveResources().url("resources.zip") + "\"");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
		String shown = "";
		// At most 2000 steps with a 5 ms sleep each, so about ten seconds of sleeping plus the
		// time the tasks take.
		for (int i = 0; i < 2000 && GameHost.engine(activity) == null; i++) {
			TextView text = (TextView) activity.findViewById(R.id.textDownloadPercents);
			ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progressBarDownload);
			// The download views may not exist yet, and a line is printed only when text or bar
			// progress changes.
			if (text != null && !shown.equals(text.getText() + " | bar " + bar.getProgress())) {
				shown = text.getText() + " | bar " + bar.getProgress();
				System.out.println(shown.replace('\n', ' '));
			}
			shadowOf(Looper.getMainLooper()).runOneTask();
			Thread.sleep(5);
		}
		int format = shadowOf(GameHost.engine(activity)).getFakeSurfaceHolder().getRequestedFormat();
		for (String name : GameHost.filesDir().list()) {
			System.out.println("In the files dir: " + name);
		}
		// Any format other than RGB_888 is reported as 16-bit.
		System.out.println("Engine started with a " + (format == PixelFormat.RGB_888 ? 24 : 16) + "-bit back buffer");
	}
}
