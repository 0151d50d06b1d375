/*
 * Main activity of the puzzle game. It loads settings from private preferences and small files,
 * builds a RelativeLayout holding the GameView and an optional banner, and runs the screen state
 * machine kept in the static GameConstants.gameStatus through its switchTo methods. Each switch
 * sets the status and the background and transition fields of gc and the game thread, clears the
 * generation, test and solve flags, and calls handleStatusChange so the banner is shown or hidden
 * on the UI thread. Ads depend on a chain that must run in order: age verification, then the
 * consent flow for adults, then createAd, which builds the ad request and preloads an
 * interstitial. Screens reached through an ad set desiredGameStatus first, and every path that
 * closes the ad calls switchToDesiredGameStatus. State is saved to preferences in onPause and to a
 * bundle for recreation, which onCreate passes back through restoreState.
 */
package com.prilelix.bstory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prilelix.framework.AgeVerification;
import com.prilelix.framework.Highscore;
import com.prilelix.framework.InGameDialog;
import com.prilelix.framework.InfoDialog;
import com.prilelix.framework.MenuDialog;
import com.prilelix.framework.SettingsDialog;
import com.prilelix.framework.Storage;
import com.prilelix.framework.TextEntryDialog;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.CharBuffer;

public class BStory extends Activity implements DialogInterface.OnClickListener, View.OnClickListener
{
    /**
     * Set once ads may be requested: directly for a confirmed non-adult, or by the consent flow
     * for an adult. okToShowAds needs it together with a valid age confirmation.
     */
    private boolean adsAccepted=false;
    /**
     * True only when consent is OBTAINED or NOT_REQUIRED; while it is false, createAdRequest adds
     * the npa extra so only non-personalized ads are requested.
     */
    private boolean personalizedAdsAccepted=false;
    /**
     * True on a fresh start and false when the activity is recreated from a saved bundle.
     */
    public boolean checkUpdate;
    public Storage storage;
    public AgeVerification ageVerification;
    private MenuDialog menuDialog;
    public Highscore highscore;
    // Google related stuff
    public boolean consentInformationIsValid;
    public ConsentInformation consentInformation;
    /**
     * Persisted under eula2Accepted; once it is true showEula shows nothing, and the positive
     * button of the EULA dialog sets it.
     */
    private boolean eulaAccepted=false;
    /**
     * Starting height, replaced by the banner's measured height when a banner finishes loading.
     */
    public int adHeight=50;
    public AdView adView;
    /**
     * Score of the last finished game; TextEntryDialog receives it and setPlayerName files it into
     * the highscore table.
     */
    public long lastScore;
    /**
     * False while a free-play score still waits for a name; restoring into IN_AFTERGAME with this
     * false reopens the name entry dialog.
     */
    public boolean nameEntered;
    public RelativeLayout relativeLayout;
    public RelativeLayout.LayoutParams relativeParams;
    /**
     * These Runnables are kept in fields and reused, so repeated posts to the layout do not
     * allocate new objects.
     */
    private VisibilityChange visibilityChange;
    private boolean firstAd;
    private AdRequest ar;
    private HardVisibilityChange hardVisibilityChange;
    private InGameDialog inGameDialog;
    private SettingsDialog settingsDialog;
    private InfoDialog infoDialog;
    private InterstitialAd interstitial;
    private ShowRules showRules;
    private LoadInternalAd li;
    /**
     * onClick(DialogInterface) tells dialogs apart by comparing against these fields, so when a
     * dialog is rebuilt the new instance replaces the old one as the one that is recognised.
     */
    private Dialog about,sureToDeleteHighscore,update,purchase,eula, directDialog,messageDialog,timeDialog,goPaid,internalAd,rulesDialog,goMandatoryPaid;
    private DisplayInterstitial di;
    public GraphicsConstants gc;
    public Level level;
    public GameView gameView;
    private String playerName;
    /**
     * Index of the story level the player has reached; persisted to preferences and to the unlock
     * file, and passed to level loading and background preparation.
     */
    public int currentStoryLevel = 0;
    /**
     * Counts finished games for the rating prompt; innerSwitchToIntro sets it to -100 after
     * prompting.
     */
    private int rateCounter;
    private int count = 0 ;
    private ReviewManager manager;
    /**
     * Filled asynchronously by initialitzeRateDialog; it stays null while the request is pending
     * or after it fails, and showRateDialog then does nothing.
     */
    private ReviewInfo reviewInfo;
    /**
     * Set to true whenever the internal ad dialog is closed by either button.
     */
    public boolean reloadAdUrls;
    WebView webview, defaultWebview;
    /**
     * State of the internal-ad WebView. webviewUsed starts true so the first loadInternalAd starts
     * a page load; onPageFinished clears it, and closing the ad dialog sets it again so the next
     * load refreshes the page.
     */
    private boolean webviewLoading,webviewLoaded,webviewError,webviewUsed=true;
    /**
     * Link opened by the internal ad's positive button; set when the ad page finishes or fails,
     * and null before that, in which case the storage default link is used.
     */
    private String currentTargetUrl;
    private boolean browserAvailable;
    /**
     * Decision made in switchToIntro on whether the way to the intro screen passes through an
     * interstitial.
     */
    private boolean shouldDisplayInterstitial;


    /**
     * && binds tighter than ||, so the free-play check limits only IN_AFTERGAME: the banner shows
     * on the map, intro and splash for any game type, and after a game only in free play. Example:
     * IN_AFTERGAME with GAMETYPE_STORY gives false, IN_MAP with GAMETYPE_STORY gives true.
     */
    public boolean shouldDisplayAd()
    {
        return (GameConstants.gameStatus == GameConstants.IN_MAP || GameConstants.gameStatus == GameConstants.IN_INTRO || GameConstants.gameStatus == GameConstants.IN_SPLASH || GameConstants.gameStatus == GameConstants.IN_AFTERGAME && GameConstants.gameType == GameConstants.GAMETYPE_FREE);
    }

