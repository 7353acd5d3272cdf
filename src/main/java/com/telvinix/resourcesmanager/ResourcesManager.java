/*
 * Makes sure a downloadable resource pack is present before the game starts, with all state in
 * static fields set by init. checkResources reports success at once when no URL is set or the
 * version file already matches. Otherwise it checks external storage, may ask for Wi-Fi, and
 * downloads the zip on a worker thread with on-screen progress. The zip is then unpacked into the
 * target folder, and the version file is written last. Errors show dialogs offering retry or exit;
 * the callback hears the final outcome.
 */
package com.telvinix.resourcesmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Welberex.SnarkBusters2.Connect2Media.R;
import com.telvinix.diag.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ResourcesManager {
	public interface ResourceManagerCallback {
		void downloadSucessfull();

		void downloadFailed();
	}

	private static final String TAG = "ResourcesManager";
	/**
	 * Request code for recognising the return from the Wi-Fi settings screen.
	 */
	private static final int WIFI_SETTINGS_REQUEST = 7301;
	/**
	 * A float, so byte counts divide into fractional megabytes for the progress text.
	 */
	private static final float MEGABYTE = 1024 * 1024;

	private static String sUrl;
	private static String sPath;
	private static String sVersionFileName;
	private static boolean sAllow3G;
	private static boolean sCheckWiFi;
	private static String sVersion;
	private static Activity sActivity;
	private static ResourceManagerCallback sCallback;

	/**
	 * Exit buttons only report failure to the callback.
	 */
	private static DialogInterface.OnClickListener sExitListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			sCallback.downloadFailed();
		}
	};

	public static void init(String url, String path, String versionFileName, boolean allow3G, boolean checkWiFi,
			String version, Activity activity, ResourceManagerCallback callback) {
		sUrl = url;
		sPath = path;
		sVersionFileName = versionFileName;
		sAllow3G = allow3G;
		sCheckWiFi = checkWiFi;
		sVersion = version;
		sActivity = activity;
		sCallback = callback;
	}

	/**
	 * Can run again after Wi-Fi settings or a retry, and each run rechecks from scratch. The
	 * readiness check comes first, so a matching pack skips the storage and network checks.
	 */
	public static void checkResources() {
		if (sUrl == null || isReady()) {
			sCallback.downloadSucessfull();
		} else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			showError(R.string.storage_unavailable, false);
		} else if (sCheckWiFi && !isWiFiConnected()) {
			suggestWiFi();
		} else {
			download();
		}
	}

	public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from Wi-Fi settings reruns the whole check, whatever the result code.
		if (requestCode == WIFI_SETTINGS_REQUEST) {
			checkResources();
		}
	}

	/**
	 * Ready only when the version file exists and its full UTF-8 contents equal the expected
	 * version exactly. A trailing newline makes them differ, and a read error counts as not ready.
	 */
	private static boolean isReady() {
		File versionFile = new File(sPath, sVersionFileName);
		try {
			return versionFile.exists() && sVersion.equals(new String(Files.readAllBytes(versionFile.toPath()), "UTF-8"));
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Only the Wi-Fi network is consulted; a mobile data connection does not count.
	 */
	private static boolean isWiFiConnected() {
		ConnectivityManager manager = (ConnectivityManager) sActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi != null && wifi.isConnected();
	}

	private static void suggestWiFi() {
		AlertDialog.Builder builder = new AlertDialog.Builder(sActivity)
				.setTitle(R.string.no_wifi_connection)
				.setMessage(R.string.download_suggestion)
				.setCancelable(false)
				.setPositiveButton(R.string.wifi_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sActivity.startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), WIFI_SETTINGS_REQUEST);
					}
				})
				.setNegativeButton(R.string.exit_button, sExitListener);
		// The mobile-data choice appears only when allowed, and it downloads without rechecking
		// Wi-Fi.
		if (sAllow3G) {
			builder.setNeutralButton(R.string.internet3g_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					download();
				}
			});
		}
		builder.show();
	}

	/**
	 * Posts to the UI thread because the download thread also calls it. Every error offers Exit;
	 * Retry, when requested, reruns checkResources.
	 */
	private static void showError(final int message, final boolean retry) {
		sActivity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(sActivity)
						.setTitle(R.string.error_dialog_caption)
						.setMessage(message)
						.setCancelable(false)
						.setNegativeButton(R.string.exit_button, sExitListener);
				if (retry) {
					builder.setPositiveButton(R.string.retry_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							checkResources();
						}
					});
				}
				builder.show();
			}
		});
	}

	private static void showProgress(final int text, final long done, final long size) {
		sActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Percent uses integer math, so 3 MB done of 12 MB gives 25. The megabyte figures
				// use float division, so 3145728 / MEGABYTE gives 3.0.
				int percent = (int) (done * 100 / size);
				((ProgressBar) sActivity.findViewById(R.id.progressBarDownload)).setProgress(percent);
				((TextView) sActivity.findViewById(R.id.textDownloadPercents)).setText(sActivity.getString(text, percent)
						+ "\n" + sActivity.getString(R.string.loader_megabytes, done / MEGABYTE, size / MEGABYTE));
			}
		});
	}

	private static void download() {
		// Swaps in the download layout before the thread starts, so the progress views exist when
		// showProgress looks them up.
		sActivity.setContentView(R.layout.download_resources);
		((TextView) sActivity.findViewById(R.id.textDownloadPercents)).setText(R.string.loader_checking_progress);
		new Thread(new Runnable() {
			public void run() {
				// Written next to the resources and deleted after both success and an IOException.
				File zip = new File(sPath, "resources.zip");
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(sUrl).openConnection();
					// A non-200 answer becomes an IOException, so it takes the same retry path as
					// network failures.
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP " + connection.getResponseCode());
					}
					long size = connection.getContentLength();
					// Compares free bytes at the target path with the advertised length. Too
					// little space shows an error without retry, and nothing is downloaded.
					if (new StatFs(sPath).getAvailableBytes() < size) {
						showError(R.string.no_free_memory_message, false);
						return;
					}
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(zip);
					byte[] buffer = new byte[65536];
					long done = 0;
					int count;
					// Progress is posted after every chunk of up to 64 KB.
					while ((count = in.read(buffer)) > 0) {
						out.write(buffer, 0, count);
						done += count;
						showProgress(R.string.loader_downloading_progress, done, size);
					}
					out.close();
					in.close();
					// Shows 100 percent while unpacking.
					showProgress(R.string.loader_unpacking_progress, size, size);
					unzip(zip);
					// Written only after unzip succeeds, so an interrupted run leaves no matching
					// version file and the next check downloads again.
					Files.write(new File(sPath, sVersionFileName).toPath(), sVersion.getBytes("UTF-8"));
					zip.delete();
					sActivity.runOnUiThread(new Runnable() {
						public void run() {
							sCallback.downloadSucessfull();
						}
					});
				} catch (IOException e) {
					Log.e(TAG, "Download failed: " + e);
					zip.delete();
					showError(R.string.network_connection_error_ko, true);
				}
			}
		}).start();
	}

	/**
	 * Extracts every entry under sPath by its stored name, creating folders as needed and
	 * overwriting existing files. Files.copy stops at the end of the current entry because the zip
	 * stream ends each entry there.
	 */
	private static void unzip(File zip) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		try {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
				File file = new File(sPath, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} finally {
			in.close();
		}
	}
}
