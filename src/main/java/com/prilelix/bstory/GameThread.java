/*
 * Runs a render loop on its own thread. Each pass locks the SurfaceHolder's canvas, draws one
 * frame chosen by the static GameConstants.gameStatus, and posts the canvas. run() first draws a
 * splash once. It then loops until dropDead is set, rebuilding scaled images when needsResize is
 * set and calling doDraw while holding the holder's lock. doDraw measures the milliseconds since
 * the previous frame, and that value drives every animation: the blinking shader, the cloud
 * scroll, the cursor and mark pulse, the map fade and the blend transition. The playfield is drawn
 * incrementally into app.gc.gameBuffer, where only cells flagged needsRepaint are redrawn unless a
 * full repaint is requested, and overlays are then drawn straight onto the screen canvas. Other
 * code steers the loop by writing the public fields and static flags, and the time dialog is
 * requested by posting a Runnable to the view.
 */
package com.prilelix.bstory;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;

import com.prilelix.framework.Storage;

import java.util.Random;

/**
 * Helper thread that draws the game in a loop.
 */
class GameThread extends Thread {

	/** The surface holder */
	public SurfaceHolder surfaceHolder;

	private Canvas c;

	/** Indicate whether the surface has been created & is ready to draw */
	public boolean gotSurface = false;

	/**
	 * Set by outside code. run() consumes it by calling GenerateScaledImages with width, height
	 * and fullHeight, and sets it true again if that call throws, so the next frame retries.
	 */
	public boolean needsResize = false;
	public int width;
	public int height;
	/**
	 * Passed to GenerateScaledImages together with height and app.adHeight.
	 */
	public int fullHeight;
	/**
	 * Moving average of frame durations. Because runs is capped at 20, each new frame always
	 * carries at least 1/21 of the weight.
	 */
	private long averageElapsed;
	/**
	 * Zero means there is no previous frame. doDraw then treats the current frame as taking 0 ms
	 * and restarts the averaging. resetTime sets it back to zero.
	 */
	private long previousTimestamp;
	/**
	 * Set at the start of every doDraw. run() reads it to compute secondsRun, so that value
	 * reflects the previous frame's time.
	 */
	private long now;
	/**
	 * Zero means the clock has not started, and run() then calls resetTime before using it.
	 */
	private long startTimestamp;
	/**
	 * Whole seconds since startTimestamp, found by integer division, so 2999 ms gives 2.
	 */
	public long secondsRun;
	/**
	 * Milliseconds between the last two doDraw calls. The fade, scroll, pulse, blink and
	 * transition steps are all derived from it.
	 */
	private long elapsed;
	public GameView gameView;
	public Storage storage;
	private final String appName;

	private Random random;

	/**
	 * Declared volatile so that a write from another thread is seen by the loop condition in
	 * run(). The loop stops after the frame in progress ends.
	 */
	public volatile boolean dropDead = false;

	/**
	 * Scratch rectangles reused by every draw helper instead of allocating one per call. Each
	 * helper sets them before use, so no helper may rely on values left by another.
	 */
	private Rect rect1;
	private Rect rect2;

	public BStory app;
	/**
	 * Alpha, from 0 to 255, of the ship model fading in on the map. A value of 255 means no fade
	 * is running.
	 */
	private float levelFadeIn;

	/**
	 * Ensures drawTime posts the time dialog only once. Nothing here resets it.
	 */
	private boolean timeDialogShown = false;
	/**
	 * Written by drawSplash with the width the splash image is scaled to.
	 */
	int size;
	/**
	 * Number of frames folded into averageElapsed, capped at 20.
	 */
	private long runs;

	/**
	 * Values for transitionType. A value of 0 means no transition, and doDraw only renders for
	 * TRANSITION_BLEND_OVER.
	 */
	public static final int TRANSITION_BLEND_OVER = 100;
	public static final int TRANSITION_FADE_OUT = 101;
	public static final int TRANSITION_FADE_IN = 102;

	public int transitionType;
	/**
	 * Counts down from transitionStartCounter toward 0. The ratio of the two gives the blend
	 * alphas in doDraw.
	 */
	public int transitionCounter;
	public int transitionTargetState;
	public int transitionStartCounter;

	/**
	 * Phase within the blink cycle, kept in the range [0, BLINK_SHADER_DURATION) by
	 * updateShaderPaints.
	 */
	private long startTextElapsed = 0;
	/**
	 * Index into app.gc.blinkShader picked for the current frame.
	 */
	private int currentShader;
	/**
	 * Ship sprite chosen for the cell being drawn in drawPlayfield. It is null for cell types that
	 * have no sprite.
	 */
	private Bitmap tempBitmap;
	private int currentPadding;

	/**
	 * When true, run() calls storage.getVersion once before the first frame and then clears it.
	 */
	private boolean checkUpdate;

	/**
	 * Only stores references. init() must run before drawing starts, because most draw helpers use
	 * rect1 and rect2 directly and only drawPlayfield recreates them when null.
	 */
	GameThread(BStory app, Storage storage, String appName, boolean checkUpdate) {
		this.storage = storage;
		this.appName = appName;
		this.app = app;
		this.checkUpdate = checkUpdate;
	}

	/**
	 * Creates the random generator, the scratch rectangles and the initial fade state.
	 */
	public void init() {
		random = new Random();
		random.setSeed(System.currentTimeMillis());

		rect1 = new Rect();
		rect2 = new Rect();

		// Starting at 255 means no map fade is shown until a chapter change sets it to 0.
		levelFadeIn = 255;
	}

	/**
	 * Restarts the seconds counter. Zeroing previousTimestamp makes the next doDraw treat its
	 * frame as the first, with elapsed 0 and the averaging reset.
	 */
	public void resetTime() {
		startTimestamp = System.currentTimeMillis();
		previousTimestamp = 0;
		secondsRun = 0;
	}

	/**
	 * Runnable that calls app.showUpdateDialog when run.
	 */
	class ShowUpdateDialog implements Runnable {
		public void run() {
			app.showUpdateDialog();
		}
	}

	/**
	 * Runnable whose message and definiteShow fields are passed to app.showToast. One instance is
	 * kept in showToast, so its fields are overwritten on reuse.
	 */
	class ShowToast implements Runnable {
		String message;
		boolean definiteShow = false;

		public void run() {
			app.showToast(message, definiteShow);
		}
	}

