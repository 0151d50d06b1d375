/*
 * A background loop polls shared game state every 100 ms until dropDead becomes true, driving the
 * moves between screens. Each pass first checks ad visibility and a pending graphics resize. It
 * then acts on GameConstants.gameStatus: running a requested generation, advancing interactive
 * tutorial steps, handling a solved game, and timing the splash, after-game and map screens. UI
 * work goes into one of four reusable Runnables posted to app.gameView, so dialogs and toasts run
 * on the view's UI thread rather than this one.
 */
package com.prilelix.bstory;

import android.util.Log;

class GameLogicThread extends Thread {
	/** Indicate whether the thread should be running or not */
	public volatile boolean dropDead = false;
	
	private ShowToast showToast;
	private ShowMessageDialog showMessage;
	private ShowDirectDialog showDirect;
	private ShowNameEntry showNameEntry;
	
	public BStory app;
	public Playfield playfield;
	
	/**
	 * One-shot flags: the story dialogs for levels 5 and 10 appear at most once per thread object,
	 * even if resizes repeat.
	 */
	private boolean messageDialogShown  = false;
	private boolean directDialogShown = false;
	/**
	 * Flipped on each free-play solve that earns no highscore, so the interstitial appears on
	 * every second such solve.
	 */
	boolean toggleInterstitial=false;
	
