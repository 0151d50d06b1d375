/*
 * Holds the state of one ship-placing puzzle: the grid being played, the hidden solution grid, the
 * cursor, an undo list and a timer. Input comes in through actionKeyCode and onTouchEvent. Both
 * change cells through fillSelectedField, cycleSelectedField, fillRow or fillColumn, then call
 * performFieldChangesTests. That method reshapes ship cells, highlights conflicts, shows a toast
 * and detects a solved board. generate builds a puzzle with a unique solution by adding the clues
 * that let the grid's fill strategies deduce the most. saveState, restoreState, toString and
 * fromString carry the game across restarts.
 */
package com.prilelix.bstory;

import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import java.util.Date;

public class Playfield {

	/**
	 * Marker put into a neighbour variable when that neighbour continues the ship along its axis.
	 * It must stay distinct from every cell type value, because an unreplaced neighbour type equal
	 * to 20 would be read as the marker.
	 */
	private static final int LEADS_TO_INCONSISTENCE         	 = 20;
	/**
	 * Marker for an orthogonal neighbour that is a ship part of a kind that cannot join this cell.
	 * Any such neighbour marks the cell as a conflict at once.
	 */
	private static final int NOT_SURE_YET		= 30;
	
	/**
	 * Collects the conflict messages during one performFieldChangesTests pass, separated by blank
	 * lines, and is emptied once shown.
	 */
	private String currentToastMessage;
	
	/**
	 * generate checks this flag in each of its loops, so setting it makes generation return early
	 * without installing the puzzle.
	 */
	boolean emergencyBreak = false;
	
	/**
	 * Stores previous cell types grouped by move number. All entries sharing the highest number
	 * are reverted together by undo.
	 */
	private MoveList undoList;

	public Grid playfield;
	public Grid solutionPlayfield;
	
	private long startTime;
	private long elapsedTime;
	
	public int selectedFieldX, selectedFieldY;
	public boolean isSolved;
	
	private BStory app;
	
	/**
	 * Scratch values for the eight neighbours of the cell being examined. They are shared by
	 * checkFieldConsistency and transformShip and are meaningful only during one call.
	 */
	private int nUp, nDown, nLeft, nRight, nLeftUp, nRightUp, nLeftDown, nRightDown;
	
	public boolean inCheatMode;
	
	Date date = new Date();
    long time = date.getTime();
	
	/**
	 * init must run here, because every other method dereferences the grids and undo list it
	 * creates.
	 */
	Playfield(BStory app_) {
		
		app = app_;
		
		init(app);
	}
	
	/**
	 * Drops the grids and app reference. Any later call that touches the grids or the app will
	 * fail, so this must be the last call.
	 */
	public void destroy () {
		
		playfield=null;
		solutionPlayfield=null;
		app = null;
	}
	
	/**
	 * The new type is the digit's offset from KEYCODE_0, for example KEYCODE_2 stores 2. Refuses
	 * cursors outside the grid, invalid views, preset cells and moves the tutorial story rejects.
	 * The previous type is recorded for undo only while IN_GAME. The method returns true even if
	 * the new type equals the old one, so callers rerun the tests anyway.
	 */
	public boolean fillSelectedField(int keyCode, boolean isDragMove) {
		
		if (selectedFieldX<0 || selectedFieldX >= playfield.columns || selectedFieldY<0 || selectedFieldY >= playfield.rows || !app.gameView.playfieldIsValid)
			return false;
		
		if (playfield.playfield[selectedFieldX][selectedFieldY].isPreSet())
			return false;
		
		if (GameConstants.isInInteractiveTutorial() && !app.gc.story.isValidMove(selectedFieldX, selectedFieldY, keyCode-KeyEvent.KEYCODE_0))
			return false;
		
		if (GameConstants.gameStatus == GameConstants.IN_GAME) {
		
			int thisMoveNumber = undoList.getLastMoveNumber(); 
			
			// drag moves are undone together with the move that started them
			if (!isDragMove)
				thisMoveNumber++;
		
			undoList.addMove(selectedFieldX, selectedFieldY, playfield.playfield[selectedFieldX][selectedFieldY].getType(), thisMoveNumber);
			
		}
			
		playfield.playfield[selectedFieldX][selectedFieldY].setType(keyCode - KeyEvent.KEYCODE_0);
		return true;
	}
	
	/**
	 * Stores type 0, using the same guards and undo record as a digit key.
	 */
	public boolean clearSelectedField() {
		return fillSelectedField(KeyEvent.KEYCODE_0, false);
		
	}
	
