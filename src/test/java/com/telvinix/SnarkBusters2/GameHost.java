package com.telvinix.SnarkBusters2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import host.ResourceServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The host's part: settings, free space, the resource server, the main looper. */
final class GameHost {
	static File filesDir() {
		return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
	}

	/** Mounts the storage and writes game.xml with these settings and the .loadmain marker, so that the launcher parses it as is. */
	static void settings(String attributes) throws IOException {
		File dir = filesDir();
		Files.write(new File(dir, "game.xml").toPath(), ("<settings " + attributes + " />").getBytes());
		new File(dir, ".loadmain").createNewFile();
		ShadowStatFs.registerStats(dir, 1 << 20, 1 << 20, 1 << 20);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Serves resources.zip holding data/level1.bin, one megabyte. */
	static ResourceServer serveResources() throws IOException {
		File folder = Files.createTempDirectory("served").toFile();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "resources.zip")));
		zip.setLevel(0);
		zip.putNextEntry(new ZipEntry("data/level1.bin"));
		zip.write(new byte[1 << 20]);
		zip.close();
		return new ResourceServer(folder);
	}

	/** The engine's surface, once the engine has started. */
	static SurfaceView engine(Activity activity) {
		View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return view instanceof SurfaceView ? (SurfaceView) view : null;
	}

	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}
}