	/**
	 * Created lazily at the start of run().
	 */
	private ShowToast showToast;

	/**
	 * Runnable that drawTime posts to the view, once, when cheat mode is detected.
	 */
	class ShowTimeDialog implements Runnable {
		public void run() {
			app.showTimeDialog(false);
		}
	}

	private ShowTimeDialog showTime;

	/**
	 * Picks the shadow sprite for a ship part and a state index, then stretches the whole bitmap
	 * into the box. The box's top-left corner is inset by mini_padding and its bottom-right corner
	 * is not. An unknown part leaves image null, and nothing is drawn.
	 */
	private void drawShipPart(int which, Canvas cc, int xx, int yy, int xx2, int yy2, int state) {
		Bitmap image = null;
		switch(which) {
		case GameConstants.LEFT:	image = app.gc.bigShadowLeftBitmap[state]; break;
		case GameConstants.RIGHT: image = app.gc.bigShadowRightBitmap[state]; break;
		case GameConstants.CENTER: image = app.gc.bigShadowCenterBitmap[state]; break;
		case GameConstants.SUB: image = app.gc.bigShadowSubBitmap[state]; break;
		}
		if (image != null) {
			rect1.set(0, 0, image.getWidth(), image.getHeight());
			rect2.set(xx + app.gc.mini_padding, yy + app.gc.mini_padding, xx2 - 0, yy2 - 0);	
			cc.drawBitmap(image, rect1, rect2, app.gc.cPaint);	
		}
	}
	
	/**
	 * A size-1 ship fills dw by dh with the SUB sprite. A longer ship is cut into size square
	 * segments of num = dw / size: a LEFT cap, CENTER pieces and a RIGHT cap, each num pixels
	 * high. For example, size 3 with dw 60 gives num 20, with LEFT at x..x+20, CENTER at
	 * x+20..x+40 and RIGHT at x+40..x+60. A size of 0 or less draws nothing.
	 */
	private void drawShip(int size, Canvas cc, int dw, int dh, int x, int y, int n) {		
		if (size == 1) {
			drawShipPart(GameConstants.SUB, cc, x, y, x + dw, y + dh, n);
		} else {
			if (size > 1) {
				int num = dw / size;
				drawShipPart(GameConstants.LEFT, cc, x, y, x + num, y + num, n);
				drawShipPart(GameConstants.RIGHT, cc, x + num * (size - 1),
						y, x + num * size, y + num, n);
				for (int i = 1; i < size - 1; i++) {
					drawShipPart(GameConstants.CENTER, cc, x + num * i,
							y, x + num * (i + 1),
							y + num, n);
				}
			}
		}
		
		
	}

	/**
	 * Lays out every ship, lengths 1 to 5, left to right in a flow. The unit n is dh /
	 * desiredScale, rounded. A ship of length i+1 is n*(i+1) wide, followed by a 2*small_padding
	 * gap, and it wraps to a new line when its right edge passes orgx+dw. It returns whether the
	 * number of lines used fits within desiredScale. With checkOnly true it only measures and
	 * draws nothing.
	 */
	private boolean inner_drawShipNumbers(Canvas cc, int dw, int dh, int x, int y,
			float desiredScale, boolean checkOnly) {
		// For example, dh 40 with desiredScale 2 gives n = 20, so two 20-pixel lines fill the
		// height.
		int n = Math.round(((float) dh) / desiredScale);
		int nline = 1;
		int orgx = x;
		for (int i = 0; i < 5; i++) {
			// ships[i] is the count of ships of length i+1, so a ship of that length is drawn once
			// per count.
			for (int j = 0; j < gameView.playfield.playfield.ships[i]; j++) {
				int nx = x + n * (i + 1);
				int ny = y + n;
				if (nx > orgx + dw) {
					// wrap to the next line
					nline++;
					nx = orgx + n * (i + 1);
					x = orgx;
					y = y + n;
					ny = y + n;
				}
				if (!checkOnly) {
					// State 2 is used when leftShips[i] is negative. Otherwise the first ships[i]
					// - leftShips[i] ships get state 0 and the rest get state 1. For example, with
					// ships[2]=3 and leftShips[2]=1, j=0 and j=1 get 0 and j=2 gets 1.
					drawShip(i + 1, cc, nx - x, ny - y, x, y,
							(gameView.playfield.playfield.leftShips[i] < 0) ? 2
									: ((j < gameView.playfield.playfield.ships[i]
											- gameView.playfield.playfield.leftShips[i]) ? 0
											: 1));
				}
				x = nx + app.gc.small_padding * 2;
			}
		}
		// With a fractional scale such as 1.05, one line passes and two lines fail.
		return (nline <= desiredScale);
	}

	/**
	 * Clears the scale area in app.gc.gameBuffer. If drawFactor is -1 it searches upward from 1 in
	 * steps of 0.05 for the first factor whose layout fits, and caches it in app.gc.drawFactor so
	 * later calls skip the search. It then draws with that factor. A larger factor gives a smaller
	 * unit n, which lets more lines fit.
	 */
	public void drawShipNumbers(Canvas cc, int dw, int dh, int x, int y) {
		app.gc.clearGameImage(app.gc.gameBuffer, dw, dh, x, y);

		if (app.gc.drawFactor == -1) {
			app.gc.drawFactor = 1;
			while (!inner_drawShipNumbers(cc, dw, dh, x, y, app.gc.drawFactor,
					true)) {
				app.gc.drawFactor += 0.05;
			}
		}
		inner_drawShipNumbers(cc, dw, dh, x, y, app.gc.drawFactor, false);
	}

	/**
	 * Whitens the canvas and draws the splash bitmap centered, scaled to the canvas width but
	 * never wider than its own width, keeping its aspect ratio. For example, a 480-wide canvas and
	 * a 600x300 bitmap give size 480 and height round(480*300/600) = 240, drawn at x 0..480 and y
	 * from center-120 to center+120.
	 */
	protected void drawSplash(Canvas canvas2) {
		app.gc.whiten(canvas2, canvas2.getWidth(), canvas2.getHeight(), 0, 0);
		size = canvas2.getWidth();
		if (size > app.gc.appteboBitmap.getWidth())
			size = app.gc.appteboBitmap.getWidth();
		rect1.set(0, 0, app.gc.appteboBitmap.getWidth(), app.gc.appteboBitmap
				.getHeight());
		rect2.set(((canvas2.getWidth() - size) / 2), (canvas2
				.getHeight()
				/ 2 - Math
				.round((float) size * app.gc.appteboBitmap.getHeight()
						/ app.gc.appteboBitmap.getWidth()) / 2),
				canvas2.getWidth() - ((canvas2.getWidth() - size)
						/ 2), (canvas2.getHeight()
						/ 2 + Math.round((float) size
						* app.gc.appteboBitmap.getHeight()
						/ app.gc.appteboBitmap.getWidth()) / 2));
		app.gc.loadingPaint.setAlpha(255);
		canvas2.drawBitmap(app.gc.appteboBitmap, rect1, rect2, app.gc.loadingPaint);
	}

