package com.prilelix.bstory;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.EditText;

import com.prilelix.framework.AgeVerification;
import com.prilelix.framework.Highscore;
import com.prilelix.framework.Storage;
import com.prilelix.framework.TextEntryDialog;
import com.prilelix.gameserver.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on: board checks, string forms, rankings, tutorial, age, server answers, names, demo. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGameSurface.class)
public class RulesTest {
	private ActivityController<BStory> controller;
	private BStory game;

	@After
	public void tearDown() {
		if (controller != null) controller.pause().stop().destroy();
	}

	private BStory startGame() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		controller = Robolectric.buildActivity(BStory.class).setup();
		game = controller.get();
		GameConstants.SHOW_TOASTS = true;
		return game;
	}

	/**
	 * A size 1 board in Grid's string form from six rows: '.' empty, '~' water, 'o' a ship part of
	 * unknown shape, 'W' and 'S' preset water and single ship. The clues (rows, then columns) count
	 * the ship parts unless given.
	 */
	static String grid(int[] clues, String... rows) {
		int n = rows.length;
		int[] counted = new int[2 * n];
		StringBuilder cells = new StringBuilder();
		for (int x = 0; x < n; x++) {
			for (int y = 0; y < n; y++) {
				char c = rows[y].charAt(x);
				int type = c == 'W' ? 1 : c == 'S' ? 8 : ".~o".indexOf(c);
				if (type >= 2) {
					counted[y]++;
					counted[n + x]++;
				}
				cells.append(type).append(c == 'W' || c == 'S' ? 'p' : ' ');
			}
		}
		StringBuilder s = new StringBuilder().append(Grid.getSize(n, n));
		for (int clue : clues == null ? counted : clues) s.append(clue < 10 ? "0" : "").append(clue);
		return s.append(cells).toString();
	}

	static String board(String play, String solution) {
		return "+++play+++" + play + "---play---+++splay+++" + solution + "---splay---";
	}

	private Playfield playfield(int[] clues, String... rows) {
		Playfield field = new Playfield(game);
		String g = grid(clues, rows);
		assertTrue(field.fromString(board(g, g)));
		return field;
	}

	private String types(Playfield field, int y) {
		StringBuilder row = new StringBuilder();
		for (int x = 0; x < field.playfield.columns; x++) row.append(field.playfield.getType(x, y));
		return row.toString();
	}

	private String text(int id) {
		return game.getString(id);
	}

	@Test
	public void shipPartsTakeShapesAndAFullFleetIsSolved() {
		startGame();
		GameConstants.gameStatus = GameConstants.IN_GAME;
		String[] fleet = {
				"ooo~.~",
				"~~~~.o",
				"~....o",
				"o~...~",
				"~.~...",
				"~~o~.."};
		Playfield field = playfield(null, fleet);
		assertFalse(field.performFieldChangesTests());
		assertEquals("375101", types(field, 0));
		assertEquals(4, field.playfield.getType(5, 1));
		assertEquals(6, field.playfield.getType(5, 2));
		assertEquals(8, field.playfield.getType(0, 3));
		assertEquals(8, field.playfield.getType(2, 5));
		assertTrue(field.isSolved);
		for (int x = 0; x < 6; x++) for (int y = 0; y < 6; y++) assertFalse(field.playfield.playfield[x][y].isHighlighted());

		// one more part, counted by the clues, whose open sides leave its shape unknown
		fleet[3] = "o~.o.~";
		Playfield open = playfield(null, fleet);
		assertFalse(open.performFieldChangesTests());
		assertEquals(2, open.playfield.getType(3, 3));
		assertFalse(open.isSolved);

		// the fleet against a clue it misses
		fleet[3] = "o~...~";
		Playfield missed = playfield(new int[] {3, 1, 2, 1, 0, 1, 2, 1, 2, 0, 0, 2}, fleet);
		assertFalse(missed.performFieldChangesTests());
		assertEquals(1, missed.playfield.rowColors[2]);
		assertFalse(missed.isSolved);
	}

	@Test
	public void brokenRulesAreMarkedAndToldOnce() {
		startGame();
		GameConstants.gameStatus = GameConstants.IN_GAME;
		Playfield touching = playfield(null,
				"o.....",
				".o....",
				"......",
				"...oo.",
				"...o..",
				"......");
		assertTrue(touching.performFieldChangesTests());
		assertEquals(text(R.string.shipsMustNotBeAdjacent), ShadowToast.getTextOfLatestToast());
		assertTrue(touching.playfield.playfield[0][0].isHighlighted());
		assertTrue(touching.playfield.playfield[1][1].isHighlighted());
		assertTrue(touching.playfield.playfield[3][3].isHighlighted());

		// clue colours: 0 matched, 1 short, 2 over; going over is told once
		int[] clues = {3, 2, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0};
		Playfield over = playfield(clues,
				"ooo~..",
				"~~~~..",
				"~.....",
				"......",
				"......",
				"......");
		over.moveCursorAbsolute(2, 2);
		assertTrue(over.actionKeyCode(KeyEvent.KEYCODE_2));
		assertEquals(text(R.string.maximumShipsExceeded), ShadowToast.getTextOfLatestToast());
		assertEquals(0, over.playfield.rowColors[0]);
		assertEquals(1, over.playfield.rowColors[1]);
		assertEquals(2, over.playfield.rowColors[2]);
		assertEquals(2, over.playfield.columnColors[2]);
		assertFalse(over.performFieldChangesTests());

		// a third single ship is a size over its count too
		Playfield singles = playfield(null,
				"o~o~o~",
				"~~~~~~",
				"......",
				"......",
				"......",
				"......");
		assertTrue(singles.performFieldChangesTests());
		assertEquals(text(R.string.toManyShipsOfOneSize), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fillsTakeOnlyEmptyCellsAndUndoTakesBackWholeMoves() {
		startGame();
		Playfield field = playfield(null,
				"o~.W..",
				"......",
				"......",
				"......",
				"......",
				"......");
		// the tutorial's step 310 lets a column fill reach only its own cells, and records no undo
		GameConstants.gameStatus = GameConstants.IN_TUTORIAL11;
		field.selectedFieldX = 0;
		field.fillColumn();
		assertEquals("200011", column(field, 0));
		GameConstants.gameStatus = GameConstants.IN_GAME;
		field.undo();
		assertEquals(text(R.string.noMoreUndos), ShadowToast.getTextOfLatestToast());

		field.selectedFieldY = 0;
		field.fillRow();
		assertEquals("211111", types(field, 0));
		assertTrue(field.playfield.playfield[3][0].isPreSet());
		field.selectedFieldX = 5;
		field.fillColumn();
		assertEquals("111111", column(field, 5));
		field.moveCursorAbsolute(2, 2);
		field.actionKeyCode(KeyEvent.KEYCODE_2);
		field.moveCursorAbsolute(3, 2);
		field.fillSelectedField(KeyEvent.KEYCODE_1, true);
		field.moveCursorAbsolute(4, 2);
		field.fillSelectedField(KeyEvent.KEYCODE_1, true);
		assertEquals("002111", types(field, 2));

		field.actionKeyCode(KeyEvent.KEYCODE_U);
		assertEquals("000001", types(field, 2));
		field.actionKeyCode(KeyEvent.KEYCODE_U);
		assertEquals("100000", column(field, 5));
		field.actionKeyCode(KeyEvent.KEYCODE_U);
		assertEquals("210100", types(field, 0));
		ShadowToast.reset();
		field.actionKeyCode(KeyEvent.KEYCODE_U);
		assertEquals(text(R.string.noMoreUndos), ShadowToast.getTextOfLatestToast());
	}

	private String column(Playfield field, int x) {
		StringBuilder column = new StringBuilder();
		for (int y = 0; y < field.playfield.rows; y++) column.append(field.playfield.getType(x, y));
		return column.toString();
	}

	private static boolean ship(boolean[][] ships, int x, int y) {
		return x >= 0 && y >= 0 && x < ships.length && y < ships.length && ships[x][y];
	}

	/** Whether ships (laid out as the line clues ask) form the board's fleet, untouching, fitting its presets. */
	private static boolean fleetFits(Grid board, boolean[][] ships) {
		int[] count = new int[7];
		for (int x = 0; x < ships.length; x++) {
			for (int y = 0; y < ships.length; y++) {
				if (!ships[x][y]) continue;
				boolean left = ship(ships, x - 1, y), right = ship(ships, x + 1, y), up = ship(ships, x, y - 1), down = ship(ships, x, y + 1);
				if ((left || right) && (up || down) || ship(ships, x + 1, y + 1) || ship(ships, x - 1, y + 1)) return false;
				int length = 1;
				while (!left && !up && ship(ships, x + (right ? length : 0), y + (right ? 0 : length)) && length < 6) length++;
				if (!left && !up) count[length]++;
				int type = board.playfield[x][y].isPreSet() ? board.getType(x, y) : 2;
				if (type == 8 && (left || right || up || down) || type == 3 && (left || !right) || type == 5 && (!left || right)
						|| type == 4 && (up || !down) || type == 6 && (!up || down) || type == 7 && !(left && right || up && down)) return false;
			}
		}
		for (int k = 0; k < 5; k++) if (count[k + 1] != board.ships[k]) return false;
		return count[6] == 0;
	}

	/** Counts, up to two, the layouts that the board's clues and presets allow (a plain search, cell by cell). */
	private static int layouts(Grid board, boolean[][] ships, int[] rowLeft, int[] columnLeft, int cell) {
		int n = ships.length, x = cell % n, y = cell / n;
		if (x == 0 && y > 0 && rowLeft[y - 1] != 0) return 0;
		if (cell == n * n) return fleetFits(board, ships) ? 1 : 0;
		Field given = board.playfield[x][y];
		int found = 0;
		if (!(given.isPreSet() && given.getType() == 1) && rowLeft[y] > 0 && columnLeft[x] > 0
				&& !ship(ships, x - 1, y - 1) && !ship(ships, x + 1, y - 1) && columnLeft[x] <= n - y) {
			ships[x][y] = true;
			rowLeft[y]--;
			columnLeft[x]--;
			found = layouts(board, ships, rowLeft, columnLeft, cell + 1);
			rowLeft[y]++;
			columnLeft[x]++;
			ships[x][y] = false;
		}
		if (found < 2 && !(given.isPreSet() && given.getType() > 1) && columnLeft[x] < n - y) {
			found += layouts(board, ships, rowLeft, columnLeft, cell + 1);
		}
		return found;
	}

	@Test
	public void generatedBoardHasOneSolutionByItsClues() {
		for (int size = 1; size <= 3; size++) {
			Playfield field = new Playfield(null);
			field.setSize(size);
			field.generate();
			Grid shown = field.playfield, solution = field.solutionPlayfield;
			int n = Grid.getRows(size);
			assertEquals(n, shown.columns);
			boolean[][] ships = new boolean[n][n];
			int presets = 0;
			for (int x = 0; x < n; x++) {
				for (int y = 0; y < n; y++) {
					ships[x][y] = GameConstants.isDefiniteShip(solution.getType(x, y));
					if (ships[x][y]) {
						shown.rowValues[y]--;
						shown.columnValues[x]--;
					}
					if (shown.playfield[x][y].isPreSet()) {
						presets++;
						assertEquals(solution.getType(x, y), shown.getType(x, y));
					} else assertEquals(0, shown.getType(x, y));
				}
			}
			for (int k = 0; k < n; k++) {
				assertEquals(0, shown.rowValues[k]);
				assertEquals(0, shown.columnValues[k]);
			}
			assertTrue(presets > 0 && presets <= shown.shipClues + shown.waterClues);
			assertTrue(fleetFits(solution, ships));
			assertEquals(1, layouts(shown, new boolean[n][n], solution.rowValues.clone(), solution.columnValues.clone(), 0));
		}
	}

	@Test
	public void boardStringsRoundTripAndRejectDamage() {
		startGame();
		String g = grid(null, "S~o...", "......", "..W...", "......", "......", "......");
		Grid grid = new Grid();
		assertTrue(grid.fromString(g));
		assertEquals(g, grid.toString());
		assertEquals(2, grid.rowValues[0]);
		assertEquals(1, grid.columnValues[2]);
		assertTrue(grid.playfield[2][2].isPreSet());
		assertFalse(grid.fromString("x" + g.substring(1)));
		assertEquals(0, grid.rowValues[0]);
		assertFalse(new Grid().fromString(g.substring(0, 40)));
		assertFalse(new Grid().fromString(g.substring(0, 29) + "a" + g.substring(30)));

		GameConstants.gameStatus = GameConstants.IN_GAME;
		Playfield field = new Playfield(game);
		assertTrue(field.fromString(board(g, g)));
		assertTrue(field.toString().endsWith("+++undo+++000---undo---"));
		field.moveCursorAbsolute(4, 4);
		field.actionKeyCode(KeyEvent.KEYCODE_1);
		Playfield copy = new Playfield(game);
		assertTrue(copy.fromString(field.toString()));
		assertEquals(field.toString(), copy.toString());
		copy.actionKeyCode(KeyEvent.KEYCODE_U);
		assertEquals(0, copy.playfield.getType(4, 4));

		assertFalse(copy.fromString(null));
		assertFalse(copy.fromString(board(g, g) + "+++undo+++001"));
		assertFalse(copy.fromString(board(g, g) + "+++undo+++0010404000005050000---undo---"));
		assertFalse(copy.fromString(board(g.substring(0, 30), g)));
	}

	@Test
	public void moveStringsRoundTripAndRejectDamage() {
		Coordinates at = new Coordinates();
		assertTrue(at.fromString("0312"));
		assertEquals(3, at.getX());
		assertEquals(12, at.getY());
		assertEquals("0312", at.toString());
		assertFalse(at.fromString("031"));
		assertEquals(-1, at.getX());
		assertFalse(at.fromString("ab12"));

		Move move = new Move();
		assertTrue(move.fromString("03122007"));
		assertEquals(12, move.coordinates.getY());
		assertEquals(2, move.value);
		assertEquals(7, move.moveNumber);
		assertEquals("03122007", move.toString());
		assertFalse(move.fromString("0312200"));
		assertEquals(-1, move.value);
		assertFalse(move.fromString("0312x007"));

		MoveList moves = new MoveList();
		moves.addMove(3, 12, 2, 7);
		moves.addMove(0, 1, 0, 7);
		assertEquals("0020312200700010007", moves.toString());
		MoveList read = new MoveList();
		assertTrue(read.fromString(moves.toString()));
		assertEquals(moves.toString(), read.toString());
		assertFalse(read.fromString("0010312200700010007"));
		assertEquals(0, read.getNumberOfElements());
		assertFalse(read.fromString("x020312200700010007"));
		assertFalse(read.fromString("0020312200700010x07"));
		assertEquals(-1, read.getLastMoveNumber());
	}

	@Test
	public void highscoresRankLowestFirstAndKeepTheirStringForm() {
		Highscore table = new Highscore(2, 3);
		table.storeScore(1, 500, "b");
		table.storeScore(1, 300, "a");
		table.storeScore(1, 500, "c");
		assertTrue(table.isHighscore(1, 500));
		assertFalse(table.isHighscore(1, 501));
		table.storeScore(1, 100, "d");
		assertEquals("d", table.getName(1, 0));
		assertEquals("a", table.getName(1, 1));
		assertEquals("c", table.getName(1, 2));
		assertEquals(500, table.getScore(1, 2));
		assertFalse(table.isHighscore(0, 1));
		assertFalse(table.isHighscore(3, 1));
		table.storeScore(3, 1, "x");
		assertEquals("-", table.getName(2, 0));
		assertEquals(Highscore.DEFAULT_SCORE, table.getScore(2, 0));

		Highscore read = new Highscore(2, 3);
		assertTrue(read.fromString(table.toString()));
		assertEquals(table.toString(), read.toString());
		assertFalse(read.fromString(table.toString().substring(0, 60)));
		assertEquals("-", read.getName(1, 0));
		assertTrue(read.fromString(table.toString()));
		assertFalse(read.fromString(table.toString().replace("\u00df\u00df\u00df\u00df\u00df1\u00df\u00df2", "")));
		assertEquals("-", read.getName(1, 0));
		assertFalse(read.fromString(table.toString().replace("100", "1x0")));
	}

	@Test
	public void tutorialStepsAcceptTheirEntriesAndWaitForAll() {
		Story story = new Story(null);
		Grid grid = new Grid();
		int[][][] cells = {
				{{0, 4}, {0, 5}, {1, 4}, {2, 4}, {2, 5}},
				{{0, 2}, {5, 3}, {2, 4}, {3, 0}, {4, 5}},
				{{0, 1}, {1, 1}, {2, 1}},
				{{0, 0}, {1, 0}, {2, 0}},
				{{5, 0}, {5, 1}, {5, 5}}};
		int[] steps = {310, 315, 320, 324, 327};
		int[] needed = {1, 1, 7, 1, 8};
		boolean[] anyEntry = {false, false, true, true, true};
		for (int i = 0; i < steps.length; i++) {
			GameConstants.gameStatus = steps[i];
			for (int[] cell : cells[i]) {
				assertTrue(story.isValidMove(cell[0], cell[1], 1));
				// only water in the water steps, any entry in the ship steps
				assertEquals(anyEntry[i], story.isValidMove(cell[0], cell[1], 2));
			}
			assertFalse(story.isValidMove(1, 5, 1));
		}
		GameConstants.gameStatus = 311;
		assertFalse(story.isValidMove(0, 4, 1));

		for (int i = 0; i < steps.length; i++) {
			GameConstants.gameStatus = steps[i];
			if (i == 1) {
				for (int x = 0; x < 6; x++) for (int y = 0; y < 6; y++) {
					grid.playfield[x][y].setType(y >= 2 && y <= 4 || x == 3 || x == 4 ? 1 : 0);
				}
				grid.playfield[3][1].setType(0);
				assertFalse(story.allMovesCompleted(grid));
				grid.playfield[3][1].setType(1);
			} else {
				for (int[] cell : cells[i]) grid.playfield[cell[0]][cell[1]].setType(needed[i]);
				grid.playfield[cells[i][2][0]][cells[i][2][1]].setType(needed[i] == 1 ? 0 : 2);
				assertFalse(story.allMovesCompleted(grid));
				grid.playfield[cells[i][2][0]][cells[i][2][1]].setType(needed[i]);
			}
			assertTrue(story.allMovesCompleted(grid));
		}
		GameConstants.gameStatus = 309;
		assertFalse(story.allMovesCompleted(grid));
	}

	@Test
	public void ageAnswerHoldsForOneYearOnly() {
		SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("age", Context.MODE_PRIVATE);
		AgeVerification age = new AgeVerification(null);
		assertFalse(age.confirmationIsValid());
		Calendar answered = Calendar.getInstance();
		answered.add(Calendar.YEAR, -1);
		answered.add(Calendar.MINUTE, 1);
		preferences.edit().putLong("lastConfirmed", answered.getTimeInMillis()).putBoolean("isAdult", true).commit();
		age.getFromPreferences(preferences);
		assertTrue(age.confirmationIsValid());
		assertTrue(age.userIsAdult());
		answered.add(Calendar.MINUTE, -2);
		preferences.edit().putLong("lastConfirmed", answered.getTimeInMillis()).commit();
		age.getFromPreferences(preferences);
		assertFalse(age.confirmationIsValid());
		assertFalse(age.userIsAdult());
	}

	private static void awaitStorage() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof Storage.StorageThread) thread.join(10000);
		}
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void storageReadsTheServersAnswers() throws Exception {
		startGame();
		Storage storage = new Storage(game, true, true);
		String adUrl = "https://www.gamestudio.example/ad page/?a=1&b=\u00e4";
		// the server's port is fixed (443): wait while another run on this machine holds it
		for (int i = 0; ; i++) {
			try {
				GameServer.start();
				break;
			} catch (java.net.BindException busy) {
				if (i == 120) throw busy;
				Thread.sleep(500);
			}
		}
		try {
			System.setProperty("gameserver.version", "17");
			storage.getVersion("bstory");
			awaitStorage();
			assertEquals(17, storage.version);
			assertNull(storage.adUrl);

			System.setProperty("gameserver.adsplit", "4");
			System.setProperty("gameserver.adurl", adUrl);
			System.setProperty("gameserver.targeturl", "https://t.example/x?y=1");
			System.setProperty("gameserver.publisher", "https://p.example/");
			System.setProperty("gameserver.downloadurl", "https://d.example/g.apk");
			storage.getAdUrls("bstory");
			awaitStorage();

			String solved = game.level.getLevel(1);
			storage.transmitSolution("bstory", "1", solved, "42");
			awaitStorage();
			assertEquals(Arrays.asList("1 " + solved + " 42"), GameServer.storedLevels());
		} finally {
			GameServer.stop();
			for (String name : new String[] {"version", "adsplit", "adurl", "targeturl", "publisher", "downloadurl"}) {
				System.clearProperty("gameserver." + name);
			}
		}
		assertEquals(4, storage.adSplit);
		assertEquals(adUrl, storage.adUrl);
		assertEquals("https://t.example/x?y=1", storage.targetUrl);
		assertEquals("https://p.example/", storage.publisher);
		assertEquals("https://d.example/g.apk", storage.downloadUrl);
		assertEquals(17, storage.version);

		// no server: the request fails and every value stays
		storage.getAdUrls("bstory");
		awaitStorage();
		assertEquals(adUrl, storage.adUrl);
		assertEquals(4, storage.adSplit);
	}


	@Test
	public void nameEntryKeepsFifteenVisibleCharacters() {
		startGame();
		TextEntryDialog dialog = new TextEntryDialog(game, game, "Captain_Nemo_of_Nautilus", 1000);
		dialog.show();
		EditText name = Device.find(dialog.getWindow().getDecorView(), EditText.class);
		assertEquals("Captain_Nemo_of", name.getText().toString());
		name.append("x");
		assertEquals(15, name.length());
		name.setText("Ann");
		name.append(" B");
		name.append("!~");
		assertEquals("Ann!~", name.getText().toString());
		name.append("\n");
		assertFalse(dialog.isShowing());
		assertEquals("Ann!~", game.highscore.getName(1, 0));
	}

	@Test
	public void demoLevelGivesTutorialAndFirstFourLevelsAndFixedBoards() {
		startGame();
		Level level = new Level();
		assertTrue(level.isDemo());
		Playfield field = new Playfield(game);
		for (int n = 0; n <= 4; n++) assertTrue("level " + n, field.fromString(level.getLevel(n)));
		assertFalse(field.fromString(level.getLevel(5)));
		assertFalse(field.fromString(level.getLevel(29)));
		assertFalse(field.fromString(level.getLevel(-1)));
		for (int size = 1; size <= 5; size++) {
			assertTrue(field.fromString(level.getDemoLevel(size)));
			assertEquals(size, field.playfield.size);
			assertEquals(size, field.solutionPlayfield.size);
		}
		assertFalse(field.fromString(level.getDemoLevel(0)));
		assertFalse(field.fromString(level.getDemoLevel(6)));
		assertTrue(level.isDemo());
	}
}
