/*
 * Copies one named asset into a directory under the same relative name, replacing any existing
 * file. The asset stream is closed even when the copy fails.
 */
package com.telvinix;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class Utils {
	public static void unpackAssetsFile(String name, Context context, File dir) throws IOException {
		InputStream in = context.getAssets().open(name);
		try {
			Files.copy(in, new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			in.close();
		}
	}
}