	/**
	 * Redraws the board into app.gc.gameBuffer. When doFront is true it clears the whole buffer
	 * and redraws every part. Otherwise the ship scale is redrawn only if drawFactor is -1 or
	 * shipScalesNeedRepaint is set, and a cell only if its needsRepaint flag is set. The row and
	 * column clue numbers are redrawn on every call.
	 */
	protected void drawPlayfield(boolean doFront) {
		if (doFront) {
			app.gc.clearGameImage(app.gc.gameBuffer, app.gc.gameBuffer.getWidth(), app.gc.gameBuffer.getHeight(), 0, 0);
		}
			// draw ship scales
		if (app.gc.drawFactor == -1 || app.gc.shipScalesNeedRepaint || doFront) {
			// The scale strip is shrunk by small_padding at the top and bottom, and its top is
			// shifted down by the same amount.
			drawShipNumbers(app.gc.gameBuffer, app.gc.fieldWidth,
					app.gc.scaleHeight - app.gc.small_padding * 2,
					app.gc.fieldXOffset,
					app.gc.scaleYOffset + app.gc.small_padding);
			app.gc.shipScalesNeedRepaint = false;
		}
		// draw rows and columns
		
		for (int i = 0; i < gameView.playfield.playfield.rows; i++) {
			// Each row's clue sits in the slot just right of the last column, shifted by
			// mini_padding. numberBitmap is indexed by value, then color, then playfield size - 1.
			app.gc.clearGameImage(app.gc.gameBuffer, app.gc.oneFieldWidth, app.gc.oneFieldHeight, 
					app.gc.currentFieldXOffset + (gameView.playfield.playfield.columns) * app.gc.oneFieldWidth +
					app.gc.mini_padding,
					app.gc.currentFieldYOffset +
					i * app.gc.oneFieldHeight);
			
			app.gc.gameBuffer.drawBitmap(app.gc.numberBitmap[gameView.playfield.playfield.rowValues[i]]
					[gameView.playfield.playfield.rowColors[i]]
					[gameView.playfield.playfield.size - 1], app.gc.currentFieldXOffset + (gameView.playfield.playfield.columns) * app.gc.oneFieldWidth +
					app.gc.mini_padding,
					app.gc.currentFieldYOffset + 
					i * app.gc.oneFieldHeight, app.gc.numberPaint);
		}
		for (int i = 0; i < gameView.playfield.playfield.columns; i++) {
			// Each column's clue sits in the slot just below the last row, shifted by
			// mini_padding.
			app.gc.clearGameImage(app.gc.gameBuffer, app.gc.oneFieldWidth, app.gc.oneFieldHeight, 
					app.gc.currentFieldXOffset + 
					i * app.gc.oneFieldWidth,
					app.gc.currentFieldYOffset + (gameView.playfield.playfield.rows) * app.gc.oneFieldHeight +
					app.gc.mini_padding);
			
			app.gc.gameBuffer.drawBitmap(app.gc.numberBitmap[gameView.playfield.playfield.columnValues[i]]
					[gameView.playfield.playfield.columnColors[i]]
					[gameView.playfield.playfield.size - 1], app.gc.currentFieldXOffset + 
					i * app.gc.oneFieldWidth,
					app.gc.currentFieldYOffset + (gameView.playfield.playfield.rows) * app.gc.oneFieldHeight +
					app.gc.mini_padding, app.gc.numberPaint);
		}
		
			// Cells are indexed [column][row], so i1 runs along x and j along y.
			for (int i1 = 0; i1 < gameView.playfield.playfield.columns; i1++) {
				for (int j = 0; j < gameView.playfield.playfield.rows; j++) {
					if (gameView.playfield.playfield.playfield[i1][j].needsRepaint || doFront) {
						// Clearing the flag here means a changed cell is drawn once and then left
						// alone until it is flagged again.
						gameView.playfield.playfield.playfield[i1][j].needsRepaint = false;
						
						
						app.gc.clearGameImage(app.gc.gameBuffer, app.gc.oneFieldWidth, app.gc.oneFieldHeight, 
								app.gc.currentFieldXOffset + 
								i1 * app.gc.oneFieldWidth,
								app.gc.currentFieldYOffset +
								j * app.gc.oneFieldHeight);
						
						// Draws the cell's outline with linePaint before any content.
						app.gc.gameBuffer.drawRect(app.gc.currentFieldXOffset + i1 * app.gc.oneFieldWidth, 
								app.gc.currentFieldYOffset + j * app.gc.oneFieldHeight, 
								app.gc.currentFieldXOffset + (i1 + 1) * app.gc.oneFieldWidth,
								app.gc.currentFieldYOffset + (j + 1) * app.gc.oneFieldHeight, app.gc.linePaint);
						// Chooses the sprite for this cell type at the current playfield size. Any
						// type not listed gets null.
						switch(gameView.playfield.playfield.playfield[i1][j].getType()) {
						case GameConstants.TENTATIVE: tempBitmap = app.gc.shipPencilBitmap[gameView.playfield.playfield.size - 1]; break; 
						case GameConstants.LEFT: tempBitmap = app.gc.shipLeftBitmap[gameView.playfield.playfield.size - 1]; break; 
						case GameConstants.RIGHT: tempBitmap = app.gc.shipRightBitmap[gameView.playfield.playfield.size - 1]; break; 
						case GameConstants.UP: tempBitmap = app.gc.shipUpBitmap[gameView.playfield.playfield.size - 1]; break; 
						case GameConstants.DOWN: tempBitmap = app.gc.shipDownBitmap[gameView.playfield.playfield.size - 1]; break; 
						case GameConstants.CENTER: tempBitmap = app.gc.shipCenterBitmap[gameView.playfield.playfield.size - 1]; break; 
						case GameConstants.SUB: tempBitmap = app.gc.shipSubBitmap[gameView.playfield.playfield.size - 1]; break;
						default: tempBitmap = null; break;
						}
							// The cell's screen rectangle, inset by micro_padding on all sides. It
							// is reused below for the water, preset and highlight layers.
							rect2.set(app.gc.currentFieldXOffset + (i1) * app.gc.oneFieldWidth
									+ app.gc.micro_padding, app.gc.currentFieldYOffset
									+ (j) * app.gc.oneFieldHeight
									+ app.gc.micro_padding, app.gc.currentFieldXOffset + (i1 + 1)
									* app.gc.oneFieldWidth - app.gc.micro_padding,
									app.gc.currentFieldYOffset + (j + 1) * app.gc.oneFieldHeight
											- app.gc.micro_padding);
							// type 1 is water
							if (tempBitmap != null || gameView.playfield.playfield.playfield[i1][j].getType() == GameConstants.WATER) {
								// Re-creates the scratch rectangles if they are null.
								if (rect1 == null) {
									rect1 = new Rect();
								}
								if (rect2 == null) {
									rect2 = new Rect();
								}
								// The source rectangle uses the same grid position without the
								// field offsets, so neighboring cells take neighboring parts of
								// waterBitmap and the texture runs on across cells.
								rect1.set((i1 * app.gc.oneFieldWidth)
										+ app.gc.micro_padding, (j * app.gc.oneFieldHeight
										+ app.gc.micro_padding), ((i1 + 1)
										* app.gc.oneFieldWidth - app.gc.micro_padding),
										((j + 1) * app.gc.oneFieldHeight - app.gc.micro_padding));
								app.gc.gameBuffer.drawBitmap(app.gc.waterBitmap, rect1, rect2,
										app.gc.cPaint);
								
							}
							
							if (tempBitmap != null) {
								// Draws the sprite at its own size at the inset top-left corner,
								// on top of the water.
								app.gc.gameBuffer.drawBitmap(tempBitmap, 
										app.gc.currentFieldXOffset + (i1) * app.gc.oneFieldWidth + app.gc.micro_padding, 
										app.gc.currentFieldYOffset + (j) * app.gc.oneFieldHeight + app.gc.micro_padding,
										app.gc.cPaint);
							}
							
							// The preset and highlight overlays are drawn after the sprite, so
							// they tint it, and both can stack on one cell.
							if (gameView.playfield.playfield.playfield[i1][j].isPreSet()) {
								app.gc.gameBuffer.drawRect(rect2, app.gc.darkenPaint);
							}
							if (gameView.playfield.playfield.playfield[i1][j].isHighlighted()) {
								app.gc.gameBuffer.drawRect(rect2, app.gc.highlightPaint);
							}
							
							
						}		
				}
			}
	}

