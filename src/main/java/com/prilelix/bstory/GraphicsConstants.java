/*
 * Holds the game's shared drawing and sound state as public fields that other classes read:
 * paints, screen-sized bitmaps, layout rectangles, a SoundPool and two looping Sound objects. init
 * must run first; it builds the paints and blink shaders, loads the sounds and the fixed shadow
 * bitmaps, and converts the padding fields from dp to pixels. GenerateScaledImages then takes the
 * surface size and derives the play-field layout, composes the game background, scales the menu
 * rectangles and map markers, builds per-level cell bitmaps and the parchments, and picks the
 * current back image. The draw methods render onto a caller's Canvas from that state and from
 * static values in GameConstants. releaseAll recycles or nulls nearly everything, after which init
 * and GenerateScaledImages must run again before anything is drawn.
 */
package com.prilelix.bstory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;
import android.view.Gravity;

import com.prilelix.framework.Highscore;
import com.prilelix.framework.Sound;

import java.util.HashMap;

public class GraphicsConstants
{
    /**
     * Created by initSounds and set to null by releaseSounds(true); effects are played through it
     * using the sample IDs stored in soundPoolMap.
     */
    public SoundPool soundPool;
    /**
     * Shared decode options that ask the decoder for RGB_565, two bytes per pixel, for every
     * resource decoded in this class.
     */
    private BitmapFactory.Options bitmapOptions;
    /**
     * Maps the *_SOUND keys to the sample IDs returned by SoundPool.load, so releaseSounds can
     * look them up again to unload them.
     */
    public HashMap<Integer, Integer> soundPoolMap;

    /**
     * Size that GenerateScaledImages last built for. init sets both to -1, so the next
     * GenerateScaledImages call with a real size always rebuilds; the short
     * actionScenarioSelection overload reuses these values.
     */
    public int old_width = 0;
    public int old_height = 0;
    /**
     * Created in init and destroyed in releaseAll; drawParchmentText asks it to fill
     * parchmentLines for the current game status.
     */
    public Story story;


    /**
     * Middle index of numberBitmap, choosing which of the three digit variants that
     * scaleGameGraphics loaded for each digit and level.
     */
    public static final int SCHWARZ = 0;
    public static final int BLAU = 1;
    public static final int ROT = 2;

    /**
     * Keys into soundPoolMap; initSounds loads one sample for each of these six keys, and
     * releaseSounds unloads each of them.
     */
    public static final int WIN_SOUND = 1;
    public static final int SHUFFLE_SOUND = 2;
    public static final int FAILURE_SOUND = 3;
    public static final int MARK_SOUND = 4;
    public static final int HINT_SOUND = 6;
    public static final int BELL_SOUND = 8;

    public static final boolean SHOW_MENU_BUTTON = true;
    public static final float MENU_SIZE = 0.10f;


    /**
     * Count of marker positions in the map arrays and the number of markers that createMapScreen
     * places on the map.
     */
    public static final int NUMBER_OF_MAP_PIECES = 30;
    /**
     * Number of gradients built in init, so any index used on blinkShader must stay within 0 to
     * 39.
     */
    public static final int BLINK_SHADER_COUNT = 40;
    public static final int BLINK_SHADER_DURATION = 4000*3;

    public boolean imagesCreated = false;

    /**
     * Diagonal white-to-grey gradients that are each shifted a little further along; timePaint and
     * menuTextPaint start on index blinkValue.
     */
    public Shader[] blinkShader;
    
    
    public Bitmap cloud1;
    public Bitmap cloud2;
    /**
     * Animation state that init resets (offsets 0, cursor alpha 100 with direction 1, mark alpha
     * 200 with direction -1, blink index 0); no method in this class changes these values after
     * init.
     */
    public int cloud1Offset;
    public int cloud2Offset;
    public int cursorCycleDirection;
    public int cursorAlpha;
    public int markCycleDirection;
    public int markAlpha;
    public int blinkValue;

    /**
     * mapSourceX/Y hold marker points in a 320 by 480 layout. generateMapBitmaps fills them and
     * scales them into mapDestX/Y for the current size, and createMapScreen draws at the dest
     * points.
     */
    public int[] mapSourceX;
    public int[] mapSourceY;
    public int[] mapDestX;
    public int[] mapDestY;

    /**
     * Full-screen background picked through GameConstants.backgroundPic. actionScenarioSelection
     * replaces it, and clear() copies from it whenever no game is running.
     */
    public Bitmap backImage;
    /**
     * Last backgroundPic that actionScenarioSelection decoded, or -1 after init. The map page (2)
     * takes a separate branch and does not update it.
     */
    public int oldBackgroundPic = -1;
    public Bitmap newBackImage;
    
    public Bitmap[] shipDownBitmap;
    public Bitmap[] shipLeftBitmap;
    public Bitmap[] shipRightBitmap;
    public Bitmap[] shipUpBitmap;

    public Bitmap[] shipCenterBitmap;
    public Bitmap[] shipPencilBitmap;
    public Bitmap[] shipSubBitmap;

    /**
     * Indexed [digit 0..9][colour index][level]. Each entry is a bitmap of one cell's size, built
     * by scaleGameGraphics.
     */
    public Bitmap[][][] numberBitmap;

    /**
     * Three entries each, decoded at resource size in init and recycled in releaseAll.
     */
    public Bitmap[] bigShadowSubBitmap;
    public Bitmap[] bigShadowLeftBitmap;
    public Bitmap[] bigShadowCenterBitmap;
    public Bitmap[] bigShadowRightBitmap;

    /**
     * Set to -1 whenever the layout changes, in setPlayfieldDimensions and GenerateScaledImages;
     * no method in this class reads it.
     */
    public float drawFactor;

    public Bitmap parchment;
    public Bitmap parchment2;
    public Bitmap menuImage;
    public Bitmap menuTextImage;
    /**
     * Canvas that draws into menuTextImage, created together with it in createGameScreen.
     */
    public Canvas menuTextImageCanvas;
    public Bitmap questionMark;
    public Bitmap shipModel;

    public Bitmap bimaruGridImage;
    public Bitmap waterBitmap;

    public Bitmap board1Image;
    public Bitmap board2Image;

    public Bitmap soundOffBitmap;
    public Bitmap soundOnBitmap;

    /**
     * Plain Paint with no flags, used for 1:1 region copies in clear, clearGameImage and
     * paintOptionsScreen.
     */
    public Paint fullImagePaint;
    public Paint cPaint;
    public Paint loadingPaint;
    /**
     * Reused by clear and clearGameImage so they allocate nothing. It is null before init and
     * after releaseAll, and both methods then draw nothing.
     */
    private Rect scratchRect;
    public Paint timePaint;
    public Paint timeDarkenPaint;
    public Paint menuTextPaint;
    public Paint menuTextDarkenPaint;
    public Paint cursorPaint;
    public Paint markPaint;
    public Paint parchmentTextPaint;
    public Paint darkenPaint;
    public Paint numberPaint;
    public Paint highlightPaint;
    public Paint linePaint;

    /**
     * gameBackground draws into gameBackgroundImage, which createGameScreen composes with the
     * grid, boards and buttons; gameBackground2 wraps a second scaled copy that receives no
     * overlays there.
     */
    public Canvas gameBackground;
    public Canvas gameBackground2;
    public Bitmap gameBackgroundImage;
    public Bitmap gameBackgroundImage2;

    /**
     * Drawing target created in createGameScreen from the finished game background.
     */
    public Bitmap gameBufferBitmap;
    public Canvas gameBuffer;

    public Sound welcomeSound;
    public Sound wonSound;
    
    /**
     * Cleared by initSounds; no method in this class reads it.
     */
    public boolean stopAllSounds;


    /**
     * Button areas in a 320 by 480 layout. generateMapBitmaps scales them by width/320 and
     * height/480 into the public Button_* rectangles.
     */
    private static final Rect BUTTON_STORY_SOURCE = new Rect(110,140,320,208);
    private static final Rect BUTTON_FREEPLAY_SOURCE = new Rect(110,210,320,278);
    private static final Rect BUTTON_OPTIONS_SOURCE = new Rect(110,280,320,348);
    private static final Rect BUTTON_HELP_SOURCE = new Rect(110,350,320,420);

    private static final Rect BUTTON_SIMPLE_SOURCE = new Rect(0,100,170,165);
    private static final Rect BUTTON_EASY_SOURCE = new Rect(0,166,170,230);
    private static final Rect BUTTON_STANDARD_SOURCE = new Rect(0,231,170,295);
    private static final Rect BUTTON_TRICKY_SOURCE = new Rect(0,296,170,360);
    private static final Rect BUTTON_EXPERT_SOURCE = new Rect(0,361,170,425);

    private static final Rect BUTTON_MUSIC_SOURCE = new Rect(250,94,284,128);
    private static final Rect BUTTON_SOUND_SOURCE = new Rect(250,175,284,209);
    private static final Rect BUTTON_MESSAGES_SOURCE = new Rect(250,252,284,286);
    private static final Rect BUTTON_ENTRY_SOURCE = new Rect(250,332,284,366);
    private static final Rect BUTTON_TIME_SOURCE = new Rect(250,410,284,444);

    /**
     * Hit and draw areas in screen pixels. init copies the unscaled source rectangles into them,
     * generateMapBitmaps overwrites them with scaled ones, and releaseAll sets them to null.
     */
    public Rect Button_Story;
    public Rect Button_Freeplay;
    public Rect Button_Help;
    public Rect Button_Options;

    public Rect Button_Simple;
    public Rect Button_Easy;
    public Rect Button_Standard;
    public Rect Button_Tricky;
    public Rect Button_Expert;

    /**
     * Built anew by GenerateScaledImages from the board layout, so they stay null until the first
     * call with a real size; releaseAll sets them to null again.
     */
    public Rect Button_Empty;
    public Rect Button_Ship;
    public Rect Button_Water;
    public Rect Button_Horizontal;
    public Rect Button_Vertical;
    public Rect Button_Undo;
    public Rect Button_Menu;
    public Rect Time_Display;

    public Rect Button_Music;
    public Rect Button_Sound;
    public Rect Button_Messages;
    public Rect Button_Entry;
    public Rect Button_Time;

    /**
     * Check-box images sized to Button_Music. paintOptionsScreen draws selectX for each enabled
     * setting and selectO for each disabled one.
     */
    public Bitmap selectX;
    public Bitmap selectO;

    public Bitmap appteboBitmap;
    