	/**
	 * Rotates empty to type 1, water to type 2 and any ship part back to type 0. The cell is
	 * indexed before fillSelectedField's range checks run, so the cursor must already be inside
	 * the grid.
	 */
	public void cycleSelectedField() {
		
		if (playfield.playfield[selectedFieldX][selectedFieldY].getType() == GameConstants.EMPTY) 
			fillSelectedField(KeyEvent.KEYCODE_1, false);
		else if (playfield.playfield[selectedFieldX][selectedFieldY].getType() == GameConstants.WATER) 
			fillSelectedField(KeyEvent.KEYCODE_2, false);
		else if (GameConstants.isShip(playfield.playfield[selectedFieldX][selectedFieldY].getType()))
			clearSelectedField();
	}
	
	/**
	 * transformShips runs first so the consistency check sees the current ship shapes. Each of the
	 * three checks that reports a problem adds its message. If SHOW_TOASTS is off, no toast counts
	 * as shown, so solution detection still runs over a board with conflicts.
	 */
	public boolean performFieldChangesTests() {
		
		currentToastMessage = "";
		
		transformShips();
		
		if (checkConsistency()) {
			
			if (currentToastMessage.length()>0)
				currentToastMessage += "\n\n";
			
			currentToastMessage += app.getRString(R.string.shipsMustNotBeAdjacent);			
		}
		
		if (playfield.updateNumberColors()) {
			
			if (currentToastMessage.length()>0)
				currentToastMessage += "\n\n";
			
			currentToastMessage += app.getRString(R.string.maximumShipsExceeded);
			
		}		
		if (playfield.calculateLeftShips()) {
			
			if (currentToastMessage.length()>0)
				currentToastMessage += "\n\n";
			
			currentToastMessage += app.getRString(R.string.toManyShipsOfOneSize);
			
		}
		
		boolean toastMessageShown = false;
		
		if (currentToastMessage.length() > 0) {
			
			if (GameConstants.PLAY_SFX)
				app.gc.soundPool.play(app.gc.soundPoolMap.get(GraphicsConstants.FAILURE_SOUND).intValue(), GameConstants.SOUND_VOLUME, GameConstants.SOUND_VOLUME, 1, 0, 1f);
			
			if (GameConstants.SHOW_TOASTS) {
			
				int toastLength = 0;
				
				// Under 60 characters is shown as a short toast. Two joined messages usually
				// exceed that and get the long one.
				if (currentToastMessage.length()<60)
					toastLength=Toast.LENGTH_SHORT;
				else
					toastLength=Toast.LENGTH_LONG;
				
				Toast msg = Toast.makeText(app, currentToastMessage, toastLength);
			
				msg.setGravity(Gravity.CENTER, 0	, 0);
				msg.show();
				
				toastMessageShown = true;
				
				currentToastMessage = "";
				
			}
			
		}
			
		// Detect solution 
			
		if (!toastMessageShown) {
			
			// Solved means no ships left to place, every row and column count equal to its clue,
			// and no cell still TENTATIVE. Each loop stops as soon as one test fails.
			boolean _isSolved = true;
			
			for (int k=0; k<GameConstants.MAX_SHIPSIZE && _isSolved; k++)
				if (playfield.leftShips[k] > 0)
					_isSolved = false;
			
			for (int x=0; x<playfield.columns && _isSolved; x++)
				if (playfield.tempColumnValues[x] != playfield.columnValues[x])
					_isSolved=false;
			
			for (int y=0; y<playfield.rows && _isSolved; y++)
				if (playfield.tempRowValues[y] != playfield.rowValues[y])
					_isSolved=false;
			
			for (int x=0; x<playfield.columns && _isSolved; x++)
				for (int y=0; y<playfield.rows && _isSolved; y++)
					if (playfield.playfield[x][y].getType()==GameConstants.TENTATIVE)
						_isSolved=false;
			
			isSolved = _isSolved;
			// Updated on every test pass, so the stored score is the time of the last change.
			elapsedTime = System.currentTimeMillis() - startTime;
			
		}
		
		return toastMessageShown;
		
	}
	
	/**
	 * Visits every cell without stopping at the first error, so every cell's highlight is brought
	 * up to date in one pass.
	 */
	private boolean checkConsistency() {
		
		boolean errorFound = false;
		
		for (int x=0; x<playfield.columns; x++)
			for (int y=0; y<playfield.rows; y++)
				if (checkFieldConsistency(x, y))
					errorFound = true;
		
		return errorFound;		
	}
	
