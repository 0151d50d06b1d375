/*
 * Shared game state held in static fields: user options, the current gameStatus and gameType,
 * saved level strings, and numeric codes for screens, tutorial steps, fade styles and cell
 * contents. Helpers sort gameStatus into parchment, tutorial and interactive-tutorial phases,
 * classify level numbers and cell type codes, and format times. GameLogicThread reads these fields
 * in its polling loop and writes gameStatus, goToNextChapter, desiredGameStatus, startGeneration,
 * generationProgress and solutionShown.
 */
package com.prilelix.bstory;

public class GameConstants {
	// constants independent of current field
	public static boolean SHOW_RULES = true;
	public static boolean SHOW_TOASTS = true;
	public static boolean SHOW_TIME = true;
	public static boolean SHOW_TIME_DIALOG = true;
	public static boolean SHOW_LOG = true;
	
	public static boolean CHANGE_FIELD_ON_TOUCH = true;
	public static int backgroundPic = 1;
	
	/**
	 * True for three status ranges: IN_STORY1..4, IN_ENDE1..3 and IN_STORY10..14. The range checks
	 * rely on each block having consecutive codes, so any new code placed inside a block's numbers
	 * joins that block.
	 */
	public static boolean isParchmentMode(){
		return 		(	gameStatus >= IN_STORY1 && gameStatus <= IN_STORY4	) ||
					(	gameStatus >= IN_ENDE1 && gameStatus <= IN_ENDE3	) ||
					(	gameStatus >= IN_STORY10 && gameStatus <= IN_STORY14	);
	}

	public static boolean isInTutorial(){
		// Covers 300 to 331, which is every IN_TUTORIAL code. A step added past 331 also needs
		// LAST_TUTORIAL raised.
		return gameStatus >= IN_TUTORIAL1 && gameStatus <= LAST_TUTORIAL;
	}
	
	public static boolean isInTutorialWithText(){
		return isInTutorial() && !isInInteractiveTutorial();
	}
	
	/**
	 * These are the five steps where the player must make moves. GameLogicThread increments
	 * gameStatus by one once app.gc.story.allMovesCompleted passes for the board.
	 */
	public static boolean isInInteractiveTutorial(){
		return  	(gameStatus == IN_TUTORIAL11) ||
					(gameStatus == IN_TUTORIAL16) ||
					(gameStatus == IN_TUTORIAL21) ||
					(gameStatus == IN_TUTORIAL25) ||
					(gameStatus == IN_TUTORIAL28)
		;
	}
	
	/**
	 * Prepends a zero only below 10, so 5 gives "05" and 123 stays "123".
	 */
	private static final String padTwoDigits(final long i) {
		return (i < 10 ? "0" : "") + i;
	}
	
	/**
	 * Example: 3,723,000 ms is 3723 seconds, shown as 01:02:03. Hours are not wrapped, so they can
	 * run past two digits.
	 */
	public static String timeToString(final long milliseconds){
		// This one exact value is shown as a placeholder instead of a time.
		if (milliseconds == 356400000){
			return "--:--:--";
		}
		else {
			 final long seconds = milliseconds/1000;
			 return padTwoDigits(seconds / 3600) + ":" + padTwoDigits((seconds / 60) % 60) + ":" + padTwoDigits(seconds % 60);
		}
	}
	
	/**
	 * Counts TENTATIVE (2) through SUB (8). Tentative marks therefore count as ships here but not
	 * in isDefiniteShip, and EMPTY and WATER never count.
	 */
	public static boolean isShip(int type){
		return (type >= TENTATIVE && type <= SUB);
	}
	
	public static boolean isDefiniteShip(int type){
		return (type >= LEFT && type <= SUB);
	}
	
	public static final int		MAX_LEVEL = 5;
	