	/**
	 * When goToNextChapter is set, it plays the bell once and restarts the fade at 0. On later
	 * frames it fades in the ship model at the spot of the level just finished. When the fade
	 * reaches 255 the model is painted into app.gc.backImage, so later frames no longer draw it
	 * separately. A question mark blinks at the spot of the next level.
	 */
	private void drawMap(Canvas canvas2) {
		if (GameConstants.goToNextChapter) {
			GameConstants.goToNextChapter = false;
			if (GameConstants.PLAY_SFX)
				app.gc.soundPool.play(
					app.gc.soundPoolMap.get(GraphicsConstants.BELL_SOUND), GameConstants.SOUND_VOLUME,
					GameConstants.SOUND_VOLUME, 1, 0, 1);
			levelFadeIn = 0;
		} else if (levelFadeIn < 255 && app.currentStoryLevel > 0) {
			// The cast happens before the division, so a 33 ms frame adds 3, and the fade takes
			// about 85 such frames to reach 255.
			levelFadeIn += (int) elapsed / 10;
			if (levelFadeIn >= 255) {
				levelFadeIn = 255;
				// A Canvas built on backImage writes into that bitmap itself, which Android allows
				// only when the bitmap is mutable.
				Canvas canvas = new Canvas(app.gc.backImage);
				app.gc.cPaint.setAlpha(255);
				// Uses index currentStoryLevel - 1, which the else-if guard keeps at 0 or above.
				canvas.drawBitmap(app.gc.shipModel,  app.gc.mapDestX[app.currentStoryLevel - 1],  app.gc.mapDestY[app.currentStoryLevel - 1], app.gc.cPaint);
			} else {
				app.gc.cPaint.setAlpha(Math.round(levelFadeIn));
				canvas2.drawBitmap(app.gc.shipModel,  app.gc.mapDestX[app.currentStoryLevel - 1],  app.gc.mapDestY[app.currentStoryLevel - 1], app.gc.cPaint);
				app.gc.cPaint.setAlpha(255);
			}
			
		}

		// blinkValue cycles through 0 to 200, and the mark shows while it is below 100. At 30 ms
		// per frame it rises 10 per frame, so the mark is on for about 10 frames and off for about
		// 10.
		app.gc.blinkValue += elapsed / 3;
		if (app.gc.blinkValue > 200) {
			app.gc.blinkValue = 0;
		}
		// The bound check keeps the index inside the map arrays, so no mark is drawn once every
		// piece is placed.
		if (app.gc.blinkValue < 100 && app.currentStoryLevel < GraphicsConstants.NUMBER_OF_MAP_PIECES) {
			canvas2.drawBitmap(app.gc.questionMark,  app.gc.mapDestX[app.currentStoryLevel],  app.gc.mapDestY[app.currentStoryLevel], app.gc.cPaint);
		}
	}
	