	/**
	 * Applies only to non-preset ship cells, and cells off the board count as water. The cell is
	 * highlighted when any diagonal neighbour is a ship, when both a horizontal and a vertical
	 * neighbour carry the continuation marker, or when an orthogonal neighbour is a ship part that
	 * cannot join it. For example, a CENTER to the left plus a CENTER above gives a conflict.
	 * Every other cell is un-highlighted and returns false.
	 */
	private boolean checkFieldConsistency(int x, int y) {
		
		if (!playfield.playfield[x][y].isPreSet() && GameConstants.isShip(playfield.playfield[x][y].getType())) {
		
			if (y>0)
				nUp = playfield.playfield[x][y-1].getType();
			else
				nUp = GameConstants.WATER;
			
			// Above the cell, CENTER, TENTATIVE or UP count as continuing the ship. Any other ship
			// type is a part that cannot join from this side.
			if (nUp==GameConstants.CENTER || nUp==GameConstants.TENTATIVE || nUp==GameConstants.UP)
				nUp = LEADS_TO_INCONSISTENCE;
			else if (GameConstants.isShip(nUp))
				nUp = NOT_SURE_YET;
			
			if (y<playfield.rows-1)
				nDown = playfield.playfield[x][y+1].getType();
			else
				nDown = GameConstants.WATER;
			
			if (nDown==GameConstants.CENTER || nDown==GameConstants.TENTATIVE || nDown==GameConstants.DOWN)
				nDown = LEADS_TO_INCONSISTENCE;
			else if (GameConstants.isShip(nDown))
				nDown = NOT_SURE_YET;
			
			if (x>0)
				nLeft = playfield.playfield[x-1][y].getType();
			else
				nLeft = GameConstants.WATER;
			
			if (nLeft==GameConstants.CENTER || nLeft==GameConstants.TENTATIVE || nLeft==GameConstants.LEFT)
				nLeft = LEADS_TO_INCONSISTENCE;
			else if (GameConstants.isShip(nLeft))
				nLeft = NOT_SURE_YET;
			
			if (x<playfield.columns-1)
				nRight = playfield.playfield[x+1][y].getType();
			else
				nRight = GameConstants.WATER;
			
			if (nRight==GameConstants.CENTER || nRight==GameConstants.TENTATIVE || nRight==GameConstants.RIGHT)
				nRight = LEADS_TO_INCONSISTENCE;
			else if (GameConstants.isShip(nRight))
				nRight = NOT_SURE_YET;
			
			// Diagonal neighbours get no continuation case, because ships never touch at corners.
			if (y>0 && x>0)
				nLeftUp = playfield.playfield[x-1][y-1].getType();
			else
				nLeftUp = GameConstants.WATER;
			
			if (GameConstants.isShip(nLeftUp))
				nLeftUp = LEADS_TO_INCONSISTENCE;
		
			if (y>0 && x<playfield.columns-1)
				nRightUp = playfield.playfield[x+1][y-1].getType();
			else
				nRightUp = GameConstants.WATER;
			
			if (GameConstants.isShip(nRightUp))
				nRightUp = LEADS_TO_INCONSISTENCE;
		
			if (y<playfield.rows-1 && x>0)
				nLeftDown = playfield.playfield[x-1][y+1].getType();
			else
				nLeftDown = GameConstants.WATER;
			
			if (GameConstants.isShip(nLeftDown))
				nLeftDown = LEADS_TO_INCONSISTENCE;
		
			if (y<playfield.rows-1 && x<playfield.columns-1)
				nRightDown = playfield.playfield[x+1][y+1].getType();
			else
				nRightDown = GameConstants.WATER;
			
			if (GameConstants.isShip(nRightDown))
				nRightDown = LEADS_TO_INCONSISTENCE;
		
			// The first rule met decides the result, and the other branches are skipped.
			if (nLeftUp==LEADS_TO_INCONSISTENCE || nLeftDown==LEADS_TO_INCONSISTENCE || nRightUp==LEADS_TO_INCONSISTENCE || nRightDown==LEADS_TO_INCONSISTENCE) {
				
				markFailure(x, y);
				return true;
			
			} else if ((nLeft==LEADS_TO_INCONSISTENCE || nRight==LEADS_TO_INCONSISTENCE) &&
			 	  	   (nUp==LEADS_TO_INCONSISTENCE || nDown==LEADS_TO_INCONSISTENCE)) {
				
				markFailure(x, y);
				return true;
			
			} else if (nLeft==NOT_SURE_YET || nRight==NOT_SURE_YET || nUp==NOT_SURE_YET || nDown==NOT_SURE_YET) {
				
				markFailure(x, y);
				return true;
			
			} else {
				
				if (playfield.playfield[x][y].isHighlighted())
					playfield.playfield[x][y].downlight();
			
			}
		} else {
			
			if (playfield.playfield[x][y].isHighlighted()) {
					
				playfield.playfield[x][y].downlight();
					
			}			
		}
		
		return false;
		
	}
	
	/**
	 * Guarded so that an already highlighted cell is not highlighted again.
	 */
	private void markFailure(int x, int y) {
		
		if (!playfield.playfield[x][y].isHighlighted())
			playfield.playfield[x][y].highlight();
		
	}
	
