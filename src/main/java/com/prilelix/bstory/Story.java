/*
 * Supplies the tutorial and story logic for the puzzle, keyed on the shared static
 * GameConstants.gameStatus and on the text numbers a caller passes in. isValidMove decides whether
 * a player may set a given cell to a given type during a guided tutorial step. allMovesCompleted
 * then inspects the Grid to decide whether that step's required cells are all filled in, so the
 * caller can advance. setText fills a caller-supplied array with five localized lines for a story,
 * tutorial or ending screen and returns the Gravity used to place the parchment vertically. The
 * only instance state is the app reference: setText depends on it, and destroy clears it, so
 * destroy should be the last call made.
 */
package com.prilelix.bstory;

import android.view.Gravity;

public class Story {
	/**
	 * Source of localized strings through getRString. It is set once by the constructor and set to
	 * null by destroy; only setText reads it.
	 */
	BStory app;

	/**
	 * Package-private, so only code in the same package can create a Story, and it must pass the
	 * app whose strings setText will read.
	 */
	Story(BStory app) {
		this.app = app;
	}

	/**
	 * determines if newType is valid in the given field and current game status
	 * 
	 * @param x
	 * @param y
	 * @param newType
	 * 
	 * @return valid?
	 */
	public boolean isValidMove(int x, int y, int newType) {
		// Starts false, so any gameStatus other than the five tutorial steps tested below rejects
		// every move, whatever the coordinates or type.
		boolean isValid = false;
		if (GameConstants.gameStatus == GameConstants.IN_TUTORIAL11) {
			// Because && binds tighter than ||, each (x == a) && (y == b) pair stands for one
			// cell. This step therefore allows exactly five cells: (0,4), (0,5), (1,4), (2,4) and
			// (2,5).
			isValid = (x == 0) && (y == 4) || (x == 0) && (y == 5)
					|| (x == 1) && (y == 4) || (x == 2) && (y == 4)
					|| (x == 2) && (y == 5);
			// On top of the cell check, this step accepts only WATER. For example, (0,4) with
			// WATER is valid, but (0,4) with any other type is not, and (1,5) with WATER is not.
			isValid = isValid && (newType == GameConstants.WATER);
		} else if (GameConstants.gameStatus == GameConstants.IN_TUTORIAL16) {
			// Accepts WATER on any cell whose y is 2, 3 or 4, or whose x is 3 or 4: a horizontal
			// band crossed by a vertical one. For example, (0,2) is allowed but (0,0) is not. The
			// coordinates are not bounded here, so the grid size limits which cells can be
			// reached.
			isValid = (newType == GameConstants.WATER) && ((y == 2) || (y == 3) || (y == 4) || (x == 3) || (x == 4)); 
		} else if (GameConstants.gameStatus == GameConstants.IN_TUTORIAL21) {
			// Limits the move to cells (0,1), (1,1) and (2,1) but does not check newType, so any
			// type may be placed there. Completion is judged separately, by isDefiniteShip in
			// allMovesCompleted.
			isValid = ((x == 0) && (y == 1) || (x == 1) && (y == 1) || (x == 2)
					&& (y == 1));
		} else if (GameConstants.gameStatus == GameConstants.IN_TUTORIAL25) {
			// Allows only cells (0,0), (1,0) and (2,0), with any type. allMovesCompleted later
			// demands WATER on all three before the step counts as done.
			isValid = ((x == 0) && (y == 0) || (x == 1) && (y == 0) || (x == 2)
					&& (y == 0));
		} else if (GameConstants.gameStatus == GameConstants.IN_TUTORIAL28) {
			// Allows only cells (5,0), (5,1) and (5,5), with any type. These three cells are not
			// adjacent in a straight run; (5,2) to (5,4) are excluded.
			isValid = ((x == 5) && (y == 0) || (x == 5) && (y == 1) || (x == 5)
					&& (y == 5));
		}

		return isValid;
	}