    /**
     * A TV UI mode counts as having no browser. That turns off ads, the rate dialog and the
     * interstitial path, and selects the no-browser texts for the EULA and about dialogs. Every
     * other mode counts as having a browser.
     */
    public boolean browserAvailable() {
        // Check, whether the device is a TV set
        if (((UiModeManager) getSystemService(UI_MODE_SERVICE)).getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION)
        {
            if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, "App is not running on a TV set");
            return true;
        } else {
            if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, "App is running on a TV set");
            return false;
        }
    }

    /**
     * Any result other than SUCCESS counts as unavailable, including a Play Services install that
     * only needs an update. Storage keeps the answer, and storage.playServicesAvailable then
     * chooses store links or web links in the update and internal-ad paths.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, "Google Play Services are NOT available");
            return false;
        }
        if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, "Google Play Services are available" );
        return true;
    }
    
    /**
     * Order matters here. Storage and age verification exist before preferences are read into
     * them, gc is initialised before the layout, the GameView exists before gameThread is touched,
     * and the screen is chosen last: either the splash or the state restored from the BimaruStory
     * bundle that onSaveInstanceState writes.
     */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        int oldWidth = 0;
        int oldHeight = 0;
        super.onCreate(savedInstanceState);
        if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, "**********************************");
        if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, "*** BATTLESHIP SOLITAIRE STORY ***");
        if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, "**********************************");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        browserAvailable=browserAvailable();
        // Storage gets the Play Services and browser answers when it is built, so they stay fixed
        // while this activity lives.
        storage = new Storage(this,checkPlayServices(),browserAvailable);
        ageVerification=new AgeVerification(this);
        reloadAdUrls=true;
        consentInformationIsValid=false;

        if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, "Browser available = "+String.valueOf(browserAvailable));


        checkUpdate=(savedInstanceState==null);
        // set up level storage
        level=createLevel();

        // highscore
        highscore=new Highscore(GameConstants.MAX_LEVEL,GameConstants.NUMBER_OF_HIGHSCORES);
        // Reads the table from the highscore file; a missing or unreadable file throws inside
        // loadHighscores, the exception is swallowed and the table stays as constructed.
        loadHighscores();

        nameEntered=true;
        // restore basic settings
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // Each key falls back to the same default the else branch assigns, so a fresh install
        // starts with music, effects, toasts, time display and rules turned on at full volume.
        if (settings != null)
        {
            oldWidth=settings.getInt("old_width",0);
            oldHeight=settings.getInt("old_height",0);
            eulaAccepted = settings.getBoolean("eula2Accepted", false);
            GameConstants.CHANGE_FIELD_ON_TOUCH = settings.getBoolean("CHANGE_FIELD_ON_TOUCH", true);
            GameConstants.SHOW_TOASTS = settings.getBoolean("SHOW_TOASTS", true);
            GameConstants.SHOW_RATE_DIALOG = settings.getInt("SHOW_RATE_DIALOG", 0);
            rateCounter = settings.getInt("rateCounter", 0);
            GameConstants.PLAY_MUSIC = settings.getBoolean("PLAY_MUSIC", true);
            GameConstants.PLAY_SFX = settings.getBoolean("PLAY_SFX", true);
            GameConstants.MUSIC_VOLUME = settings.getFloat("MUSIC_VOLUME", 1.0f);
            GameConstants.SOUND_VOLUME = settings.getFloat("SOUND_VOLUME", 1.0f);
            GameConstants.SHOW_TIME = settings.getBoolean("SHOW_TIME", true);
            GameConstants.SHOW_TIME_DIALOG = settings.getBoolean("SHOW_TIME_DIALOG", true);
            GameConstants.SHOW_RULES = settings.getBoolean("SHOW_RULES", true);
            currentStoryLevel = settings.getInt("currentStoryLevel", 0);
            GameConstants.lastFreeplayLevel = settings.getString("lastFreeplayLevel", "XX");
            GameConstants.lastStoryLevel = settings.getString("lastStoryLevel", "XX");
            GameConstants.lastStoryLevelNumber = settings.getInt("lastStoryLevelNumber", -1);
            playerName = settings.getString("playerName", "");

            // Storage and age verification read their own keys from the same preferences; onPause
            // writes them back through the editor.
            storage.retrievePreferences(settings);
            ageVerification.getFromPreferences(settings);
        } else
        {
            eulaAccepted = false;
            GameConstants.PLAY_MUSIC=true;
            GameConstants.PLAY_SFX=true;
            GameConstants.MUSIC_VOLUME=1.0f;
            GameConstants.SOUND_VOLUME=1.0f;
            GameConstants.CHANGE_FIELD_ON_TOUCH = true;
            GameConstants.SHOW_TOASTS = true;
            GameConstants.SHOW_RATE_DIALOG = 0;
            rateCounter = 0;
            GameConstants.SHOW_TIME = true;
            GameConstants.SHOW_TIME_DIALOG = true;
            GameConstants.SHOW_RULES = true;
            GameConstants.lastFreeplayLevel = "XX";
            GameConstants.lastStoryLevel = "XX";
            GameConstants.lastStoryLevelNumber = -1;
            currentStoryLevel = 0;
            // At start-up the unlock file is read only on this path; a number written there by
            // saveUnlocks replaces the level 0 set just above.
            loadUnlocks();
            playerName = "";
        }
        gc =new GraphicsConstants();

        // gc receives the stored old_width and old_height, which are 0 when never stored, together
        // with the story level.
        gc.init(this,this,oldWidth,oldHeight,currentStoryLevel);
        gc.surfaceExists=false;
        GameConstants.goToNextChapter=false;

        // Ads are set up only where a browser exists. Without a valid age confirmation the check
        // dialog opens and the answer arrives later in actionAgeVerificationStatus; a confirmed
        // adult goes through the consent flow; a confirmed non-adult gets ads at once, with
        // child-directed treatment applied in createAdRequest.
        if(browserAvailable) {
            if (!ageVerification.confirmationIsValid()) {
                ageVerification.checkAge();
            } else if (ageVerification.userIsAdult()) {
                determineAdConsentStatus();
            } else {
                adsAccepted=true;
            }
        }

        // Layout
        createOuterLayout();
        // At this point okToShowAds holds only when consent is already settled, as for a confirmed
        // non-adult; consent given later adds the banner from actionAdConsentStatus instead.
        // doLayout must follow so an existing adView gets added to the layout.
        if(okToShowAds()) createAd();
        doLayout();

        // Set the main view
        setContentView(relativeLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The freshly built GameView starts with no surface; gotSurface and gc.surfaceExists are
        // both cleared before the first screen switch.
        gameView.gameThread.gotSurface=false;
        licenseCheck();
        // Starts the asynchronous review-info request early so a later showRateDialog can use the
        // result.
        initialitzeRateDialog();

        // A missing bundle, or one without the BimaruStory key, starts at the splash screen.
        if (savedInstanceState == null) {
            switchToSplash();
        } else
        {
            Bundle coreState = savedInstanceState.getBundle("BimaruStory");
            if (coreState != null)
            {
                restoreState(coreState);
            } else
            {
                switchToSplash();
            }
        }
        // Only the no-browser path opens the EULA at start-up; declining it closes the activity
        // through onClick.
        if(!browserAvailable) showEula();
    }

    /**
     * A subclass can override this to supply a different Level.
     */
    public Level createLevel() {
        return new Level();
    }

    /**
     * Posts to the layout so the banner's visibility is set on the UI thread straight from the
     * current status, without checking whether it already matches.
     */
    public void handleHardChange() {
        if (hardVisibilityChange == null) {
            hardVisibilityChange = new HardVisibilityChange();
        }
        relativeLayout.post(hardVisibilityChange);
    }

    /**
     * One Runnable is shared and visible is written before posting, so when two calls come before
     * the first post runs, both runs read the later value.
     */
    public void handleStatusChange() {
        if (visibilityChange == null) {
            visibilityChange = new VisibilityChange();
        }
        if (shouldDisplayAd()) {
            visibilityChange.visible = true;
            relativeLayout.post(visibilityChange);
        } else {
            visibilityChange.visible = false;
            relativeLayout.post(visibilityChange);
        }
    }

    /**
     * Called when an interstitial or internal ad finishes. IN_LEVEL_SELECT, IN_AFTERGAME and
     * IN_MAP go to their screens; IN_INTRO and any other value go to the intro with the forced
     * flag, which replays the welcome sound.
     */
    private void switchToDesiredGameStatus() {
        if (GameConstants.desiredGameStatus == GameConstants.IN_INTRO) {
            innerSwitchToIntro(true);
        } else if (GameConstants.desiredGameStatus == GameConstants.IN_LEVEL_SELECT) {
            innerSwitchToLevelSelect(true);
        } else if (GameConstants.desiredGameStatus == GameConstants.IN_AFTERGAME) {
            switchToAfterGame();
        } else if (GameConstants.desiredGameStatus == GameConstants.IN_MAP) {
            switchToMap();
        } else {
            innerSwitchToIntro(true);
        }
    }

    /**
     * Portrait aligns to the top, landscape to the right. The same params object is set on the
     * outer layout and is also passed when actionAdConsentStatus adds the banner, which replaces
     * the top-aligned params createAd gave it.
     */
    private void createOuterLayout() {
        relativeLayout= new RelativeLayout(this);
        relativeParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) {
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, "AdView in Portrait Orientation");
        } else {
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, "AdView in Landscape Orientation");
        }
        relativeLayout.setLayoutParams(relativeParams);
    }

    /**
     * Must run after createOuterLayout. The banner is added after the game view, so the
     * RelativeLayout draws it on top of the game view.
     */
    public void doLayout()
    {
        gameView=new GameView(this,this);
        gameView.setVisibility(View.VISIBLE);
        // With willNotDraw set, the View framework skips onDraw for this view.
        gameView.setWillNotDraw(true);
        gameView.setFocusable(true);
        gameView.setFocusableInTouchMode(true);
        gameView.setClickable(false);
        gameView.setKeepScreenOn(true);

        // setDefaultFocusHighlightEnabled exists from API 26 on; turning it off stops the system
        // from drawing a focus highlight over the focusable game view.
        if (Build.VERSION.SDK_INT >= 26) gameView.setDefaultFocusHighlightEnabled(false);

        if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, "GameView Created");

        relativeLayout.addView(gameView);
        if(adView!=null)relativeLayout.addView(adView);
    }

    /**
     * Callback from the name entry dialog. The score is filed under the current playfield size and
     * saved at once; then an interstitial is shown, and the after-game screen follows through
     * desiredGameStatus.
     */
    public void setPlayerName(String name)
    {
        playerName=name;
        highscore.storeScore(gameView.playfield.playfield.size,lastScore,name);
        nameEntered=true;
        saveHighscores();
        GameConstants.gameStatus=GameConstants.IN_INTERSTITIAL;
        GameConstants.desiredGameStatus=GameConstants.IN_AFTERGAME;
        displayInterstitial();
    }

    /**
     * Writes the whole table as the single UTF-8 text produced by toString into private storage,
     * replacing the previous file. Any failure is swallowed and shows only as a false result.
     */
    public boolean saveHighscores()
    {
        boolean returnValue=false;
        FileOutputStream outputStream;
        try
        {
            outputStream = openFileOutput(GameConstants.HIGHSCORE_FILE, Context.MODE_PRIVATE);
            OutputStreamWriter writer= new OutputStreamWriter(outputStream,"UTF-8");
            writer.write(highscore.toString());
            writer.close();
            outputStream.close();
            returnValue=true;
        }
        catch (Exception e)
        {
        }
        return returnValue;
    }

    /**
     * Reads only the first line, matching the single toString text that saveHighscores writes. A
     * missing file throws, the exception is swallowed, and the result is false.
     */
    public boolean loadHighscores() {
        boolean returnValue=false;
        FileInputStream inputStream;
        try {
            inputStream = openFileInput(GameConstants.HIGHSCORE_FILE);
            InputStreamReader reader= new InputStreamReader(inputStream,"UTF-8");
            BufferedReader buffReader= new BufferedReader(reader);
            highscore.fromString(buffReader.readLine());
            reader.close();
            inputStream.close();
            returnValue=true;
        }
        catch (Exception e)
        {
        }
        return returnValue;
    }

    /**
     * Stores only the story level as decimal text, e.g. level 7 becomes the text 7, as a second
     * copy beside the preferences value; onPause calls it.
     */
    public boolean saveUnlocks()
    {
        boolean returnValue=false;
        FileOutputStream outputStream;
        try
        {
            outputStream = openFileOutput(GameConstants.PREFERENCES_FILE, Context.MODE_PRIVATE);
            OutputStreamWriter writer= new OutputStreamWriter(outputStream,"UTF-8");
            writer.write(String.valueOf(currentStoryLevel));
            writer.close();
            outputStream.close();
            returnValue=true;
        }
        catch (Exception e)
        {
        }
        return returnValue;
    }

    /**
     * Returns false and leaves currentStoryLevel unchanged when the file is missing, empty or not
     * a number, because the open or Integer.valueOf throws and the exception is swallowed.
     */
    public boolean loadUnlocks() {
        boolean returnValue=false;
        FileInputStream inputStream;
        try {
            inputStream = openFileInput(GameConstants.PREFERENCES_FILE);
            InputStreamReader reader= new InputStreamReader(inputStream,"UTF-8");

            // available gives a byte count, and saveUnlocks writes only digits and a possible
            // minus sign, so bytes equal characters. Example: the file holds 12, streamSize is 2,
            // the buffer holds 3, read fills 2 and flip limits the buffer to those 2.
            int streamSize=inputStream.available();
            CharBuffer cb=CharBuffer.allocate(streamSize+1);
            reader.read( cb );
            cb.flip();
            String s="";
            // After flip, length covers only the characters actually read, so the spare slot is
            // not copied.
            for (int i = 0; i < cb.length(); i++) {
                s += cb.charAt(i);
            }

            reader.close();
            inputStream.close();

            currentStoryLevel=Integer.valueOf(s);
            returnValue=true;
        }
        catch (Exception e)
        {
        }
        return returnValue;
    }

    /**
     * Maps a restored status to its screen. Screens that show a board restore the playfield bundle
     * first, so the switch runs with the saved board. IN_GENERATION is not resumed and lands on
     * level select. Unlisted values fall back to the intro.
     */
    private void switchToCorrectStatus(int gameStatus,Bundle playfieldState) {
        if (gameStatus == GameConstants.IN_GAME)
        {
            if (playfieldState != null) gameView.playfield.restoreState(playfieldState.getBundle("playfield"));
            switchToGame(true,GameConstants.gameType);
        } else if (gameStatus == GameConstants.IN_AFTERGAME)
        {
            if (playfieldState != null) gameView.playfield.restoreState(playfieldState.getBundle("playfield"));
            switchToAfterGame();
            // A free-play score restored before its name was entered reopens the name dialog.
            if(!nameEntered) {
                if (GameConstants.gameType==GameConstants.GAMETYPE_FREE) showNameEntryDialog();
            }
        } else if (gameStatus == GameConstants.IN_SHOW_SOLUTION)
        {
            if (playfieldState != null) gameView.playfield.restoreState(playfieldState.getBundle("playfield"));
            switchToShowSolution();
        } else if (gameStatus == GameConstants.IN_GENERATION)
        {
            switchToLevelSelect();
        } else if (gameStatus == GameConstants.IN_MAP)
        {
            switchToMap();
        } else if (gameStatus == GameConstants.IN_LEVEL_SELECT)
        {
            switchToLevelSelect();
        } else if ((gameStatus >= GameConstants.IN_STORY1 && gameStatus <= GameConstants.IN_STORY4) || (gameStatus >= GameConstants.IN_STORY10 && gameStatus <= GameConstants.IN_STORY14)) {
            GameConstants.gameStatus=gameStatus;
            switchToStory(true);
        } else if (gameStatus >=GameConstants.IN_TUTORIAL1 && gameStatus <= GameConstants.LAST_TUTORIAL) {
            if (playfieldState != null) gameView.playfield.restoreState(playfieldState.getBundle("playfield"));
            GameConstants.gameStatus=gameStatus;
            switchToTutorial(true);
        } else if (gameStatus >= GameConstants.IN_ENDE1 && gameStatus <= GameConstants.IN_ENDE3) {
            GameConstants.gameStatus=gameStatus;
            switchToEnde(true);
        } else if (gameStatus == GameConstants.IN_OPTIONS)
        {
            switchToOptions();
        } else
        {
            switchToIntro();
        }
    }

    /**
     * Reads the keys written by saveState. gameStatus is held in a local and applied last through
     * switchToCorrectStatus, after the settings and the sub-objects are back in place.
     */
    public void restoreState(Bundle state)
    {
        int gameStatus = state.getInt("gameStatus");
        GameConstants.desiredGameStatus = state.getInt("desiredGameStatus");
        GameConstants.gameType = state.getInt("gameType");
        ageVerification.restoreState(state.getBundle("ageVerification"));
        storage.restoreState(state.getBundle("storage"));
        highscore.restoreState(state.getBundle("highscore"));

        nameEntered=state.getBoolean("nameEntered");
        lastScore=state.getLong("lastScore",0);
        playerName=state.getString("playerName");

        GameConstants.CHANGE_FIELD_ON_TOUCH = state.getBoolean("CHANGE_FIELD_ON_TOUCH",true);
        GameConstants.SHOW_TOASTS = state.getBoolean("SHOW_TOASTS",true);
        GameConstants.SHOW_RATE_DIALOG = state.getInt("SHOW_RATE_DIALOG", 0);
        rateCounter= state.getInt("rateCounter", 0);
        GameConstants.PLAY_MUSIC = state.getBoolean("PLAY_MUSIC",true);
        GameConstants.PLAY_SFX = state.getBoolean("PLAY_SFX",true);
        GameConstants.MUSIC_VOLUME = state.getFloat("MUSIC_VOLUME",1.0f);
        GameConstants.SOUND_VOLUME = state.getFloat("SOUND_VOLUME",1.0f);
        GameConstants.SHOW_TIME = state.getBoolean("SHOW_TIME",true);
        GameConstants.SHOW_TIME_DIALOG = state.getBoolean("SHOW_TIME_DIALOG",true);
        GameConstants.SHOW_RULES = state.getBoolean("SHOW_RULES",true);
        currentStoryLevel= state.getInt("currentStoryLevel", -1);
        GameConstants.lastFreeplayLevel = state.getString("lastFreeplayLevel");
        GameConstants.lastStoryLevel = state.getString("lastStoryLevel");
        GameConstants.lastStoryLevelNumber = state.getInt("lastStoryLevelNumber",-1);
        // currentStoryLevel gets -1 only when the key is absent; the unlock file then supplies the
        // value, and if reading it fails too the level stays -1.
        if(currentStoryLevel==-1) loadUnlocks();
        switchToCorrectStatus(gameStatus,state);

    }

    /**
     * Every key here has a matching read in restoreState, except playfield, which
     * switchToCorrectStatus reads and only for screens that show a board.
     */
    public Bundle saveState()
    {
        Bundle state = new Bundle();

        state.putBundle("ageVerification", ageVerification.saveState());
        state.putBundle("storage", storage.saveState());

        state.putBundle("playfield", gameView.playfield.saveState());
        state.putInt("gameStatus", GameConstants.gameStatus);
        state.putInt("desiredGameStatus", GameConstants.desiredGameStatus);
        state.putInt("gameType", GameConstants.gameType);

        // highscore
        state.putBundle("highscore",highscore.saveState());
        state.putBoolean("nameEntered",nameEntered);
        state.putLong("lastScore",lastScore);
        state.putString("playerName",playerName);

        state.putBoolean("CHANGE_FIELD_ON_TOUCH", GameConstants.CHANGE_FIELD_ON_TOUCH);
        state.putBoolean("SHOW_TOASTS", GameConstants.SHOW_TOASTS);
        state.putInt("SHOW_RATE_DIALOG", GameConstants.SHOW_RATE_DIALOG);
        state.putInt("rateCounter",rateCounter);
        state.putBoolean("PLAY_MUSIC", GameConstants.PLAY_MUSIC);
        state.putBoolean("PLAY_SFX", GameConstants.PLAY_SFX);
        state.putFloat("MUSIC_VOLUME", GameConstants.MUSIC_VOLUME);
        state.putFloat("SOUND_VOLUME", GameConstants.SOUND_VOLUME);
        state.putBoolean("SHOW_TIME", GameConstants.SHOW_TIME);
        state.putBoolean("SHOW_TIME_DIALOG", GameConstants.SHOW_TIME_DIALOG);
        state.putBoolean("SHOW_RULES", GameConstants.SHOW_RULES);
        state.putInt("currentStoryLevel",currentStoryLevel);
        state.putString("lastFreeplayLevel",GameConstants.lastFreeplayLevel );
        state.putString("lastStoryLevel",GameConstants.lastStoryLevel );
        state.putInt("lastStoryLevelNumber",GameConstants.lastStoryLevelNumber );

        return state;

    }

    /**
     * Threads are stopped here and in onPause; onResume starts them again.
     */
    @Override protected void onStop() {
        super.onStop();
        gameView.stopThreads();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(adView!=null) adView.resume();
        gameView.startThreads(this);
    }

    /**
     * Threads are stopped first, then sounds are stopped and released. A running game or tutorial
     * saves its board through GameConstants.saveLevel so it can be continued.
     */
    @Override
    protected void onPause()
    {
        gameView.stopThreads();

        if(adView!=null) adView.pause();
        super.onPause();
        gc.stopSounds();
        gc.releaseSounds(false);
        if (GameConstants.gameStatus == GameConstants.IN_GAME || GameConstants.isInTutorial()) {
            GameConstants.saveLevel(gameView.playfield,currentStoryLevel);
        }

        // Writes the same keys onCreate reads back; commit writes synchronously before the pause
        // completes.
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.putBoolean("eula2Accepted", eulaAccepted);

        editor.putBoolean("CHANGE_FIELD_ON_TOUCH", GameConstants.CHANGE_FIELD_ON_TOUCH);
        editor.putBoolean("SHOW_TOASTS", GameConstants.SHOW_TOASTS);
        editor.putInt("SHOW_RATE_DIALOG", GameConstants.SHOW_RATE_DIALOG);
        editor.putInt("rateCounter", rateCounter);
        editor.putBoolean("PLAY_MUSIC", GameConstants.PLAY_MUSIC);
        editor.putBoolean("PLAY_SFX", GameConstants.PLAY_SFX);
        editor.putFloat("MUSIC_VOLUME", GameConstants.MUSIC_VOLUME);
        editor.putFloat("SOUND_VOLUME", GameConstants.SOUND_VOLUME);
        editor.putBoolean("SHOW_TIME", GameConstants.SHOW_TIME);
        editor.putBoolean("SHOW_TIME_DIALOG", GameConstants.SHOW_TIME_DIALOG);
        editor.putBoolean("SHOW_RULES", GameConstants.SHOW_RULES);
        editor.putInt("currentStoryLevel",currentStoryLevel);
        editor.putString("lastFreeplayLevel",GameConstants.lastFreeplayLevel);
        editor.putString("lastStoryLevel",GameConstants.lastStoryLevel);
        editor.putInt("lastStoryLevelNumber",GameConstants.lastStoryLevelNumber);
        editor.putBoolean("DEMO",level.isDemo());
        editor.putString("playerName",playerName);
        // The story level is stored twice: in the preferences just above and in the unlock file.
        saveUnlocks();

        // stop the solver-thread
        gameView.playfield.emergencyBreak = true;

        // store the highscore-stuff
        if (GameConstants.gameStatus == GameConstants.IN_GAME)
        {
            // Storage preferences are written only while in a game; in any other status the values
            // saved earlier stay as they were.
            storage.storePreferences(editor);
        }
        ageVerification.saveToPreferences(editor);

        editor.commit();
    }

    /**
     * Stops sounds and threads once more, releases everything held by gc, then destroys the
     * banner.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        gc.stopSounds();
        gameView.stopThreads();
        gc.releaseAll();
        if(adView!=null) adView.destroy();
        System.gc();
    }

    /**
     * The whole state is nested under BimaruStory, the key onCreate looks for.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("BimaruStory", saveState());
    }

    public String getRString(int stringID)
    {
        return super.getString(stringID);
    }

    // in-game dialogs and similar stuff

    public void showToast(String textToDisplay, boolean force)
    {
        // force bypasses the SHOW_TOASTS setting; any exception from building or showing the toast
        // is ignored.
        if (GameConstants.SHOW_TOASTS || force)
        {
            try
            {
                Toast msg=Toast.makeText(BStory.this, textToDisplay,Toast.LENGTH_SHORT);
                msg.setGravity(Gravity.CENTER, 0, 0);
                msg.show();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Only a running game is restarted; in any other status the call does nothing.
     */
    public void resetGame() {
        if (GameConstants.gameStatus == GameConstants.IN_GAME) {
            gameView.playfield.restart();
        }
    }

    public void showSolution()
    {
        // Allowed only in a free-play game: the solution is filled in, the hint sound plays when
        // effects are on, and the screen moves to IN_SHOW_SOLUTION. Anywhere else a forced toast
        // explains the limit.
        if (GameConstants.gameStatus == GameConstants.IN_GAME && GameConstants.gameType == GameConstants.GAMETYPE_FREE)
        {
            gameView.playfield.showSolution();
            if(GameConstants.PLAY_SFX) gc.soundPool.play(gc.soundPoolMap.get(GraphicsConstants.HINT_SOUND),GameConstants.SOUND_VOLUME,GameConstants.SOUND_VOLUME,1,0,1f);
            switchToShowSolution();
        } else
        {
            showToast(getRString(R.string.onlyInFreePlay),true);
        }
    }

    /**
     * Turning music off asks gc to stop all sounds; on the intro, level select and options screens
     * a welcome-sound request follows either way.
     */
    public void toggleMusic() {
        GameConstants.PLAY_MUSIC = !GameConstants.PLAY_MUSIC;
        if (!GameConstants.PLAY_MUSIC)
        {
            gc.stopAllSounds = true;
        }
        if (GameConstants.gameStatus == GameConstants.IN_INTRO || GameConstants.gameStatus == GameConstants.IN_LEVEL_SELECT || GameConstants.gameStatus == GameConstants.IN_OPTIONS) {
            gc.playWelcomeSound=true;
        }
    }

    // listeners
    @Override public void onClick(View view)
    {
        // Only the OK button of the about dialog is handled, and only while that dialog is
        // showing.
        if ((about != null) && (about.isShowing()))
        {
            if(view.getId()==R.id.button_about_ok)
            {
                about.dismiss();
            }
        }
    }

    /**
     * Dialogs are matched by reference, so only the instance currently stored in a field reacts.
     * Any button other than BUTTON_POSITIVE, including a neutral one, takes the second branch.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
            if (dialog == eula) {
                // user accepted eula
                eulaAccepted = true;
                // in case the user rejected it once more, we have to build & add the ad
                if (adView == null) {
                    createAd();
                    if (adView != null) {
                        relativeLayout.addView(adView);
                    }
                }
            } else if (dialog == purchase)
            {
                // The store link is tried first; if starting it throws, the web link is tried, and
                // a second failure is ignored.
                try
                {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(getRString(R.string.fullVersion)));
                    startActivity(browserIntent);
                } catch (Exception e)
                {
                    try
                    {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(getRString(R.string.fullVersionWeb)));
                        startActivity(browserIntent);
                    } catch (Exception ignored) {}
                }
            } else if (dialog.equals(sureToDeleteHighscore))
            {
                // user wants to reset highscore
                if (highscore!=null) highscore.reset();
                // Reset and save happen together, so the cleared table also replaces the file.
                saveHighscores();
            } else if (dialog == update)
            {
                // user wants to navigate to update site
                try
                {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    // With Play Services the packageName resource is opened, otherwise the update
                    // web address; a failure shows code 7.
                    if (storage.playServicesAvailable)
                    {
                        browserIntent.setData(Uri.parse(getRString(R.string.packageName)));
                    } else
                    {
                        browserIntent.setData(Uri.parse(getRString(R.string.updateURL)));
                    }
                    startActivity(browserIntent);
                } catch (Exception e) {
                    showOperationFailedToast(7);
                }
            } else if (dialog == goPaid)
            {
                try
                {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(getRString(R.string.packageNameFull)));
                    startActivity(browserIntent);
                } catch (Exception e) {
                    showToast(getRString(R.string.optionNotAvailable),true);
                }
            } else if (dialog == internalAd)
            {
                try
                {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    // currentTargetUrl stays null until an ad page has finished or failed; the
                    // storage default link is used then.
                    if (currentTargetUrl != null)
                    {
                        browserIntent.setData(Uri.parse(currentTargetUrl));
                    } else
                    {
                        browserIntent.setData(Uri.parse(storage.getDefaultTargetURL()));
                    }
                    startActivity(browserIntent);
                    // Either outcome marks the ad as used and goes to the screen saved in
                    // desiredGameStatus, so the game continues even when no browser could be
                    // started.
                    this.webviewUsed = true;
                    this.reloadAdUrls = true;
                    switchToDesiredGameStatus();
                } catch (Exception e) {
                    showToast(getRString(R.string.optionNotAvailable),true);
                    this.webviewUsed = true;
                    this.reloadAdUrls = true;
                    switchToDesiredGameStatus();
                }
            } else if (dialog == messageDialog)
            {
                GameConstants.SHOW_TOASTS = true;
            } else if (dialog == directDialog)
            {
                GameConstants.CHANGE_FIELD_ON_TOUCH = true;
            }
        } else
        {
            // Declining the EULA closes the activity.
            if (dialog == eula)
            {
                finish();
            } else if (dialog == timeDialog)
            {
                // The negative buttons of the time, rules, message and direct-entry dialogs store
                // the setting opposite to the one their positive buttons store.
                GameConstants.SHOW_TIME_DIALOG=false;
            } else if (dialog == rulesDialog)
            {
                GameConstants.SHOW_RULES=false;
            } else if (dialog == messageDialog)
            {
                GameConstants.SHOW_TOASTS = false;
            } else if (dialog == directDialog)
            {
                GameConstants.CHANGE_FIELD_ON_TOUCH = false;
            } else if (dialog == internalAd)
            {
                // Declining the internal ad goes on the same way as accepting it, only without
                // opening a link.
                this.webviewUsed = true;
                this.reloadAdUrls = true;
                switchToDesiredGameStatus();
            }
        }
    }

    /**
     * Confirmation dialogs like this one are rebuilt at every call and answered in
     * onClick(DialogInterface); the isFinishing check keeps them from being shown on an activity
     * that is closing.
     */
    public void showDeleteHighscoreDialog()
    {
        sureToDeleteHighscore = new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher).setTitle(getRString(R.string.resetHighscore)).setPositiveButton(getRString(R.string.yes), this).setNegativeButton(getRString(R.string.no), this).setMessage(getRString(R.string.reallyResetHighscores)).create();
        if (!isFinishing()) sureToDeleteHighscore.show();
    }

    public void showUpdateDialog() {
        // Not cancelable, so the dialog closes only through its buttons.
        update = new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher).setTitle(getRString(R.string.update)).setPositiveButton(getRString(R.string.updateNow), this).setNegativeButton(getRString(R.string.noUpdate), this).setCancelable(false).setMessage(getRString(R.string.updateText)).create();

        if (!isFinishing()) {
            update.show();
        }
    }

    /**
     * Starts the review request once at creation; the lambda runs later and stores the ReviewInfo,
     * or null on failure.
     */
    private void initialitzeRateDialog() {
        manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        reviewInfo = task.getResult();
                    } else {
                        reviewInfo = null;
                    }
                });
    }

    /**
     * Story levels open their story screen. Other levels go back to the map, through an
     * interstitial for levels that GameConstants marks for one, and in that case the map follows
     * when the ad closes.
     */
    public void advanceStory() {
        if (GameConstants.isStoryLevel(currentStoryLevel)) {
            // switchToStory(false) then applies its stepping rules to this status: a value from
            // IN_STORY1 to IN_STORY3 moves one step further, while IN_STORY4 and IN_STORY10 to
            // IN_STORY14 stay as set.
            GameConstants.gameStatus= GameConstants.getStoryStatus(currentStoryLevel);
            switchToStory(false);
        } else {
            GameConstants.desiredGameStatus = GameConstants.IN_MAP;
            if (GameConstants.isInterstitialLevel(currentStoryLevel)) {
                displayInterstitial();
            } else { 
                switchToMap();
            }
        }
    }
    
    /**
     * The Play review API decides whether a review card appears and the completion result is
     * ignored; without a prepared ReviewInfo nothing happens.
     */
    public void showRateDialog() {
        if (!isFinishing() && browserAvailable) {
            if (manager != null && reviewInfo != null) {
                Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
                flow.addOnCompleteListener(task -> {});
            }
        }
    }

    public void showPurchaseDialog()
    {
        // Both purchase dialogs share the purchase field, so onClick handles whichever was built
        // last; they differ only in their message.
        purchase = new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher).setTitle(getRString(R.string.buyFullVersion)).setPositiveButton(getRString(R.string.buyNow), this).setNegativeButton(getRString(R.string.noBuy), this).setCancelable(false).setMessage(getRString(R.string.thisIsADemo)).create();
        if (!isFinishing())
        {
            purchase.show();
        }
    }

    public void showPurchaseDialog2()
    {
        purchase = new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher).setTitle(getRString(R.string.buyFullVersion)).setPositiveButton(getRString(R.string.buyNow), this).setNegativeButton(getRString(R.string.noBuy), this).setCancelable(false).setMessage(getRString(R.string.allLevelAreTheSame)).create();
        if (!isFinishing())
        {
            purchase.show();
        }
    }

    public void confirmLicensed() {
        level.setToLicensed();
    }

    /**
     * Built once and reused. Without a browser the text is swapped for a version for devices
     * without one; LinkMovementMethod makes links in the text clickable.
     */
    public void showAbout()
    {
        if (about == null)
        {
            about = new Dialog(this,R.style.TitleDialog);
            about.setContentView(R.layout.about_dialog);
            about.setCanceledOnTouchOutside(true);
            about.setCancelable(true);
            about.setTitle(R.string.about);
            TextView viewText = about.findViewById(R.id.aboutDialogContent);
            if (!browserAvailable) viewText.setText(getRString(R.string.aboutTextNoBrowser));
            viewText.setMovementMethod(LinkMovementMethod.getInstance());
            // init dialog
            about.findViewById(R.id.button_about_ok).setOnClickListener(this);
        }

        if (!isFinishing())
        {
            about.show();
        }
    }

    /**
     * Opens the support web address; a failure shows a forced toast.
     */
    public void callSupport() {
        // to call support
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(getRString(R.string.androidWeb)));
            startActivity(browserIntent);
        } catch (Exception e) {
            showToast(getRString(R.string.optionNotAvailable),true);
        }
    }

    /**
     * storage.publisher is used when set, otherwise the storage default publisher address; a
     * failure shows code 1.
     */
    public void moreGames() {
        // to find more games
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            if (storage.publisher == null) {
                browserIntent.setData(Uri.parse(storage.getDefaultPublisher()));
            } else {
                browserIntent.setData(Uri.parse(storage.publisher));
            }
            startActivity(browserIntent);
        } catch (Exception e) {
            showOperationFailedToast(1);
        }
    }

    /**
     * Built once and cached. It is not cancelable, so the user must either accept, which sets
     * eulaAccepted, or decline, which finishes the activity.
     */
    public void showEula() {
        if (!eulaAccepted) {
            if (eula == null) {
                TextView viewText = new TextView(this);
                if(browserAvailable) viewText.setText(R.string.eula_text);
                else viewText.setText(R.string.eula_text_noBrowser);
                viewText.setMovementMethod(LinkMovementMethod.getInstance());
                viewText.setBackgroundColor(0xffcccccc);
                viewText.setTextColor(0xff000000);
                eula = new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher).setTitle(getRString(R.string.eula)).setPositiveButton(getRString(R.string.accept), this).setNegativeButton(getRString(R.string.no_accept), this).setCancelable(false).setView(viewText).create();
            }
            if (!isFinishing()) {
                eula.show();
            }
        }
    }

    /**
     * The info, settings and in-game dialogs are created once and reused, while the menu dialog is
     * rebuilt on every call.
     */
    public void showInfoDialog()
    {
        if (infoDialog == null) infoDialog = new InfoDialog(this, this);
        infoDialog.show();
    }

    public void showSettingsDialog()
    {
        if (settingsDialog == null) settingsDialog = new SettingsDialog(this, this);
        settingsDialog.show();
    }

    public void showInGameDialog()
    {
        if (inGameDialog == null) inGameDialog = new InGameDialog(this, this);
        inGameDialog.show();
    }

    public void showMenuDialog()
    {
        menuDialog=new MenuDialog(this,this);
        menuDialog.show();
    }

    /**
     * force shows the dialog even after the user chose not to see it again.
     */
    public void showTimeDialog(boolean force)
    {
        if (GameConstants.SHOW_TIME_DIALOG || force)
        {
            timeDialog = new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher).setTitle(getRString(R.string.showTimeDialog)).setPositiveButton(getRString(R.string.showAgain), this).setNegativeButton(getRString(R.string.doNotShowAgain), this).setCancelable(false).setMessage(getRString(R.string.showTimeText)).create();
            if (!isFinishing())
            {
                timeDialog.show();
            }
        }
    }

    /**
     * Posted to the layout so the rules dialog is built and shown on the UI thread.
     */
    private void showRules() {
        if (showRules == null) showRules = new ShowRules();
        relativeLayout.post(showRules);
    }

    private void showRulesDialog()
    {
        rulesDialog = new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher).setTitle(getRString(R.string.rules)).setPositiveButton(getRString(R.string.showAgain), this).setNegativeButton(getRString(R.string.doNotShowAgain), this).setCancelable(false).setMessage(getRString(R.string.rulesText)).create();
        if (!isFinishing())
        {
            rulesDialog.show();
        }
    }

    public void showMessageDialog()
    {
        messageDialog = new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher).setTitle(getRString(R.string.inGameMessages)).setPositiveButton(getRString(R.string.enableMessages), this).setNegativeButton(getRString(R.string.disableMessages), this).setCancelable(false).setMessage(getRString(R.string.inGameMessagesText)).create();
        if (!isFinishing())
        {
            messageDialog.show();
        }
    }

    public void showDirectDialog()
    {
        directDialog = new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher).setTitle(getRString(R.string.directEntry)).setPositiveButton(getRString(R.string.enableDirect), this).setNegativeButton(getRString(R.string.disableDirect), this).setCancelable(false).setMessage(getRString(R.string.directEntryText)).create();
        if (!isFinishing())
        {
            directDialog.show();
        }
    }

    public void showNameEntryDialog()
    {
        // The dialog gets the stored name as its default along with the score; the entered name
        // comes back through setPlayerName.
        new TextEntryDialog(this, this,playerName,lastScore).show();
    }

    // platform independent part of switching views
    public void switchToSplash()
    {
        // Resets the timer, sets the splash status and prepares its scenario; clearing the three
        // start flags keeps generation, tests and solving from starting.
        gameView.gameThread.resetTime();
        GameConstants.gameStatus = GameConstants.IN_SPLASH;
        GameConstants.backgroundPic = 100;
        gc.actionScenarioSelection(this,currentStoryLevel,false);
        // make sure no test is running at the moment:
        GameConstants.startGeneration=false;
        GameConstants.startTest = false;
        GameConstants.startSolve = false;
    }

    public void switchToIntro() {
        // An interstitial comes first only when no rating is pending, meaning SHOW_RATE_DIALOG is
        // not 1 and rateCounter has not passed the threshold, and the intro is reached from the
        // map, from an ending or from a status between IN_STORY1 and IN_STORY4. Example: leaving
        // the map with both rating conditions clear sets IN_INTERSTITIAL and desires IN_INTRO, and
        // the intro follows when the ad closes.
        shouldDisplayInterstitial = GameConstants.SHOW_RATE_DIALOG != 1 && rateCounter <= GameConstants.SHOW_RATING_AFTER && (GameConstants.gameStatus == GameConstants.IN_MAP || (GameConstants.gameStatus >= GameConstants.IN_ENDE1 && GameConstants.gameStatus <= GameConstants.IN_ENDE3) || (GameConstants.gameStatus >= GameConstants.IN_STORY1 && GameConstants.gameStatus <= GameConstants.IN_STORY4));
        if (shouldDisplayInterstitial) {
            GameConstants.gameStatus = GameConstants.IN_INTERSTITIAL;
            GameConstants.desiredGameStatus = GameConstants.IN_INTRO;
            displayInterstitial();
        } else {
            // Music carries on between the menu screens; arriving from anywhere else stops sounds
            // and asks for the welcome sound.
            if (GameConstants.gameStatus != GameConstants.IN_LEVEL_SELECT && GameConstants.gameStatus != GameConstants.IN_OPTIONS && GameConstants.gameStatus != GameConstants.IN_INTRO) {
                gc.stopAllSounds = true;
                gc.playWelcomeSound = true;
            }
            innerSwitchToIntro(false);
        }
    }

    /**
     * forceSwitch, used after an ad, skips the blend and always asks for the welcome sound.
     */
    public void innerSwitchToIntro(boolean forceSwitch) {
        if (forceSwitch) {
            gc.playWelcomeSound = true;
        }
        // From the listed statuses the intro background is blended in with the transition counters
        // set to 150; any other source, or a forced switch, prepares it through
        // actionScenarioSelection instead.
        if (!forceSwitch && (GameConstants.gameStatus == GameConstants.IN_MAP || GameConstants.gameStatus == GameConstants.IN_LEVEL_SELECT || (GameConstants.gameStatus >= GameConstants.IN_ENDE1 && GameConstants.gameStatus <= GameConstants.IN_ENDE2) || (GameConstants.gameStatus >= GameConstants.IN_STORY1 && GameConstants.gameStatus <= GameConstants.IN_STORY2) || GameConstants.gameStatus == GameConstants.IN_SPLASH || GameConstants.gameStatus == GameConstants.IN_OPTIONS || GameConstants.gameStatus == GameConstants.IN_INTRO)) {
            GameConstants.gameStatus = GameConstants.IN_INTRO;
            gc.newBackImage = gc.getBackImage(1, gc.old_width, gc.old_height, this, currentStoryLevel, false);
            GameConstants.backgroundPic = 1;
            gc.oldBackgroundPic = 1;
            gameView.gameThread.transitionType = GameThread.TRANSITION_BLEND_OVER;
            gameView.gameThread.transitionStartCounter = 150;
            gameView.gameThread.transitionCounter = 150;
        } else {
            GameConstants.gameStatus = GameConstants.IN_INTRO;
            GameConstants.backgroundPic = 1;
            gc.actionScenarioSelection(this, currentStoryLevel, false);
        }
        GameConstants.startGeneration = false;
        GameConstants.startTest = false;
        GameConstants.startSolve = false;
        handleStatusChange();
        // The rate dialog appears once. SHOW_RATE_DIALOG moves to 2 and rateCounter drops to -100,
        // so neither condition holds again. switchToAfterGame adds one per finished game up to
        // 11, so it is asked for again after 111 more games.
        if (GameConstants.SHOW_RATE_DIALOG == 1 || rateCounter > GameConstants.SHOW_RATING_AFTER) {
            showRateDialog();
            GameConstants.SHOW_RATE_DIALOG = 2;
            rateCounter=-100;
        }
    }

    public void switchToOptions() {
        // From the intro or options the options background is blended in; from anywhere else the
        // scenario selection prepares it.
        if (GameConstants.gameStatus == GameConstants.IN_INTRO || GameConstants.gameStatus == GameConstants.IN_OPTIONS) {
            gc.newBackImage = gc.getBackImage(15, gc.old_width, gc.old_height, this, currentStoryLevel, false);
            GameConstants.backgroundPic = 15;
            gc.oldBackgroundPic = 15;
            gameView.gameThread.transitionType = GameThread.TRANSITION_BLEND_OVER;
            gameView.gameThread.transitionStartCounter = 150;
            gameView.gameThread.transitionCounter = 150;
            GameConstants.gameStatus = GameConstants.IN_OPTIONS;
        } else {
            GameConstants.gameStatus = GameConstants.IN_OPTIONS;
            GameConstants.backgroundPic = 15;
            gc.actionScenarioSelection(this, currentStoryLevel, false);
        }
        GameConstants.startGeneration = false;
        GameConstants.startTest = false;
        GameConstants.startSolve = false;
        handleStatusChange();
    }

    public void switchToLevelSelect() {
        // Sounds are reset only when arriving from outside the intro and options menus.
        if (GameConstants.gameStatus != GameConstants.IN_INTRO && GameConstants.gameStatus != GameConstants.IN_OPTIONS) {
            gc.stopAllSounds = true;
            gc.playWelcomeSound = true;
        }
        innerSwitchToLevelSelect(false);
    }

    public void innerSwitchToLevelSelect(boolean forced) {
        if (forced) {
            gc.playWelcomeSound = true;
        }
        // The blend is used only for a normal move from the intro; a forced switch or any other
        // source goes through the scenario selection.
        if (!forced && GameConstants.gameStatus == GameConstants.IN_INTRO) {
            GameConstants.gameStatus = GameConstants.IN_LEVEL_SELECT;
            gc.newBackImage = gc.getBackImage(3, gc.old_width, gc.old_height, this, currentStoryLevel, false);
            GameConstants.backgroundPic = 3;
            gc.oldBackgroundPic = 3;
            gameView.gameThread.transitionType = GameThread.TRANSITION_BLEND_OVER;
            gameView.gameThread.transitionStartCounter = 150;
            gameView.gameThread.transitionCounter = 150;
        } else {
            GameConstants.gameStatus = GameConstants.IN_LEVEL_SELECT;
            GameConstants.backgroundPic = 3;
            gc.actionScenarioSelection(this, currentStoryLevel, false);
        }
        GameConstants.startGeneration = false;
        GameConstants.startTest = false;
        GameConstants.startSolve = false;
        handleStatusChange();
    }

    public void switchToEnde(boolean restore) {
        // Finishing the story clears the saved board, and the first time it also arms the rating
        // prompt for the next intro.
        GameConstants.clearStoredLevel();
        if (GameConstants.SHOW_RATE_DIALOG == 0) GameConstants.SHOW_RATE_DIALOG = 1;

        // A fresh call steps through the endings, ENDE1 to ENDE2 to ENDE3, and stays on ENDE3;
        // arriving from any other status starts at ENDE1 with the won sound. A restore keeps the
        // status and only replays the won sound.
        if (!restore) {
            if (GameConstants.gameStatus >= GameConstants.IN_ENDE1 && GameConstants.gameStatus <= GameConstants.IN_ENDE3) {
                if (GameConstants.gameStatus == GameConstants.IN_ENDE1) {
                    GameConstants.gameStatus = GameConstants.IN_ENDE2;
                } else if (GameConstants.gameStatus == GameConstants.IN_ENDE2) {
                    GameConstants.gameStatus = GameConstants.IN_ENDE3;
                }

            } else {
                GameConstants.gameStatus = GameConstants.IN_ENDE1;
                gc.stopAllSounds = true;
                gc.playWonSound = true;
            }
        } else {
            gc.playWonSound = true;
        }

        // The status value itself serves as the background number, so each ending screen has its
        // own image.
        GameConstants.backgroundPic = GameConstants.gameStatus;
        gc.oldBackgroundPic = GameConstants.gameStatus;
        gc.newBackImage = gc.getBackImage(GameConstants.gameStatus, gc.old_width, gc.old_height, this, currentStoryLevel, false);
        gameView.gameThread.transitionType = GameThread.TRANSITION_BLEND_OVER;
        gameView.gameThread.transitionStartCounter = 150;
        gameView.gameThread.transitionCounter = 150;

        GameConstants.startGeneration = false;
        GameConstants.startTest = false;
        GameConstants.startSolve = false;
        handleStatusChange();
    }

    public void switchToStory(boolean restore) {
        // restore keeps the current story status and asks for the welcome sound.
        if (restore) {
            gc.playWelcomeSound = true;
        }
        // Stepping: IN_STORY1 to IN_STORY3 advance by one, IN_STORY4 and IN_STORY10 to IN_STORY14
        // stay, and any other status starts at IN_STORY1.
        if (!restore) {
            if (GameConstants.gameStatus >= GameConstants.IN_STORY1 && GameConstants.gameStatus <= GameConstants.IN_STORY3) {
                GameConstants.gameStatus++;
            } else if ((GameConstants.gameStatus >= GameConstants.IN_STORY10 && GameConstants.gameStatus <= GameConstants.IN_STORY14) || (GameConstants.gameStatus >= GameConstants.IN_STORY1 && GameConstants.gameStatus <= GameConstants.IN_STORY4)) {
                // do nothing
            } else {
                GameConstants.gameStatus = GameConstants.IN_STORY1;
            }
        }

        GameConstants.backgroundPic = GameConstants.gameStatus;
        gc.oldBackgroundPic = GameConstants.gameStatus;
        gc.newBackImage = gc.getBackImage(GameConstants.gameStatus, gc.old_width, gc.old_height, this, currentStoryLevel, false);
        gameView.gameThread.transitionType = GameThread.TRANSITION_BLEND_OVER;
        gameView.gameThread.transitionStartCounter = 150;
        gameView.gameThread.transitionCounter = 150;

        GameConstants.startGeneration = false;
        GameConstants.startTest = false;
        GameConstants.startSolve = false;
        handleStatusChange();
    }

    public void switchToTutorial(boolean restore) {
        // Tutorials count as story play. A fresh start begins at IN_TUTORIAL1 and loads the board
        // for currentStoryLevel; a restore keeps the board that switchToCorrectStatus already
        // restored.
        gc.stopAllSounds = true;
        GameConstants.gameType = GameConstants.GAMETYPE_STORY;
        GameConstants.startGeneration = false;
        GameConstants.startTest = false;
        GameConstants.startSolve = false;

        if (!restore) {
            GameConstants.gameStatus = GameConstants.IN_TUTORIAL1;
            GameConstants.clearStoredLevel();
            gameView.playfield.fromString(level.getLevel(currentStoryLevel));
        }
        handleStatusChange();
    }

    public void switchToMap() {
        gc.stopAllSounds=true;
        gameView.gameThread.resetTime();
        // Arriving from the intro blends the map in; otherwise the scenario is prepared, and
        // goToNextChapter selects the next-chapter variant.
        if (GameConstants.gameStatus == GameConstants.IN_INTRO) {
            GameConstants.gameStatus = GameConstants.IN_MAP;
            GameConstants.backgroundPic = 2;
            gc.oldBackgroundPic = 2;
            gc.newBackImage = gc.getBackImage(2, gc.old_width, gc.old_height, this, currentStoryLevel, false);
            gameView.gameThread.transitionType = GameThread.TRANSITION_BLEND_OVER;
            gameView.gameThread.transitionStartCounter = 150;
            gameView.gameThread.transitionCounter = 150;
        } else {
            GameConstants.gameStatus = GameConstants.IN_MAP;
            GameConstants.backgroundPic = 2;
            if (GameConstants.goToNextChapter) {
                gc.actionScenarioSelection(this, currentStoryLevel, true);
            } else {
                gc.actionScenarioSelection(this, currentStoryLevel, false);
            }
        }
        GameConstants.startGeneration = false;
        GameConstants.startTest = false;
        GameConstants.startSolve = false;
        handleStatusChange();
    }

    public void switchToGame(boolean restore,int gameType) {
        gc.stopAllSounds=true;
        boolean error = false;
        GameConstants.gameStatus = GameConstants.IN_GAME;
        GameConstants.gameType = gameType;
        GameConstants.startGeneration = false;
        GameConstants.startTest = false;
        GameConstants.startSolve = false;
        // restore keeps the board already restored. A fresh start loads the board for
        // currentStoryLevel; if parsing fails, the purchase dialog opens, the level goes back to 0
        // and the intro is shown.
        if (!restore) {
            GameConstants.clearStoredLevel();
            error = !gameView.playfield.fromString(level.getLevel(currentStoryLevel));
            if (error) showPurchaseDialog();
        }
        if (error) {
            currentStoryLevel = 0;
            switchToIntro();
        } else {
            // Free play shows the rules dialog unless the user turned it off.
            if ((gameType == GameConstants.GAMETYPE_FREE) && (GameConstants.SHOW_RULES)) {
                showRules();
            }
        }
        handleStatusChange();
    }

    public void switchToAfterGame() {
        gc.stopAllSounds=true;
        // Counts up to 11, where innerSwitchToIntro asks for the review.
        if (rateCounter<=GameConstants.SHOW_RATING_AFTER) rateCounter++;
        // Clearing the saved board keeps a finished game from being restored as a running one
        // later.
        GameConstants.clearStoredLevel();
        gameView.gameThread.resetTime();
        GameConstants.gameStatus = GameConstants.IN_AFTERGAME;
        GameConstants.startGeneration = false;
        GameConstants.startTest = false;
        GameConstants.startSolve = false;
        // show some tips
        if ((GameConstants.gameType == GameConstants.GAMETYPE_FREE) && (GameConstants.SHOW_TOASTS)) {
            showToast(getRString(R.string.tapScreenToPlayAgain),false);
        }
        handleStatusChange();
    }

    public void switchToShowSolution()
    {
        // The saved board is cleared, so a restored IN_SHOW_SOLUTION relies on the playfield
        // bundle instead.
        GameConstants.clearStoredLevel();
        gameView.gameThread.resetTime();
        GameConstants.gameStatus = GameConstants.IN_SHOW_SOLUTION;
        GameConstants.startGeneration = false;
        GameConstants.startTest = false;
        GameConstants.startSolve = false;
        handleStatusChange();
    }

    public void switchToGenerate() {
        // Enters generation for free play with startGeneration as the only flag set. In the demo
        // the purchase message appears, but the status and flag are set either way.
        GameConstants.gameType = GameConstants.GAMETYPE_FREE;
        GameConstants.clearStoredLevel();
        GameConstants.gameStatus = GameConstants.IN_GENERATION;
        GameConstants.startGeneration = true;
        GameConstants.startTest = false; // used for handling after generation
        GameConstants.startSolve = false; // used for handling after generation
        // Undoes the emergency stop that onPause sets, so a new generation can run.
        gameView.playfield.emergencyBreak = false;
        if (level.isDemo()) { // tell the user, that this does not work in demo
            showPurchaseDialog2();
        }
        handleStatusChange();
    }

    //////// error message handling /////////////
    public void showOperationFailedToast(int code) {
        // Always shown, unlike showToast, and the code tells the failures apart. Example: code
        // 5001 appends " - Code 5001" to the operationFailed text.
        Toast msg = Toast.makeText(BStory.this, getRString(R.string.operationFailed) + " - Code " + String.valueOf(code),
                Toast.LENGTH_SHORT);
        msg.setGravity(Gravity.BOTTOM, 0, 0);
        msg.show();
    }

    public void outerLoadInternalAd() {
        if(li==null) li=new LoadInternalAd();
        // Posting keeps WebView creation and loading on the UI thread, which WebView requires.
        relativeLayout.post(li);
    }

    public class LoadInternalAd implements Runnable {

        @Override
        public void run() {
            loadInternalAd();
        }
    }

    private WebView createWebView() {
        // Builds the WebView for remote ad pages, with JavaScript on and the page fitted to a wide
        // viewport. Its client keeps the loading flags that showInternalAd reads.
        WebView newWebView = new WebView(this);
        newWebView.getSettings().setLoadWithOverviewMode(true);
        newWebView.getSettings().setUseWideViewPort(true);
        newWebView.getSettings().setJavaScriptEnabled(true);
        newWebView.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                webviewLoading = true;
            }
            public void onPageFinished(WebView view, String url) {
                if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, "Internal ad has loaded: " + url);
                // Chooses the link for the positive button. With Play Services it is
                // storage.targetUrl or the default; without them, a non-null targetUrl selects
                // storage.downloadUrl, otherwise the default.
                if (storage.playServicesAvailable) {
                    if (storage.targetUrl != null) {
                        currentTargetUrl = storage.targetUrl;
                    } else {
                        currentTargetUrl = storage.getDefaultTargetURL();
                    }
                } else {
                    if (storage.targetUrl != null) {
                        currentTargetUrl = storage.downloadUrl;
                    } else {
                        currentTargetUrl = storage.getDefaultTargetURL();
                    }
                }
                // Marks a fresh, unshown page so showInternalAd may choose this view.
                webviewLoaded = true;
                webviewUsed = false;
                webviewLoading = false;
            }
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                // An error marks the page unusable for showInternalAd and falls back to the
                // default link.
                webviewError = true;
                currentTargetUrl = storage.getDefaultTargetURL();
                if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, "Internal ad failed to load: " + failingUrl);
            }
        });

        return newWebView;
    }

    /**
     * Creates the fallback page and the ad view at most once each; after that only the ad view is
     * reloaded, and only once its last page has been used.
     */
    private void loadInternalAd() {
        if (defaultWebview == null) {
            try {
                defaultWebview = new WebView(this);
                defaultWebview.getSettings().setLoadWithOverviewMode(true);
                defaultWebview.getSettings().setUseWideViewPort(true);
                // The default view has no WebViewClient, so its loading never touches the flags
                // above.
                defaultWebview.loadUrl(getRString(R.string.defaultWebviewFile));
                if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, "Internal Ad: Default webView loading");
            } catch (Exception e) {
                if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, "Internal Ad: Exception ind webView creation");
                e.printStackTrace();
                defaultWebview = null;
            }
        }

        if (webview == null) {
            try {
                webview = createWebView();
                this.webviewUsed = true;
            } catch (Exception e) {
                if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, "Internal Ad: Exception ind webView creation");
                e.printStackTrace();
                webview = null;
            }
        }

        if (this.webviewUsed && webview != null) {
            // The flags are reset before loading, so showInternalAd does not pick a page until
            // this load has finished; storage.adUrl wins over the default address.
            this.webviewError = false;
            this.webviewLoading = false;
            this.webviewLoaded = false;
            if (storage.adUrl != null) {
                webview.loadUrl(storage.adUrl);
            } else {
                webview.loadUrl(storage.getDefaultAdURL());
            }
            if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, "Starting to load internal ad");
        }
    }

    /**
     * The dialog is built once and reused, always with the WebView it was first built with. A
     * fresh, error-free ad page is preferred. The default page is used otherwise. With neither
     * page made yet, the desired screen is resumed at once.
     */
    public void showInternalAd() {
        if (this.internalAd == null) {
            // Fresh means loaded without error and not yet shown; the positive button's text
            // depends on whether Play Services exist.
            if (this.webviewLoaded && !this.webviewError && webview != null && !this.webviewUsed) {
                if (storage.playServicesAvailable) {
                    this.internalAd = new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher_round).setTitle(getRString(R.string.advertisement)).setPositiveButton(getRString(R.string.getIt), this).setNegativeButton(getRString(R.string.noThanks), this).setCancelable(false).setView(webview).create();
                } else {
                    this.internalAd = new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher_round).setTitle(getRString(R.string.advertisement)).setPositiveButton(getRString(R.string.getItOnApptebo), this).setNegativeButton(getRString(R.string.noThanks), this).setCancelable(false).setView(webview).create();
                }
            } else if (defaultWebview != null) {
                if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, "Internal Ad - Showing default WebView");
                if (storage.playServicesAvailable) {
                    this.internalAd = new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher_round).setTitle(getRString(R.string.advertisement)).setPositiveButton(getRString(R.string.getIt), this).setNegativeButton(getRString(R.string.noThanks), this).setCancelable(false).setView(defaultWebview).create();
                } else {
                    this.internalAd = new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher_round).setTitle(getRString(R.string.advertisement)).setPositiveButton(getRString(R.string.getItOnApptebo), this).setNegativeButton(getRString(R.string.noThanks), this).setCancelable(false).setView(defaultWebview).create();
                }
            }
        }

        // When a dialog exists but the activity is finishing, nothing happens.
        if (!isFinishing() && this.internalAd != null) {
            this.internalAd.show();
        } else if (this.internalAd == null) {
            switchToDesiredGameStatus();
        }
    }

    /**
     * Forces status 20 before showing anything. The return to the desired screen comes from the ad
     * callbacks, from the internal ad's buttons, or from showInternalAd when it has nothing to show.
     */
    private class DisplayInterstitial implements Runnable {
        BStory app;

        DisplayInterstitial(BStory app) {
            this.app = app;
        }

        @Override
        public void run() {
            // The status is set here on the UI thread; when no ad can be shown, showInternalAd
            // returns to the desired screen by itself.
            GameConstants.gameStatus = GameConstants.IN_INTERSTITIAL;
            if (okToShowAds()) {
                if (interstitialReady()) {
                    if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, "displayInterstitial: displayInterstitial() executed");
                    interstitial.show(app);
                } else {
                    showInternalAd();
                }
            } else {
                if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, "displayInterstitial: not ok to show Ads");
                showInternalAd();
            }
        }
    }

    /**
     * Ready means an ad has loaded and has not been shown yet; the callbacks in createInterstitial
     * keep the field in that state.
     */
    private boolean interstitialReady() {
        if (interstitial == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Without a browser no ad is tried and the desired screen follows at once; otherwise the
     * choice runs on the UI thread through the posted Runnable. Callers set desiredGameStatus
     * before calling.
     */
    public void displayInterstitial() {
        gc.stopAllSounds=true;
        if (browserAvailable) {
            if (di == null) di = new DisplayInterstitial(this);
            relativeLayout.post(di);
        } else {
            switchToDesiredGameStatus();
        }
    }

    /**
     * Rebuilds ar, the request shared by the banner and interstitial loads, with content limited
     * to the G rating.
     */
    private void createAdRequest() {
        // ad settings - also check for family policies
        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "G");
        // For a user not confirmed as adult, the global request configuration is tagged for
        // child-directed treatment and under the age of consent.
        if (!ageVerification.userIsAdult()) {
            if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, "createAdRequest for child directed treatment");
            RequestConfiguration configuration = new RequestConfiguration.Builder().setTagForChildDirectedTreatment(1).setTagForUnderAgeOfConsent(1).build();
            MobileAds.setRequestConfiguration(configuration);
        } else {
            if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, "createAdRequest for adult treatment");
        }
        // npa set to 1 asks AdMob for non-personalized ads.
        if (!personalizedAdsAccepted) extras.putString("npa", "1");
        ar = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
    }

    /**
     * All three must hold: a browser, a valid age confirmation and adsAccepted.
     */
    public boolean okToShowAds() {
        if (browserAvailable) {
            if (ageVerification.confirmationIsValid() && adsAccepted) {
                return true;
            }
        }
        return false;
    }

    /**
     * interstitial is set only once an ad has loaded. It is cleared when shown, dismissed or failing
     * to show, and a replacement is requested, so each loaded ad is shown at most once. A failed load
     * leaves it null, and DisplayInterstitial then falls back to the internal ad.
     */
    public void createInterstitial() {
        // Loads asynchronously with the current ar; createAd calls it only when ar is non-null,
        // and the callbacks below reuse the same request.
        InterstitialAd.load(this, getRString(R.string.interstitialAdID), ar, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitial = ad;
                if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, "Interstitial Ad was loaded");
                interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, "Interstitial Ad was dismissed");
                        interstitial = null;
                        createInterstitial();
                        switchToDesiredGameStatus();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, "Interstitial Ad failed to show");
                        interstitial = null;
                        createInterstitial();
                        switchToDesiredGameStatus();
                    }
                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Cleared as soon as the ad shows, so it cannot be shown twice; the next
                        // load starts while this ad is still on screen, and the return to the
                        // desired screen waits for the dismissal.
                        interstitial = null;
                        if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, "Interstitial Ad was shown");
                        createInterstitial();
                        if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, "New Interstitial Ad created");
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // A failed load is not retried here, so no interstitial is ready until
                // createInterstitial runs again from a later createAd.
                if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, adError.getMessage());
                interstitial = null;
            }
        });
    }

    /**
     * Does nothing unless okToShowAds. It only creates adView and starts loading; the caller adds
     * the view to the layout. Banner, request and interstitial each have their own try, so a
     * banner failure does not block the interstitial.
     */
    public void createAd() {
        if (okToShowAds()) {
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
            RelativeLayout.LayoutParams relparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            relparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // Cleared first so that a failure while building leaves adView null, which every
            // caller checks before adding it.
            adView = null;

            try {
                adView = new AdView(this);
                adView.setAdUnitId(getRString(R.string.bannerAdID));
                adView.setAdSize(getAdSize());
                adView.setBackgroundColor(Color.WHITE);
                adView.setLayoutParams(relparams);
                adView.setVisibility(View.VISIBLE);

                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Records the banner's real height once it has loaded.
                        adHeight = adView.getHeight();
                    }
                });
                createAdRequest();
                adView.loadAd(ar);
            } catch (Exception e) {
                showToast(getRString(R.string.optionNotAvailable), true);
                Log.e(GameConstants.LOG_NAME, "Exception in Ad Creation", e);
                e.printStackTrace();
            }
            try {
                // If the banner step threw before building the request, the request is built here.
                if (ar == null) {
                    createAdRequest();
                }
            } catch (Exception e) {
                showOperationFailedToast(5000);
                Log.e(GameConstants.LOG_NAME, "Exception in Ad Creation", e);
                e.printStackTrace();
            }
            try {
                if (ar != null) {
                    createInterstitial();
                }
            } catch (Exception e) {
                showOperationFailedToast(5001);
                Log.e(GameConstants.LOG_NAME, "Exception in Ad Creation", e);
                e.printStackTrace();
            }
        }
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // Width in dp for the adaptive banner. Example: 1080 pixels at density 2.625 gives 411.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * calledFromAdConsentStatus keeps an UNKNOWN status from restarting determineAdConsentStatus
     * when that method is already the caller.
     */
    private void actionAdConsentStatus(boolean calledFromAdConsentStatus) {
        if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, "Consent Status ="+String.valueOf(consentInformation.getConsentStatus()));
        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.UNKNOWN) {
            adsAccepted = false;
            personalizedAdsAccepted = false;
            if (!calledFromAdConsentStatus) determineAdConsentStatus();
        } else {
            adsAccepted=true;
            // Any status other than UNKNOWN allows ads, and only OBTAINED or NOT_REQUIRED allow
            // personalized ones, so REQUIRED still leads to non-personalized ads.
            if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED || consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                personalizedAdsAccepted=true;
            } else {
                personalizedAdsAccepted=false;
            }
        }

        // A missing banner is created and added with relativeParams; an existing one only gets a
        // new request, which its next load uses.
        if (adsAccepted) {
            if (adView == null) {
                createAd();
                if (adView != null) {
                    relativeLayout.addView(adView, relativeParams);
                }
            } else {
                createAdRequest();
            }
        }
    }

    /**
     * Asks UMP for fresh consent info. A settled status is acted on at once, otherwise the form is
     * loaded when one is available. A failed update is only logged, which leaves adsAccepted false
     * and ads off.
     */
    private void determineAdConsentStatus() {
        if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, "determining Ad Consent Status");
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInformation= UserMessagingPlatform.getConsentInformation(BStory.this);
        consentInformation.requestConsentInfoUpdate(BStory.this, params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, "Consent Info was updated");
                        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED || consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                            actionAdConsentStatus(true);
                        } else {
                            if (consentInformation.isConsentFormAvailable()) {
                                if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, "Consent Info was updated - loading Form");
                                loadConsentForm(false);
                            } else {
                                if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, "Consent Info was updated - actioning consent status");
                                actionAdConsentStatus(true);
                            }
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        // Handle the error.
                        if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME, "determineAdConsentStatus - Form Error: "+formError.getMessage());
                    }
                });
    }

    public void loadConsentForm(boolean calledFromSettings) {
        if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME,"loadConsentForm called");
        UserMessagingPlatform.loadConsentForm(BStory.this,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                        if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME,"loadConsentForm - Form loaded. Consent Status="+String.valueOf(consentInformation.getConsentStatus()));
                        // The form is shown when consent is required or unknown, or whenever the
                        // settings screen asked for it; otherwise the loaded form is not shown.
                        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED || consentInformation.getConsentStatus()==ConsentInformation.ConsentStatus.UNKNOWN || calledFromSettings) {
                            if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME,"loadConsentForm - show the form");
                            consentForm.show(BStory.this,
                                    new ConsentForm.OnConsentFormDismissedListener() {
                                        @Override
                                        public void onConsentFormDismissed(FormError formError) {
                                            // reload the form on error, otherwise act on the consent status
                                            if (formError != null) {
                                                if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME,"loadConsentForm - Form dismissed. Show the form again. FormError=" + formError.getMessage());
                                                loadConsentForm(false);
                                            } else {
                                                if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME,"loadConsentForm - Form dismissed. Show the form again. FormError is null");
                                                // Passing false lets an UNKNOWN result start the
                                                // consent flow again.
                                                actionAdConsentStatus(false);
                                            }
                                        }
                                    }
                            );
                        }
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                        // Handle the error.
                        if (GameConstants.SHOW_LOG) Log.i(GameConstants.LOG_NAME,"loadConsentForm - Form Error: "+formError.getMessage());
                        // A failed form load shows code 1004 and leaves the ad state as it was.
                        showOperationFailedToast(1004);
                    }
                });
    }



    ////////////
    public void showAdFreeDialog()
    {
        // The positive button opens the full version's store link through onClick.
        goPaid = new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher).setTitle(getRString(R.string.getFullVersion)).setPositiveButton(getRString(R.string.getNow), this).setNegativeButton(getRString(R.string.noRate), this).setCancelable(false).setMessage(getRString(R.string.whyGet)).create();
        if (!isFinishing())
        {
            goPaid.show();
        }
    }

    public void showMandatoryAdFreeDialog()
    {
        // Same as the ad-free dialog but with a different message and negative button text.
        goMandatoryPaid = new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher).setTitle(getRString(R.string.getFullVersion)).setPositiveButton(getRString(R.string.getNow), this).setNegativeButton(getRString(R.string.stayWithAds), this).setCancelable(false).setMessage(getRString(R.string.whyGetMandatory)).create();
        if (!isFinishing())
        {
            goMandatoryPaid.show();
        }
    }

    private void showAd() {
        if (okToShowAds()) {
            if (adView != null) {
                adView.setVisibility(View.VISIBLE);
                adView.loadAd(ar);
            } else {
                createAd();
            }
        }
    }

    /**
     * Result of the age check. false takes the same route as a confirmed non-adult in onCreate:
     * ads are accepted and the banner is created or its request rebuilt. true starts the consent
     * flow, as for an adult.
     */
    public void actionAgeVerificationStatus(boolean ageVerified) {
        if (!ageVerified) {
            adsAccepted=true;
            if (adView == null) {
                createAd();
                if (adView != null) {
                    relativeLayout.addView(adView);
                }
            } else {
                createAdRequest();
            }
        } else {
            determineAdConsentStatus();
        }
    }

    //////////////////
    class VisibilityChange implements Runnable {
        /**
         * Written by handleStatusChange before each post.
         */
        public boolean visible;

        @Override
        public void run() {
            if (adView != null) {
                // Visibility changes only when it differs from isShown, so repeated posts with the
                // same value do nothing.
                if ((visible && !adView.isShown())||firstAd) {
                    adView.setVisibility(View.VISIBLE);
                    if (firstAd) {
                        adView.loadAd(ar);
                        firstAd=false;
                    }
                    if (GameConstants.SHOW_LOG) Log.i("Skeet", "Ad Changed to visible! - GameStatus=" + String.valueOf(GameConstants.gameStatus));
                } else if (!visible && adView.isShown()) {
                    adView.setVisibility(View.INVISIBLE);
                    if (GameConstants.SHOW_LOG) Log.i("Skeet", "Ad Changed to not visible! - GameStatus=" + String.valueOf(GameConstants.gameStatus));
                }
            } else {
                createAd();
            }
        }
    }

    /**
     * Unlike VisibilityChange, this sets the visibility on every run straight from
     * shouldDisplayAd, without comparing with the current state.
     */
    class HardVisibilityChange implements Runnable {

        @Override
        public void run() {
            if (adView != null) {
                if (!shouldDisplayAd()) {
                    adView.setVisibility(View.INVISIBLE);
                } else {
                    adView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    class ShowRules implements Runnable {

        @Override
        public void run() {
            showRulesDialog();
        }
    }

    public void licenseCheck() {
    }
}
