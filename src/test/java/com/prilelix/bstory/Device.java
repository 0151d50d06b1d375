package com.prilelix.bstory;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's part for the game under Robolectric: starts the manifest's launcher
 * activity, gives it a display surface and a media decoder, lets time pass while the main looper
 * runs what the game threads post, and hands on touches and keys.
 */
public class Device {
	public final ActivityController<BStory> controller;
	public final BStory game;
	public final ShadowGameSurface.Screen screen;

	private Device(ActivityController<BStory> controller) {
		this.controller = controller;
		this.game = controller.get();
		this.screen = (ShadowGameSurface.Screen) ((ShadowGameSurface) Shadow.extract(game.gameView)).getFakeSurfaceHolder();
	}

	/** Starts the launcher activity afresh; state is the instance bundle of a recreation, or null. */
	@SuppressWarnings("unchecked")
	public static Device start(android.os.Bundle state) throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo entry = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		Class<BStory> activity = (Class<BStory>) Class.forName(entry.activityInfo.name);
		ActivityController<BStory> controller = Robolectric.buildActivity(activity, launch);
		if (state == null) controller.setup(); else controller.setup(state);
		Device device = new Device(controller);
		int width = device.game.getResources().getDisplayMetrics().widthPixels;
		int height = device.game.getResources().getDisplayMetrics().heightPixels;
		for (SurfaceHolder.Callback callback : device.screen.getCallbacks()) {
			callback.surfaceCreated(device.screen);
		}
		device.screen.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
		return device;
	}

	/** Lets the game run for the given time, running what its threads post to the main looper. */
	public void run(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		ShadowLooper.idleMainLooper();
	}

	/** Lets the game run until the condition holds or the time is up; whether it holds. */
	public boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			run(50);
		}
		return true;
	}

	/** The centre of cell x of the board on screen; x == columns is the rows' clues. */
	public float cellX(int x) {
		return game.gc.fieldXOffset + (x + 0.5f) * game.gc.fieldWidth / (game.gameView.playfield.playfield.columns + 1);
	}

	/** The centre of cell y of the board on screen; y == rows is the columns' clues. */
	public float cellY(int y) {
		return game.gc.fieldYOffset + (y + 0.5f) * game.gc.fieldHeight / (game.gameView.playfield.playfield.rows + 1);
	}

	/** A finger down and up at a point of the surface. */
	public void tap(float x, float y) throws InterruptedException {
		long now = SystemClock.uptimeMillis();
		game.gameView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		game.gameView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		run(300);
	}

	/** A tap at the centre of one of the game's touch areas. */
	public void tap(Rect area) throws InterruptedException {
		tap(area.exactCenterX(), area.exactCenterY());
	}

	/** A key pressed and released on the game view. */
	public void key(int keyCode) throws InterruptedException {
		game.gameView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		game.gameView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		run(300);
	}

	/** The first view of the given kind in a view tree, or null. */
	public static <T extends View> T find(View view, Class<T> kind) {
		if (kind.isInstance(view)) return kind.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), kind);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Writes the last posted frame as a PNG file. */
	public void png(File file) throws Exception {
		Bitmap frame = screen.frame();
		if (frame == null) return;
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