	private void transformShips() {
		
		for (int x=0; x<playfield.columns; x++)
			for (int y=0; y<playfield.rows; y++)
				transformShip(x, y);
		
		// Ship shapes may have changed, so the ship scale display is flagged for redrawing.
		app.gc.shipScalesNeedRepaint = true;
		
	}
	
	/**
	 * Gives a free ship cell the shape that fits its four orthogonal neighbours. Each neighbour is
	 * reduced to SHIP, WATER (also used off the board) or its own type. A neighbour type that is
	 * neither water nor a ship part matches none of the rules on that side. For example, a lone
	 * ship with one unfilled neighbour becomes TENTATIVE rather than SUB.
	 */
	private void transformShip(int x, int y) {
		
		if (playfield.playfield[x][y].isPreSet()) {
			
			// preset fields keep their type
		
		} else if (GameConstants.isShip(playfield.playfield[x][y].getType())) {
		
			// neighbours: 1 for the border, 20 for any ship part
			
			if (y>0)
				nUp = playfield.playfield[x][y-1].getType();
			else
				nUp = GameConstants.WATER;
			
			if (GameConstants.isShip(nUp))
				nUp = GameConstants.SHIP;
			
			if (y<playfield.rows-1)
				nDown = playfield.playfield[x][y+1].getType();
			else
				nDown = GameConstants.WATER;
			
			if (GameConstants.isShip(nDown))
				nDown = GameConstants.SHIP;
			
			if (x>0)
				nLeft = playfield.playfield[x-1][y].getType();
			else
				nLeft = GameConstants.WATER;
			
			if (GameConstants.isShip(nLeft))
				nLeft = GameConstants.SHIP;
			
			if (x<playfield.columns-1)
				nRight = playfield.playfield[x+1][y].getType();
			else
				nRight = GameConstants.WATER;
			
			if (GameConstants.isShip(nRight))
				nRight = GameConstants.SHIP;
			
			// The rules are tried in order. Four water neighbours give SUB. Ship on both sides of
			// either axis gives CENTER. Water on one side with ship on the other gives the
			// matching end piece.
			if (nUp==GameConstants.WATER && nDown==GameConstants.WATER && nLeft==GameConstants.WATER && nRight==GameConstants.WATER) {
				
				playfield.playfield[x][y].setType(GameConstants.SUB);
			
			} else
			if ((nLeft==GameConstants.SHIP && nRight==GameConstants.SHIP) || (nUp==GameConstants.SHIP && nDown==GameConstants.SHIP)) {
				
				playfield.playfield[x][y].setType(GameConstants.CENTER);
			
			} else
			if (nUp==GameConstants.WATER && nDown==GameConstants.SHIP) {
				
				playfield.playfield[x][y].setType(GameConstants.UP);
			
			} else
			if (nUp==GameConstants.SHIP && nDown==GameConstants.WATER) {
				
				playfield.playfield[x][y].setType(GameConstants.DOWN);
			
			} else
			if (nLeft==GameConstants.WATER && nRight==GameConstants.SHIP) {
				
				playfield.playfield[x][y].setType(GameConstants.LEFT);
			
			} else
			if (nLeft==GameConstants.SHIP && nRight==GameConstants.WATER) {
				
				playfield.playfield[x][y].setType(GameConstants.RIGHT);
			
			} else {
				
				playfield.playfield[x][y].setType(GameConstants.TENTATIVE);
			}			
		}
	}
	
	/**
	 * Floods the empty cells of the cursor's column with water. Every change shares one new move
	 * number, so a single undo reverts the whole column.
	 */
	public void fillColumn() {

		int thisMoveNumber = undoList.getLastMoveNumber() + 1;
		
		for (int i=0; i<playfield.rows; i++) {
			
			if (playfield.playfield[selectedFieldX][i].isEmpty()) {
				
				if (!GameConstants.isInInteractiveTutorial() || app.gc.story.isValidMove(selectedFieldX, i, GameConstants.WATER)) {
					
					if (GameConstants.gameStatus == GameConstants.IN_GAME)
						undoList.addMove(selectedFieldX, i, playfield.playfield[selectedFieldX][i].getType(), thisMoveNumber);
				
					playfield.playfield[selectedFieldX][i].setType(GameConstants.WATER);
					
				}
					
			}
			
		}
			
		
		performFieldChangesTests();
		
			
	}
	
