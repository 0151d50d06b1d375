package com.prilelix.bstory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 12 (story) and 13 (demo rules) driven as a player does: taps on the screen, the field's
 * cells and clues. The Level stays unlicensed throughout, as on a trial install.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGameSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoryJobsTest {
	private Device device;

	@After
	public void tearDown() {
		if (device != null) device.controller.pause().stop().destroy();
	}

	/** A returning player (age answered as a child) with the story at the given level, on the intro. */
	private void start(int storyLevel) throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("BStory", Context.MODE_PRIVATE).edit()
				.putLong("lastConfirmed", System.currentTimeMillis()).putBoolean("isAdult", false)
				.putInt("currentStoryLevel", storyLevel).commit();
		device = Device.start(null);
		waitFor("intro", () -> status() == GameConstants.IN_INTRO && device.game.gc.imagesCreated);
	}

	private static int status() {
		return GameConstants.gameStatus;
	}

	private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		assertTrue("waiting for " + what + ", status " + status(), device.until(condition, 30000));
	}

	/** A tap in the middle of the screen, away from the menu and clock areas. */
	private void tapScreen() throws InterruptedException {
		device.tap(device.game.gc.fieldXOffset + device.game.gc.fieldWidth / 2f,
				device.game.gc.fieldYOffset + device.game.gc.fieldHeight / 2f);
	}

	/** A tap on a cell; x == columns or y == rows is the clue of that row or column. */
	private void tapCell(int x, int y) throws InterruptedException {
		device.tap(device.cellX(x), device.cellY(y));
	}

	/** Solves the board on screen: water on every row by its clue, then a tap on each ship cell. */
	private void solveByTaps() throws InterruptedException {
		Grid solution = device.game.gameView.playfield.solutionPlayfield;
		for (int y = 0; y < solution.rows; y++) tapCell(solution.columns, y);
		for (int x = 0; x < solution.columns; x++) {
			for (int y = 0; y < solution.rows; y++) {
				if (solution.playfield[x][y].isShip() && !solution.playfield[x][y].isPreSet()) tapCell(x, y);
			}
		}
	}

	/** The showing alert dialog with this message (the level 5 hint may show beside it). */
	private AlertDialog shownDialogSaying(int message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing() && device.game.getString(message)
					.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) return (AlertDialog) dialog;
		}
		throw new AssertionError("no dialog shows: " + device.game.getString(message));
	}

	private static String board(int level) {
		return new Level().getLevel(level);
	}

	@Test
	public void storyPagesTutorialAndFirstLevel() throws Exception {
		start(0);
		device.tap(device.game.gc.Button_Story);
		for (int page = GameConstants.IN_STORY1; page <= GameConstants.IN_STORY4; page++) {
			assertEquals(page, status());
			tapScreen();
		}
		assertEquals(GameConstants.IN_TUTORIAL1, status());
		assertEquals(board(0), device.game.gameView.playfield.toString());

		// the interactive steps' entries on the tutorial board: {x, y, taps}; x or y 6 is a clue
		int[][][] entries = new int[332][][];
		entries[310] = new int[][] {{0, 4, 1}, {0, 5, 1}, {1, 4, 1}, {2, 4, 1}, {2, 5, 1}};
		entries[315] = new int[][] {{6, 2, 1}, {6, 3, 1}, {6, 4, 1}, {3, 6, 1}, {4, 6, 1}};
		entries[320] = new int[][] {{0, 1, 2}, {1, 1, 2}, {2, 1, 2}};
		entries[324] = new int[][] {{0, 0, 1}, {1, 0, 1}, {2, 0, 1}};
		entries[327] = new int[][] {{5, 0, 2}, {5, 1, 2}, {5, 5, 2}};
		for (int step = GameConstants.IN_TUTORIAL1; step <= GameConstants.LAST_TUTORIAL; step++) {
			final int expected = step;
			waitFor("tutorial step " + step, () -> status() == expected);
			if (entries[step] == null) {
				tapScreen();
				continue;
			}
			for (int[] entry : entries[step]) {
				for (int i = 0; i < entry[2]; i++) {
					// the step waits for its last entry
					assertEquals(step, status());
					tapCell(entry[0], entry[1]);
				}
			}
		}
		waitFor("map", () -> status() == GameConstants.IN_MAP);
		assertEquals(1, device.game.currentStoryLevel);

		tapScreen();
		assertEquals(GameConstants.IN_GAME, status());
		assertEquals(GameConstants.GAMETYPE_STORY, GameConstants.gameType);
		assertEquals(board(1), device.game.gameView.playfield.toString());
		solveByTaps();
		waitFor("after-game", () -> status() == GameConstants.IN_AFTERGAME);
		assertEquals(2, device.game.currentStoryLevel);
		assertEquals(device.game.getString(R.string.levelSolved), ShadowToast.getTextOfLatestToast());
		waitFor("map after the level", () -> status() == GameConstants.IN_MAP);
	}

	@Test
	public void chapterPagesInterstitialsAndEnding() throws Exception {
		start(4);
		device.tap(device.game.gc.Button_Story);
		assertEquals(GameConstants.IN_MAP, status());
		tapScreen();
		assertEquals(board(4), device.game.gameView.playfield.toString());
		solveByTaps();
		waitFor("after-game", () -> status() == GameConstants.IN_AFTERGAME);
		assertEquals(5, device.game.currentStoryLevel);
		waitFor("chapter page of level 5", () -> status() == GameConstants.IN_STORY10);
		tapScreen();
		assertEquals(GameConstants.IN_MAP, status());

		// the after-game's advance from each later level, from the map
		java.util.List<Integer> interstitials = Arrays.asList(8, 12, 16, 19, 21, 24, 27, 28);
		java.util.List<Integer> chapters = Arrays.asList(10, 15, 20, 25);
		for (int level = 6; level < 30; level++) {
			device.game.currentStoryLevel = level;
			device.game.advanceStory();
			if (chapters.contains(level)) {
				assertEquals("level " + level, GameConstants.IN_STORY11 + chapters.indexOf(level), status());
				tapScreen();
			} else if (interstitials.contains(level)) {
				assertEquals(GameConstants.IN_MAP, GameConstants.desiredGameStatus);
				for (int task = 0; task < 50 && status() != GameConstants.IN_INTERSTITIAL; task++) {
					ShadowLooper.shadowMainLooper().runOneTask();
				}
				assertEquals("level " + level, GameConstants.IN_INTERSTITIAL, status());
				device.run(50);
			}
			assertEquals("level " + level, GameConstants.IN_MAP, status());
		}

		device.game.currentStoryLevel = 30;
		tapScreen();
		for (int page = GameConstants.IN_ENDE1; page <= GameConstants.IN_ENDE3; page++) {
			assertEquals(page, status());
			tapScreen();
		}
		waitFor("intro", () -> status() == GameConstants.IN_INTRO);
		assertEquals(0, device.game.currentStoryLevel);
		device.tap(device.game.gc.Button_Story);
		assertEquals(GameConstants.IN_STORY1, status());
	}

	/** Job 13's story half; free play's purchase dialog 2 and demo board are PlayJobsTest's job 5 path. */
	@Test
	public void demoSellsStoryLevelsPastTheFourth() throws Exception {
		start(5);
		device.tap(device.game.gc.Button_Story);
		assertEquals(GameConstants.IN_MAP, status());
		tapScreen();
		AlertDialog purchase = shownDialogSaying(R.string.thisIsADemo);
		assertEquals(GameConstants.IN_INTRO, status());
		assertEquals(0, device.game.currentStoryLevel);
		purchase.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.run(50);
		assertEquals(device.game.getString(R.string.fullVersion),
				shadowOf(device.game).getNextStartedActivity().getDataString());
	}
}