    /**
     * Draws the time, or a placeholder, centred in Time_Display, as a dark shadow with the main
     * text on top. It draws only in the two status cases tested below; in every other state it
     * draws nothing.
     */
    public void drawTime(Canvas gc, long timeValue)  {
    	String showValue;
    	// shown while playing (status 3) with time display on, or on the won screen (status 4) in story mode (type 1)
    	if ((GameConstants.gameStatus == GameConstants.IN_GAME && GameConstants.SHOW_TIME) || (GameConstants.gameStatus == GameConstants.IN_AFTERGAME && GameConstants.gameType == GameConstants.GAMETYPE_FREE)) {
    		// -1 is the marker for "no time"; it is shown as a fixed placeholder of the same
    		// length as a formatted time.
    		if (timeValue == -1) {
    			showValue = "--:--:--";
    		} else {
    			showValue = GameConstants.timeToString(timeValue);
    		}
	        // The shadow goes first, 4 px right and 4 px down, so the main text covers most of it.
	        // Ascent is negative, so top + (height - (ascent + descent))/2 centres the glyphs:
	        // height 100, ascent -30 and descent 8 give a baseline at top + 61.
	        gc.drawText(showValue, Time_Display.left + (Time_Display.width()-timeDarkenPaint.measureText(showValue))/2+4, Time_Display.top+(Time_Display.height()-(timeDarkenPaint.getFontMetrics().ascent + timeDarkenPaint.getFontMetrics().descent))/2+4, timeDarkenPaint);
	        // timePaint carries a blink shader, so its fill comes from the gradient rather than
	        // from its black colour.
	        gc.drawText(showValue, Time_Display.left + (Time_Display.width()-timePaint.measureText(showValue))/2, Time_Display.top+(Time_Display.height()-(timePaint.getFontMetrics().ascent + timePaint.getFontMetrics().descent))/2, timePaint);
    	}
    }

    /**
     * Working font size, shared by drawParchmentText and drawHighscores. Each method recomputes it
     * before use.
     */
    private float currentFontSize;
    /**
     * Has story fill the five parchment lines and return a Gravity, places the parchment at the
     * top, bottom or middle of the upper 90% of the canvas, then draws the lines centred. One font
     * size is shrunk until every line fits, so all lines share the same size.
     */
    public void drawParchmentText(Canvas c) {
    	// story fills parchmentLines as a side effect; only the returned alignment is used
    	// directly.
    	int alignment = story.setText(GameConstants.gameStatus,parchmentLines);
    	if (alignment == Gravity.TOP) {
    		currentYOffset = padding;
    	} else if (alignment == Gravity.BOTTOM) {
    		// On an 800 px canvas with a 300 px parchment this gives 720 - 300 - padding, so the
    		// parchment ends one padding above the bottom tenth of the canvas.
    		currentYOffset = Math.round(c.getHeight()*0.9f) - parchment.getHeight() - padding;
    	} else {
    		// Any alignment other than TOP or BOTTOM centres the parchment in the upper 90%: (720
    		// - 300) / 2 = 210 for the same sizes.
    		currentYOffset = (Math.round(c.getHeight()*0.9f) - parchment.getHeight())/2;
    	}
		c.drawBitmap(parchment, outerFieldXOffset, currentYOffset, cPaint);
        // The line height is 200/240 of the parchment height split across the five lines. A 240 px
        // parchment gives 40 px per line, and the first text size is that value minus two
        // mini_padding.
        currentFontSize = (parchment.getHeight()*200.0f/240.0f)/PARCHMENT_LINES;
        parchmentTextPaint.setTextSize(currentFontSize - mini_padding*2);
        for (int i=0; i<PARCHMENT_LINES; i++) {
	        // Each line can only shrink the shared size further. Every step lowers currentFontSize
	        // by 0.5 and applies it directly, until the line fits within 210/240 of the parchment
	        // width.
	        while (parchmentTextPaint.measureText(parchmentLines[i]) > (parchment.getWidth()*210/240)) {
	        	currentFontSize -= 0.5f;
	        	parchmentTextPaint.setTextSize(currentFontSize);
	        }
        }
        // Whatever the shrunk font leaves of the line height becomes extra spacing, clamped at 0.
        // With a 40 px line height and a 36 px font, 4 px is added to each line.
        remainingVerticalSpace =Math.round(((parchment.getHeight()*200.0f/240.0f)/PARCHMENT_LINES)-currentFontSize);
        if (remainingVerticalSpace < 0) remainingVerticalSpace = 0;
        for (int i=0; i<PARCHMENT_LINES; i++) {
        	// x centres each line in a band that starts at 15/240 of the width and is 210/240
        	// wide. y steps one line pitch (font + spacing) per line from 15/240 of the height,
        	// raised by mini_padding.
        	c.drawText(
        		parchmentLines[i],
        		outerFieldXOffset+parchment.getWidth()*15/240+(parchment.getWidth()*210/240-parchmentTextPaint.measureText(parchmentLines[i]))/2.0f,
        		currentYOffset+parchment.getHeight()*15/240+((i+1)*(currentFontSize+remainingVerticalSpace)-mini_padding),
        		parchmentTextPaint);
        }
    }

    /**
     * Draws the parchment and its text straight into b and returns that same bitmap, so b must be
     * mutable for the Canvas to accept it.
     */
    public Bitmap drawParchmentText(Bitmap b) {
    	tempParchmentCanvas = new Canvas(b);
    	drawParchmentText(tempParchmentCanvas);
    	return b;
    }


    /**
     * Kept in a field only so releaseAll can clear it; each call to the Bitmap overload replaces
     * it.
     */
    private Canvas tempParchmentCanvas;

    /**
     * Created lazily on the first drawHighscores call and then reused, so later calls allocate
     * nothing for them.
     */
    private Rect sourceRect;
    private Rect destRect;
    private int lineSize;
    private int lineIndex;
    private Paint.FontMetrics highscoreMetrics;
    /**
     * Share of the drawable height that the square grid may take before the field is made square.
     */
    private final float GRID_PERCENTAGE = 0.75f;
    /**
     * Square area of the grid image. Its side is the smaller of the width and 75% of the height,
     * and its y offset is recomputed so the free height is split evenly.
     */
    public int outerFieldWidth = 0;
    public int outerFieldHeight = 0;
    public int outerFieldXOffset = 0;
    public int outerFieldYOffset = 0;
    /**
     * Inner cell area: 460/480 of the outer square minus small_padding on each side, centred in
     * it.
     */
    public int fieldWidth = 0;
    public int fieldHeight = 0;
    public int fieldXOffset = 0;
    public int fieldYOffset = 0;
    /**
     * Part of the field that divides evenly into cells for the level last passed to
     * setPlayfieldDimensions, centred in the field.
     */
    public int currentFieldWidth = 0;
    public int currentFieldHeight = 0;
    public int currentFieldXOffset = 0;
    public int currentFieldYOffset = 0;
    /**
     * Size of one cell. GenerateScaledImages sets a provisional value and setPlayfieldDimensions
     * overwrites it for each level.
     */
    public int oneFieldWidth = 0;
    public int oneFieldHeight = 0;
    /**
     * Strip below the grid where board1Image is drawn, as wide as the grid and one ninth of the
     * height.
     */
    public int scaleWidth = 0;
    public int scaleHeight = 0;
    public int scaleXOffset = 0;
    public int scaleYOffset = 0;
    public boolean needsFullRepaint = false;

    /**
     * Lowest strip, one sixth of the height, holding board2Image and the six tool buttons.
     */
    public int boardWidth = 0;
    public int boardHeight = 0;
    public int boardXOffset = 0;
    public int boardYOffset = 0;
    public boolean playWelcomeSound = false;
    public boolean playWonSound = false;
    private int currentYOffset;
    private int remainingVerticalSpace;
    /**
     * Per-level flag telling scaleGameGraphics that level's bitmaps are built;
     * GenerateScaledImages clears all flags before it rescales.
     */
    private boolean scalingDone[];

    /**
     * Draws parchment2 stretched over most of the canvas, a title, then one row per rank with the
     * name on the left and the formatted score on the right. heightOffset pushes only the
     * parchment's top edge down. The font size is shrunk across every rank before any row is
     * drawn, so all rows use the same size.
     */
    public void drawHighscores(Canvas gc,String levelTitle,Highscore highscore,int level,int heightOffset) {

        /* initialize values if neccessary */
        if (sourceRect == null) sourceRect = new Rect();
        // Lazy allocation means only the first call creates these; later calls reuse and overwrite
        // them.
        if (destRect == null) destRect = new Rect();
        if (highscoreMetrics == null) highscoreMetrics = new Paint.FontMetrics();

        /* position parchment, draw parchment */
        sourceRect.set(0,0,parchment2.getWidth(),parchment2.getHeight());
        // Fills 5% to 95% of the width and from 5% of the height plus heightOffset down to 90%. On
        // a 600x1000 canvas with offset 0 this is (30, 50, 570, 900), 850 px tall.
        destRect.set(Math.round(gc.getWidth()*0.05f),Math.round((gc.getHeight()*0.05f)+heightOffset),Math.round(gc.getWidth()*0.95f),Math.round(gc.getHeight()*0.90f));
        gc.drawBitmap(parchment2,sourceRect,destRect,cPaint);
        
        /* set generic font size for all pages */
        currentFontSize = Math.round(destRect.height()*0.1f);
        parchmentTextPaint.setTextSize(currentFontSize - mini_padding*2);

        /* set font size to clip title to a certain width  and draw title */
        while (parchmentTextPaint.measureText(levelTitle) > destRect.width()*0.80f) {
        	currentFontSize -= 0.5f;
        	parchmentTextPaint.setTextSize(currentFontSize);
        }
        highscoreMetrics = parchmentTextPaint.getFontMetrics();
        // The title is centred horizontally on the whole canvas, and vertically in the band from
        // 5% to 20% of the parchment height.
        gc.drawText(
            	levelTitle,
            	(gc.getWidth()-parchmentTextPaint.measureText(levelTitle))/2.0f,
            	destRect.top+destRect.height()*0.05f+((destRect.height()*0.15f)-(highscoreMetrics.ascent + highscoreMetrics.descent))/2.0f,
            	parchmentTextPaint);

        /* set lineSize (= one line of text) and set font size */
        currentFontSize = lineSize = Math.round(destRect.height()*0.7f/10);
        parchmentTextPaint.setTextSize(currentFontSize - mini_padding*2);

        /* set generic font size according to height for all content lines */
        int maxRank = GameConstants.NUMBER_OF_HIGHSCORES;
        for (int i=0; i<maxRank; i++) {
	        // Names must fit 45% of the width and times 25%. Since the size only ever falls, the
	        // widest entry of any rank sets the size for every row.
	        while (parchmentTextPaint.measureText(highscore.getName(level, i)) > destRect.width()*0.45f) {
	        	currentFontSize -= 0.5f;
	        	parchmentTextPaint.setTextSize(currentFontSize);
	        }
	        while (parchmentTextPaint.measureText(GameConstants.timeToString(highscore.getScore(level,i))) > destRect.width()*0.25f) {
	        	currentFontSize -= 0.5f;
	        	parchmentTextPaint.setTextSize(currentFontSize);
	        }
        }
        // Metrics are read once after all shrinking, so every row uses the same vertical centring.
        highscoreMetrics = parchmentTextPaint.getFontMetrics();

        /* generate clipped content lines (name = #, score = time) */
        for (lineIndex=0; lineIndex<maxRank; lineIndex++) {
        	gc.drawText(
	        	highscore.getName(level, lineIndex),
	        	destRect.left+destRect.width()*0.10f,
	        	destRect.top+destRect.height()*0.20f+(lineIndex*lineSize)+(lineSize-(highscoreMetrics.ascent + highscoreMetrics.descent))/2.0f,
	        	parchmentTextPaint);
        	// The score column starts at 65% of the width, leaving the 25% band that the shrink
        	// loop fitted times into.
        	gc.drawText(
	        	GameConstants.timeToString(highscore.getScore(level,lineIndex)),
	        	destRect.left+destRect.width()*0.65f,
	        	destRect.top+destRect.height()*0.20f+(lineIndex*lineSize)+(lineSize-(highscoreMetrics.ascent + highscoreMetrics.descent))/2.0f,
	        	parchmentTextPaint);
        }
    }