	/**
	 * Same as fillColumn, but along the cursor's row.
	 */
	public void fillRow() {
		
		int thisMoveNumber = undoList.getLastMoveNumber() + 1;
		
		for (int i=0; i<playfield.columns; i++) {
			
			if (playfield.playfield[i][selectedFieldY].isEmpty()) {
				
				if (!GameConstants.isInInteractiveTutorial() || app.gc.story.isValidMove(i, selectedFieldY, GameConstants.WATER)) {
					
					if (GameConstants.gameStatus == GameConstants.IN_GAME)
						undoList.addMove(i, selectedFieldY, playfield.playfield[i][selectedFieldY].getType(), thisMoveNumber);
				
					playfield.playfield[i][selectedFieldY].setType(GameConstants.WATER);
		
				}			
			}
			
		}
		
		
		performFieldChangesTests();
		
		
	}
	
	/**
	 * Handles keys only while a game or the interactive tutorial is running. It returns true when
	 * the key was used, and false for unknown keys or for a clear that changed nothing.
	 */
	public boolean actionKeyCode(int keyCode) {
		
		if (GameConstants.gameStatus==GameConstants.IN_GAME || GameConstants.isInInteractiveTutorial()) {
			
			if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				return moveCursor(0,1);
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				return moveCursor(0,-1);
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				return moveCursor(-1,0);
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				return moveCursor(1,0);
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				
				cycleSelectedField();
				
				performFieldChangesTests();
				
				return true;
				
			} else if (keyCode == KeyEvent.KEYCODE_0 || keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_X) {

				if (clearSelectedField()) {
					
					performFieldChangesTests();
					
					return true;
				}
			} else if (isValidNumberKey(keyCode)) {
			
				boolean valueChanged = fillSelectedField(keyCode, false);
				
				if (valueChanged)
					performFieldChangesTests();
				
				return valueChanged;
				
			} else if (keyCode == KeyEvent.KEYCODE_U) {
				
				// Tests rerun after undo so highlights, counts and the solved flag match the
				// restored cells.
				undo();
				
				performFieldChangesTests();
				
				return true;
			}
			
		}
		