	private void drawMenuButton(Canvas canvas2) {
		// The menu and time backgrounds and the menu text are not drawn during the splash or
		// interstitial.
		if (GameConstants.gameStatus == GameConstants.IN_SPLASH || GameConstants.gameStatus == GameConstants.IN_INTERSTITIAL) return;
		canvas2.drawBitmap(app.gc.menuImage,  app.gc.Button_Menu.left,  app.gc.Button_Menu.top, app.gc.cPaint);
		canvas2.drawBitmap(app.gc.menuImage,  app.gc.Time_Display.left,  app.gc.Time_Display.top, app.gc.cPaint);
		// Fills menuTextImage with the darken paint and blits it offset by 4 pixels as a shadow,
		// then refills it with menuTextPaint and blits it centered. The shadow blit must happen
		// before the refill because both use the same bitmap.
		app.gc.menuTextImageCanvas.drawRect(0, 0, app.gc.menuImage.getWidth(), app.gc.menuImage.getHeight(), app.gc.menuTextDarkenPaint);
		canvas2.drawBitmap(app.gc.menuTextImage, app.gc.Button_Menu.left + (app.gc.Button_Menu.width() - app.gc.menuTextImage.getWidth()) / 2 + 4, 
				app.gc.Button_Menu.top + (app.gc.Button_Menu.height() - app.gc.menuTextImage.getHeight()) / 2 + 4, app.gc.cPaint);
		app.gc.menuTextImageCanvas.drawRect(0, 0, app.gc.menuImage.getWidth(), app.gc.menuImage.getHeight(), app.gc.menuTextPaint);
		canvas2.drawBitmap(app.gc.menuTextImage, app.gc.Button_Menu.left + (app.gc.Button_Menu.width() - app.gc.menuTextImage.getWidth()) / 2, 
				app.gc.Button_Menu.top + (app.gc.Button_Menu.height() - app.gc.menuTextImage.getHeight()) / 2, app.gc.cPaint);
	}
	
	private void drawTime(Canvas canvas2) {
		// && binds tighter than ||, so this reads (SHOW_TIME and IN_GAME) or IN_AFTERGAME, then
		// requires GAMETYPE_FREE. In free play the after-game score is therefore shown even when
		// SHOW_TIME is false.
		if ((GameConstants.SHOW_TIME && GameConstants.gameStatus == GameConstants.IN_GAME || GameConstants.gameStatus == GameConstants.IN_AFTERGAME) && GameConstants.gameType == GameConstants.GAMETYPE_FREE) {
			if (app.gameView.playfield.isInCheatMode()) {
				// In cheat mode it passes -1 instead of a time and posts the time dialog once.
				app.gc.drawTime(canvas2, -1);
				if (!timeDialogShown) {
					timeDialogShown = true;
					app.gameView.post(showTime);
				}
			} else {
				if (GameConstants.gameStatus == GameConstants.IN_GAME) {
					// Shows elapsed time while playing and the score afterwards.
					app.gc.drawTime(canvas2, gameView.playfield.getElapsedTime());
				} else {
					app.gc.drawTime(canvas2, gameView.playfield.getScore());
				}
			}

		}		
	}
	
	protected void doDraw(Canvas canvas2) {
		now = System.currentTimeMillis();
		// The first frame after a reset counts as taking 0 ms, so no animation jumps forward.
		if (previousTimestamp == 0) { // reset
			previousTimestamp = now;
			runs = 0;
			averageElapsed = 0;
		}
		elapsed = now - previousTimestamp;
		previousTimestamp = now;
		
		updateShaderPaints(elapsed);
		// For example, with runs 20, an average of 30 and elapsed 50, the result is
		// round((30*20+50)/21) = round(30.95) = 31.
		averageElapsed = Math.round(((float) averageElapsed * runs + elapsed) / (runs + 1));
		// Calculate ticks to average
		if (runs < 20) {
			runs++;
		}
		
		// Chooses the frame content from gameStatus. The splash is used when the status is
		// IN_SPLASH or when images are not yet created.
		if (GameConstants.gameStatus == GameConstants.IN_INTERSTITIAL) {
			app.gc.blacken(canvas2, canvas2.getWidth(), canvas2.getHeight(), 0, 0);
		} else
		if (GameConstants.gameStatus != GameConstants.IN_SPLASH && app.gc.imagesCreated) {
			// The board is drawn only when playfieldIsValid is set and a playfield exists.
			// Otherwise control falls through to the other branches.
			if ((GameConstants.gameStatus == GameConstants.IN_SHOW_SOLUTION
					|| GameConstants.gameStatus == GameConstants.IN_GAME
					|| (GameConstants.gameStatus == GameConstants.IN_AFTERGAME && GameConstants.gameType == GameConstants.GAMETYPE_STORY) || GameConstants.isInTutorial())
					&& gameView.playfieldIsValid && gameView.playfield != null) {
				// draw normal playfield
				boolean doFront = false;
				// A full-repaint request is used up by exactly one frame.
				if (app.gc.needsFullRepaint) {
					doFront = true;
					app.gc.needsFullRepaint = false;
				}
				drawPlayfield(doFront);
				
				// Copies the whole buffer to the screen. The cursor, tutorial marks, parchment
				// text and highscores are then drawn directly on the screen canvas every frame, so
				// they never touch gameBuffer.
				canvas2.drawBitmap(app.gc.gameBufferBitmap, 0, 0, app.gc.cPaint);
				

				// Draw cursor
				drawCursor(canvas2);
				// Runs after drawCursor, so the new cursor alpha shows on the next frame, while
				// the marks drawn just after use this frame's alpha.
				cycleAlpha();
				drawTutorialMarks(canvas2);
				if (GameConstants.isInTutorialWithText()) {
					app.gc.drawParchmentText(canvas2);
				}
				// free mode - show highscores
				if (GameConstants.gameStatus == GameConstants.IN_AFTERGAME && GameConstants.gameType == GameConstants.GAMETYPE_FREE) {
					app.gc.drawHighscores(canvas2, app.getRString(R.string.highscores), app.highscore, gameView.playfield.playfield.size, app.adHeight);
				}
			} else if (GameConstants.gameStatus == GameConstants.IN_GENERATION || GameConstants.isInTutorial() || GameConstants.gameStatus == GameConstants.IN_AFTERGAME) {
				// The two cloud layers scroll in opposite directions at different rates. The while
				// loops wrap each offset back into the bitmap's height even after a long frame.
				app.gc.cloud1Offset += elapsed / 20;
				while (app.gc.cloud1Offset > app.gc.cloud1.getHeight()) app.gc.cloud1Offset = app.gc.cloud1Offset - app.gc.cloud1.getHeight();
				app.gc.cloud2Offset -= elapsed / 15;
				while (app.gc.cloud2Offset < 0 ) app.gc.cloud2Offset = app.gc.cloud2Offset + app.gc.cloud2.getHeight();
				canvas2.drawBitmap(app.gc.gameBackgroundImage, 0, 0, app.gc.cPaint);
				drawClouds(canvas2);
				// free mode - show highscores
				if (GameConstants.gameStatus == GameConstants.IN_AFTERGAME && GameConstants.gameType == GameConstants.GAMETYPE_FREE) {
					app.gc.drawHighscores(canvas2, app.getRString(R.string.highscores), app.highscore, gameView.playfield.playfield.size, app.adHeight);
				}
			} else {
				if (transitionType != 0) {
					
					switch(transitionType) {
					case TRANSITION_BLEND_OVER:
						// The counter falls by elapsed/3 per frame. For example, a start of 300 at
						// 30 ms per frame takes 30 frames. Once it drops below 0, the transition
						// ends and newBackImage replaces the recycled backImage.
						transitionCounter = Math.round(transitionCounter - elapsed / 3);
						if (transitionCounter < 0) {
							transitionCounter = 0;
							transitionType = 0;
							app.gc.backImage.recycle();
							app.gc.backImage = app.gc.newBackImage;
						}
						
						
						app.gc.blacken(canvas2);
						app.gc.fullImagePaint.setAlpha(Math.round((float) transitionCounter / (float) transitionStartCounter * 255));
						app.gc.clear(canvas2, canvas2.getWidth(), canvas2.getHeight(), 0, 0);
						// The new image's alpha grows as the counter falls. For example, a counter
						// of 150 with a start of 300 gives round(127.5) = 128.
						app.gc.fullImagePaint.setAlpha(Math.round((float) (transitionStartCounter - transitionCounter) / transitionStartCounter * 255));
						canvas2.drawBitmap(app.gc.newBackImage, 0, 0, app.gc.fullImagePaint);
						break;
					case TRANSITION_FADE_OUT:
						break;
					case TRANSITION_FADE_IN:
						break;
					}
				} else {
					// With no transition running, the full-image paint is reset to opaque before
					// clearing. The options screen is then painted on top when it is active.
					app.gc.fullImagePaint.setAlpha(255);
					app.gc.clear(canvas2, canvas2.getWidth(), canvas2.getHeight(), 0, 0);
					if (GameConstants.gameStatus == GameConstants.IN_OPTIONS) {
						app.gc.paintOptionsScreen(canvas2);
					}
				}
				// The map overlay is drawn after whichever background path ran above.
				if (GameConstants.gameStatus == GameConstants.IN_MAP) {
					drawMap(canvas2);
				}
			}
		} else {
			drawSplash(canvas2);
		}
		
		// Drawn last in every state so they appear above everything else. Each one checks the game
		// state itself.
		drawMenuButton(canvas2);
		
		drawTime(canvas2);
		
	}