	/**
	 * determines if all necessary moves have been entered to continue
	 * 
	 * @param grid
	 * @return game can continue?
	 */
	public boolean allMovesCompleted(Grid grid) {
		// Mirrors the five cells that isValidMove allows for this step. Every one must read WATER,
		// since that was the only type allowed.
		if (GameConstants.gameStatus == GameConstants.IN_TUTORIAL11) {
			if ((grid.playfield[0][4].getType() == GameConstants.WATER)
					&& (grid.playfield[0][5].getType() == GameConstants.WATER)
					&& (grid.playfield[1][4].getType() == GameConstants.WATER)
					&& (grid.playfield[2][4].getType() == GameConstants.WATER)
					&& (grid.playfield[2][5].getType() == GameConstants.WATER)) {
				return true;
			} else
				return false;
		} else if (GameConstants.gameStatus == GameConstants.IN_TUTORIAL16) {
			// Stays true only while every checked cell is WATER. The loop condition ends the scan
			// at the first column of i that fails.
			boolean allDone = true;
			// Uses indices 0 to 5 on both axes, so it needs a playfield of at least 6 by 6. Each
			// pass checks (i,2), (i,3), (i,4), (3,i) and (4,i): 30 checks in all, covering 24
			// distinct cells because six cells fall in both the band and the column strip. Within
			// that 6-by-6 range these are exactly the cells isValidMove accepts for this step.
			for (int i=0; (i<6) && (allDone);i++) {
				allDone = allDone
						&& ((grid.playfield[i][2].getType() == GameConstants.WATER)
						&& (grid.playfield[i][3].getType() == GameConstants.WATER)
						&& (grid.playfield[i][4].getType() == GameConstants.WATER)) 
						&& ((grid.playfield[3][i].getType() == GameConstants.WATER)
						&& (grid.playfield[4][i].getType() == GameConstants.WATER));
			}
			// Is true only if every one of the 24 cells held WATER.
			return allDone; 
		} else if (GameConstants.gameStatus == GameConstants.IN_TUTORIAL21) {
			// Uses isDefiniteShip instead of an equality test, so any type that GameConstants
			// classifies as a definite ship satisfies the step. This differs from isValidMove,
			// which lets any type be placed on these cells.
			if (GameConstants.isDefiniteShip(grid.playfield[0][1].getType())
					&& GameConstants.isDefiniteShip(grid.playfield[1][1].getType())
					&& GameConstants.isDefiniteShip(grid.playfield[2][1].getType())) {
				return true;
			} else {
				return false;
			}
		} else if (GameConstants.gameStatus == GameConstants.IN_TUTORIAL25) {
			// Requires WATER on the same three cells that isValidMove opens for this step. Placing
			// any other type there leaves the step incomplete.
			if ((grid.playfield[0][0].getType() == GameConstants.WATER)
					&& (grid.playfield[1][0].getType() == GameConstants.WATER)
					&& (grid.playfield[2][0].getType() == GameConstants.WATER)) {
				return true;
			} else
				return false;
		} else if (GameConstants.gameStatus == GameConstants.IN_TUTORIAL28) {
			// Needs a definite ship on each of the three cells (5,0), (5,1) and (5,5); the cells
			// between them are not examined.
			if ((GameConstants.isDefiniteShip(grid.playfield[5][0].getType()))
					&& (GameConstants.isDefiniteShip(grid.playfield[5][1].getType()))
					&& (GameConstants.isDefiniteShip(grid.playfield[5][5].getType()))) {
				return true;
			} else
				return false;

		}
		// Is reached for any gameStatus without a branch above, so non-tutorial states never
		// report completion through this method.
		return false;
	}

