package com.prilelix.bstory;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Device stand-in: plays the display's part for SurfaceView under Robolectric, whose own holder
 * never gives a canvas. Once emitSurfaceChanged gives a size, lockCanvas draws into a bitmap and
 * unlockCanvasAndPost copies the finished frame into a second bitmap, then waits for the next
 * refresh of a 60 Hz display, as a real surface does.
 */
@Implements(SurfaceView.class)
public class ShadowGameSurface extends ShadowSurfaceView {
	private final Screen screen = new Screen();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return screen;
	}

	@Override
	public FakeSurfaceHolder getFakeSurfaceHolder() {
		return screen;
	}

	public static class Screen extends FakeSurfaceHolder {
		private Bitmap back, shown;

		@Override
		public void emitSurfaceChanged(int format, int width, int height) {
			synchronized (this) {
				back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				shown = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}
			super.emitSurfaceChanged(format, width, height);
		}

		@Override
		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		@Override
		public synchronized Canvas lockCanvas(Rect dirty) {
			return back == null ? null : new Canvas(back);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			synchronized (this) {
				new Canvas(shown).drawBitmap(back, 0, 0, null);
			}
			try {
				Thread.sleep(16);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		/** A copy of the last frame the game posted, or null before the surface has a size. */
		public synchronized Bitmap frame() {
			return shown == null ? null : shown.copy(Bitmap.Config.ARGB_8888, false);
		}
	}
}