	/**
	 * Advances the blink phase, wraps it with a loop, and maps it to a shader index as
	 * round(phase/duration*count - 0.5), clamped to the valid range. With a hypothetical duration
	 * of 1000 and 10 shaders, phase 250 gives 2 and phase 999 gives 9. menuTextPaint and timePaint
	 * get the same shader, so they blink in step.
	 */
	private void updateShaderPaints(long elapsed2) {
		startTextElapsed+=elapsed2;
		while (startTextElapsed >= GraphicsConstants.BLINK_SHADER_DURATION) {
			startTextElapsed = startTextElapsed - GraphicsConstants.BLINK_SHADER_DURATION;
		}
		currentShader = Math.round((float) startTextElapsed / GraphicsConstants.BLINK_SHADER_DURATION * GraphicsConstants.BLINK_SHADER_COUNT - 0.5f);
		if (currentShader < 0) {
			currentShader = 0;
		} else if (currentShader >= GraphicsConstants.BLINK_SHADER_COUNT) {
			currentShader = GraphicsConstants.BLINK_SHADER_COUNT - 1;
		}
		app.gc.menuTextPaint.setShader(app.gc.blinkShader[currentShader]);
		app.gc.timePaint.setShader(app.gc.blinkShader[currentShader]);
		
	}

	/**
	 * Draws each cloud bitmap in two slices so it wraps vertically. With height 400 and offset
	 * 100, source rows 100..400 go to screen rows 0..300 and source rows 0..100 go to rows
	 * 300..400.
	 */
	private void drawClouds(Canvas canvas2) {
		rect1.set(0, app.gc.cloud1Offset, app.gc.cloud1.getWidth(), app.gc.cloud1.getHeight());
		rect2.set(0, 0, app.gc.cloud1.getWidth(), app.gc.cloud1.getHeight()- app.gc.cloud1Offset);	
		canvas2.drawBitmap(app.gc.cloud1, rect1, rect2, app.gc.cPaint);
		rect1.set(0, 0, app.gc.cloud1.getWidth(), app.gc.cloud1Offset);
		rect2.set(0, app.gc.cloud1.getHeight() - app.gc.cloud1Offset, app.gc.cloud1.getWidth(), app.gc.cloud1.getHeight());	
		canvas2.drawBitmap(app.gc.cloud1, rect1, rect2, app.gc.cPaint);
		
		
		rect1.set(0, app.gc.cloud2Offset, app.gc.cloud2.getWidth(), app.gc.cloud2.getHeight());
		rect2.set(0, 0, app.gc.cloud2.getWidth(), app.gc.cloud2.getHeight() - app.gc.cloud2Offset);	
		canvas2.drawBitmap(app.gc.cloud2, rect1, rect2, app.gc.cPaint);
		
		rect1.set(0, 0, app.gc.cloud2.getWidth(), app.gc.cloud2Offset);
		rect2.set(0, app.gc.cloud2.getHeight() - app.gc.cloud2Offset, app.gc.cloud2.getWidth(), app.gc.cloud2.getHeight());	
		canvas2.drawBitmap(app.gc.cloud2, rect1, rect2, app.gc.cPaint);
	}

	private void drawCursor(Canvas canvas2) {
		// Drawn only while playing or in an interactive tutorial, and only when a cell is selected
		// (selectedFieldX of 0 or more). It covers the selected cell inset by micro_padding.
		if ((GameConstants.gameStatus == GameConstants.IN_GAME || GameConstants.isInInteractiveTutorial()) && gameView.playfield.selectedFieldX >= 0) {
		rect1.set(app.gc.currentFieldXOffset + gameView.playfield.selectedFieldX
				* app.gc.oneFieldWidth + app.gc.micro_padding,
				app.gc.currentFieldYOffset + gameView.playfield.selectedFieldY
				* app.gc.oneFieldHeight + app.gc.micro_padding,
				app.gc.currentFieldXOffset + (gameView.playfield.selectedFieldX + 1)
				* app.gc.oneFieldWidth - app.gc.micro_padding,
				app.gc.currentFieldYOffset + (gameView.playfield.selectedFieldY + 1)
				* app.gc.oneFieldHeight - app.gc.micro_padding);
		canvas2.drawRect(rect1,
				app.gc.cursorPaint);
		}
		
	}