	public static String lastFreeplayLevel="";
	public static String lastStoryLevel="";
	public static int lastStoryLevelNumber=-1;
	/**
	 * Any gameType other than GAMETYPE_FREE is treated as story. "XX" replaces the stored string,
	 * and the story number goes back to -1.
	 */
	public static void clearStoredLevel(){
		if (GameConstants.gameType == GAMETYPE_FREE){
			lastFreeplayLevel = "XX";
		}
		else {
			lastStoryLevel = "XX";
			lastStoryLevelNumber = -1;
		}
	}
	/**
	 * Stores the playfield's toString form in the slot for the current gameType. levelNumber is
	 * kept only for story play.
	 */
	public static void saveLevel(Playfield pf, int levelNumber){
		if (GameConstants.gameType == GAMETYPE_FREE){
			lastFreeplayLevel = pf.toString();
		}
		else {
			lastStoryLevel = pf.toString();
			lastStoryLevelNumber = levelNumber;
		}
	}
	
	/**
	 * Maps the story levels 5, 10, 15, 20 and 25 in order to IN_STORY10 through IN_STORY14. Any
	 * other level gives -1, the same value as UNDEFINED.
	 */
	public static int getStoryStatus(int level){
			 if (level==5) 		return IN_STORY10;
	    else if (level==10) 	return IN_STORY11;
	    else if (level==15) 	return IN_STORY12;
	    else if (level==20) 	return IN_STORY13;
	    else if (level==25) 	return IN_STORY14;
	    
	    return -1;
	}
	
	/**
	 * None of these levels is also one of the five story levels.
	 */
	public static boolean isInterstitialLevel(int level){
		return 		level==8 	||
					level==12 	||
					level==16 	||
					level==19 	||
					level==21 	||
					level==24 	||
					level==27 	||
					level==28
		;
	}
	
	public static boolean isStoryLevel(int level){
		return 		level==5 	||
					level==10 	||
					level==15 	||
					level==20 	||
					level==25
		;
	}
	
	public static int SHOW_RATE_DIALOG = 0;
	public static final int	SHOW_RATING_AFTER= 10;
	
	public static final int MAX_ROWS = 14;
	public static final int MAX_COLUMNS = 14;
	public static final int MAX_CLUES = 10;
	
	public static final int MAX_SHIPS_PER_SIZE = 10;
	public static final int MAX_SHIPSIZE = 5;
	
	public static final int UNDEFINED		= -1;
	
	public static final int GAMETYPE_FREE 	= 1;
	public static final int GAMETYPE_STORY 	= 2;
	
	public static int gameType;
	
	/**
	 * Screen status codes. The story, tutorial and ending blocks use separate consecutive ranges
	 * (201-214, 300-331, 401-403), and the range helpers above depend on that layout.
	 */
	public static final int IN_SPLASH 		= 1;
	public static final int IN_INTRO 		= 2;
	public static final int IN_GAME 		= 3;
	public static final int IN_AFTERGAME    = 4;
	public static final int IN_SHOW_SOLUTION= 5;
	public static final int IN_GENERATION   = 8;
	
	public static final int IN_INTERSTITIAL    = 20;

	public static final int IN_MAP			= 100;
	public static final int IN_LEVEL_SELECT	= 101;
	public static final int IN_STORY1       = 201;
	public static final int IN_STORY2       = 202;
	public static final int IN_STORY3       = 203;
	public static final int IN_STORY4       = 204;
	
	public static final int IN_STORY10      = 210;
	public static final int IN_STORY11      = 211;
	public static final int IN_STORY12      = 212;
	public static final int IN_STORY13      = 213;
	public static final int IN_STORY14      = 214;
	
	public static final int IN_ENDE1		= 401;
	public static final int IN_ENDE2		= 402;
	public static final int IN_ENDE3		= 403;
	
