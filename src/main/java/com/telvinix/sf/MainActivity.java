/*
 * Hosts the native game. onCreate records the instance in a static field, loads the game library
 * and shows a SurfaceView with a 24-bit or 16-bit pixel format. Resume events and activity results
 * are forwarded to the purchase manager. Static helpers let other code post work to the UI thread.
 */
package com.telvinix.sf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.SurfaceView;

import com.telvinix.PostCallback;
import com.telvinix.purchase.manager.PurchaseManager;

import java.io.File;

public class MainActivity extends Activity implements PostCallback {
	private static MainActivity sSelf;
	/**
	 * Read only in Init, where exactly 24 selects RGB_888 and any other value gives RGB_565.
	 */
	private int backBufferColorDepth = 16;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sSelf = this;
		Init();
	}

	protected void Init() {
		System.loadLibrary("game");
		SurfaceView surface = new SurfaceView(this);
		surface.getHolder().setFormat(backBufferColorDepth == 24 ? PixelFormat.RGB_888 : PixelFormat.RGB_565);
		setContentView(surface);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PurchaseManager.resume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PurchaseManager.handleActivityResult(requestCode, resultCode, data);
	}

	protected void setBackBufferColorDepth(int depth) {
		backBufferColorDepth = depth;
	}

	public static MainActivity self() {
		return sSelf;
	}

	/**
	 * Uses the last created instance, so onCreate must have run.
	 */
	public static void post(Runnable runnable) {
		sSelf.runOnUiThread(runnable);
	}

	@Override
	public void postToMainThread(Runnable runnable) {
		post(runnable);
	}

	/**
	 * The no-argument form returns the app's top-level external files folder.
	 */
	public File getExternalFilesDir() {
		return getExternalFilesDir(null);
	}
}