	private void drawTutorialMarks(Canvas canvas) {
		// Each tutorial status marks fixed cells, rows, columns or buttons with markPaint. Several
		// blocks can apply to one status: for example, IN_TUTORIAL9 gets both the cell marks and
		// the span of buttons.
		if (GameConstants.gameStatus == GameConstants.IN_TUTORIAL3 ||
				GameConstants.gameStatus == GameConstants.IN_TUTORIAL4 || GameConstants.gameStatus == GameConstants.IN_TUTORIAL18 || 
				 GameConstants.gameStatus == GameConstants.IN_TUTORIAL22) {
			rect1.set(app.gc.scaleXOffset, app.gc.scaleYOffset, app.gc.scaleXOffset + app.gc.scaleWidth, app.gc.scaleYOffset + app.gc.scaleHeight);
			canvas.drawRect(rect1, app.gc.markPaint);
		}
		if (GameConstants.gameStatus == GameConstants.IN_TUTORIAL5) {
			// A full-row band: row 1 from the field's left offset to the same margin from the
			// canvas's right edge.
			rect1.set(app.gc.currentFieldXOffset, app.gc.currentFieldYOffset + app.gc.oneFieldHeight, canvas.getWidth() - app.gc.currentFieldXOffset, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 2);
			canvas.drawRect(rect1, app.gc.markPaint);
		}
		if (GameConstants.gameStatus == GameConstants.IN_TUTORIAL7) {
			rect1.set(app.gc.currentFieldXOffset + app.gc.oneFieldWidth, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 5, app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 2, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 6);
			canvas.drawRect(rect1, app.gc.markPaint);
		}
		if (GameConstants.gameStatus == GameConstants.IN_TUTORIAL8 || GameConstants.gameStatus == GameConstants.IN_TUTORIAL9 || GameConstants.gameStatus == GameConstants.IN_TUTORIAL10 || GameConstants.gameStatus == GameConstants.IN_TUTORIAL11) {
			rect1.set(app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 2, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 5, app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 3, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 6);
			canvas.drawRect(rect1, app.gc.markPaint);
			rect1.set(app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 2, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 4, app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 3, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 5);
			canvas.drawRect(rect1, app.gc.markPaint);
			rect1.set(app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 1, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 4, app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 2, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 5);
			canvas.drawRect(rect1, app.gc.markPaint);
			rect1.set(app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 0, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 4, app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 1, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 5);
			canvas.drawRect(rect1, app.gc.markPaint);
			rect1.set(app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 0, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 5, app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 1, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 6);
			canvas.drawRect(rect1, app.gc.markPaint);
			
		}
		if (GameConstants.gameStatus == GameConstants.IN_TUTORIAL9) {
			// One rectangle from the top-left of Button_Empty to the bottom-right of Button_Water.
			rect1.set(app.gc.Button_Empty.left, app.gc.Button_Empty.top, app.gc.Button_Water.right, app.gc.Button_Water.bottom);
			canvas.drawRect(rect1, app.gc.markPaint);
		}
		// This range test depends on the values IN_TUTORIAL12 to IN_TUTORIAL16 being numerically
		// consecutive.
		if (GameConstants.gameStatus >= GameConstants.IN_TUTORIAL12 && GameConstants.gameStatus <= GameConstants.IN_TUTORIAL16) {
			rect1.set(app.gc.currentFieldXOffset, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 2, canvas.getWidth() - app.gc.currentFieldXOffset, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 3);
			canvas.drawRect(rect1, app.gc.markPaint);
			rect1.set(app.gc.currentFieldXOffset, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 3, canvas.getWidth() - app.gc.currentFieldXOffset, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 4);
			canvas.drawRect(rect1, app.gc.markPaint);
			rect1.set(app.gc.currentFieldXOffset, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 4, canvas.getWidth() - app.gc.currentFieldXOffset, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 5);
			canvas.drawRect(rect1, app.gc.markPaint);
			// Column bands are rows + 1 cells tall, so they also cover the clue under the column.
			rect1.set(app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 3, app.gc.currentFieldYOffset, app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 4, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * (gameView.playfield.playfield.rows + 1));
			canvas.drawRect(rect1, app.gc.markPaint);
			rect1.set(app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 4, app.gc.currentFieldYOffset, app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 5, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * (gameView.playfield.playfield.rows + 1));
			canvas.drawRect(rect1, app.gc.markPaint);
		}
		if (GameConstants.gameStatus == GameConstants.IN_TUTORIAL13) {
			// One rectangle from the top-left of Button_Horizontal to the bottom-right of
			// Button_Vertical.
			rect1.set(app.gc.Button_Horizontal.left, app.gc.Button_Horizontal.top, app.gc.Button_Vertical.right, app.gc.Button_Vertical.bottom);
			canvas.drawRect(rect1, app.gc.markPaint);
		}
		if (GameConstants.gameStatus == GameConstants.IN_TUTORIAL19) {
			rect1.set(app.gc.Button_Ship.left, app.gc.Button_Ship.top, app.gc.Button_Ship.right, app.gc.Button_Ship.bottom);
			canvas.drawRect(rect1, app.gc.markPaint);
		}
		if (GameConstants.gameStatus == GameConstants.IN_TUTORIAL20 || GameConstants.gameStatus == GameConstants.IN_TUTORIAL21) {
			rect1.set(app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 0, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 1, app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 1, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 2);
			canvas.drawRect(rect1, app.gc.markPaint);
			rect1.set(app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 1, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 1, app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 2, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 2);
			canvas.drawRect(rect1, app.gc.markPaint);
			rect1.set(app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 2, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 1, app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 3, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 2);
			canvas.drawRect(rect1, app.gc.markPaint);
			
		}
		if (GameConstants.gameStatus == GameConstants.IN_TUTORIAL23) {
			rect1.set(app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 0, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 6, app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 3, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 7);
			canvas.drawRect(rect1, app.gc.markPaint);
		}
		if (GameConstants.gameStatus == GameConstants.IN_TUTORIAL24 || GameConstants.gameStatus == GameConstants.IN_TUTORIAL25) {
			rect1.set(app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 0, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 0, app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 1, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 1);
			canvas.drawRect(rect1, app.gc.markPaint);
			rect1.set(app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 1, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 0, app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 2, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 1);
			canvas.drawRect(rect1, app.gc.markPaint);
			rect1.set(app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 2, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 0, app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 3, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 1);
			canvas.drawRect(rect1, app.gc.markPaint);
		}
		if (GameConstants.gameStatus == GameConstants.IN_TUTORIAL26) {
			rect1.set(app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 5, app.gc.currentFieldYOffset, app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 6, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * (gameView.playfield.playfield.rows + 1));
			canvas.drawRect(rect1, app.gc.markPaint);
		}
		if (GameConstants.gameStatus == GameConstants.IN_TUTORIAL27 || GameConstants.gameStatus == GameConstants.IN_TUTORIAL28) {
			rect1.set(app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 5, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 0, app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 6, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 1);
			canvas.drawRect(rect1, app.gc.markPaint);
			rect1.set(app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 5, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 1, app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 6, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 2);
			canvas.drawRect(rect1, app.gc.markPaint);
			rect1.set(app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 5, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 5, app.gc.currentFieldXOffset + app.gc.oneFieldWidth * 6, app.gc.currentFieldYOffset + app.gc.oneFieldHeight * 6);
			canvas.drawRect(rect1, app.gc.markPaint);
		}
		if (GameConstants.gameStatus == GameConstants.IN_TUTORIAL29) {
			rect1.set(app.gc.Button_Undo.left, app.gc.Button_Undo.top, app.gc.Button_Undo.right, app.gc.Button_Undo.bottom);
			canvas.drawRect(rect1, app.gc.markPaint);
		}
	}