	public static final int IN_TUTORIAL1       = 300;
	public static final int IN_TUTORIAL2       = 301;
	public static final int IN_TUTORIAL3       = 302;
	public static final int IN_TUTORIAL4       = 303;
	public static final int IN_TUTORIAL5       = 304;
	public static final int IN_TUTORIAL6       = 305;
	public static final int IN_TUTORIAL7       = 306;
	public static final int IN_TUTORIAL8       = 307;
	public static final int IN_TUTORIAL9       = 308;
	public static final int IN_TUTORIAL10      = 309;
	public static final int IN_TUTORIAL11      = 310;
	public static final int IN_TUTORIAL12      = 311;
	public static final int IN_TUTORIAL13      = 312;
	public static final int IN_TUTORIAL14      = 313;
	public static final int IN_TUTORIAL15      = 314;
	public static final int IN_TUTORIAL16      = 315;
	public static final int IN_TUTORIAL17      = 316;
	public static final int IN_TUTORIAL18      = 317;
	public static final int IN_TUTORIAL19      = 318;
	public static final int IN_TUTORIAL20      = 319;
	public static final int IN_TUTORIAL21      = 320;
	public static final int IN_TUTORIAL22      = 321;
	public static final int IN_TUTORIAL23      = 322;
	public static final int IN_TUTORIAL24      = 323;
	public static final int IN_TUTORIAL25      = 324;
	public static final int IN_TUTORIAL26      = 325;
	public static final int IN_TUTORIAL27      = 326;
	public static final int IN_TUTORIAL28      = 327;
	public static final int IN_TUTORIAL29      = 328;
	public static final int IN_TUTORIAL30      = 329;
	public static final int IN_TUTORIAL31      = 330;
	public static final int IN_TUTORIAL32      = 331;
	
	public static final int LAST_TUTORIAL = 331;	
	
	public static boolean solutionShown;
	
	// constants for the current field
	
	public static int gameStatus;
	/**
	 * GameLogicThread resets this to 0 just before each generate call.
	 */
	public static int generationProgress;

	/**
	 * Requests a generation. GameLogicThread clears it as it starts, so one request yields one
	 * generate run while gameStatus is IN_GENERATION.
	 */
	public static boolean startGeneration;
	public static boolean startSolve;
	public static boolean startTest;
	
	
	public static final int IN_OPTIONS 		= 15;
	public static final int MAX_HIGHSCORE_NAME_LENGTH = 15;
	public static final int NUMBER_OF_HIGHSCORES = 10;
	public static final String HIGHSCORE_FILE = "prilelix_bstory_highscores.txt";
	public static final String PREFERENCES_FILE = "bimaru_story_preferences.txt";
	
	public static String LOG_NAME = "BSTORY";
	
	/**
	 * In free play, GameLogicThread sets this to IN_AFTERGAME just before calling
	 * displayInterstitial.
	 */
	public static int desiredGameStatus;
	
	// set when a story level is solved so the story moves on to the next chapter
	public static boolean goToNextChapter;
		
	public static boolean PLAY_SFX;
	public static boolean PLAY_MUSIC;
	
	public static float MUSIC_VOLUME;
	public static float SOUND_VOLUME;
	
	public static String toastString = "";
	
	public static final int FADE_TYPE_UPPER_LEFT=0;
	public static final int FADE_TYPE_LOWER_RIGHT=1;
	public static final int FADE_TYPE_CENTER=2;
	public static final int FADE_TYPE_OUTER=3;
	public static final int FADE_TYPE_UP=4;
	public static final int FADE_TYPE_RANDOM=5;
	
	public static int currentFadeType;
	
	
	/**
	 * Cell type codes 0 to 8 match the list in Field and the MIN_TYPE..MAX_TYPE range. Codes 9 to
	 * 11 lie above MAX_TYPE, so Field.setType ignores them.
	 */
	public static final int inVoid 					= 0;
	public static final int WATER 					= 1;
	public static final int TENTATIVE 				= 2;
	public static final int LEFT 					= 3;
	public static final int UP 						= 4;
	public static final int RIGHT 					= 5;
	public static final int DOWN 					= 6;
	public static final int CENTER					= 7;
	public static final int SUB 					= 8;
	public static final int FILL_COLUMN				= 9;
	public static final int FILL_ROW				= 10;
	public static final int UNDO					= 11;
	
	public static final int EMPTY 					= 0;
	public static final int WALL 					= 10;
	public static final int SHIP 					= 20;
	public static final int HOSTILE 				= 30;
	
	public static final int MIN_TYPE 				= 0;
	public static final int MAX_TYPE 				= 8;
	
	public static int FIELD_ROWS;
	public static int FIELD_COLUMNS;
}
