/*
 * A SurfaceView that owns the game's Playfield and three worker threads (drawing, game logic,
 * sound), and routes touch and key input according to the static gameStatus value from
 * GameConstants. The constructor calls init, which builds the Playfield and then startThreads;
 * startThreads reuses threads that are still alive or creates new ones, and wires each of them to
 * this view and its SurfaceHolder. The drawing thread starts immediately if the surface already
 * exists, otherwise surfaceCreated starts it. onTouchEvent sends events to the playfield, the
 * bottom button board or a per-screen handler, and those handlers switch screens through the
 * application. onKeyDown maps the back key per screen, and stopThreads raises dropDead flags so
 * the threads end.
 */
package com.prilelix.bstory;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.Date;

import static com.prilelix.bstory.GameConstants.*;

// Bimaru Game View
// This View shows an animation of gamelogic in a seperate thread (view has surface)

public class GameView extends SurfaceView implements SurfaceHolder.Callback, View.OnKeyListener {
    /**
     * Application through which every screen switch, dialog, the graphics constants (gc) and the
     * story level are reached; set in the constructor and cleared by destroy.
     */
    private BStory application;

    // A handle to the thread that's actually running the animation / animation of gamelogic
    public GameThread           gameThread;
    /**
     * Both threads are created or reused by startThreads; stopThreads ends them by setting their
     * dropDead flags.
     */
    public GameLogicThread      gameLogicThread;
    public SoundThread          soundThread;

    // Pointer to the game field
    public Playfield            playfield = null;     // playfield instance
    /**
     * Becomes true only at the end of init, after the playfield exists and the threads have been
     * wired to it.
     */
    public boolean              playfieldIsValid = false;

    Date date = new Date();
    /**
     * Milliseconds since the epoch, taken when this view was constructed.
     */
    long time = date.getTime();

    // Gesture detection for swipe events
    private final GestureDetector gestureDetector;