    /**
     * Stops both looping music objects, skipping any not yet created; the SoundPool effects are
     * left as they are.
     */
    public void stopSounds() {
    	if (welcomeSound != null) welcomeSound.stop();
    	if (wonSound != null) wonSound.stop();
    }
    
	/**
	 * Always releases the two Sound objects and clears their play flags. With release true it also
	 * unloads the six effects and releases the pool, so initSounds must run again before any effect
	 * can play.
	 */
	public void releaseSounds(boolean release) {
		playWelcomeSound = false;
		playWonSound = false;
    	if (welcomeSound != null) welcomeSound.release();
    	if (wonSound != null) wonSound.release();
		if (release) {
	    	// The map values are unboxed for unload, so every key must be present in the map;
	    	// initSounds puts all six.
	    	soundPool.unload(soundPoolMap.get(WIN_SOUND));
	    	soundPool.unload(soundPoolMap.get(SHUFFLE_SOUND));
	    	soundPool.unload(soundPoolMap.get(FAILURE_SOUND));
	    	soundPool.unload(soundPoolMap.get(MARK_SOUND));
	    	soundPool.unload(soundPoolMap.get(HINT_SOUND));
	    	soundPool.unload(soundPoolMap.get(BELL_SOUND));
			soundPool.release();
			// With both fields null, initSounds must run again before any effect can play or
			// releaseSounds(true) can be called again.
			soundPool = null;
			soundPoolMap = null;
		}
	}
	
	/**
	 * Creates the two looping music objects and a fresh SoundPool, then loads the six effects,
	 * recording each sample ID in soundPoolMap under its key. The play flags are cleared so no
	 * music starts on its own.
	 */
	public void initSounds(Context context) {
		stopAllSounds = false;
		playWelcomeSound = false;
		playWonSound = false;
    	// Any earlier Sound objects in these fields are replaced; releaseSounds is where they get
    	// released.
    	welcomeSound = new Sound(context, R.raw.title, true, 1.0f);
    	wonSound = new Sound(context, R.raw.theend, true, 1.0f);
    	
    	// At most 4 effects play at once, on the music stream; the last argument is the
    	// sample-rate quality setting.
    	soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC,0);
    	soundPoolMap = new HashMap<Integer, Integer>();