	/**
	 * helper function to serve the right text
	 * 
	 * @param textNumber
	 * @param text
	 * @return the vertical Gravity of the parchment
	 */
	public int setText(int textNumber, String[] text) {
		// text must hold at least five entries, because all five are always written. Known numbers
		// return Gravity.CENTER, TOP or BOTTOM, and an unknown number returns BOTTOM.
		if (textNumber == GameConstants.IN_GENERATION) {
			// Branches are tried in order, and each known branch returns right after filling
			// text[0] to text[4] from five matching string resources.
			text[0] = app.getRString(R.string.generation_1);
			text[1] = app.getRString(R.string.generation_2);
			text[2] = app.getRString(R.string.generation_3);
			text[3] = app.getRString(R.string.generation_4);
			text[4] = app.getRString(R.string.generation_5);

			// The generation screen is one of the screens whose text is centred vertically. The
			// others include tutorial steps 3, 4, 5, 13, 22, 29 and 30.
			return Gravity.CENTER;
		} else if (textNumber == GameConstants.IN_STORY1) {
			text[0] = app.getRString(R.string.story1_1);
			text[1] = app.getRString(R.string.story1_2);
			text[2] = app.getRString(R.string.story1_3);
			text[3] = app.getRString(R.string.story1_4);
			text[4] = app.getRString(R.string.story1_5);
			return Gravity.TOP;
		}
		else if (textNumber == GameConstants.IN_STORY2) {
			text[0] = app.getRString(R.string.story2_1);
			text[1] = app.getRString(R.string.story2_2);
			text[2] = app.getRString(R.string.story2_3);
			text[3] = app.getRString(R.string.story2_4);
			text[4] = app.getRString(R.string.story2_5);
			return Gravity.TOP;
		}
		else if (textNumber == GameConstants.IN_STORY3) {
			text[0] = app.getRString(R.string.story3_1);
			text[1] = app.getRString(R.string.story3_2);
			text[2] = app.getRString(R.string.story3_3);
			text[3] = app.getRString(R.string.story3_4);
			text[4] = app.getRString(R.string.story3_5);
			return Gravity.BOTTOM;
		} 
		else if (textNumber == GameConstants.IN_STORY4) {
			text[0] = app.getRString(R.string.story4_1);
			text[1] = app.getRString(R.string.story4_2);
			text[2] = app.getRString(R.string.story4_3);
			text[3] = app.getRString(R.string.story4_4);
			text[4] = app.getRString(R.string.story4_5);
			return Gravity.TOP;
		} 
		else if (textNumber == GameConstants.IN_TUTORIAL1) {
			text[0] = app.getRString(R.string.tutorial1_1);
			text[1] = app.getRString(R.string.tutorial1_2);
			text[2] = app.getRString(R.string.tutorial1_3);
			text[3] = app.getRString(R.string.tutorial1_4);
			text[4] = app.getRString(R.string.tutorial1_5);
			return Gravity.TOP;
		} 
		else if (textNumber == GameConstants.IN_TUTORIAL2) {
			text[0] = app.getRString(R.string.tutorial2_1);
			text[1] = app.getRString(R.string.tutorial2_2);
			text[2] = app.getRString(R.string.tutorial2_3);
			text[3] = app.getRString(R.string.tutorial2_4);
			text[4] = app.getRString(R.string.tutorial2_5);
			return Gravity.TOP;
		} else if (textNumber == GameConstants.IN_TUTORIAL3) {
			text[0] = app.getRString(R.string.tutorial3_1);
			text[1] = app.getRString(R.string.tutorial3_2);
			text[2] = app.getRString(R.string.tutorial3_3);
			text[3] = app.getRString(R.string.tutorial3_4);
			text[4] = app.getRString(R.string.tutorial3_5);
			return Gravity.CENTER;
		} 
		else if (textNumber == GameConstants.IN_TUTORIAL4) {
			text[0] = app.getRString(R.string.tutorial4_1);
			text[1] = app.getRString(R.string.tutorial4_2);
			text[2] = app.getRString(R.string.tutorial4_3);
			text[3] = app.getRString(R.string.tutorial4_4);
			text[4] = app.getRString(R.string.tutorial4_5);
			return Gravity.CENTER;
		} 
		else if (textNumber == GameConstants.IN_TUTORIAL5) {
			text[0] = app.getRString(R.string.tutorial5_1);
			text[1] = app.getRString(R.string.tutorial5_2);
			text[2] = app.getRString(R.string.tutorial5_3);
			text[3] = app.getRString(R.string.tutorial5_4);
			text[4] = app.getRString(R.string.tutorial5_5);
			return Gravity.CENTER;
		} 
		else if (textNumber == GameConstants.IN_TUTORIAL6) {
			text[0] = app.getRString(R.string.tutorial6_1);
			text[1] = app.getRString(R.string.tutorial6_2);
			text[2] = app.getRString(R.string.tutorial6_3);
			text[3] = app.getRString(R.string.tutorial6_4);
			text[4] = app.getRString(R.string.tutorial6_5);
			return Gravity.TOP;
		} 
		else if (textNumber == GameConstants.IN_TUTORIAL7) {
			text[0] = app.getRString(R.string.tutorial7_1);
			text[1] = app.getRString(R.string.tutorial7_2);
			text[2] = app.getRString(R.string.tutorial7_3);
			text[3] = app.getRString(R.string.tutorial7_4);
			text[4] = app.getRString(R.string.tutorial7_5);
			return Gravity.TOP;
		} 
		else if (textNumber == GameConstants.IN_TUTORIAL8) {
			text[0] = app.getRString(R.string.tutorial8_1);
			text[1] = app.getRString(R.string.tutorial8_2);
			text[2] = app.getRString(R.string.tutorial8_3);
			text[3] = app.getRString(R.string.tutorial8_4);
			text[4] = app.getRString(R.string.tutorial8_5);
			return Gravity.TOP;
		} 
		else if (textNumber == GameConstants.IN_TUTORIAL9) {
			text[0] = app.getRString(R.string.tutorial9_1);
			text[1] = app.getRString(R.string.tutorial9_2);
			text[2] = app.getRString(R.string.tutorial9_3);
			text[3] = app.getRString(R.string.tutorial9_4);
			text[4] = app.getRString(R.string.tutorial9_5);
			return Gravity.TOP;
		} 
		else if (textNumber == GameConstants.IN_TUTORIAL10) {
			text[0] = app.getRString(R.string.tutorial10_1);
			text[1] = app.getRString(R.string.tutorial10_2);
			text[2] = app.getRString(R.string.tutorial10_3);
			text[3] = app.getRString(R.string.tutorial10_4);
			text[4] = app.getRString(R.string.tutorial10_5);
			return Gravity.TOP;
		} 

		else if (textNumber == GameConstants.IN_TUTORIAL12) {
			// This chain has no branch for IN_TUTORIAL11, 16, 21, 25 or 28, the interactive steps
			// checked by isValidMove. Unless one of those constants shares a value with a listed
			// one, they reach the placeholder branch below.
			text[0] = app.getRString(R.string.tutorial12_1);
			text[1] = app.getRString(R.string.tutorial12_2);
			text[2] = app.getRString(R.string.tutorial12_3);
			text[3] = app.getRString(R.string.tutorial12_4);
			text[4] = app.getRString(R.string.tutorial12_5);
			return Gravity.BOTTOM;
		} 
		
		else if (textNumber == GameConstants.IN_TUTORIAL13) {
			text[0] = app.getRString(R.string.tutorial13_1);
			text[1] = app.getRString(R.string.tutorial13_2);
			text[2] = app.getRString(R.string.tutorial13_3);
			text[3] = app.getRString(R.string.tutorial13_4);
			text[4] = app.getRString(R.string.tutorial13_5);
			return Gravity.CENTER;
		} 
		
		else if (textNumber == GameConstants.IN_TUTORIAL14) {
			text[0] = app.getRString(R.string.tutorial14_1);
			text[1] = app.getRString(R.string.tutorial14_2);
			text[2] = app.getRString(R.string.tutorial14_3);
			text[3] = app.getRString(R.string.tutorial14_4);
			text[4] = app.getRString(R.string.tutorial14_5);
			return Gravity.BOTTOM;
		} 
		
		else if (textNumber == GameConstants.IN_TUTORIAL15) {
			text[0] = app.getRString(R.string.tutorial15_1);
			text[1] = app.getRString(R.string.tutorial15_2);
			text[2] = app.getRString(R.string.tutorial15_3);
			text[3] = app.getRString(R.string.tutorial15_4);
			text[4] = app.getRString(R.string.tutorial15_5);
			return Gravity.BOTTOM;
		} 
		
		else if (textNumber == GameConstants.IN_TUTORIAL17) {
			text[0] = app.getRString(R.string.tutorial17_1);
			text[1] = app.getRString(R.string.tutorial17_2);
			text[2] = app.getRString(R.string.tutorial17_3);
			text[3] = app.getRString(R.string.tutorial17_4);
			text[4] = app.getRString(R.string.tutorial17_5);
			return Gravity.TOP;
		} 
		else if (textNumber == GameConstants.IN_TUTORIAL18) {
			text[0] = app.getRString(R.string.tutorial18_1);
			text[1] = app.getRString(R.string.tutorial18_2);
			text[2] = app.getRString(R.string.tutorial18_3);
			text[3] = app.getRString(R.string.tutorial18_4);
			text[4] = app.getRString(R.string.tutorial18_5);
			return Gravity.TOP;
		} 
		else if (textNumber == GameConstants.IN_TUTORIAL19) {
			text[0] = app.getRString(R.string.tutorial19_1);
			text[1] = app.getRString(R.string.tutorial19_2);
			text[2] = app.getRString(R.string.tutorial19_3);
			text[3] = app.getRString(R.string.tutorial19_4);
			text[4] = app.getRString(R.string.tutorial19_5);
			return Gravity.TOP;
		} 
		else if (textNumber == GameConstants.IN_TUTORIAL20) {
			text[0] = app.getRString(R.string.tutorial20_1);
			text[1] = app.getRString(R.string.tutorial20_2);
			text[2] = app.getRString(R.string.tutorial20_3);
			text[3] = app.getRString(R.string.tutorial20_4);
			text[4] = app.getRString(R.string.tutorial20_5);
			return Gravity.BOTTOM;
		} 
		
		else if (textNumber == GameConstants.IN_TUTORIAL22) {
			text[0] = app.getRString(R.string.tutorial22_1);
			text[1] = app.getRString(R.string.tutorial22_2);
			text[2] = app.getRString(R.string.tutorial22_3);
			text[3] = app.getRString(R.string.tutorial22_4);
			text[4] = app.getRString(R.string.tutorial22_5);
			return Gravity.CENTER;
		} 
		
		else if (textNumber == GameConstants.IN_TUTORIAL23) {
			text[0] = app.getRString(R.string.tutorial23_1);
			text[1] = app.getRString(R.string.tutorial23_2);
			text[2] = app.getRString(R.string.tutorial23_3);
			text[3] = app.getRString(R.string.tutorial23_4);
			text[4] = app.getRString(R.string.tutorial23_5);
			return Gravity.TOP;
		} 
		
		else if (textNumber == GameConstants.IN_TUTORIAL24) {
			text[0] = app.getRString(R.string.tutorial24_1);
			text[1] = app.getRString(R.string.tutorial24_2);
			text[2] = app.getRString(R.string.tutorial24_3);
			text[3] = app.getRString(R.string.tutorial24_4);
			text[4] = app.getRString(R.string.tutorial24_5);
			return Gravity.BOTTOM;
		} 
		else if (textNumber == GameConstants.IN_TUTORIAL26) {
			text[0] = app.getRString(R.string.tutorial26_1);
			text[1] = app.getRString(R.string.tutorial26_2);
			text[2] = app.getRString(R.string.tutorial26_3);
			text[3] = app.getRString(R.string.tutorial26_4);
			text[4] = app.getRString(R.string.tutorial26_5);
			return Gravity.TOP;
		} 
		
		else if (textNumber == GameConstants.IN_TUTORIAL27) {
			text[0] = app.getRString(R.string.tutorial27_1);
			text[1] = app.getRString(R.string.tutorial27_2);
			text[2] = app.getRString(R.string.tutorial27_3);
			text[3] = app.getRString(R.string.tutorial27_4);
			text[4] = app.getRString(R.string.tutorial27_5);
			return Gravity.BOTTOM;
		} 
		else if (textNumber == GameConstants.IN_TUTORIAL29) {
			text[0] = app.getRString(R.string.tutorial29_1);
			text[1] = app.getRString(R.string.tutorial29_2);
			text[2] = app.getRString(R.string.tutorial29_3);
			text[3] = app.getRString(R.string.tutorial29_4);
			text[4] = app.getRString(R.string.tutorial29_5);
			return Gravity.CENTER;
		} 
		else if (textNumber == GameConstants.IN_TUTORIAL30) {
			text[0] = app.getRString(R.string.tutorial30_1);
			text[1] = app.getRString(R.string.tutorial30_2);
			text[2] = app.getRString(R.string.tutorial30_3);
			text[3] = app.getRString(R.string.tutorial30_4);
			text[4] = app.getRString(R.string.tutorial30_5);
			return Gravity.CENTER;
		} 
		else if (textNumber == GameConstants.IN_TUTORIAL31) {
			text[0] = app.getRString(R.string.tutorial31_1);
			text[1] = app.getRString(R.string.tutorial31_2);
			text[2] = app.getRString(R.string.tutorial31_3);
			text[3] = app.getRString(R.string.tutorial31_4);
			text[4] = app.getRString(R.string.tutorial31_5);
			return Gravity.TOP;
		} 
		else if (textNumber == GameConstants.IN_TUTORIAL32) {
			text[0] = app.getRString(R.string.tutorial32_1);
			text[1] = app.getRString(R.string.tutorial32_2);
			text[2] = app.getRString(R.string.tutorial32_3);
			text[3] = app.getRString(R.string.tutorial32_4);
			text[4] = app.getRString(R.string.tutorial32_5);
			return Gravity.TOP;
		} 
		
		
		else if (textNumber == GameConstants.IN_STORY10) {
			text[0] = app.getRString(R.string.story10_1);
			text[1] = app.getRString(R.string.story10_2);
			text[2] = app.getRString(R.string.story10_3);
			text[3] = app.getRString(R.string.story10_4);
			text[4] = app.getRString(R.string.story10_5);
			return Gravity.BOTTOM;
		} 
		
		else if (textNumber == GameConstants.IN_STORY11) {
			text[0] = app.getRString(R.string.story11_1);
			text[1] = app.getRString(R.string.story11_2);
			text[2] = app.getRString(R.string.story11_3);
			text[3] = app.getRString(R.string.story11_4);
			text[4] = app.getRString(R.string.story11_5);
			return Gravity.TOP;
		} 
		
		else if (textNumber == GameConstants.IN_STORY12) {
			text[0] = app.getRString(R.string.story12_1);
			text[1] = app.getRString(R.string.story12_2);
			text[2] = app.getRString(R.string.story12_3);
			text[3] = app.getRString(R.string.story12_4);
			text[4] = app.getRString(R.string.story12_5);
			return Gravity.TOP;
		} 
		
		else if (textNumber == GameConstants.IN_STORY13) {
			text[0] = app.getRString(R.string.story13_1);
			text[1] = app.getRString(R.string.story13_2);
			text[2] = app.getRString(R.string.story13_3);
			text[3] = app.getRString(R.string.story13_4);
			text[4] = app.getRString(R.string.story13_5);
			return Gravity.TOP;
		} 
		
		else if (textNumber == GameConstants.IN_STORY14) {
			text[0] = app.getRString(R.string.story14_1);
			text[1] = app.getRString(R.string.story14_2);
			text[2] = app.getRString(R.string.story14_3);
			text[3] = app.getRString(R.string.story14_4);
			text[4] = app.getRString(R.string.story14_5);
			return Gravity.TOP;
		} 
		
		
		
		else if (textNumber == GameConstants.IN_ENDE1) {
			text[0] = app.getRString(R.string.ende1_1);
			text[1] = app.getRString(R.string.ende1_2);
			text[2] = app.getRString(R.string.ende1_3);
			text[3] = app.getRString(R.string.ende1_4);
			text[4] = app.getRString(R.string.ende1_5);
			return Gravity.BOTTOM;
		} 
		
		else if (textNumber == GameConstants.IN_ENDE2) {
			text[0] = app.getRString(R.string.ende2_1);
			text[1] = app.getRString(R.string.ende2_2);
			text[2] = app.getRString(R.string.ende2_3);
			text[3] = app.getRString(R.string.ende2_4);
			text[4] = app.getRString(R.string.ende2_5);
			return Gravity.BOTTOM;
		} 
		
		else if (textNumber == GameConstants.IN_ENDE3) {
			text[0] = app.getRString(R.string.ende3_1);
			text[1] = app.getRString(R.string.ende3_2);
			text[2] = app.getRString(R.string.ende3_3);
			text[3] = app.getRString(R.string.ende3_4);
			text[4] = app.getRString(R.string.ende3_5);
			return Gravity.BOTTOM;
		} 
		
		
		else {
			// Any unmatched textNumber gets the same placeholder in all five entries instead of
			// leaving earlier contents in the array, so the caller never shows text left over from
			// a previous screen.
			text[0] = "TEXT MISSING";
			text[1] = "TEXT MISSING";
			text[2] = "TEXT MISSING";
			text[3] = "TEXT MISSING";
			text[4] = "TEXT MISSING";
		}
		// Only the else branch reaches this return, because every matched branch has already
		// returned its own Gravity.
		return Gravity.BOTTOM;
	}

	/**
	 * Drops the app reference so this object no longer holds the app. Afterwards, setText with any
	 * listed textNumber would throw NullPointerException when it calls app.getRString.
	 * isValidMove, allMovesCompleted and the placeholder path do not touch app and keep working.
	 */
	public void destroy() {
		app = null;
	}
}