    // ************************************************************************
    // Code for GestureDetector
    // ************************************************************************
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener{
        /**
         * Minimum horizontal travel in pixels for a fling to count as a swipe.
         */
        private static final int SWIPE_DISTANCE_THRESHOLD = 100;
        /**
         * Minimum horizontal velocity, in pixels per second, for a fling to count as a swipe.
         */
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        // Detect horizontal swipes
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Check horizontal fling: swipe to left or right
            float deltaX = e2.getX() - e1.getX();
            float deltaY = e2.getY() - e1.getY();

            // A fling counts only when it is mainly horizontal and passes both thresholds. For
            // example, deltaX=150, deltaY=40 and velocityX=300 returns true, while deltaX=80
            // returns false. The result only reports the swipe; no game action is taken here.
            if (Math.abs(deltaX) > Math.abs(deltaY)){
                if (Math.abs(deltaX) > SWIPE_DISTANCE_THRESHOLD
                        && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    return true;
                }
            }
            return false;
        }
        /**
         * Returning false from onDown tells the detector that this listener does not consume the
         * down event.
         */
        @Override
        public boolean onDown(MotionEvent e)  { return false; }  // OnGestureListener implementations of dummies
    }
    // ************************************************************************

    // constructor
    GameView(Context context, BStory app) { // Constructor
        super(context);
        playfieldIsValid = false;
        application = app;

        // init runs before gestureDetector is assigned, and it creates the playfield and starts
        // the threads, so playfield is non-null by the time any touch or key handler runs.
        init(application);

        // GestureListener needs Context
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    public void destroy() {
        application = null;
    }

    /**
     * Reached on ACTION_UP for every screen that is not the game, an interactive tutorial, the
     * intro, options or level select. Each branch matches one gameStatus value or range, triggers
     * exactly one transition and returns true. The range checks and the tutorial increment rely on
     * the status constants being consecutive numbers.
     */
    private boolean handleFullScreenTouches(){
        // Handle touch events for states when intro, map, ... is displayed
        if (SHOW_LOG) Log.i(LOG_NAME,"handleFullScreenTouches()");

        // The first story pages (IN_STORY1 to IN_STORY3) advance to the next story page.
        if (gameStatus>=IN_STORY1)
        {
            if (gameStatus<=IN_STORY3) {
                application.switchToStory(false);
                return true;
            }
        }

        // The story pages IN_STORY10 to IN_STORY14 return to the map.
        if (gameStatus>=IN_STORY10)
        {
            if (gameStatus<=IN_STORY14)
            {
                application.switchToMap();
                return true;
            }
        }

        if (gameStatus==IN_STORY4)
        {
            application.switchToTutorial(false);
            return true;
        }

        // The last tutorial page starts the campaign: the story level becomes 1 and
        // goToNextChapter is set before the map is shown.
        if (gameStatus==IN_TUTORIAL32) {
            application.currentStoryLevel = 1;
            goToNextChapter = true;
            application.switchToMap();
            return true;
        }

        if (gameStatus==IN_ENDE1 || gameStatus==IN_ENDE2)
        {
            application.switchToEnde(false);
            return true;
        }

        // The final end page resets story progress to 0 and returns to the intro.
        if (gameStatus==IN_ENDE3) {
            application.currentStoryLevel = 0;
            application.switchToIntro();
            return true;
        }

        if (gameStatus==IN_MAP) {
            if (application.currentStoryLevel<30) {
                // The saved story game resumes (true) only when its level number equals the
                // current level and lastStoryLevel parses into the playfield. Because of &&,
                // fromString runs only when the level numbers match; otherwise a fresh story game
                // starts. Level 30 or higher goes to the end sequence instead.
                if ((application.currentStoryLevel ==lastStoryLevelNumber) && (playfield.fromString(lastStoryLevel)))
                    application.switchToGame(true,GAMETYPE_STORY);
                else application.switchToGame(false,GAMETYPE_STORY);
            } else application.switchToEnde(false);
            return true;
        }

        if (gameStatus==IN_AFTERGAME)
        {
            // Touches are consumed without action while gameThread.secondsRun is at most 1, so a
            // tap arriving right after this screen appears does nothing. Free games then go to
            // level generation; story games advance the story.
            if (gameThread.secondsRun>1) {
                if (gameType == GAMETYPE_FREE) application.switchToGenerate();
                else application.advanceStory();
            }
            return true;
        }

        if (gameStatus==IN_SHOW_SOLUTION)
        {
            // In story mode the touch is consumed and the solution stays on screen.
            if (gameType == GAMETYPE_FREE) application.switchToAfterGame();
            return true;
        }

        // Tutorial pages advance by incrementing gameStatus, so the next page's constant must
        // directly follow the current one.
        if (isInTutorial())
        {
            gameStatus++;
            return true;
        }

        return false;
    }

    /**
     * Checked first on every ACTION_UP, whatever the screen. Touch points are rounded to ints for
     * Rect.contains.
     */
    private boolean handleButtonTouches(float touchPointX,float touchPointY){
        if (application.gc.Button_Menu.contains(Math.round(touchPointX),Math.round(touchPointY)))
        {
            application.showMenuDialog();
            return true;
        }
        // Touches on the time display are consumed on every screen, but the time dialog opens only
        // during a free game.
        if (application.gc.Time_Display.contains(Math.round(touchPointX),Math.round(touchPointY)))
        {
            if (gameStatus==IN_GAME)
            {
                if (gameType==GAMETYPE_FREE) application.showTimeDialog(true);
                // do nothing in story-campaign and tutorial
            }
            return true;
        }
        return false;
    }

    /**
     * Always returns true, so a touch on the intro is consumed even when it hits no button.
     */
    private boolean handleIntroTouches(float touchPointX,float touchPointY){
        // Handle button presses when intro is shown
        int handled=0;

        if (application.gc.Button_Story.contains(Math.round(touchPointX),Math.round(touchPointY))) {
            // Players with story progress go to the map; a level of 0 starts the story pages.
            if (application.currentStoryLevel>0) application.switchToMap();
            else application.switchToStory(false);
            return true;
        }

        if (application.gc.Button_Freeplay.contains(Math.round(touchPointX),Math.round(touchPointY))) {
            // If the last free-play game parses into the playfield, it resumes; otherwise handled
            // stays 0 and level select opens.
            if (playfield.fromString(lastFreeplayLevel)) { // try to load last freeplay game
                application.showToast(application.getRString(R.string.resumingLastLevel),false);
                application.switchToGame(true,GAMETYPE_FREE);
                handled = 1;
            }
            if (handled==0) application.switchToLevelSelect();
            return true;
        }

        if (application.gc.Button_Help.contains(Math.round(touchPointX),Math.round(touchPointY))) {
            // Opens the help page through an ACTION_VIEW intent. Any exception, such as no app
            // being able to handle the intent, is swallowed and the touch still counts as handled.
            try {   // try to launch browser and open the help page
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(application.getRString(R.string.helpWeb)));
                application.startActivity(i);
            } catch(Exception e) // catch all exceptions so the app keeps running
            {
                // do nothing
            }
            return true;
        }

        if (application.gc.Button_Options.contains(Math.round(touchPointX),Math.round(touchPointY))) {
            application.switchToOptions();
            return true;
        }
        return true;
    }

    /**
     * The else-if chain means the first button whose rectangle contains the point sets the field
     * size (1 to 5); touches outside all five return false.
     */
    private boolean handleLevelSelectTouches(float touchPointX,float touchPointY){
        // Handle button presses when level select is shown
        int handled=0;

        if (application.gc.Button_Simple.contains(Math.round(touchPointX),Math.round(touchPointY))) {
            playfield.setSize(1); // Feld-Größe setzen
            handled = 1;
        }

        else if (application.gc.Button_Easy.contains(Math.round(touchPointX), Math.round(touchPointY))) {
            playfield.setSize(2); // Feld-Größe setzen
            handled = 1;
        }

        else if (application.gc.Button_Standard.contains(Math.round(touchPointX), Math.round(touchPointY))) {
            playfield.setSize(3); // Feld-Größe setzen
            handled = 1;
        }

        else if (application.gc.Button_Tricky.contains(Math.round(touchPointX), Math.round(touchPointY))) {
            playfield.setSize(4); // Feld-Größe setzen
            handled = 1;
        }

        else if (application.gc.Button_Expert.contains(Math.round(touchPointX), Math.round(touchPointY))) {
            playfield.setSize(5); // Feld-Größe setzen
            handled = 1;
        }

        // After a size is chosen, the game is marked free play and the after-game screen opens.
        // Its touch handler (IN_AFTERGAME with GAMETYPE_FREE) then switches to level generation.
        if (handled == 1) {
            gameType=GAMETYPE_FREE;
            application.switchToAfterGame();
            return true;
        }
        return false;
    }

    /**
     * Only the vertical band of each option row is checked, so a row reacts to a touch anywhere
     * across the screen width; the first matching band wins. After each toggle, MARK_SOUND plays
     * if sound effects are on.
     */
    private boolean handleOptionsTouches(float touchPointX,float touchPointY){
        // handle option menu button touches
        if ((touchPointY>=application.gc.Button_Music.top) && (touchPointY<=application.gc.Button_Music.bottom))
        {
            application.toggleMusic();
            if (PLAY_SFX)
                application.gc.soundPool.play(application.gc.soundPoolMap.get(GraphicsConstants.MARK_SOUND), SOUND_VOLUME,
                        SOUND_VOLUME, 1, 0, 1f);
            return true;
        }

        if ((touchPointY>=application.gc.Button_Sound.top) && (touchPointY<=application.gc.Button_Sound.bottom))
        {
            // Sound is toggled before the check, so switching effects on plays the confirmation
            // sound and switching them off is silent.
            PLAY_SFX=!PLAY_SFX;
            if (PLAY_SFX)
                application.gc.soundPool.play(application.gc.soundPoolMap.get(GraphicsConstants.MARK_SOUND), SOUND_VOLUME,
                        SOUND_VOLUME, 1, 0, 1f);
            return true;
        }

        if ((touchPointY>=application.gc.Button_Messages.top) && (touchPointY<=application.gc.Button_Messages.bottom))
        {
            SHOW_TOASTS=!SHOW_TOASTS;
            if (PLAY_SFX)
                application.gc.soundPool.play(application.gc.soundPoolMap.get(GraphicsConstants.MARK_SOUND), SOUND_VOLUME,
                        SOUND_VOLUME, 1, 0, 1f);
            return true;
        }

        if ((touchPointY>=application.gc.Button_Entry.top) && (touchPointY<=application.gc.Button_Entry.bottom))
        {
            CHANGE_FIELD_ON_TOUCH=!CHANGE_FIELD_ON_TOUCH;
            if (PLAY_SFX)
                application.gc.soundPool.play(application.gc.soundPoolMap.get(GraphicsConstants.MARK_SOUND), SOUND_VOLUME,
                        SOUND_VOLUME, 1, 0, 1f);
            return true;
        }

        if ((touchPointY>=application.gc.Button_Time.top) && (touchPointY<=application.gc.Button_Time.bottom))
        {
            SHOW_TIME=!SHOW_TIME;
            if (PLAY_SFX)
                application.gc.soundPool.play(application.gc.soundPoolMap.get(GraphicsConstants.MARK_SOUND), SOUND_VOLUME,
                        SOUND_VOLUME, 1, 0, 1f);
            return true;
        }
        return false;
    }

    @Override
    // Handle touch events on the surface
    public boolean onTouchEvent(MotionEvent event) { // Touch event
        float touchPointX=event.getX();
        float touchPointY=event.getY();

        // Touches are consumed but ignored until the graphics have been created, because every hit
        // test below reads rectangles from gc.
        if (!application.gc.imagesCreated) return true; // while images are not created, do not handle touch events

        if (event.getAction() == MotionEvent.ACTION_DOWN) {  //Touch Down
            // first handle actions during game play (most common actions)
            if (SHOW_LOG) Log.i(LOG_NAME, "TouchEvent - ACTION_DOWN");

            // During play or an interactive tutorial, a press inside the field bounds (edges
            // included) goes to the playfield. A press inside the button board is matched to a
            // button by its x range only.
            if ( (gameStatus==IN_GAME) || (isInInteractiveTutorial())) {
                if ((touchPointY <= (application.gc.fieldHeight + application.gc.fieldYOffset)) &&
                        (touchPointX <= (application.gc.fieldWidth + application.gc.fieldXOffset)) &&
                        (touchPointX >= application.gc.fieldXOffset) && (touchPointY >= application.gc.fieldYOffset)) {
                    playfield.onTouchEvent(event); // handle actions in play-field
                    return true;
                }
                if ((touchPointY <= (application.gc.boardHeight + application.gc.boardYOffset)) &&
                        (touchPointX <= (application.gc.boardWidth + application.gc.boardXOffset)) &&
                        (touchPointX >= application.gc.boardXOffset) && (touchPointY >= application.gc.boardYOffset)) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    // Button 1 (Empty)
                    {
                        // Board buttons reuse key codes so touch and hardware keys share
                        // playfield.actionKeyCode: Empty sends 0, Ship sends 2, Water sends 1 and
                        // Undo sends U; the two fill buttons call fillRow and fillColumn directly.
                        if ((touchPointX >= application.gc.Button_Empty.left) && (touchPointX <= application.gc.Button_Empty.right)) {
                            playfield.actionKeyCode(KeyEvent.KEYCODE_0); // Button presses do not update the background -> no need for update
                        }
                        // Button 2 (Ship)
                        else if ((touchPointX >= application.gc.Button_Ship.left) && (touchPointX <= application.gc.Button_Ship.right)) {
                            playfield.actionKeyCode(KeyEvent.KEYCODE_2); // Button presses do not update the background -> no need for update
                        }
                        // Button 3 (Water)
                        else if ((touchPointX >= application.gc.Button_Water.left) && (touchPointX <= application.gc.Button_Water.right)) {
                            playfield.actionKeyCode(KeyEvent.KEYCODE_1); // Button presses do not update the background -> no need for update
                        }
                        // Button 4 (Fill row: all water)
                        else if ((touchPointX >= application.gc.Button_Horizontal.left) && (touchPointX <= application.gc.Button_Horizontal.right)) {
                            playfield.fillRow(); // Button presses do not update the background -> no need for update
                        }
                        // Button 5 (Fill column: all water)
                        else if ((touchPointX >= application.gc.Button_Vertical.left) && (touchPointX <= application.gc.Button_Vertical.right)) {
                            playfield.fillColumn(); // Button presses do not update the background -> no need for update
                        }
                        // Button 7 (Undo: reverse last action)
                        else if ((touchPointX >= application.gc.Button_Undo.left) && (touchPointX <= application.gc.Button_Undo.right)) {
                            playfield.actionKeyCode(KeyEvent.KEYCODE_U);
                        }
                    }
                }
            }
            // ACTION_DOWN is always reported as handled, even outside the field, because Android
            // only delivers the rest of a gesture (MOVE, UP) to a view that consumed its DOWN.
            return true; // touch event handled
        }

        // Drags are forwarded only while they stay inside the field during play; anything else
        // returns false.
        if (event.getAction() == MotionEvent.ACTION_MOVE)  //Touch Move
        {
            if (SHOW_LOG) Log.i(LOG_NAME, "TouchEvent - ACTION_MOVE");

            // first handle actions during game play (most common actions)
            if ( (gameStatus==IN_GAME) || (isInInteractiveTutorial())) {
                if ((touchPointY <= (application.gc.fieldHeight + application.gc.fieldYOffset)) &&
                    (touchPointX <= (application.gc.fieldWidth + application.gc.fieldXOffset)) &&
                    (touchPointX >= application.gc.fieldXOffset) && (touchPointY >= application.gc.fieldYOffset)) {
                  playfield.onTouchEvent(event); // handle actions in play-field
                  return true;
                }
            }
            return false; // event not handled here
        }

        if (event.getAction() == MotionEvent.ACTION_UP) //Touch Up
        {
            // first check if a button has been pressed
            if (SHOW_LOG) Log.i(LOG_NAME, "TouchEvent - ACTION_UP");

            // The menu button and time display take precedence over screen-specific handling.
            if (handleButtonTouches(touchPointX,touchPointY)) return true;

            // handle rest of game interactions during game play
            if ((gameStatus==IN_GAME) || (isInInteractiveTutorial())) {
                // During play, the release goes to the playfield wherever it lands, so a drag that
                // started in the field always receives its end.
                playfield.onTouchEvent(event); // handle actions in play-field
                return true;
            } else if (gameStatus==IN_INTRO)
            {
                return handleIntroTouches(touchPointX,touchPointY); // intro screen buttons
            } else if (gameStatus==IN_OPTIONS) // options screen buttons
            {
                return handleOptionsTouches(touchPointX,touchPointY);
            } else if (gameStatus==IN_LEVEL_SELECT) // level select screen buttons
            {
                return handleLevelSelectTouches(touchPointX,touchPointY);
            } else return handleFullScreenTouches();
        }

        // Cancel and outside events are forwarded to the playfield during play and are consumed on
        // every screen.
        if ((event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_OUTSIDE))
        {
            // process this event normally
            if (SHOW_LOG) Log.i(LOG_NAME, "TouchEvent - ACTION_CANCEL || ACTION_OUTSIDE");

            // handle rest of game interactions during game play
            if ( (gameStatus==IN_GAME) || (isInInteractiveTutorial())) {
                playfield.onTouchEvent(event); // handle actions in play-field
            }

            return true;
        }

        if (SHOW_LOG) Log.i(LOG_NAME, "TouchEvent - Unknown Event");
        return false; // return false, if Event has not been handled
    }

    /**
     * Only sets flags: each thread's dropDead and the playfield's emergencyBreak. It does not wait
     * for the threads to finish. Threads that were never created are skipped.
     */
    public void stopThreads() {
      if (gameThread!=null) gameThread.dropDead = true;
      if (gameLogicThread!=null) gameLogicThread.dropDead = true;
      playfield.emergencyBreak = true;
      if (soundThread!=null) soundThread.dropDead = true;
      if (SHOW_LOG) Log.i(LOG_NAME, "stopThreads() executed");
    }

    /**
     * No state is stored in the Bundle; saveState returns an empty one and restoreState ignores
     * its argument.
     */
    public Bundle saveState() {
        return new Bundle();
    }

    public void restoreState(Bundle map) {
    }

    // Standard override to get key-presses; not used here.
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    // Standard window visibility changed method. Request focus when the window becomes visible.
    protected void onWindowVisibilityChanged(int visibility) {
      super.onWindowVisibilityChanged(visibility);
      // Taking focus when the window becomes visible lets onKeyDown receive key presses.
      if (visibility == VISIBLE) {
        requestFocus();
      }
    }

    // Handle the press of keys
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each screen maps the back key to its parent screen. Only the game and the interactive
        // tutorial pass other keys to the playfield; every other unhandled key returns false.
        if (event.getAction()==KeyEvent.ACTION_DOWN) {
            // handle key presses on back button in menus
            if (gameStatus==IN_GAME) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // The playfield is saved under the current story level before leaving, so a
                    // later visit to the map can resume it.
                    saveLevel(playfield, application.currentStoryLevel); // save current state of playfield
                    if (gameType == GAMETYPE_STORY) {
                        application.switchToMap();
                    } else {
                        application.switchToLevelSelect();
                    }
                    return true;
                }
                return playfield.actionKeyCode(keyCode);// Pass the key-event on to the playfield
            } else if (isInTutorial()) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    application.switchToIntro();
                    return true;
                }
                if (isInInteractiveTutorial()) {
                    return playfield.actionKeyCode(keyCode);// Pass the key-event on to the playfield
                }
                return false;
            } else if (gameStatus == IN_OPTIONS) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    application.switchToIntro();
                    return true;
                }
                return false;
            } else if ((gameStatus == IN_AFTERGAME) || (gameStatus == IN_SHOW_SOLUTION)) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (gameType == GAMETYPE_STORY) {
                        application.switchToMap();
                    } else {
                        application.switchToLevelSelect();
                    }
                    return true;
                }
                return false;
            } else if ((gameStatus == IN_MAP) && (application.currentStoryLevel == 30)) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    application.switchToEnde(false);
                    return true;
                }
                return false;
            } else if ((gameStatus == IN_MAP) || ((gameStatus >= IN_STORY1) && (gameStatus <= IN_STORY4))) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    application.switchToIntro();
                    return true;
                }
                return false;
            } else if (((gameStatus >= IN_ENDE1) && (gameStatus <= IN_ENDE3)) || ((gameStatus >= IN_STORY10) && (gameStatus <= IN_STORY14))) {
                // back to the map
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    application.switchToMap();
                    return true;
                }
                return false;
            } else if (gameStatus == IN_LEVEL_SELECT) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    application.switchToIntro();
                    return true;
                }
                return false;
            } else if (gameStatus == IN_GENERATION) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // emergencyBreak is raised so the level generation in progress stops before
                    // level select opens.
                    playfield.emergencyBreak = true;
                    application.switchToLevelSelect();
                    return true;
                }
                return false;
            }
        }
        return false; // on key pressed unsupported
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // synchronized to make sure these all change atomically
        synchronized (holder) {
            gameThread.width=width;
            gameThread.height=Math.round((float)height*0.9f);
            gameThread.fullHeight=height;
            gameThread.needsResize=true;
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The drawing thread is started here only if it is not already running; starting a thread
        // that has already finished throws IllegalThreadStateException, which is caught and
        // logged.
        gameThread.resetTime();
        application.gc.surfaceExists = true;
        if (!gameThread.isAlive()) try {
            gameThread.start();
        } catch (Exception e)
        {
            Log.e("Bimaru","Exception in starting the GameThread from SurfaceCreated");
            Log.e("Bimaru",e.toString());
        }
        requestFocus();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // do nothing for now (-> keep playfield running in background)
    }

    /**
     * Reused threads get fresh references, a cleared dropDead and normal priority; new threads are
     * created only when the old one is null or no longer alive.
     */
    public void startThreads(BStory app)
    {
        boolean createGameThread=false;

        if ((gameThread!=null) && (gameThread.isAlive())) {
            gameThread.dropDead=false;
            gameThread.setPriority(Thread.NORM_PRIORITY);
            gameThread.app = app;
            gameThread.gameView = this; // allow fed forward of key events
            gameThread.surfaceHolder = getHolder();
            // The holder callback is registered again so this view receives surface events for the
            // reused thread.
            gameThread.surfaceHolder.addCallback(this);
        } else createGameThread=true;

        if (createGameThread) {
            gameThread = new GameThread(app,app.storage,app.getRString(R.string.appDBName),app.checkUpdate);
            gameThread.init();
            gameThread.dropDead=false;
            gameThread.setPriority(Thread.NORM_PRIORITY);
            gameThread.app = app;
            gameThread.gameView = this; // allow fed forward of key events

            gameThread.surfaceHolder = getHolder();
            gameThread.surfaceHolder.addCallback(this);
            // A new drawing thread starts only when the surface already exists; otherwise
            // surfaceCreated starts it once the surface is ready.
            if (application.gc.surfaceExists) try
            {
                gameThread.start();
            } catch (Exception e)
            {
                Log.i("Bimaru","gameThread start has thrown an exception");
            }
            else {
                Log.i("Bimaru","Surface does not exist yet");
            }
        }

        if ((gameLogicThread!=null) && (gameLogicThread.isAlive())) {
            // The logic thread receives the current playfield, so startThreads must run after the
            // playfield has been created.
            gameLogicThread.playfield = playfield; // allow executing of key commands
            gameLogicThread.app = app;
            gameLogicThread.setPriority(Thread.NORM_PRIORITY);
            gameLogicThread.dropDead=false;
        } else {
            gameLogicThread = new GameLogicThread();
            gameLogicThread.playfield = playfield; // allow executing of key commands
            gameLogicThread.app = app;
            gameLogicThread.setPriority(Thread.NORM_PRIORITY);
            gameLogicThread.dropDead=false;

            try
            {
                gameLogicThread.start();
            } catch (Exception e)
            {
                Log.i("Bimaru","gameLogicThread start has thrown an exception");
            }
        }

        if ((soundThread!=null) && (soundThread.isAlive())) {
            soundThread.gc = app.gc;
            soundThread.setPriority(Thread.NORM_PRIORITY);
            soundThread.dropDead=false;
        } else {
            soundThread = new SoundThread();
            soundThread.gc = app.gc;
            soundThread.setPriority(Thread.NORM_PRIORITY);
            soundThread.dropDead=false;
            try
            {
                soundThread.start();
            } catch (Exception e)
            {
                Log.i("Bimaru","soundThread start has thrown an exception");
            }
        }

        // Runs on every call, after all three threads have been wired.
        playfield.cheat();
    }

    public void init(BStory app) {
        // The playfield must exist before startThreads, which hands it to the logic thread and
        // calls cheat on it.
        playfield = new Playfield(app);
        startThreads(app);
        playfieldIsValid = true;
    }

}