    	// SoundPool.load returns a sample ID at once while decoding goes on in the background, so
    	// an effect played right after init may not sound yet.
    	soundPoolMap.put(WIN_SOUND, soundPool.load(context, R.raw.won, 1));
    	soundPoolMap.put(SHUFFLE_SOUND, soundPool.load(context, R.raw.shuffle, 1));
    	soundPoolMap.put(FAILURE_SOUND, soundPool.load(context, R.raw.failure, 1));
    	soundPoolMap.put(MARK_SOUND, soundPool.load(context, R.raw.mark1, 1));
    	soundPoolMap.put(HINT_SOUND, soundPool.load(context, R.raw.hint, 1));
    	soundPoolMap.put(BELL_SOUND, soundPool.load(context, R.raw.bell1, 1));
	}
	
	/**
	 * Paints the whole canvas opaque black, ignoring any clip other than the canvas's own.
	 */
	public void blacken(Canvas c) {
		c.drawRGB(0, 0, 0);
	}
	
	/**
	 * Paints the area width x height at (offsetX, offsetY) opaque white. save and restore keep the
	 * clip from affecting later drawing.
	 */
	public void whiten(Canvas c, int width, int height, int offsetX, int offsetY) {
		c.save();
		c.clipRect(offsetX, offsetY, width+offsetX, height+offsetY);
		// SRC mode replaces the pixels, alpha included, instead of blending with them.
		c.drawColor(0xffffffff,PorterDuff.Mode.SRC);
		c.restore();
	}
	
	/**
	 * Same as whiten but opaque black, again confined to the given area by the clip.
	 */
	public void blacken(Canvas c, int width, int height, int offsetX, int offsetY) {
		c.save();
		c.clipRect(offsetX, offsetY, width+offsetX, height+offsetY);
		c.drawColor(0xff000000,PorterDuff.Mode.SRC);
		c.restore();
	}
	
	/**
	 * Restores one area from the background that matches the current state: the game background
	 * during a game, otherwise backImage.
	 */
	public void clear(Canvas c, int width, int height, int offsetX, int offsetY) {
		// status 3 = a game is running
		if (GameConstants.gameStatus == GameConstants.IN_GAME) {
			clearGameImage(c,width,height,offsetX,offsetY);
		} else {
			if (scratchRect != null) {
				scratchRect.set(offsetX, offsetY, width+offsetX, height+offsetY);
				// Source and destination use the same rectangle, so this is a 1:1 copy and
				// backImage must have the canvas's size and coordinates.
				c.drawBitmap(backImage, scratchRect, scratchRect, fullImagePaint);
			}
		}
	}

	/**
	 * Restores the area from gameBackgroundImage 1:1, removing whatever was drawn over it; this
	 * needs GenerateScaledImages to have built that image.
	 */
	public void clearGameImage(Canvas c, int width,int height,int offsetX,int offsetY) {
		if (scratchRect != null) {
			scratchRect.set(offsetX, offsetY, width+offsetX, height+offsetY);
			c.drawBitmap(gameBackgroundImage, scratchRect, scratchRect, fullImagePaint);
		}
	}

	/**
	 * Allocates everything that does not depend on the surface size: shaders, paints, sounds,
	 * rectangles, the per-level arrays and the shadow bitmaps. It also converts the padding fields
	 * from dp to pixels. width, height and percentComplete are not used here; GenerateScaledImages
	 * does the size work afterwards.
	 */
	public void init(BStory app, Context context, int width, int height, int percentComplete)
	{
		blinkShader = new Shader[BLINK_SHADER_COUNT];
		for (int i=0; i<BLINK_SHADER_COUNT; i++) {
			// f runs from 0 to 3.9 in steps of 0.1, so consecutive shaders shift by a tenth of the
			// gradient length.
			float f = (4.0f*i)/((float) BLINK_SHADER_COUNT);
			// Each gradient runs diagonally across padding*20 px and mirrors beyond that. It is
			// built before padding is density-scaled below, so it uses padding's value at call
			// time: 200 px with padding 10, each shader starting 20 px further on.
			blinkShader[i] = new LinearGradient(f*padding*20, 0, padding*20+f*padding*20, padding*20, 0xffffffff, 0xff888888,  Shader.TileMode.MIRROR);
		}

		// Marks the sized images as missing until GenerateScaledImages completes.
		imagesCreated = false;
		doResizeGameGraphics = false;
		
		story = new Story(app);
		// Holds the lines that story.setText writes and that drawParchmentText draws.
		parchmentLines = new String[PARCHMENT_LINES];

		bitmapOptions = new BitmapFactory.Options();
        // Requests RGB_565 for every later decodeResource call that passes bitmapOptions.
        bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;

        cloud1Offset = 0;
        cloud2Offset = 0;
        cursorCycleDirection = 1;
        cursorAlpha = 100;
        markCycleDirection = -1;
        markAlpha = 200;
        blinkValue = 0;

        // -1 never equals a real size, so the next GenerateScaledImages call rebuilds everything.
        old_width = -1;
        old_height = -1;
        oldBackgroundPic = -1;
        
		cPaint = new Paint();
        cPaint.setAntiAlias(true);

        loadingPaint = new Paint();
        loadingPaint.setAntiAlias(false);
        loadingPaint.setDither(true);
        loadingPaint.setFilterBitmap(true);
        
        timePaint = new Paint();
        timePaint.setAntiAlias(true);
        timePaint.setTypeface(Typeface.MONOSPACE);
        timePaint.setStrokeWidth(1);
        timePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        timePaint.setColor(0xff000000);
        // A shader takes precedence over the paint colour, so the time text shows the gradient;
        // the shadow paint keeps plain black.
        timePaint.setShader(blinkShader[blinkValue]);

        timeDarkenPaint = new Paint();
        timeDarkenPaint.setAntiAlias(true);
        timeDarkenPaint.setTypeface(Typeface.MONOSPACE);
        timeDarkenPaint.setStrokeWidth(1);
        timeDarkenPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        timeDarkenPaint.setColor(0xff000000);

        menuTextPaint = new Paint();
        menuTextPaint.setAntiAlias(false);
        menuTextPaint.setDither(true);
        // SRC_IN keeps the destination's alpha and paints the source only where pixels already
        // exist, tinting existing menu text instead of drawing new shapes.
        menuTextPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        menuTextPaint.setShader(blinkShader[blinkValue]);

        menuTextDarkenPaint = new Paint();
        menuTextDarkenPaint.setAntiAlias(false);
        menuTextDarkenPaint.setDither(true);
        menuTextDarkenPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        menuTextDarkenPaint.setColor(0xff000000);

        // Black serif text at alpha 200, shared by drawParchmentText and drawHighscores, which
        // change its size on every call.
        parchmentTextPaint = new Paint();
        parchmentTextPaint.setAntiAlias(true);
        parchmentTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        parchmentTextPaint.setColor(0xff000000);
        parchmentTextPaint.setAlpha(200);
        parchmentTextPaint.setTypeface(Typeface.SERIF);

        darkenPaint = new Paint();
        darkenPaint.setAntiAlias(true);
        darkenPaint.setStyle(Paint.Style.FILL);
        darkenPaint.setColor(0xff000000);
        darkenPaint.setAlpha(80);

        cursorPaint = new Paint();
        cursorPaint.setAntiAlias(true);
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setColor(0xff00ff00);
        cursorPaint.setAlpha(80);

        markPaint = new Paint();
        markPaint.setAntiAlias(true);
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setColor(0xffff0000);
        markPaint.setAlpha(200);
        
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAlpha(180);
        linePaint.setColor(0xff000000);

        numberPaint = new Paint();
        fullImagePaint = new Paint();

        highlightPaint = new Paint();
        highlightPaint.setAntiAlias(true);
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setColor(0xffff0000);
        highlightPaint.setAlpha(80);
        
        // Sounds are set up during init, so releaseAll's releaseSounds(true) always has a pool to
        // release.
        initSounds(context);

        // Creating scratchRect turns on clear and clearGameImage, which draw nothing while it is
        // null.
        scratchRect = new Rect();

        Button_Menu = new Rect();
        Time_Display = new Rect();

        // Main
        Button_Freeplay = new Rect(BUTTON_FREEPLAY_SOURCE);
        Button_Story = new Rect(BUTTON_STORY_SOURCE);
        Button_Help = new Rect(BUTTON_HELP_SOURCE);
        Button_Options = new Rect(BUTTON_OPTIONS_SOURCE);
        
        // Difficulty
        Button_Simple = new Rect(BUTTON_SIMPLE_SOURCE);
        Button_Easy = new Rect(BUTTON_EASY_SOURCE);
        Button_Standard = new Rect(BUTTON_STANDARD_SOURCE);
        Button_Tricky = new Rect(BUTTON_TRICKY_SOURCE);
        Button_Expert = new Rect(BUTTON_EXPERT_SOURCE);

        // Options
        Button_Music = new Rect(BUTTON_MUSIC_SOURCE);
        Button_Sound = new Rect(BUTTON_SOUND_SOURCE);
        Button_Messages = new Rect(BUTTON_MESSAGES_SOURCE);
        Button_Entry = new Rect(BUTTON_ENTRY_SOURCE);
        Button_Time = new Rect(BUTTON_TIME_SOURCE);

        // Ten digits by three colour indices by MAX_LEVEL levels, all null until scaleGameGraphics
        // fills them.
        numberBitmap = new Bitmap[10][3][GameConstants.MAX_LEVEL]; //number,color,game_mode

        shipCenterBitmap = new Bitmap[GameConstants.MAX_LEVEL];
        shipLeftBitmap = new Bitmap[GameConstants.MAX_LEVEL];
        shipRightBitmap = new Bitmap[GameConstants.MAX_LEVEL];
        shipUpBitmap = new Bitmap[GameConstants.MAX_LEVEL];
        shipDownBitmap = new Bitmap[GameConstants.MAX_LEVEL];
        shipPencilBitmap = new Bitmap[GameConstants.MAX_LEVEL];
        shipSubBitmap = new Bitmap[GameConstants.MAX_LEVEL];

        // Every level starts unscaled; scaleGameGraphics sets a level's flag once its bitmaps are
        // built.
        scalingDone = new boolean[GameConstants.MAX_LEVEL];

        for (int i=0; i<GameConstants.MAX_LEVEL; i++) {
        	scalingDone[i] = false;
        }
        
        // dp to pixels, rounded to nearest: density 2 turns 10/8/4/1 into 20/16/8/2. Density 0.75
        // turns micro_padding 1 into (int) 1.25 = 1.
        padding = (int) (padding * context.getResources().getDisplayMetrics().density + 0.5f);
        small_padding = (int) (small_padding * context.getResources().getDisplayMetrics().density + 0.5f);
        mini_padding = (int) (mini_padding * context.getResources().getDisplayMetrics().density + 0.5f);
        micro_padding = (int) (micro_padding * context.getResources().getDisplayMetrics().density + 0.5f);
        
        cursorPaint.setStrokeWidth(mini_padding);
        highlightPaint.setStrokeWidth(mini_padding);
        markPaint.setStrokeWidth(small_padding);
        
        // micro_padding of 0 (density below 0.5) would give a stroke width of 0; lines fall back
        // to 1 px instead.
        if (micro_padding >= 1) {
        	linePaint.setStrokeWidth(micro_padding);
        } else {
        	linePaint.setStrokeWidth(1.0f);
        }

        // Index 0, 1 and 2 each hold one resource set; releaseAll recycles all twelve bitmaps
        // without null checks.
        bigShadowSubBitmap = new Bitmap[3];
        bigShadowLeftBitmap = new Bitmap[3];
        bigShadowCenterBitmap = new Bitmap[3];
        bigShadowRightBitmap = new Bitmap[3];
        
        bigShadowSubBitmap[0]=BitmapFactory.decodeResource(context.getResources(), R.drawable.scale_sub_black, bitmapOptions);
        bigShadowLeftBitmap[0]=BitmapFactory.decodeResource(context.getResources(), R.drawable.scale_left_black, bitmapOptions);
        bigShadowCenterBitmap[0]=BitmapFactory.decodeResource(context.getResources(), R.drawable.scale_center_black, bitmapOptions);
        bigShadowRightBitmap[0]=BitmapFactory.decodeResource(context.getResources(), R.drawable.scale_right_black, bitmapOptions);
        
        bigShadowSubBitmap[1]=BitmapFactory.decodeResource(context.getResources(), R.drawable.scale_sub_blue, bitmapOptions);
        bigShadowLeftBitmap[1]=BitmapFactory.decodeResource(context.getResources(), R.drawable.scale_left_blue, bitmapOptions);
        bigShadowCenterBitmap[1]=BitmapFactory.decodeResource(context.getResources(), R.drawable.scale_center_blue, bitmapOptions);
        bigShadowRightBitmap[1]=BitmapFactory.decodeResource(context.getResources(), R.drawable.scale_right_blue, bitmapOptions);
        
        bigShadowSubBitmap[2]=BitmapFactory.decodeResource(context.getResources(), R.drawable.scale_sub_red, bitmapOptions);
        bigShadowLeftBitmap[2]=BitmapFactory.decodeResource(context.getResources(), R.drawable.scale_left_red, bitmapOptions);
        bigShadowCenterBitmap[2]=BitmapFactory.decodeResource(context.getResources(), R.drawable.scale_center_red, bitmapOptions);
        bigShadowRightBitmap[2]=BitmapFactory.decodeResource(context.getResources(), R.drawable.scale_right_red, bitmapOptions);
        
        // Decoded at resource size; releaseAll does not recycle it.
        appteboBitmap=BitmapFactory.decodeResource(context.getResources(), R.drawable.apptebo, bitmapOptions);
        
        Log.i("BIMARU","Graphics Initialized");
	}

	/**
	 * Rebuilds backImage at the last size from GenerateScaledImages, so it only has an effect
	 * after a real size has been set.
	 */
	public void actionScenarioSelection(Context context,int percentComplete,boolean simulateGame) {
		actionScenarioSelection(old_width,old_height,context,percentComplete,simulateGame);
	}
	
	/**
	 * Returns a new bitmap for pageNumber, scaled to exactly width x height, without touching
	 * backImage. The map page comes from createMapScreen; other pages are decoded, stretched,
	 * optionally given parchment text, and the decoded original is recycled. A non-positive size
	 * returns null.
	 */
	public Bitmap getBackImage(int pageNumber,int width, int height, Context context, int percentComplete, boolean simulateGame) {
		Bitmap someImage = null;
		Bitmap newImage;
        
        if (width > 0 && height > 0) {

        	// page 2 is the map with the collected pieces
        	if (pageNumber == 2) {
            	// The map page returns at once, so it never gets parchment text.
            	return createMapScreen(width,height,percentComplete,context,simulateGame);
        	}
	        // Page numbers map directly to drawable resources; some pairs, such as 201 and 212,
	        // share one picture.
	        if (pageNumber == 100) {
	        	someImage=BitmapFactory.decodeResource(context.getResources(), R.drawable.icon512x512, bitmapOptions);
	        } else if (pageNumber == 1) {
	        	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.intro, bitmapOptions);
	        } else if (pageNumber == 2) {
	        	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.map2, bitmapOptions);
	        } else if (pageNumber == 3) {
	        	someImage=BitmapFactory.decodeResource(context.getResources(), R.drawable.levelselect, bitmapOptions);
	        } else if (pageNumber == 201 || pageNumber == 212) {
	        	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.story1, bitmapOptions);
	        } else if (pageNumber == 204 || pageNumber == 211) {
		        someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.story2, bitmapOptions);
	        } else if (pageNumber == 202) {
	        	someImage = createMapScreen(width,height,percentComplete,context,simulateGame);
	        } else if (pageNumber == 203) {
			    someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.story3, bitmapOptions);
			} else if (pageNumber == 210) {
			    someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.story4, bitmapOptions);
	        } else if (pageNumber == 213) {
			    someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.story5, bitmapOptions);
	        } else if (pageNumber == 214) {
			    someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.story6, bitmapOptions);
		    } else if (pageNumber == 401) {
			    someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.ende1, bitmapOptions);
	        } else if (pageNumber == 402) {
			    someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.ende2, bitmapOptions);
	        } else if (pageNumber == 403) {
			    someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.ende3, bitmapOptions);
			} else if (pageNumber == 15) {
		        someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.options, bitmapOptions);
	        }
            // Stretched to the exact target size, so the picture's aspect ratio is not kept.
            newImage = Bitmap.createScaledBitmap(someImage, width, height, true);
            // In parchment mode the text is drawn straight into the scaled copy, which is the
            // bitmap returned.
            if (GameConstants.isParchmentMode()) {
            	newImage = drawParchmentText(newImage);
            }
            // The unscaled decode is recycled straight away; only the scaled copy survives.
            someImage.recycle();
            return newImage;
        } else {
        	return null;
        }
	}
	
	/**
	 * Same page selection as getBackImage, but driven by GameConstants.backgroundPic and stored in
	 * backImage. In parchment mode the parchment text is drawn into the new image, using the
	 * parchment built by GenerateScaledImages. A non-positive size sets backImage to null.
	 */
	public void actionScenarioSelection(int width, int height, Context context, int percentComplete,boolean simulateGame) {
		Bitmap someImage = null;
        
        if (width > 0 && height > 0) {

        	// The map page is built with its markers straight into backImage and leaves
        	// oldBackgroundPic as it was.
        	if (GameConstants.backgroundPic == 2) {
            	backImage = createMapScreen(width,height,percentComplete,context,simulateGame);
        	} else { 
	        	// Recorded before decoding, so it names the page that backImage is about to show.
	        	oldBackgroundPic = GameConstants.backgroundPic;
		        if (GameConstants.backgroundPic == 100) {
		        	someImage=BitmapFactory.decodeResource(context.getResources(), R.drawable.icon512x512, bitmapOptions);
		        } else if (GameConstants.backgroundPic == 1) {
		        	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.intro, bitmapOptions);
		        } else if (GameConstants.backgroundPic == 2) {
		        	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.map2, bitmapOptions);
		        } else if (GameConstants.backgroundPic == 3) {
		        	someImage=BitmapFactory.decodeResource(context.getResources(), R.drawable.levelselect, bitmapOptions);
		        } else if (GameConstants.backgroundPic == 201 || GameConstants.backgroundPic == 212) {
		        	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.story1, bitmapOptions);
		        } else if (GameConstants.backgroundPic == 204 || GameConstants.backgroundPic == 211) {
			        someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.story2, bitmapOptions);
		        } else if (GameConstants.backgroundPic == 202) {
		        	someImage = createMapScreen(width,height,percentComplete,context,simulateGame);
		        } else if (GameConstants.backgroundPic == 203) {
				    someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.story3, bitmapOptions);
				} else if (GameConstants.backgroundPic == 210) {
				    someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.story4, bitmapOptions);
		        } else if (GameConstants.backgroundPic == 213) {
				    someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.story5, bitmapOptions);
		        } else if (GameConstants.backgroundPic == 214) {
				    someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.story6, bitmapOptions);
			    } else if (GameConstants.backgroundPic == 401) {
				    someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.ende1, bitmapOptions);
		        } else if (GameConstants.backgroundPic == 402) {
				    someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.ende2, bitmapOptions);
		        } else if (GameConstants.backgroundPic == 403) {
				    someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.ende3, bitmapOptions);
				} else if (GameConstants.backgroundPic == 15) {
			        someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.options, bitmapOptions);
		        }
            
            	// The previous backImage is replaced by the new stretched copy here.
            	backImage = Bitmap.createScaledBitmap(someImage, width, height, true);
            	if (GameConstants.isParchmentMode()) {
            		backImage = drawParchmentText(backImage);
            	}
            	someImage.recycle();
        	}
        } else {
        	// A null backImage keeps clear() from having any source, although the scratchRect
        	// check there does not test it.
        	backImage = null;
        }
	}

	/**
	 * Draws the progress map: a stretched map picture with a boat at each finished piece and a
	 * question mark at each open one. It reads mapDestX/Y, shipModel and questionMark, so
	 * generateMapBitmaps must have run for the current size.
	 */
	private Bitmap createMapScreen(int width, int height, int percentComplete, Context context, boolean simulateGame) {
		Bitmap someImage,backImage;

    	// The local backImage hides the field, so this method never replaces the field itself.
    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.map2, bitmapOptions);
    	backImage = Bitmap.createScaledBitmap(someImage, width, height, true);
    	someImage.recycle();
    	
        Canvas c = new Canvas(backImage);
			
			for (int i=0; i<NUMBER_OF_MAP_PIECES; i++) {
				// The piece at index percentComplete is left empty, and so is the one before it
				// when simulateGame is set. With 5 and simulateGame true, pieces 0 to 3 get boats,
				// 4 and 5 stay bare, and 6 to 29 get question marks.
				if (i != percentComplete && (i != percentComplete-1 || !simulateGame)) {
					if (i < percentComplete) {
					    c.drawBitmap(shipModel,mapDestX[i],mapDestY[i], cPaint);
					} else {
					    c.drawBitmap(questionMark,mapDestX[i],mapDestY[i], cPaint);
					}
				}
			}
		
        return backImage;
	}

	/**
	 * Draws one check box per option at the top-left of its button, selectX when the GameConstants
	 * flag is on and selectO when it is off.
	 */
	public void paintOptionsScreen(Canvas c) {
		if (GameConstants.PLAY_MUSIC) {
	        c.drawBitmap(selectX,Button_Music.left,Button_Music.top,fullImagePaint);
		} else {
	        c.drawBitmap(selectO,Button_Music.left,Button_Music.top,fullImagePaint);
		}
		if (GameConstants.PLAY_SFX) {
	        c.drawBitmap(selectX,Button_Sound.left,Button_Sound.top,fullImagePaint);
		} else {
	        c.drawBitmap(selectO,Button_Sound.left,Button_Sound.top,fullImagePaint);
		}
		if (GameConstants.SHOW_TOASTS) {
	        c.drawBitmap(selectX,Button_Messages.left,Button_Messages.top,fullImagePaint);
		} else {
	        c.drawBitmap(selectO,Button_Messages.left,Button_Messages.top,fullImagePaint);
		}
		if (GameConstants.CHANGE_FIELD_ON_TOUCH) {
	        c.drawBitmap(selectX,Button_Entry.left,Button_Entry.top,fullImagePaint);
		} else {
	        c.drawBitmap(selectO,Button_Entry.left,Button_Entry.top,fullImagePaint);
		}
		if (GameConstants.SHOW_TIME) {
	        c.drawBitmap(selectX,Button_Time.left,Button_Time.top,fullImagePaint);
		} else {
	        c.drawBitmap(selectO,Button_Time.left,Button_Time.top,fullImagePaint);
		}
	}
	
	/**
	 * Composes the in-game background once per size. The grid, the two boards and six button faces
	 * are drawn into gameBackgroundImage, and a buffer is then made from the result. It reads
	 * every layout field and the Button_* rectangles, so GenerateScaledImages must set them all
	 * first.
	 */
	private void createGameScreen(int width, int height, Context context) {
			Bitmap someImage;
			Bitmap scaledImage;

	        someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.background2, bitmapOptions);
	        gameBackgroundImage = Bitmap.createScaledBitmap(someImage, width, height, true);
	        // Two separate scaled copies of one decode; only the first receives the overlays
	        // below.
	        gameBackgroundImage2 = Bitmap.createScaledBitmap(someImage, width, height, true);
	    	gameBackground = new Canvas(gameBackgroundImage);
	    	gameBackground2 = new Canvas(gameBackgroundImage2);
	        someImage.recycle();
	        // Asks the VM to collect garbage after the large full-screen decode is recycled.
	        System.gc();

	        someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.buttonneutral, bitmapOptions);
	        // The button image is stretched to fill Button_Menu exactly.
	        menuImage = Bitmap.createScaledBitmap(someImage, Button_Menu.width(), Button_Menu.height(), true);
	        someImage.recycle();

	        someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.menu, bitmapOptions);
	        // The menu text keeps its aspect ratio at 60% of the button height: a 200x50 image in
	        // a 100 px button becomes 240x60.
	        float imageRatio = (float) someImage.getWidth()/someImage.getHeight();
	        menuTextImage = Bitmap.createScaledBitmap(someImage, Math.round(Button_Menu.height()*0.6f*imageRatio), Math.round(Button_Menu.height()*0.6f), true);
	        someImage.recycle();

	        menuTextImageCanvas = new Canvas(menuTextImage);
	        
	        someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.playfield, bitmapOptions);
	    	// The grid image fills the square outer field and is painted into the background at
	    	// once.
	    	bimaruGridImage = Bitmap.createScaledBitmap(someImage, outerFieldWidth, outerFieldHeight, true);
	        gameBackground.drawBitmap(bimaruGridImage,outerFieldXOffset,outerFieldYOffset, cPaint);
	    	someImage.recycle();

	    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.water, bitmapOptions);
	    	// The water tile is sized to the whole inner field but is not drawn into the
	    	// background here.
	    	waterBitmap = Bitmap.createScaledBitmap(someImage, fieldWidth, fieldHeight, true);
	    	someImage.recycle();

	    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.board, bitmapOptions);
	    	// Both boards come from one resource: the first is stretched into the scale strip, the
	    	// second into the board strip.
	    	board1Image = Bitmap.createScaledBitmap(someImage, scaleWidth, scaleHeight, true);
	    	gameBackground.drawBitmap(board1Image,scaleXOffset,scaleYOffset, cPaint);
	    	someImage.recycle();

	    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.board, bitmapOptions);
	    	board2Image = Bitmap.createScaledBitmap(someImage, boardWidth, boardHeight, true);
	    	gameBackground.drawBitmap(board2Image,boardXOffset,boardYOffset, cPaint);
	    	someImage.recycle();

	    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.button_empty, bitmapOptions);
	    	// Every button face is scaled to Button_Empty's size; the six rectangles are all the
	    	// same size, so the faces fit their own positions.
	    	scaledImage = Bitmap.createScaledBitmap(someImage, Button_Empty.width(), Button_Empty.height(), true);
	    	gameBackground.drawBitmap(scaledImage,Button_Empty.left,Button_Empty.top, cPaint);
	    	someImage.recycle();
	    	// The scaled face is recycled once painted, because its pixels now live in
	    	// gameBackgroundImage.
	    	scaledImage.recycle();

	    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.button_water, bitmapOptions);
	    	scaledImage = Bitmap.createScaledBitmap(someImage, Button_Empty.width(), Button_Empty.height(), true);
	    	gameBackground.drawBitmap(scaledImage,Button_Water.left,Button_Water.top, cPaint);
	    	someImage.recycle();
	    	scaledImage.recycle();

	    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.button_ship, bitmapOptions);
	    	scaledImage = Bitmap.createScaledBitmap(someImage, Button_Empty.width(), Button_Empty.height(), true);
	    	gameBackground.drawBitmap(scaledImage,Button_Ship.left,Button_Ship.top, cPaint);
	    	someImage.recycle();
	    	scaledImage.recycle();

	    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.button_undo, bitmapOptions);
	    	scaledImage = Bitmap.createScaledBitmap(someImage, Button_Empty.width(), Button_Empty.height(), true);
	    	gameBackground.drawBitmap(scaledImage,Button_Undo.left,Button_Undo.top, cPaint);
	    	someImage.recycle();
	    	scaledImage.recycle();

	    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.button_horizontal, bitmapOptions);
	    	scaledImage = Bitmap.createScaledBitmap(someImage, Button_Empty.width(), Button_Empty.height(), true);
	    	gameBackground.drawBitmap(scaledImage,Button_Horizontal.left,Button_Horizontal.top, cPaint);
	    	someImage.recycle();
	    	scaledImage.recycle();

	    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.button_vertical, bitmapOptions);
	    	scaledImage = Bitmap.createScaledBitmap(someImage, Button_Empty.width(), Button_Empty.height(), true);
	    	gameBackground.drawBitmap(scaledImage,Button_Vertical.left,Button_Vertical.top, cPaint);
	    	someImage.recycle();
	    	scaledImage.recycle();

	        System.gc();
	        
	        // Made after all overlays are painted, so the buffer starts out holding the composed
	        // background.
	        gameBufferBitmap = Bitmap.createBitmap(gameBackgroundImage);
	        gameBuffer = new Canvas(gameBufferBitmap);
	}

	private String[] parchmentLines;
	/**
	 * Fixed line count: drawParchmentText divides the parchment height by it and draws exactly
	 * this many lines.
	 */
	final static private int PARCHMENT_LINES = 5;

    /**
     * Fits a grid of absoluteNumber+1 columns into the field. Width and height are cut down to
     * multiples of the cell count and re-centred, and cell sizes are derived from them. Both
     * repaint flags are raised and drawFactor reset, because every cell-based drawing changes.
     */
    public void setPlayfieldDimensions(int number,int absoluteNumber) {
		int width_correction;
		int height_correction;
		
		Log.i("BSTORY","Playfield Dimensions Changing to ="+String.valueOf(number));
		
        // With fieldWidth 403 and absoluteNumber 9 there are 10 columns: 403 - 403 % 10 = 400, so
        // every cell is a whole 40 px.
        width_correction = absoluteNumber+1;
        width_correction = fieldWidth-(fieldWidth%width_correction);
        currentFieldWidth = width_correction;
        // The leftover pixels are split on both sides: 3 left over moves the grid 1 px right, and
        // integer division drops the odd pixel.
        currentFieldXOffset = fieldXOffset + (fieldWidth-width_correction)/2;
        height_correction = absoluteNumber+1;
        height_correction = fieldHeight-(fieldHeight%height_correction);
        currentFieldHeight = height_correction;
        currentFieldYOffset = fieldYOffset + (fieldHeight-height_correction)/2;

        // Width is divided by absoluteNumber+1 and height by number+1. scaleGameGraphics passes
        // the same value for both, giving square counts: 400 / 10 = 40.
        oneFieldWidth = width_correction/(absoluteNumber+1);
        oneFieldHeight = height_correction/(number+1);

        Log.i("BSTORY","FieldWidth ="+String.valueOf(oneFieldWidth));

        // These flags are raised for every call, including each per-level call made by
        // scaleGameGraphics.
        shipScalesNeedRepaint = true;
        needsFullRepaint  = true;
		drawFactor = -1;
	}
    
    /**
     * For each level, sets the playfield for its row count, then builds the seven ship bitmaps and
     * thirty digit bitmaps at that level's cell size, unless scalingDone says they already exist.
     * Because it calls setPlayfieldDimensions for every level, the current-field and cell fields
     * end up holding the last level's values.
     */
    private void scaleGameGraphics(Context context) {
    	Bitmap someImage;

        if (fieldWidth > 0 && fieldHeight > 0) {
        	for (int j=0; j<GameConstants.MAX_LEVEL; j++) {
        		Log.i("BSTORY","Scaling for Level="+String.valueOf(j));
				
				// The value Grid.getRows returns for level j+1 goes in as both the row and the
				// column count.
				int rows = Grid.getRows(j+1);
				setPlayfieldDimensions(rows,rows);
				
				// scalingDone is cleared in init and before each rebuild for a new size, so a
				// level keeps its bitmaps only while the size stays.
				if (scalingDone[j] == false) {
					// Ship pieces are inset by micro_padding on each side: a 40 px cell with
					// micro_padding 2 gives 36 px ships.
					int k = oneFieldWidth-2*micro_padding;
					int l = oneFieldHeight-2*micro_padding;

			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.tdbig_center, bitmapOptions);
			        shipCenterBitmap[j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();

			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.tdbig_down, bitmapOptions);
			        shipDownBitmap[j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();

			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.tdbig_left, bitmapOptions);
			        shipLeftBitmap[j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();

			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.tdbig_pencil, bitmapOptions);
			        shipPencilBitmap[j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();

			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.tdbig_right, bitmapOptions);
			        shipRightBitmap[j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();

			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.tdbig_sub2, bitmapOptions);
			        shipSubBitmap[j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();

			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.tdbig_up, bitmapOptions);
			        shipUpBitmap[j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();
	
			    	// Digit bitmaps use the full cell, unlike the inset ship pieces above.
			    	k = oneFieldWidth;
			    	l = oneFieldHeight;
			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.zznullrot, bitmapOptions);
			        numberBitmap[0][ROT][j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();

			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.zznullschwarz, bitmapOptions);
			        numberBitmap[0][SCHWARZ][j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();

			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.zznullblau, bitmapOptions);
			        numberBitmap[0][BLAU][j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();
	
			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.zzeinsrot, bitmapOptions);
			        numberBitmap[1][ROT][j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();

			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.zzeinsschwarz, bitmapOptions);
			        numberBitmap[1][SCHWARZ][j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();

			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.zzeinsblau, bitmapOptions);
			        numberBitmap[1][BLAU][j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();
	
			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.zzzweirot, bitmapOptions);
			        numberBitmap[2][ROT][j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();

			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.zzzweischwarz, bitmapOptions);
			        numberBitmap[2][SCHWARZ][j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();

			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.zzzweiblau, bitmapOptions);
			        numberBitmap[2][BLAU][j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();
	
			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.zzdreirot, bitmapOptions);
			        numberBitmap[3][ROT][j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();

			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.zzdreischwarz, bitmapOptions);
			        numberBitmap[3][SCHWARZ][j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();

			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.zzdreiblau, bitmapOptions);
			        numberBitmap[3][BLAU][j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();
	
			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.zzvierrot, bitmapOptions);
			        numberBitmap[4][ROT][j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();

			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.zzvierschwarz, bitmapOptions);
			        numberBitmap[4][SCHWARZ][j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();

			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.zzvierblau, bitmapOptions);
			        numberBitmap[4][BLAU][j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();
	
			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.zzfuenfrot, bitmapOptions);
			        numberBitmap[5][ROT][j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();

			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.zzfuenfschwarz, bitmapOptions);
			        numberBitmap[5][SCHWARZ][j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();

			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.zzfuenfblau, bitmapOptions);
			        numberBitmap[5][BLAU][j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();
	
			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.zzsechsrot, bitmapOptions);
			        numberBitmap[6][ROT][j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();

			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.zzsechsschwarz, bitmapOptions);
			        numberBitmap[6][SCHWARZ][j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();

			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.zzsechsblau, bitmapOptions);
			        numberBitmap[6][BLAU][j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();
	
			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.zzsiebenrot, bitmapOptions);
			        numberBitmap[7][ROT][j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();

			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.zzsiebenschwarz, bitmapOptions);
			        numberBitmap[7][SCHWARZ][j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();

			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.zzsiebenblau, bitmapOptions);
			        numberBitmap[7][BLAU][j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();
	
			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.zzachtrot, bitmapOptions);
			        numberBitmap[8][ROT][j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();

			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.zzachtschwarz, bitmapOptions);
			        numberBitmap[8][SCHWARZ][j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();

			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.zzachtblau, bitmapOptions);
			        numberBitmap[8][BLAU][j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();
	
			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.zzneunrot, bitmapOptions);
			        numberBitmap[9][ROT][j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();

			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.zzneunschwarz, bitmapOptions);
			        numberBitmap[9][SCHWARZ][j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();

			    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.zzneunblau, bitmapOptions);
			        numberBitmap[9][BLAU][j] = Bitmap.createScaledBitmap(someImage, k, l, true);
			    	someImage.recycle();
			    	
			        // One collection hint per level, after its 37 short-lived decodes are
			        // recycled.
			        System.gc();
			        
			        Log.i("BSTORY","GraphicsConstants - scaleGameGraphics - completed");
			        // The flag is set only once every bitmap of the level is assigned, so a level
			        // that failed part way would be rebuilt next time.
			        scalingDone[j] = true;
				}
			}
        } else {
        	// With no field size yet, nothing is built and every scalingDone flag stays false.
        	Log.i("BSTORY","Tried to resize gameGraphics for size 0!");
        }
	}

	/**
	 * Shrinks the longer side of r symmetrically so r becomes square around its centre. A 100x60
	 * rect loses 20 px on each side and becomes 60x60. For an odd difference, 101x60 loses 20 per
	 * side and stays 61 wide.
	 */
	public void squareRect(Rect r) {
		if (r.width() > r.height()) {
			int ss = r.width()-r.height();
			r.left = r.left + ss/2;
			r.right = r.right - ss/2;
		} else if (r.width() < r.height()) {
			int ss = r.height()-r.width();
			r.top = r.top + ss/2;
			r.bottom = r.bottom - ss/2;
		}
	}

	/**
	 * Rebuilds all size-dependent graphics when width or height differs from the last build. It
	 * lays out the menu and time areas, the grid, scale and board strips and the six tool buttons,
	 * then builds images in an order where each step needs the previous ones. width and height are
	 * the game area; the menu and time areas lie below it, from height down to screeny.
	 * screen_height is only subtracted from parchment2's height.
	 */
	public void GenerateScaledImages(int width, int height, Context c, int percentComplete, int screen_height, int screeny)
	{
		
		if (width > 0 && height > 0) {
			// The same size twice is a no-op, so calling this on every frame only costs the
			// comparison.
			if (width != old_width || height != old_height) {
				System.gc();

				Log.i("BSTORY","Resizing Graphics to fit resolution: "+String.valueOf(width)+"/"+String.valueOf(height));

				imagesCreated=false;

				old_width=width;
				old_height=height;

		        
		        // Button Menu
		        Button_Menu.set(0,old_height,old_width/2,screeny);

		        // Time Display
		        Time_Display.set(old_width/2,old_height,old_width,screeny);
		        // The time text starts at 75% of the area height and drops 1 px at a time until
		        // "00:00:00" fits 75% of the width. The shadow paint copies the final size so both
		        // layers line up.
		        int val = Math.round(Time_Display.height()*0.75f);
		        timePaint.setTextSize(val);
		        while (timePaint.measureText("00:00:00") > Math.round(Time_Display.width()*0.75f)) {
		        	val -=1;
		        	timePaint.setTextSize(val);
		        }
		        timeDarkenPaint.setTextSize(val);

				// The grid is square with side min(width, 75% of height): 480x800 gives min(480,
				// 600) = 480 at x offset 0.
				outerFieldWidth = old_width;
				outerFieldHeight = Math.round(GRID_PERCENTAGE*old_height);
				if (outerFieldWidth > outerFieldHeight) {
				    outerFieldWidth = outerFieldHeight;
				} else {
					outerFieldHeight = outerFieldWidth;
				} 
				outerFieldXOffset = (old_width-outerFieldWidth)/2;
				outerFieldYOffset = Math.round((old_height*GRID_PERCENTAGE-outerFieldHeight)/2.0f);
				// The inner field is 460/480 of the square minus small_padding on each side: 480
				// becomes 460 - 16 = 444, centred 18 px in.
				fieldWidth = outerFieldWidth*460/480-2*small_padding;
				fieldHeight = outerFieldHeight*460/480-2*small_padding;
				fieldXOffset = outerFieldXOffset+(outerFieldWidth-fieldWidth)/2;
				fieldYOffset = outerFieldYOffset+(outerFieldHeight-fieldHeight)/2;

				// Provisional ten-cell size (44 px for 444); setPlayfieldDimensions replaces it
				// for each level.
				oneFieldWidth = fieldWidth/(5+5);
				oneFieldHeight = fieldHeight/(5+5);
				
				// The strips get a ninth and a sixth of the height: 800 gives 88 and 133. The y
				// offsets set just below are replaced a few lines further down.
				scaleWidth = outerFieldWidth;
				scaleHeight = old_height/9;
				scaleXOffset = outerFieldXOffset;
				scaleYOffset = outerFieldYOffset+outerFieldHeight+padding;
				
				boardWidth = outerFieldWidth;
				boardHeight = old_height/6;
				boardXOffset = outerFieldXOffset;
				boardYOffset = outerFieldYOffset+outerFieldHeight+padding+scaleHeight+padding;
				
				// The free height is split into four equal gaps above, between and below the three
				// blocks. For 480x800: 800 - 480 - 88 - 133 = 99, so the grid sits at 24, the
				// scale at 529 and the board at 642.
				outerFieldYOffset = (old_height-outerFieldHeight-scaleHeight-boardHeight)/4;
				scaleYOffset = outerFieldHeight+(old_height-outerFieldHeight-scaleHeight-boardHeight)/2;
				boardYOffset = outerFieldHeight+scaleHeight+(old_height-outerFieldHeight-scaleHeight-boardHeight)*3/4;
				// Recomputed because outerFieldYOffset just changed; the x offset is unaffected.
				fieldYOffset = outerFieldYOffset+(outerFieldHeight-fieldHeight)/2;

				// Button side is a sixth of the field width, capped at board height minus two
				// padding: 444 / 6 = 74 against 133 - 20 = 113 gives 74.
				int width2 = (old_width-2*fieldXOffset)/6;
				int width3 = boardHeight-2*padding;
				if (width2 > width3) {
					width2 = width3;
				} 
				int empty_button_size = width2;
				// six square buttons with equal gaps between and around them
				int button_spacing = (old_width-2*fieldXOffset-6*empty_button_size)/7;
		        // With side 74 the spacing is (444 - 444) / 7 = 0, so the buttons touch. Each rect
		        // adds one spacing and one side per step from fieldXOffset and is centred
		        // vertically in the board strip.
		        Button_Empty = new Rect(fieldXOffset+1*button_spacing,                    boardYOffset+(boardHeight-empty_button_size)/2,fieldXOffset+1*button_spacing+1*empty_button_size,boardYOffset+(boardHeight-empty_button_size)/2+empty_button_size);
		        Button_Ship = new Rect(fieldXOffset+2*button_spacing+1*empty_button_size,boardYOffset+(boardHeight-empty_button_size)/2,fieldXOffset+2*button_spacing+2*empty_button_size,boardYOffset+(boardHeight-empty_button_size)/2+empty_button_size);
		        Button_Water = new Rect(fieldXOffset+3*button_spacing+2*empty_button_size,boardYOffset+(boardHeight-empty_button_size)/2,fieldXOffset+3*button_spacing+3*empty_button_size,boardYOffset+(boardHeight-empty_button_size)/2+empty_button_size);
		        Button_Horizontal = new Rect(fieldXOffset+4*button_spacing+3*empty_button_size,boardYOffset+(boardHeight-empty_button_size)/2,fieldXOffset+4*button_spacing+4*empty_button_size,boardYOffset+(boardHeight-empty_button_size)/2+empty_button_size);
		        Button_Vertical = new Rect(fieldXOffset+5*button_spacing+4*empty_button_size,boardYOffset+(boardHeight-empty_button_size)/2,fieldXOffset+5*button_spacing+5*empty_button_size,boardYOffset+(boardHeight-empty_button_size)/2+empty_button_size);
		        Button_Undo = new Rect(fieldXOffset+6*button_spacing+5*empty_button_size,boardYOffset+(boardHeight-empty_button_size)/2,fieldXOffset+6*button_spacing+6*empty_button_size,boardYOffset+(boardHeight-empty_button_size)/2+empty_button_size);
		        
		        // Needs the button rectangles and layout fields set above; it composes
		        // gameBackgroundImage from them.
		        createGameScreen(width, height, c);
		        // Scales the menu rectangles and map markers; actionScenarioSelection below needs
		        // them for the map page.
		        generateMapBitmaps(old_width, old_height, c);
		        // Clearing every flag forces scaleGameGraphics to rebuild all levels at the new
		        // cell sizes.
		        for (int i=0; i<GameConstants.MAX_LEVEL; i++) scalingDone[i] = false;
		        scaleGameGraphics(c);

		        // The parchments must exist before actionScenarioSelection, which draws parchment
		        // text into the back image in parchment mode. parchment is the square's width by
		        // half its height.
		        Bitmap someImage = BitmapFactory.decodeResource(c.getResources(), R.drawable.parchment3, bitmapOptions);
		        parchment = Bitmap.createScaledBitmap(someImage, outerFieldWidth, outerFieldHeight/2, true);
		        
		        // parchment2 covers 90% of width and height less screen_height, for the highscore
		        // page.
		        parchment2 = Bitmap.createScaledBitmap(someImage, Math.round(width*0.90f), Math.round(height*0.90f)-screen_height, true);
		        someImage.recycle();
		        
		        someImage = BitmapFactory.decodeResource(c.getResources(), R.drawable.clouds1, bitmapOptions);
		        // Both cloud layers are stretched to the full game area.
		        cloud1 = Bitmap.createScaledBitmap(someImage, width, height, true);
		        someImage.recycle();
		
		        someImage = BitmapFactory.decodeResource(c.getResources(), R.drawable.clouds2, bitmapOptions);
		        cloud2 = Bitmap.createScaledBitmap(someImage, width, height, true);
		        someImage.recycle();

		        // Runs last, because the map page and the parchment text rely on everything built
		        // above.
		        actionScenarioSelection(width, height, c, percentComplete, false);
		        
		        // Set only after a complete rebuild; the flags after it make the next drawing
		        // start over.
		        imagesCreated=true;
		        drawFactor = -1;
		        shipScalesNeedRepaint = true;
		        needsFullRepaint = true;
		    }
		}
	}
	
	/**
	 * Recycles and nulls the level bitmaps. scalingDone is left as it is; init and
	 * GenerateScaledImages reset it.
	 */
	private void releaseScaledBitmaps() {
        // Loop bounds match the array sizes from init: 10 digits, 3 colour indices, MAX_LEVEL
        // levels.
        for (int i1=0; i1<10; i1++) {
	        for (int i2=0; i2<3; i2++) {
		        for (int i3=0; i3<GameConstants.MAX_LEVEL; i3++) {
		        	if (numberBitmap[i1][i2][i3]!= null) numberBitmap[i1][i2][i3].recycle();
		        	numberBitmap[i1][i2][i3] = null;
		        }
	        }
        }

    	for (int i=0; i<GameConstants.MAX_LEVEL; i++) {

    		if (shipDownBitmap[i]!= null) shipDownBitmap[i].recycle();
    		shipDownBitmap[i]= null;

    		if (shipLeftBitmap[i]!= null) shipLeftBitmap[i].recycle();
    		shipLeftBitmap[i]= null;

    		if (shipRightBitmap[i]!= null) shipRightBitmap[i].recycle();
    		shipRightBitmap[i]= null;

    		if (shipUpBitmap[i]!= null) shipUpBitmap[i].recycle();
    		shipUpBitmap[i]= null;

    		if (shipCenterBitmap[i]!= null) shipCenterBitmap[i].recycle();
    		shipCenterBitmap[i]= null;

    		if (shipSubBitmap[i]!= null) shipSubBitmap[i].recycle();
    		shipSubBitmap[i]= null;

    		if (shipPencilBitmap[i]!= null) shipPencilBitmap[i].recycle();
    		shipPencilBitmap[i]= null;
    	}
    	
		System.gc();
	}
	
    /**
     * Tears down every resource created by init and GenerateScaledImages, recycling bitmaps and
     * nulling references. Paints and rectangles become null, so every draw method here needs init
     * and GenerateScaledImages again. init must have run before, because the sound pool and the
     * shadow arrays are used without checks.
     */
    public void releaseAll() {
    	
    	Log.i("GRAPHICS","releaseAll() called");
    	
    	// Cleared first, so the rest of the program sees the images as missing during teardown.
    	imagesCreated = false;

        // Main
        Button_Story = null;
        Button_Freeplay = null;
        Button_Help = null;
        Button_Options = null;
        
        // Difficulty
        Button_Simple = null;
        Button_Easy = null;
        Button_Standard = null;
        Button_Tricky = null;
        Button_Expert = null;

        // Button In Game
        Button_Empty = null;
        Button_Ship = null;
        Button_Water = null;
        Button_Horizontal = null;
        Button_Vertical = null;
        Button_Undo = null;
        Button_Music = null;
        Button_Sound = null;
        Button_Messages = null;
        Button_Entry = null;
        Button_Time = null;

        Button_Menu = null;
        Time_Display = null;
        scratchRect = null;
        
        // Nulled paints stop every draw method here from working until init creates them again.
        cPaint = null;
        loadingPaint = null;
        timePaint = null;
        timeDarkenPaint = null;
        menuTextPaint = null;
        menuTextDarkenPaint = null;
        cursorPaint = null;
        markPaint = null;
        parchmentTextPaint = null;
        darkenPaint = null;
        numberPaint = null;
        fullImagePaint = null;
        highlightPaint = null;
        linePaint = null;
        
        // true also unloads the effects and releases the pool, which initSounds must rebuild.
        releaseSounds(true);
        Log.i("GRAPHICS","Sounds released");

        scratchRect = null;
        
        // Clears the per-level bitmaps but not scalingDone; GenerateScaledImages resets the flags
        // on its next rebuild.
        releaseScaledBitmaps();


        if (waterBitmap!= null) waterBitmap.recycle();
        waterBitmap = null;

        if (menuImage!= null) menuImage.recycle();
        menuImage = null;

        if (menuTextImage!= null) menuTextImage.recycle();
        menuTextImage = null;
        menuTextImageCanvas = null;

        if (board1Image!= null) board1Image.recycle();
        board1Image = null;

        if (board2Image!= null) board2Image.recycle();
        board2Image = null;
        
        if (gameBackgroundImage != null) gameBackgroundImage.recycle();
        gameBackgroundImage = null;
        
        if (gameBackgroundImage2 != null) gameBackgroundImage2.recycle();
        gameBackgroundImage2 = null;

        if (bimaruGridImage!= null) bimaruGridImage.recycle();
        bimaruGridImage = null;
        
        if (gameBufferBitmap != null) gameBufferBitmap.recycle();
        gameBufferBitmap = null;
        
        if (parchment!= null) parchment.recycle();
        parchment = null;

        if (parchment2!= null) parchment2.recycle();
        parchment2 = null;

        if (soundOnBitmap != null) soundOnBitmap.recycle();
        soundOnBitmap = null;
        if (soundOffBitmap != null) soundOffBitmap.recycle();
        soundOffBitmap = null;

        if (questionMark!= null) questionMark.recycle();
        questionMark = null;

        if (shipModel!= null) shipModel.recycle();
        shipModel = null;
        
        if (cloud1!= null) cloud1.recycle();
        cloud1 = null;

        if (cloud2!= null) cloud2.recycle();
        cloud2 = null;

        if (selectX != null) selectX.recycle();
        selectX = null;
        if (selectO != null) selectO.recycle();
        selectO = null;
        
        
        // The canvases are only dropped; their bitmaps were recycled above.
        gameBackground = null;
        gameBackground2 = null;

        gameBuffer = null;
        tempParchmentCanvas = null;

        if (backImage!= null) backImage.recycle();
        backImage = null;

        if (newBackImage != null) newBackImage.recycle();
        newBackImage = null;

        // Each of the three slots is dereferenced without a null check, so this expects init to
        // have filled them.
        for (int i=0; i<3; i++) {
            bigShadowSubBitmap[i].recycle();
            bigShadowSubBitmap[i]=null;
            bigShadowLeftBitmap[i].recycle();
            bigShadowLeftBitmap[i]=null;
            bigShadowCenterBitmap[i].recycle();
            bigShadowCenterBitmap[i]=null;
            bigShadowRightBitmap[i].recycle();
            bigShadowRightBitmap[i]=null;
        }

        // story is destroyed before being dropped; drawParchmentText needs init to create a new
        // one.
        if (story != null) story.destroy();
        story = null;
        
        // createMapScreen needs these arrays, so generateMapBitmaps must run again before the map
        // can be drawn.
        mapSourceX = null;
        mapSourceY = null;
        mapDestX = null;
        mapDestY = null;

        System.gc();
    
    }

    
    /**
     * Scales every menu and options rectangle and every map marker from a 320 by 480 layout to
     * width x height. It also builds the check-box, question-mark and boat images sized from those
     * results. The Button_* rectangles must already exist, since they are updated in place.
     */
    private void generateMapBitmaps(int width, int height, Context context) {
    	mapSourceX = new int[NUMBER_OF_MAP_PIECES];
        mapSourceY = new int[NUMBER_OF_MAP_PIECES];
        mapDestX = new int[NUMBER_OF_MAP_PIECES];
        mapDestY = new int[NUMBER_OF_MAP_PIECES];

    	Bitmap someImage;

        // Each factor maps layout units to pixels: 640x960 gives 2 and 2, so the music box (250,
        // 94, 284, 128) becomes (500, 188, 568, 256).
        float correction_width = width/320f;
        float correction_height = height/480f;

        
        // Button Freeplay
        Button_Freeplay.set(Math.round(BUTTON_FREEPLAY_SOURCE.left*correction_width),Math.round(BUTTON_FREEPLAY_SOURCE.top*correction_height),Math.round(BUTTON_FREEPLAY_SOURCE.right*correction_width),Math.round(BUTTON_FREEPLAY_SOURCE.bottom*correction_height));

        // Button Story
        Button_Story.set(Math.round(BUTTON_STORY_SOURCE.left*correction_width),Math.round(BUTTON_STORY_SOURCE.top*correction_height),Math.round(BUTTON_STORY_SOURCE.right*correction_width),Math.round(BUTTON_STORY_SOURCE.bottom*correction_height));
        
        // Button Help
        Button_Help.set(Math.round(BUTTON_HELP_SOURCE.left*correction_width),Math.round(BUTTON_HELP_SOURCE.top*correction_height),Math.round(BUTTON_HELP_SOURCE.right*correction_width),Math.round(BUTTON_HELP_SOURCE.bottom*correction_height));

        // Button Options
        Button_Options.set(Math.round(BUTTON_OPTIONS_SOURCE.left*correction_width),Math.round(BUTTON_OPTIONS_SOURCE.top*correction_height),Math.round(BUTTON_OPTIONS_SOURCE.right*correction_width),Math.round(BUTTON_OPTIONS_SOURCE.bottom*correction_height));

        // Button Simple
        Button_Simple.set(Math.round(BUTTON_SIMPLE_SOURCE.left*correction_width),Math.round(BUTTON_SIMPLE_SOURCE.top*correction_height),Math.round(BUTTON_SIMPLE_SOURCE.right*correction_width),Math.round(BUTTON_SIMPLE_SOURCE.bottom*correction_height));

        // Button Easy
        Button_Easy.set(Math.round(BUTTON_EASY_SOURCE.left*correction_width),Math.round(BUTTON_EASY_SOURCE.top*correction_height),Math.round(BUTTON_EASY_SOURCE.right*correction_width),Math.round(BUTTON_EASY_SOURCE.bottom*correction_height));

        // Button Standard
        Button_Standard.set(Math.round(BUTTON_STANDARD_SOURCE.left*correction_width),Math.round(BUTTON_STANDARD_SOURCE.top*correction_height),Math.round(BUTTON_STANDARD_SOURCE.right*correction_width),Math.round(BUTTON_STANDARD_SOURCE.bottom*correction_height));

        // Button Tricky
        Button_Tricky.set(Math.round(BUTTON_TRICKY_SOURCE.left*correction_width),Math.round(BUTTON_TRICKY_SOURCE.top*correction_height),Math.round(BUTTON_TRICKY_SOURCE.right*correction_width),Math.round(BUTTON_TRICKY_SOURCE.bottom*correction_height));

        // Button Expert
        Button_Expert.set(Math.round(BUTTON_EXPERT_SOURCE.left*correction_width),Math.round(BUTTON_EXPERT_SOURCE.top*correction_height),Math.round(BUTTON_EXPERT_SOURCE.right*correction_width),Math.round(BUTTON_EXPERT_SOURCE.bottom*correction_height));

        // Button Music
        Button_Music.set(Math.round(BUTTON_MUSIC_SOURCE.left*correction_width),Math.round(BUTTON_MUSIC_SOURCE.top*correction_height),Math.round(BUTTON_MUSIC_SOURCE.right*correction_width),Math.round(BUTTON_MUSIC_SOURCE.bottom*correction_height));

        // Button Sound
        Button_Sound.set(Math.round(BUTTON_SOUND_SOURCE.left*correction_width),Math.round(BUTTON_SOUND_SOURCE.top*correction_height),Math.round(BUTTON_SOUND_SOURCE.right*correction_width),Math.round(BUTTON_SOUND_SOURCE.bottom*correction_height));

        // Button Messages
        Button_Messages.set(Math.round(BUTTON_MESSAGES_SOURCE.left*correction_width),Math.round(BUTTON_MESSAGES_SOURCE.top*correction_height),Math.round(BUTTON_MESSAGES_SOURCE.right*correction_width),Math.round(BUTTON_MESSAGES_SOURCE.bottom*correction_height));

        // Button Entry
        Button_Entry.set(Math.round(BUTTON_ENTRY_SOURCE.left*correction_width),Math.round(BUTTON_ENTRY_SOURCE.top*correction_height),Math.round(BUTTON_ENTRY_SOURCE.right*correction_width),Math.round(BUTTON_ENTRY_SOURCE.bottom*correction_height));

        // Button Time
        Button_Time.set(Math.round(BUTTON_TIME_SOURCE.left*correction_width),Math.round(BUTTON_TIME_SOURCE.top*correction_height),Math.round(BUTTON_TIME_SOURCE.right*correction_width),Math.round(BUTTON_TIME_SOURCE.bottom*correction_height));

    	// Both check-box images take Button_Music's size; paintOptionsScreen draws them on every
    	// option button.
    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.select_o, bitmapOptions);
    	selectO = Bitmap.createScaledBitmap(someImage, Button_Music.width(), Button_Music.height(), true);
    	someImage.recycle();

    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.select_x, bitmapOptions);
    	selectX = Bitmap.createScaledBitmap(someImage, Button_Music.width(), Button_Music.height(), true);
    	someImage.recycle();

        // Markers are a tenth of the width: 48 px on a 480 px screen.
        float x = width*0.1f;
    	someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.questionmark, bitmapOptions);
        questionMark = Bitmap.createScaledBitmap(someImage,Math.round(x),Math.round(x), true);
        someImage.recycle();

        someImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.boatmodel, bitmapOptions);
        // The boat is as wide as the question mark and 170/220 of that width tall: 48 becomes
        // round(37.09) = 37.
        shipModel = Bitmap.createScaledBitmap(someImage,Math.round(x),(int)Math.round(width*0.1*170/220), true);
        someImage.recycle();

        // Fixed marker points in the 320 by 480 layout, one per map piece.
        mapSourceX[0] = 30;
        mapSourceY[0] = 185;

        mapSourceX[1] = 141;
        mapSourceY[1] = 332;

        mapSourceX[2] = 68;
        mapSourceY[2] = 383;

        mapSourceX[3] = 155;
        mapSourceY[3] = 437;

        mapSourceX[4] = 189;
        mapSourceY[4] = 374;

        mapSourceX[5] = 110;
        mapSourceY[5] = 420;

        mapSourceX[6] = 20;
        mapSourceY[6] = 292;

        mapSourceX[7] = 95;
        mapSourceY[7] = 344;

        mapSourceX[8] = 131;
        mapSourceY[8] = 134;

        mapSourceX[9] = 186;
        mapSourceY[9] = 324;

        mapSourceX[10] = 15;
        mapSourceY[10] = 344;

        mapSourceX[11] = 80;
        mapSourceY[11] = 275;

        mapSourceX[12] = 38;
        mapSourceY[12] = 318;

        mapSourceX[13] = 23;
        mapSourceY[13] = 220;

        mapSourceX[14] = 163;
        mapSourceY[14] = 167;

        mapSourceX[15] = 121;
        mapSourceY[15] = 370;

        mapSourceX[16] = 108;
        mapSourceY[16] = 301;

        mapSourceX[17] = 174;
        mapSourceY[17] = 401;

        mapSourceX[18] = 11;
        mapSourceY[18] = 140;

        mapSourceX[19] = 32;
        mapSourceY[19] = 398;

        mapSourceX[20] = 141;
        mapSourceY[20] = 397;

        mapSourceX[21] = 15;
        mapSourceY[21] = 256;

        mapSourceX[22] = 44;
        mapSourceY[22] = 354;

        mapSourceX[23] = 45;
        mapSourceY[23] = 249;

        mapSourceX[24] = 154;
        mapSourceY[24] = 358;

        mapSourceX[25] = 208;
        mapSourceY[25] = 401;

        mapSourceX[26] = 68;
        mapSourceY[26] = 308;

        mapSourceX[27] = 64;
        mapSourceY[27] = 221;

        mapSourceX[28] = 207;
        mapSourceY[28] = 346;

        mapSourceX[29] = 63;
        mapSourceY[29] = 413;
        
        // Markers scale like the buttons: at factor 2, piece 0 at (30, 185) lands on (60, 370).
        for (int i=0; i<NUMBER_OF_MAP_PIECES; i++) {
	        mapDestX[i] = Math.round(mapSourceX[i]* correction_width);
	        mapDestY[i] = Math.round(mapSourceY[i]* correction_height);
        }
	}
    
	/**
	 * dp values that init converts to pixels in place; layout code and stroke widths use them only
	 * after that conversion.
	 */
	public int padding = 10;
	public int small_padding = 8;
	public int mini_padding = 4;
	public int micro_padding = 1;
	/**
	 * Raised by setPlayfieldDimensions and GenerateScaledImages whenever cell sizes change;
	 * nothing in this class clears it.
	 */
	public boolean shipScalesNeedRepaint;
	public boolean surfaceExists = false;
	/**
	 * Cleared by init; no method in this class sets or reads it otherwise.
	 */
	public boolean doResizeGameGraphics = false;
}