		return false;
	}
	
	/**
	 * A cursor outside the grid jumps straight to a valid target. Otherwise the move goes through
	 * moveCursor by the difference, which stays inside the grid and needs no wrap. Targets outside
	 * the grid are ignored.
	 */
	public void moveCursorAbsolute(int x, int y) {
			
			if ((selectedFieldX<0 || selectedFieldX >= playfield.columns || selectedFieldY<0 || selectedFieldY >= playfield.rows)
					&& (x >=0 && x < playfield.columns && y >= 0 && y < playfield.rows)) {
				selectedFieldX = x;
				selectedFieldY = y;
			} else if (x >=0 && x < playfield.columns && y >= 0 && y < playfield.rows) {
				moveCursor(x-selectedFieldX, y-selectedFieldY);
			}
	}

	/**
	 * Returns false only when the cursor is outside the grid. For example, with 8 columns a step
	 * right from x=7 wraps to x=0, and a step up from y=0 goes to the last row.
	 */
	public boolean moveCursor(int x, int y) {
		
		if (selectedFieldX<0 || selectedFieldX >= playfield.columns || selectedFieldY<0 || selectedFieldY >= playfield.rows)
			return false;
		
		if (selectedFieldX+x >= 0 && selectedFieldX+x < playfield.columns && selectedFieldY+y >= 0 && selectedFieldY+y < playfield.rows) {
		
			selectedFieldX += x;
			selectedFieldY += y;
			
		} else {
			
			// wrap around at the borders
			if (selectedFieldX + x < 0)
				selectedFieldX = playfield.columns-1;
			else if (selectedFieldX + x >= playfield.columns)
				selectedFieldX = 0;
			
			if (selectedFieldY + y < 0)
				selectedFieldY = playfield.rows-1;
			else if (selectedFieldY + y >= playfield.rows)
				selectedFieldY = 0;
			
		}
		
		return true;
	}
	
	/**
	 * The board is split into columns+1 by rows+1 cells, with the extra column and row holding the
	 * clue numbers. A cell index is round(t/size - 0.5), which is floor for positive values: with
	 * 40 pixel cells, x=95 gives round(1.875)=2. Negative offsets are clamped to 0, so touches
	 * left of or above the board select row or column 0. The touch is always consumed.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		
		float offsetX, offsetY, thisTouchX, thisTouchY, minimumDistanceX, minimumDistanceY;
		int touchedFieldX, touchedFieldY;
		

		float touchX = event.getX();
		float touchY = event.getY();

		if (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			
			// A touch ends here, so changes made by ACTION_DOWN are checked only now.
			performFieldChangesTests();
			
		} else {
			
			if (touchY > app.gc.currentFieldHeight + app.gc.currentFieldYOffset || touchX > app.gc.currentFieldWidth + app.gc.currentFieldXOffset)
				return true;
			
			offsetX = app.gc.fieldXOffset;
			offsetY = app.gc.fieldYOffset;
			thisTouchX = touchX - offsetX;
			thisTouchY = touchY - offsetY;
			
			if (thisTouchX<0) thisTouchX = 0;
			if (thisTouchY<0) thisTouchY = 0; 
			
			// The +1 gives room for the clue numbers next to the grid.
			minimumDistanceX = app.gc.fieldWidth/(playfield.columns+1); 
			minimumDistanceY = app.gc.fieldHeight/(playfield.rows+1);
			
			touchedFieldX = Math.round((thisTouchX/minimumDistanceX) - 0.5f);
			touchedFieldY = Math.round((thisTouchY/minimumDistanceY) - 0.5f);
			
			// touching the number column or row fills that row or column with water
			if (touchedFieldX==playfield.columns && event.getAction() == MotionEvent.ACTION_DOWN) { 
				if (touchedFieldY<playfield.rows) {
					// fillRow reads only selectedFieldY, so the cursor is placed in the last real
					// column of that row.
					moveCursorAbsolute(touchedFieldX-1, touchedFieldY);
					fillRow();
				}
			} else if (touchedFieldY==playfield.rows && event.getAction() == MotionEvent.ACTION_DOWN) {
				if (touchedFieldX<playfield.columns) {
					moveCursorAbsolute(touchedFieldX, touchedFieldY-1);
					fillColumn();
				}
			} else if (touchedFieldX < playfield.columns && touchedFieldY < playfield.rows) { 
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						moveCursorAbsolute(touchedFieldX, touchedFieldY);
						if (GameConstants.CHANGE_FIELD_ON_TOUCH)
							if (!playfield.playfield[selectedFieldX][selectedFieldY].isPreSet()) {
							
								cycleSelectedField();
						}
						break;
				case MotionEvent.ACTION_MOVE:
						// Acts only when the finger enters a new cell. The cell is filled with
						// type 1 only if it is empty, and as a drag move it shares the move number
						// of the press that started it.
						if (selectedFieldX!=touchedFieldX || selectedFieldY!=touchedFieldY) {
							moveCursorAbsolute(touchedFieldX, touchedFieldY);
							if (GameConstants.CHANGE_FIELD_ON_TOUCH)
								if (!playfield.playfield[selectedFieldX][selectedFieldY].isPreSet() && playfield.playfield[selectedFieldX][selectedFieldY].isEmpty()) {
								
									fillSelectedField(KeyEvent.KEYCODE_1, true);
									performFieldChangesTests();
								}
						}
						break;
				}
			}		
		}
		
		return true;
	}
	
	/**
	 * A last move number of -1 means nothing is left to undo. Entries are popped newest first, so
	 * when one cell appears twice in a group its earliest stored type wins.
	 */
	public void undo() {
		
		int lastMoveNumber = undoList.getLastMoveNumber();
		
		if (lastMoveNumber!=-1) {
			
			while (undoList.getLastMoveNumber()==lastMoveNumber) {
			
				Move thisMove = undoList.popMove();
			
				playfield.playfield[thisMove.coordinates.getX()][thisMove.coordinates.getY()].setType(thisMove.value);
			
			}
		
			// Recomputes the ship counts here; actionKeyCode then runs the full tests.
			playfield.calculateLeftShips();
		
		} else {
			
			Toast msg = Toast.makeText(app, R.string.noMoreUndos, Toast.LENGTH_SHORT);
			
			msg.setGravity(Gravity.CENTER, 0	, 0);
			msg.show();
			
		}
				
		
	}
	
	public void showSolution() {
		
		playfield.copyFrom(solutionPlayfield);
		
	}
	
	/**
	 * Puts back only the preset clues and empties the undo list. The timer keeps running.
	 */
	public void restart() {
		
		playfield.copyPresetFrom(solutionPlayfield);
		isSolved = false;
		undoList.clearList();

	}
	
	/**
	 * Clears cursor, timer, cheat flag and undo history but leaves both grids untouched.
	 */
	public void reset() {
		
		isSolved = false;
		selectedFieldX = 0;
		selectedFieldY = 0;
		undoList.clearList();
		
		startTime = 0;
		elapsedTime = 0;
		
		inCheatMode = false;
		
		currentToastMessage = "";
	}

	public void init(BStory app) {
		
		playfield = new Grid();
		solutionPlayfield = new Grid();
		
		undoList = new MoveList();
		
		reset();
		
	}
	
	/**
	 * True when every cell equals the solution, with an empty cell accepted wherever the solution
	 * has water.
	 */
	public boolean fieldSolved2() {

		boolean retVal = true;
		
		for (int x = 0; x < playfield.columns; x++)
			for (int y = 0; y < playfield.rows; y++)
				if (playfield.getType(x,y) != solutionPlayfield.getType(x,y) && !(solutionPlayfield.getType(x,y)==GameConstants.WATER && playfield.getType(x,y)==GameConstants.EMPTY))
					retVal = false;
		
		return retVal;
		
	}
	
	/**
	 * Repeats until the clues alone let the fill strategies solve the board. Each round makes a
	 * new layout, keeps it as the solution and works on a soft-reset copy. Ship clues are chosen
	 * first until shipClues is reached, then water clues while fewer than waterClues. For each
	 * candidate the strategies run until weight() stops changing, and the cell with the highest
	 * weight is preset. The strict comparison against a starting value of 0 means a candidate must
	 * reach a positive weight to be chosen. If none does, or the budget runs out unsolved, the
	 * layout is thrown away.
	 */
	public void generate() {

		boolean retVal;
		boolean hasUnique=false;
		
		long thisWeight,
		     highestWeight;
		
		int indexOfHighestWeight,
		    countShips,
		    countWater;
		
		//block which ensures there is a unique solution for the created field 		
		
		while (!hasUnique && !emergencyBreak) {
		
			reset();
			
			playfield.createField();

			solutionPlayfield.copyFrom(playfield);
			
			Grid originallyGeneratedField = new Grid();
			originallyGeneratedField.copyFrom(playfield);
			originallyGeneratedField.softReset();

			playfield.softReset();
			
			List shipList = new List();
			List waterList = new List();
			
			for (int x=0; x<playfield.columns; x++)
				for (int y=0; y<playfield.rows; y++)
					if (GameConstants.isShip(solutionPlayfield.playfield[x][y].getType()))
						shipList.addCoordinates(x, y);
					else if (solutionPlayfield.playfield[x][y].getType()==GameConstants.WATER)
						waterList.addCoordinates(x, y);

			waterList.shuffleList();
			shipList.shuffleList();
		
			retVal = false;
			
			countShips = 0;
			countWater = 0;
			 
			List currentList;
			boolean isShipList;

			while (!retVal && !emergencyBreak) {

				if (!playfield.isSolved() && countShips<=playfield.shipClues && countWater<playfield.waterClues ) {
				
					if (countShips<playfield.shipClues) {
						
						currentList=shipList;

						isShipList=true;
						
					} else {
						
						currentList=waterList;
						
						isShipList=false;
						
					}		
				
					// pick the clue that lets the fill strategies solve the most
					highestWeight=0;
					indexOfHighestWeight=-1;
					
					for (int i=0; i<currentList.getNumberOfElements(); i++) {
						
						playfield.copyFrom(originallyGeneratedField);
					
						int currX = currentList.elements[i].getX();
						int currY = currentList.elements[i].getY();
					
						if (!solutionPlayfield.playfield[currX][currY].isPreSet() &&
							playfield.playfield[currX][currY].isEmpty()) {
						
							playfield.playfield[currX][currY].setType(solutionPlayfield.playfield[currX][currY].getType());
						
							// Starting at -1 forces at least one pass of the strategies before the
							// weights are compared.
							thisWeight = -1;
						
							while (thisWeight!=playfield.weight()) {

								thisWeight = playfield.weight();
							
								playfield.executeFillStrategies();
							
							}
						
							if (highestWeight < thisWeight) {
							
								indexOfHighestWeight = i;
								highestWeight = thisWeight;
							
							}
						}						
					}
					
					if (!emergencyBreak) {
						
						if (indexOfHighestWeight!=-1) {
						
							solutionPlayfield.playfield[currentList.elements[indexOfHighestWeight].getX()][currentList.elements[indexOfHighestWeight].getY()].preset();						
							
							if (isShipList)
								countShips++;
							else
								countWater++;
							
							playfield.copyFrom(originallyGeneratedField);
							
							playfield.playfield[currentList.elements[indexOfHighestWeight].getX()][currentList.elements[indexOfHighestWeight].getY()].setType(solutionPlayfield.playfield[currentList.elements[indexOfHighestWeight].getX()][currentList.elements[indexOfHighestWeight].getY()].getType());
							
							thisWeight = -1;
							
							while (thisWeight!=playfield.weight()) {

								thisWeight = playfield.weight();
							
								playfield.executeFillStrategies();

							}
									
							
						} else
							retVal = true;
						
						// The propagated state becomes the new base, so later candidates are
						// scored on top of the clues already chosen.
						originallyGeneratedField.copyFrom(playfield);

					}
					
				} else {
					
					retVal=true;
				
				}	
			
			}

			if (playfield.isSolved())
				hasUnique=true;
		
		}
		
		if (!emergencyBreak) {
			
			// Only the chosen preset cells go to the player. The counts and colours are set up
			// before the clock starts.
			playfield.copyPresetFrom(solutionPlayfield);
			
			playfield.calculateLeftShips();
			playfield.updateNumberColors();
			startTimer();
			
		}		
		
	}


	/**
	 * Computed from startTime, so after setScore it continues from the restored value.
	 */
	public long getElapsedTime() {
		
		return System.currentTimeMillis() - startTime;
		
	}

	public void startTimer() {
		
		startTime = System.currentTimeMillis();
		
	}
	
	public String getLevelText(int level) {
		
		if (level == 1)
			return app.getRString(R.string.level1);
		else if (level == 2)
			return app.getRString(R.string.level2);
		else if (level == 3)
			return app.getRString(R.string.level3);
		else if (level == 4)
			return app.getRString(R.string.level4);
		else if (level == 5)
			return app.getRString(R.string.level5);
		else return "";
	}
	
	/**
	 * While in game the live time is frozen into elapsedTime first, so "score" holds the current
	 * duration.
	 */
	public Bundle saveState() {
		
		if (GameConstants.gameStatus==GameConstants.IN_GAME) 
			elapsedTime = getElapsedTime();
		
		Bundle map = new Bundle();		
		
		map.putString("fields", this.toString());
		map.putString("undoList", undoList.toString());
		map.putLong("score", getScore());
		map.putInt("selectedFieldX", selectedFieldX);
		map.putInt("selectedFieldY", selectedFieldY);
		map.putBoolean("cheatmode", inCheatMode);
		
		return map;
		
	}
		
	/**
	 * On success the separately saved undo list and score replace what fromString loaded. If
	 * parsing fails, the game is cleared again.
	 */
	public void restoreState(Bundle map) {
		
		reset();
		
		if (fromString(map.getString("fields"))) {

			undoList.fromString(map.getString("undoList"));
			setScore(map.getLong("score"));
			selectedFieldX = map.getInt("selectedFieldX");
			selectedFieldY = map.getInt("selectedFieldY");
			inCheatMode = map.getBoolean("cheatmode", false);

			inCheatMode = true;
			
		} else
			reset();
			
		return;
	}
	
	/**
	 * Each section starts after its opening marker. The play and solution substrings run to the
	 * end of the input, so each Grid.fromString also receives the sections that follow. An undo
	 * section at index 0 is not taken as present. Any exception resets the game and returns false,
	 * and the graphics are always flagged for resizing because the grid size may have changed.
	 */
	public boolean fromString(String string) {
		
		String playString, playSolutionString, undoString;
		
		reset();
		
		boolean retVal=true;
		
		try {
		
			playString=string.substring(string.indexOf("+++play+++") + "+++play+++".length());
			playSolutionString=string.substring(string.indexOf("+++splay+++") + "+++splay+++".length());
			
			if (string.indexOf("+++undo+++")>0)
				undoString=string.substring(string.indexOf("+++undo+++") + "+++undo+++".length(), string.indexOf("---undo---"));
			else
				undoString="";
			
			if (!playfield.fromString(playString) || !solutionPlayfield.fromString(playSolutionString))
				retVal = false;
			
			if (undoString.length() > 0) {
				if (retVal)
					retVal = undoList.fromString(undoString);
			} else
				undoList.clearList();
			
				
		} catch (Exception e) {
			
			reset();
			retVal = false;
			
		}
		
		app.gc.doResizeGameGraphics = true;
		
		inCheatMode = true;
	
		return retVal;
	}
	
	/**
	 * Produces the layout fromString expects, with marked play, solution and undo sections in that
	 * order.
	 */
	public String toString() {

		String retVal;
		
		retVal = "+++play+++";
		retVal += playfield.toString();
		retVal += "---play---";
		retVal += "+++splay+++";
		retVal += solutionPlayfield.toString();
		retVal += "---splay---";
		retVal += "+++undo+++";
		retVal += undoList.toString();
		retVal += "---undo---";
		
		return retVal;
		
	}

	public long getScore() {
		
		return elapsedTime;
		
	}

	/**
	 * Back-dates startTime by the score. For example, a score of 90000 makes getElapsedTime return
	 * about 90000 at once and keep counting from there.
	 */
	public void setScore(long score) {
		elapsedTime = score;
		startTime = System.currentTimeMillis() - score;
		
	}
	
	public boolean isInCheatMode() {
		
		return inCheatMode;
		
	}

	public void cheat() {
		inCheatMode = true;		
	}

	/**
	 * Only the player grid is resized here.
	 */
	public void setSize(int fieldSize) {
		
		playfield.setSize(fieldSize);
		
	}
	
    /**
     * Accepts KEYCODE_1 through KEYCODE_2, which fillSelectedField turns into types 1 and 2.
     */
    public boolean isValidNumberKey(int keyCode) {
	
		
		return (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_2);
	
    }

}