	/**
	 * Runs two triangle waves. Cursor alpha moves between 50 and 200 in steps of elapsed/6, and
	 * mark alpha between 150 and 250 in steps of elapsed/4, each clamping and reversing at its
	 * limits. For example, a cursor alpha of 195 rising with elapsed 60 reaches 205, is clamped to
	 * 200, and turns downward.
	 */
	private void cycleAlpha() {
		app.gc.cursorAlpha += ((int) elapsed / 6)
		* app.gc.cursorCycleDirection;
		if (app.gc.cursorAlpha > 200) {
			app.gc.cursorAlpha = 200;
			app.gc.cursorCycleDirection = -1;
		} else if (app.gc.cursorAlpha < 50) {
			app.gc.cursorAlpha = 50;
			app.gc.cursorCycleDirection = 1;
		}
		app.gc.cursorPaint.setAlpha(app.gc.cursorAlpha);
		
		
		
		app.gc.markAlpha += ((int) elapsed / 4)
		* app.gc.markCycleDirection;
		if (app.gc.markAlpha > 250) {
			app.gc.markAlpha = 250;
			app.gc.markCycleDirection = -1;
		} else if (app.gc.markAlpha < 150) {
			app.gc.markAlpha = 150;
			app.gc.markCycleDirection = 1;
		}
		app.gc.markPaint.setAlpha(app.gc.markAlpha);
	}

	public void run() {
		// Performs the version lookup only once, before the first frame.
		if (checkUpdate) {
			checkUpdate = false;
			storage.getVersion(appName);
		}
		if (showToast == null) showToast = new ShowToast();
		if (showTime == null) showTime = new ShowTimeDialog();
		// If no surface is flagged yet, it waits 100 ms once. lockCanvas may still return null, in
		// which case the splash is simply skipped.
		if (!gotSurface) {
			try {
				sleep(100);
			} catch (Exception e) {

			}
		}
		try {
			c = surfaceHolder.lockCanvas(null);
			if (c != null) {
				synchronized (surfaceHolder) {
					gotSurface = true;
					drawSplash(c);
				}
			}
		} catch (Exception e) {
			Log.i("Bimaru", "Graphics Exception");
			e.printStackTrace();
		} finally {
			// do this in a finally so that if an exception is thrown
			// during the above, we don't leave the Surface in an
			// inconsistent state
			if (c != null) {
				surfaceHolder.unlockCanvasAndPost(c);
			}
		}
		// Requests a garbage collection once, after the splash frame and before the main loop.
		System.gc();

		while (!dropDead) {
			
			// Performs the ad URL reload once each time the flag is set.
			if (this.app.reloadAdUrls) {
				this.app.reloadAdUrls = false;
				storage.getAdUrls(appName);
			}
			
			if (startTimestamp == 0) {
				resetTime();
			}

			secondsRun = (now - startTimestamp) / 1000;

			// A fresh local canvas for each pass, so the finally block unlocks only this pass's
			// canvas.
			Canvas c = null;

			if (!gotSurface) {
				try {
					sleep(100);
				} catch (Exception e) {

				}
			}
			try {
				c = surfaceHolder.lockCanvas(null);

				// With no canvas available, it re-fetches the holder from gameView, re-registers
				// the callback and skips the frame. The finally block still runs, but it has
				// nothing to unlock.
				if (c == null) {
					surfaceHolder = gameView.getHolder();
					surfaceHolder.addCallback(gameView);
					continue;
				} else {
					// Runs before drawing so this frame already uses the rescaled images.
					if (needsResize) {
						try {
							needsResize = false;
							app.gc.GenerateScaledImages(
									width, height, app, app.currentStoryLevel, app.adHeight,
									 fullHeight);
							app.gc.doResizeGameGraphics = true;
						} catch (Exception e) {
							if (GameConstants.SHOW_LOG) Log.e(GameConstants.LOG_NAME,
									"HelperThread: Exception in resize");
							e.printStackTrace();
							needsResize = true;
						}
					}
					// Drawing happens while holding the holder's monitor, so other code that
					// synchronizes on the same holder waits until the frame is done.
					synchronized (surfaceHolder) {
						gotSurface = true;
						doDraw(c);

					}

				}
			} catch (Exception e) {
				Log.i("Bimaru", "Graphics Exception");
				e.printStackTrace();
			} finally {
				// do this in a finally so that if an exception is thrown
				// during the above, we don't leave the Surface in an
				// inconsistent state
				if (c != null) {
					// Posting in the finally block returns the canvas to the surface even if
					// doDraw threw.
					surfaceHolder.unlockCanvasAndPost(c);

				}
			}
		}
	}

}