	@Override
	public void run() {
		// Each Runnable is built once and reused. ShowToast's message and definiteShow are set
		// just before each post.
		if (showToast == null){
			showToast = new ShowToast();
		}
		
		if (showMessage == null){
			showMessage = new ShowMessageDialog();
		}
		
		if (showDirect == null){
			showDirect = new ShowDirectDialog();
		}
		
		if (showNameEntry == null){
			showNameEntry = new ShowNameEntry();
		}
		
	  	while (!dropDead){
	  		try {
				sleep(100);
			} catch (Exception e1) {}
	  		
	  		
	  		// Calls handleHardChange whenever the ad view's shown state disagrees with
	  		// shouldDisplayAd, for example when an ad should show but adView is hidden.
	  		if (app.shouldDisplayAd()){
				if (app.adView != null){
					if (!app.adView.isShown()){
						app.handleHardChange();
					}
				}
			}
			else {
				if (app.adView != null){
					if (app.adView.isShown()){
						app.handleHardChange();
					}
				}
			}
	  		
	  		// A resize request is consumed once. The level-5 or level-10 story dialog takes
	  		// priority over the loading toast, and every resize then sets the dimensions and calls
	  		// startTimer.
	  		if (app.gc.doResizeGameGraphics){
	  			app.gc.doResizeGameGraphics = false;
	  			Log.i("BSTORY", "Resizing Game Graphics");
	  			
	  			if (!messageDialogShown && GameConstants.gameStatus == GameConstants.IN_GAME
	  					&& GameConstants.gameType == GameConstants.GAMETYPE_STORY && app.currentStoryLevel == 5){
	  				messageDialogShown = true;
	  				app.gameView.post(showMessage);
	  			}
	  			else if (!directDialogShown&& GameConstants.gameStatus == GameConstants.IN_GAME
	  					&& GameConstants.gameType == GameConstants.GAMETYPE_STORY 
	  					&& app.currentStoryLevel == 10){
	  				directDialogShown = true;
	  				app.gameView.post(showDirect);
	  			}
	  			else if (GameConstants.gameStatus == GameConstants.IN_GAME || GameConstants.isInTutorial()){
	  				showToast.message = app.getRString(R.string.loadingField);
					showToast.definiteShow = false;
					app.gameView.post(showToast);
	  			}
	  			app.gc.setPlayfieldDimensions(playfield.playfield.rows, playfield.playfield.rows);
	  			app.gameView.playfield.startTimer();
	  		}
			
			// startGeneration is cleared first so that a later pass cannot start generation again.
			// Demo levels skip the toast.
			if (GameConstants.gameStatus == GameConstants.IN_GENERATION && GameConstants.startGeneration){
				GameConstants.startGeneration = false;
				showToast.message = app.getRString(R.string.generatingField);
				showToast.definiteShow = false;
				
				if (!app.level.isDemo()){
					app.gameView.post(showToast);	
				}
				
				app.gc.setPlayfieldDimensions(playfield.playfield.rows, playfield.playfield.rows);
				GameConstants.generationProgress = 0;
				playfield.generate();
				
				// an interrupted generation is dropped without feedback
				if (!playfield.emergencyBreak){
					if (app.level.isDemo()){
						// For a demo, the generated board is replaced by the string from
						// getDemoLevel for the current size.
						playfield.fromString(app.level.getDemoLevel(playfield.playfield.size));
					}
					
					if (GameConstants.PLAY_SFX){
						app.gc.soundPool.play(app.gc.soundPoolMap.get(GraphicsConstants.SHUFFLE_SOUND), GameConstants.SOUND_VOLUME, GameConstants.SOUND_VOLUME, 1, 0, 1.0f);
					}
					
					app.gameView.playfield.inCheatMode = false;
					app.switchToGame(true, GameConstants.GAMETYPE_FREE);
				}
			}
			else if (GameConstants.isInInteractiveTutorial()){
	  			// Moves gameStatus to the next tutorial code once the board meets this step's
	  			// moves.
	  			if (app.gc.story.allMovesCompleted(playfield.playfield)){
	  				GameConstants.gameStatus++;
	  			}
			}
			else if (GameConstants.gameStatus == GameConstants.IN_GAME){
				// A story solve moves to the next level and sets goToNextChapter. Free play
				// branches on cheat mode, then on highscore. Every path ends in switchToAfterGame.
				if (app.gameView.playfield.isSolved) {
					if (GameConstants.gameType == GameConstants.GAMETYPE_STORY){
						showToast.message = app.getRString(R.string.levelSolved);
						showToast.definiteShow = true;
						app.gameView.post(showToast);
						app.currentStoryLevel++;
						GameConstants.goToNextChapter = true;
					}
					else {
						GameConstants.solutionShown = false;
						
						if (playfield.isInCheatMode()) {
							showToast.message = app.getRString(R.string.cheatNoHighscore);
							showToast.definiteShow = true;
							app.gameView.post(showToast);
							app.nameEntered = true;
							toggleInterstitial = !toggleInterstitial;
							if (toggleInterstitial){
							GameConstants.desiredGameStatus = GameConstants.IN_AFTERGAME;
							app.displayInterstitial();
							}
						}
						else if (app.highscore.isHighscore(playfield.playfield.size, playfield.getScore())) {
							app.nameEntered = false;
							app.lastScore = app.gameView.playfield.getScore();
							app.gameView.post(showNameEntry);
						}
						else {
							showToast.message = GameConstants.timeToString(playfield.getScore()) + " - " + app.getRString(R.string.noHighscore);
							showToast.definiteShow = true;
							app.gameView.post(showToast);
							app.nameEntered = true;
							toggleInterstitial = !toggleInterstitial;
							if (toggleInterstitial){
							GameConstants.desiredGameStatus = GameConstants.IN_AFTERGAME;
							app.displayInterstitial();
							}
						}
					}
					
					if (GameConstants.PLAY_SFX){
						app.gc.soundPool.play(app.gc.soundPoolMap.get(GraphicsConstants.WIN_SOUND), GameConstants.SOUND_VOLUME, GameConstants.SOUND_VOLUME, 1, 0, 1.0f);
					}
					
					app.switchToAfterGame();
				}
			}
			else if (GameConstants.gameStatus == GameConstants.IN_SPLASH){
				//transition to intro after 2 seconds
				if (app.gameView.gameThread.secondsRun >= 2){
					app.switchToIntro();
				}
			}
			else if (GameConstants.gameStatus == GameConstants.IN_SHOW_SOLUTION){
				//nothing to do while the solution is shown
			}
			else if (GameConstants.gameStatus == GameConstants.IN_AFTERGAME){
				// In story play, the after-game screen advances the story once secondsRun reaches
				// 5. Free play waits here until gameStatus is changed elsewhere.
				if (app.gameView.gameThread.secondsRun >= 5 && GameConstants.gameType == GameConstants.GAMETYPE_STORY){
					app.advanceStory();
				}
			}
			else if (GameConstants.gameStatus == GameConstants.IN_MAP){
				// After level 30, the map stays up until secondsRun reaches 5, then the ending
				// starts.
				if (app.currentStoryLevel == 30 && app.gameView.gameThread.secondsRun >= 5){
					app.switchToEnde(false);
				}
			}

	  	}
	  }
	
	/**
	 * Carries the text and the definiteShow flag to app.showToast on the view's thread.
	 */
	class ShowToast implements Runnable {
		String message;
		boolean definiteShow = false;
		
		public void run(){
			app.showToast(message, definiteShow);
		}
	}
	
	class ShowMessageDialog implements Runnable {
		public void run(){
			app.showMessageDialog();
		}
	}
	
	class ShowDirectDialog implements Runnable {
		public void run(){
			app.showDirectDialog();
		}
	}
	
	class ShowNameEntry implements Runnable {
		public void run(){
			app.showNameEntryDialog();
		}
	}
}
