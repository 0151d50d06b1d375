/*
 * Holds a Battleship-style solitaire puzzle board: a grid of Field cells, a ship-part clue for
 * each row and column, the fleet for each ship length, and counts derived from the cells. setSize
 * picks the board dimensions and fleet. createField hides random ships and derives the clues, and
 * toString and fromString move a board through a digit string. updateTempValues recounts ship and
 * empty cells per line; the colour, ship-count and fill-strategy methods read those counts, so
 * each recounts before relying on them. executeFillStrategies runs the deduction steps in a fixed
 * order, and isSolved reports whether the fleet count for every length has dropped to zero or
 * below.
 */
package com.prilelix.bstory;

import java.util.Date;
import java.util.Random;

/*
 * Field types: 0 unknown, 1 water, 2 ship part of unknown shape,
 * 3/5 horizontal start/end, 4/6 vertical start/end, 7 middle part, 8 single-cell ship.
 */
public class Grid {
	/**
	 * Indexed [column][row] and allocated at the maximum size in init, so after setSize only the
	 * first columns × rows entries are in play.
	 */
	public Field[][] playfield;
	
	/**
	 * Clue counts of ship parts per row and per column, filled by createField or fromString.
	 */
	public int[] rowValues;
	public int[] columnValues;
	
	/**
	 * Per-line colour codes computed by updateNumberColors from the clue and the current ship-part
	 * count.
	 */
	public int[] rowColors;
	public int[] columnColors;
	
	/**
	 * Ship cells currently on each line, recomputed from the playfield by updateTempValues.
	 */
	public int[] tempColumnValues;
	public int[] tempRowValues;
	
	/**
	 * Empty cells per line, also from updateTempValues; fillStrategy3 compares them with the
	 * missing parts.
	 */
	private int[] emptyColumnValues;
	private int[] emptyRowValues;
	
	/**
	 * ships[i] is the number of ships of length i+1 in the fleet. leftShips starts as a copy and
	 * calculateLeftShips subtracts each complete ship found, so a negative entry means too many
	 * ships of that length.
	 */
	public int[] ships;
	public int[] leftShips;
	
	public int columns;
	public int rows;
	public int size;
	
	public int shipClues;
	public int waterClues;
	
	public boolean isInitialized = false;
	
	/**
	 * Seeded in the constructor with the creation time; field initialisers run before the
	 * constructor body, so time already holds that instant.
	 */
	private Random random = new Random();
	
	Date date = new Date();
	long time = date.getTime();
	
	Grid() {
		random.setSeed(time);
		
		// init runs here, so every Grid comes out as an empty size-1 board.
		init(); 
	}
	  
	/**
	 * Maps sizes 1 to 5 onto 6, 8, 10, 12 and 14 (2·size+4); any other size gives -1.
	 */
	public static int getRows(int size) {
		if (size == 1) {
			return 6;
		} else if (size == 2) {
			return 8;
		} else if (size == 3) {
			return 10;
		} else if (size == 4) {
			return 12;
		} else if (size == 5) {
			return 14;
		}
		return -1;
	}
	
	/**
	 * Inverse of getRows that reads only width; height plays no part, and an unknown width gives
	 * -1.
	 */
	public static int getSize(int width, int height) {
		if (width == 6) {
			return 1;
		} else if (width == 8) {
			return 2;
		} else if (width == 10) {
			return 3;
		} else if (width == 12) {
			return 4;
		} else if (width == 14) {
			return 5;
		}
		return -1;
	}
	
	/**
	 * Keeps the source's preset cells and resets every other cell. Size and clues are not copied,
	 * so both grids must already have the same dimensions.
	 */
	public void copyPresetFrom(Grid source) {
		for (int x = 0; x < this.columns; x++) {
			for (int y = 0; y < this.rows; y++) {
				if (source.playfield[x][y].isPreSet()) {
					this.playfield[x][y].copyFrom(source.playfield[x][y]);
				} else {
					this.playfield[x][y].reset();
				}
			}
		}
		updateNumberColors();
	}
	
	public void copyFrom(Grid source) {
		// setSize runs first so that columns, rows and the fleet match the source; ships and
		// leftShips are then overwritten by the copy loop below.
		this.setSize(source.size);
		
		// Copies the whole maximum-size arrays, including cells and line counts outside the active
		// board.
		for (int x = 0; x < GameConstants.MAX_COLUMNS; x++) {
			for (int y = 0; y < GameConstants.MAX_ROWS; y++) {
				this.playfield[x][y].copyFrom(source.playfield[x][y]);
			}
		}
		
		for (int x = 0; x < GameConstants.MAX_COLUMNS; x++) {
			this.columnValues[x] = source.columnValues[x];
			
			this.tempColumnValues[x] = source.tempColumnValues[x];
			this.emptyColumnValues[x] = source.emptyColumnValues[x];
		}
		
		for (int y = 0; y < GameConstants.MAX_ROWS; y++) {
			this.rowValues[y] = source.rowValues[y];
			
			this.tempRowValues[y] = source.tempRowValues[y];
			this.emptyRowValues[y] = source.emptyRowValues[y];
		}

		for (int i = 0; i < GameConstants.MAX_SHIPSIZE; i++) {
			this.ships[i] = source.ships[i];
			this.leftShips[i] = source.leftShips[i];
		}
		
		updateNumberColors();
	}
	
	/**
	 * Expected layout: one size digit, two digits per row clue, two per column clue, then two
	 * characters per cell in column-major order. For size 1 that is 1 + 12 + 12 + 72 = 97
	 * characters. Any exception, such as a short string or a non-digit, resets the grid and
	 * returns false.
	 */
	public boolean fromString(String data) {
		try {
			boolean success = true;
			
			// The size occupies exactly one character, so only single-digit sizes can be read.
			int curPos = 1;
			
			setSize(Integer.parseInt(data.substring(0, curPos)));
			
			for (int y = 0; y < this.rows; y++) {
				this.rowValues[y] = Integer.parseInt(data.substring(curPos, curPos+2));
				curPos+=2;
			}
			for (int x = 0; x < this.columns; x++) {
				this.columnValues[x] = Integer.parseInt(data.substring(curPos, curPos+2));
				curPos+=2;
			}
			
			for (int x = 0; x < this.columns; x++) {
				for (int y = 0; y < this.rows; y++) {
					// success ends true only if every cell parse returned true; parsing continues
					// past a rejected cell.
					if (playfield[x][y].fromString(data.substring(curPos, curPos+2)) && success)
						success = true;
					else 
						success = false; 
						
					curPos += 2;
				}
			}
			
			// Derived counts, colours and remaining ships are rebuilt because only clues and cells
			// were read.
			updateTempValues();
			updateNumberColors();
			calculateLeftShips();
			
			return success;
		} catch(Exception e) {
			reset();
			return false;
		}
	}
	
	public String toString() {
		// Builds the layout fromString reads. Clues are zero-padded to two digits, and each cell
		// is expected to write the two characters fromString consumes.
		String data = "";
		
		data += String.valueOf(this.size);
		
		for (int y = 0; y < this.rows; y++) {
			String curValue = String.valueOf(this.rowValues[y]);
			if (curValue.length() < 2)
				curValue = "0" + curValue;
		
			data += curValue; 
		}
		
		for (int x = 0; x < this.columns; x++) {
			String curValue = String.valueOf(this.columnValues[x]);
			if (curValue.length() < 2)
				curValue = "0" + curValue;
		
			data += curValue; 
		}
		
		for (int x = 0; x < this.columns; x++) {
			for (int y = 0; y < this.rows; y++) {
				data += playfield[x][y].toString();				
			}
		}
		
		return data;
	}
	
	public void init() {
		// Arrays are sized to the maximum board so that later setSize calls never need to
		// reallocate.
		this.playfield = new Field[GameConstants.MAX_COLUMNS][GameConstants.MAX_ROWS];
		this.rowValues = new int[GameConstants.MAX_ROWS];
		this.columnValues = new int[GameConstants.MAX_COLUMNS];
		this.rowColors = new int[GameConstants.MAX_ROWS];
		this.columnColors = new int[GameConstants.MAX_COLUMNS];
		this.tempRowValues = new int[GameConstants.MAX_ROWS];
		this.tempColumnValues = new int[GameConstants.MAX_COLUMNS];
		this.emptyRowValues = new int[GameConstants.MAX_ROWS];
		this.emptyColumnValues = new int[GameConstants.MAX_COLUMNS];
		this.ships = new int[GameConstants.MAX_SHIPSIZE];
		this.leftShips = new int[GameConstants.MAX_SHIPSIZE];
		
		for (int x = 0; x < GameConstants.MAX_COLUMNS; x++) {
			for (int y = 0; y < GameConstants.MAX_ROWS; y++) {
				playfield[x][y] = new Field();
			}
		}
		
		// Must follow the allocations because setSize writes into ships and leftShips. size starts
		// at 0, so this call always sets the dimensions and fleet.
		setSize(1);
		reset();
		
		isInitialized = true;
	}
	
	// Colors: 1 = fewer ship parts than the clue, 0 = matching, 2 = too many
	public boolean updateNumberColors() {
		boolean changed = false;
		updateTempValues();
		
		for (int x = 0; x < this.columns; x++) {
			if (this.tempColumnValues[x] < this.columnValues[x]) {
				this.columnColors[x] = 1;
			} else	if (this.tempColumnValues[x] == this.columnValues[x]) {
				this.columnColors[x] = 0;
			} else if (this.tempColumnValues[x] > this.columnValues[x]) {
				if (this.columnColors[x] != 2) {
					this.columnColors[x] = 2;
					changed = true;
				}
			}
		}
		
		for (int y = 0; y < this.rows; y++) {
			if (this.tempRowValues[y] < this.rowValues[y]) {
				this.rowColors[y] = 1;
			} else	if (this.tempRowValues[y] == this.rowValues[y]) {
				this.rowColors[y] = 0;
			} else if (this.tempRowValues[y] > this.rowValues[y]) {
				if (this.rowColors[y] != 2) {
					this.rowColors[y] = 2;
					changed = true;
				}
			}
		}
		
		return changed;
	}
	
	public void setSize(int size) {
		// Dimensions and fleet change only when the size differs. An unknown size is stored, but
		// the previous dimensions and fleet stay.
		if (size != this.size) {
			this.size = size;
			
			if (size == 1) {
				this.columns = 6;
				this.rows = 6;
				
				this.ships[0] = 2;
				this.ships[1] = 1;
				this.ships[2] = 1;
				this.ships[3] = 0;
				this.ships[4] = 0;
				
				this.shipClues = 1;
				this.waterClues = 1;
			} else if (size == 2) {
				this.columns = 8;
				this.rows = 8;
				
				this.ships[0] = 3;
				this.ships[1] = 3;
				this.ships[2] = 1;
				this.ships[3] = 1;
				this.ships[4] = 0;
				
				this.shipClues = 2;
				this.waterClues = 2;
			} else if (size == 3) {
				this.columns = 10;
				this.rows = 10;
				
				// Size 3 fleet: 4 singles, 3 of length 2, 2 of length 3 and 1 of length 4, which
				// is 4+6+6+4 = 20 ship cells on a 10×10 board.
				this.ships[0] = 4;
				this.ships[1] = 3;
				this.ships[2] = 2;
				this.ships[3] = 1;
				this.ships[4] = 0;
				
				this.shipClues = 2;
				this.waterClues = 3;
			} else if (size == 4) {
				this.columns = 12;
				this.rows = 12;
				
				this.ships[0] = 5;
				this.ships[1] = 4;
				this.ships[2] = 3;
				this.ships[3] = 2;
				this.ships[4] = 1;
				
				this.shipClues = 6;
				this.waterClues = 4;
			} else if (size == 5) {
				this.columns = 14;
				this.rows = 14;
				
				this.ships[0] = 6;
				this.ships[1] = 5;
				this.ships[2] = 4;
				this.ships[3] = 3;
				this.ships[4] = 2;
				
				this.shipClues = 10;
				this.waterClues = 7;
			} 
		}
		
		// leftShips is reset to the full fleet on every call, even when the size is unchanged.
		for (int i = 0; i < GameConstants.MAX_SHIPSIZE; i++) {
			this.leftShips[i] = this.ships[i];
		}
		
		// Publishes the active dimensions into static GameConstants fields, so the most recent
		// setSize on any Grid sets them.
		GameConstants.FIELD_ROWS = this.rows;
		GameConstants.FIELD_COLUMNS = this.columns;
	}
	
	/**
	 * Adds the type code of every cell with x and y in 0..columns-1. Every size in setSize makes
	 * rows equal columns, so this covers the active board.
	 */
	public long weight() {
		long weightValue = 0;
		
		for (int x = 0; x < columns; x++) {
			for (int y = 0; y < columns; y++) {
				weightValue += playfield[x][y].getType();
			}
		}
		
		return weightValue;
	}
	
	public boolean isSolved() {
		boolean noShipsLeft = true;
		// Recounts first so leftShips reflects the current cells. The result is true when no
		// length has a count above zero; clues are not consulted.
		calculateLeftShips();
		
		for (int i = 0; i < GameConstants.MAX_SHIPSIZE && noShipsLeft; i++) {
			if (this.leftShips[i] > 0) {
				noShipsLeft = false;
			}
		}
		
		return noShipsLeft;
	}
	
	/**
	 * Returns -1 outside the active board; the strategies treat -1 like water, so board edges
	 * behave as water.
	 */
	public int getType(int x, int y) {
		if (x >= 0 && x < this.columns &&
			y >= 0 && y < this.rows) {
			return playfield[x][y].getType();
		} else {
			return -1;
		}
	}
	
	/**
	 * Clears cells only; clues and fleet stay, unlike reset.
	 */
	public void softReset() {
		for (int x = 0; x < this.columns; x++) {
			for (int y = 0; y < this.rows; y++) {
				playfield[x][y].reset();
			}
		}
		updateNumberColors();
	}
	
	public void markForRepaint() {
		for (int x = 0; x < this.columns; x++) {
			for (int y = 0; y < this.rows; y++) {
				playfield[x][y].needsRepaint = true;
			}
		}
	}
	
	public void waitAndRepaint() {
	}
	
	/**
	 * Clears the cells and all line counts. The row arrays are zeroed again for each column, which
	 * gives the same result. Afterwards every colour becomes 0, since each count equals its zero
	 * clue.
	 */
	public void reset() {
		for (int x = 0; x < this.columns; x++) {
			this.columnValues[x] = 0;
			this.emptyColumnValues[x] = 0;
			this.tempColumnValues[x] = 0;
			
			for (int y = 0; y < this.rows; y++) {
				playfield[x][y].reset();
				this.rowValues[y] = 0;
				this.emptyRowValues[y] = 0;
				this.tempRowValues[y] = 0;
			}
		}
		updateNumberColors();
	}
	
	/**
	 * Rejects off-board coordinates and types outside MIN_TYPE..MAX_TYPE by returning false.
	 * fillSurrounds relies on this to skip neighbours past the edge.
	 */
	public boolean fillField(int x, int y, int type) {
		if (x >= 0 && x < this.columns &&
			y >= 0 && y < this.rows &&
			type >= GameConstants.MIN_TYPE && type <= GameConstants.MAX_TYPE) {
			playfield[x][y].setType(type);

			return true;
		}
		
		return false;
	}
	
	/**
	 * Resets leftShips to the fleet and then subtracts one per SUB cell and one per LEFT or UP
	 * head whose run shipLength finds closed. Heads of unclosed runs (-1) are not counted.
	 * Example: a fleet of 4 singles with five SUB cells leaves leftShips[0] = -1 and returns true.
	 * A closed run longer than MAX_SHIPSIZE also returns true.
	 */
	public boolean calculateLeftShips() {
		int curType;
		
		boolean invalid = false;

		for (int i = 0; i < GameConstants.MAX_SHIPSIZE; i++) {
			this.leftShips[i] = this.ships[i];
		}
			
		for (int x = 0; x < this.columns; x++) {
			for (int y = 0; y < this.rows; y++) {
				curType = playfield[x][y].getType();
				
				if (curType == GameConstants.SUB && --this.leftShips[0] < 0) {
					invalid = true;
				}
				if (curType == GameConstants.LEFT || curType == GameConstants.UP) {
					int length = shipLength(x, y);
					if (length != -1) {
						if (length <= GameConstants.MAX_SHIPSIZE && --this.leftShips[length-1] < 0) {
							invalid = true;
						}
					}
					if (length > GameConstants.MAX_SHIPSIZE) {
						invalid = true;
					}
				}
			}
		}
		
		return invalid;
	}
	
	/**
	 * Lengths go from five down to one. hideShip retries until it finds a free run, and placing
	 * the long ships while the board is emptiest keeps such runs available.
	 */
	public void createField() {
		reset();
		
		for (int length = 4; length >= 0; length--) {
			for (int i = 0; i < this.ships[length]; i++) {
				hideShip(length+1);
			}
		}
		
		// Each ship cell adds one to its row and column clue, and every remaining empty cell
		// becomes water, so the board ends fully revealed.
		for (int x = 0; x < columns; x++) {
			for (int y = 0; y < rows; y++) {
				if (playfield[x][y].isShip()) {
					rowValues[y]++;
					columnValues[x]++;
				} else {
					playfield[x][y].setType(GameConstants.WATER);
				}
			}
		}
	}
	
	/**
	 * Turns every empty cell touching a ship cell, diagonals included, into water. Because
	 * hideShip only accepts empty cells, this keeps later ships from touching earlier ones.
	 */
	private void surroundShipsWithWater() {
		for (int x = 0; x < this.columns; x++) {
			for (int y = 0; y < this.rows; y++) {
				if (playfield[x][y].isShip()) {
					for (int dx = -1; dx < 2; dx++) {
						for (int dy = -1; dy < 2; dy++) {
							if (!(dx == 0 && dy == 0)) {
								if (x+dx >= 0 && x+dx < this.columns) {
									if (y+dy >= 0 && y+dy < this.rows) {
										if (playfield[x+dx][y+dy].isEmpty()) {
											playfield[x+dx][y+dy].setType(GameConstants.WATER);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Order: 1 waters lines whose clue is met, 2 waters around known parts, 3 marks cells that
	 * must be ship parts, and 5 shapes those marks. Then 1 and 2 run again to use the new parts,
	 * and 4 places ships whose possible positions are forced. The final recount refreshes
	 * leftShips.
	 */
	public void executeFillStrategies() {
		fillStrategy1();
		fillStrategy2();
		fillStrategy3();
		fillStrategy5();
		fillStrategy1();
		fillStrategy2();
		fillStrategy4();
		
		calculateLeftShips();
	}
	
	/**
	 * Picks a random orientation and start so the whole ship stays in bounds, and repeats until
	 * every covered cell is empty. The number of tries has no limit.
	 */
	public void hideShip(int length) {
		int x = 0;
		int y = 0;
		int dx = 0;
		int dy = 0;
		
		int horOrVer;
		int i = 0;
		
		boolean isValid = false;
		
		while (!isValid) {
			horOrVer = random.nextInt(2);
			
			if (horOrVer == 0) {
				x = random.nextInt(this.columns);
				// Example: rows 6 and length 4 give nextInt(3), so y is 0..2 and the last cell at
				// y+3 is at most 5.
				y = random.nextInt(this.rows + 1 - length);
				dx = 0;
				dy = 1;
			} else {
				y = random.nextInt(this.rows);
				x = random.nextInt(this.columns + 1 - length);
				dx = 1;
				dy = 0;
			}
			
			isValid = true;
			
			for (i = 0; i < length; i++) {
				if (isValid && playfield[x+i*dx][y+i*dy].isEmpty()) {
					isValid = true;
				} else {
					isValid = false;
				}
			}
		}
		
		if (isValid) {
			placeShip(x, y, length, dx, dy);
			surroundShipsWithWater();
		}
	}
	
	/**
	 * Walks from a LEFT head rightward or an UP head downward over CENTER cells. The length is i+1
	 * when the run ends in the matching RIGHT or DOWN; otherwise the result is -1. Example: LEFT,
	 * CENTER, CENTER, RIGHT stops at i=3, giving 4. Any other start type also gives -1.
	 */
	private int shipLength(int x, int y) {
		int curType = playfield[x][y].getType();
		
		int dx = 0;
		int dy = 0;
		
		if (curType == GameConstants.LEFT) {
			dx = 1;
		} else if (playfield[x][y].getType() == GameConstants.UP) {
			dy = 1;
		}
		
		if (dx == 0 && dy == 0) {
			return -1;
		}
		
		int length = -1;
		int i = 1;
		
		while (getType(x+i*dx, y+i*dy) == GameConstants.CENTER) {
			i++;
		}
		
		if ((getType(x+i*dx, y+i*dy) == GameConstants.RIGHT && dx == 1) || 
				(getType(x+i*dx, y+i*dy) == GameConstants.DOWN && dy == 1)) {
			length = i + 1;
		}
		
		return length;
	}
	
	/**
	 * For an end cell, waters every neighbour except the one the ship continues into, then walks
	 * the middle cells and waters their sides. If the cell after the first non-middle cell is
	 * water or the edge, that first non-middle cell becomes the closing end. Trace: UP at (2,0),
	 * CENTER at (2,1), (2,3) water gives i=2 then 3, so (2,2) becomes DOWN.
	 */
	private void completeShip(int x, int y) {
		if (x >= 0 && x < this.columns) {
			if (y >= 0 && y < this.rows) {
				int dx = 0;
				int dy = 0;
				
				int curType;
				int desiredType = GameConstants.EMPTY;
				
				int xtemp;
				int ytemp;

				int i;
				
				if (playfield[x][y].getType() == GameConstants.UP) {
					// fillSurrounds flags run nw, n, ne, w, e, sw, s, se; the single false is the
					// direction the ship extends (s for UP, n for DOWN, e for LEFT, w for RIGHT).
					fillSurrounds(x, y, true, true, true, true, true, true, false, true);
					desiredType = GameConstants.DOWN;
					dy = 1;
				}
				if (playfield[x][y].getType() == GameConstants.DOWN) {
					fillSurrounds(x, y, true, false, true, true, true, true, true, true);
					desiredType = GameConstants.UP;
					dy = -1;
				}
				if (playfield[x][y].getType() == GameConstants.LEFT) {
					fillSurrounds(x, y, true, true, true, true, false, true, true, true);
					desiredType = GameConstants.RIGHT;
					dx = 1;
				}
				if (playfield[x][y].getType() == GameConstants.RIGHT) {
					fillSurrounds(x, y, true, true, true, false, true, true, true, true);
					desiredType = GameConstants.LEFT;
					dx = -1;
				}

				i = 1;
				while (getType(x+i*dx, y+i*dy) == GameConstants.CENTER) {
					if (desiredType == GameConstants.DOWN || desiredType == GameConstants.UP) {
						// Middle cells keep both cells along the ship's axis open and water the
						// other six neighbours.
						fillSurrounds(x+i*dx, y+i*dy, true, false, true, true, true, true, false, true);
					} else if (desiredType == GameConstants.RIGHT || desiredType == GameConstants.LEFT) {
						fillSurrounds(x+i*dx, y+i*dy, true, true, true, false, false, true, true, true);
					}
					i++;
				}
				
				i++;
				xtemp = x+i*dx;
				ytemp = y+i*dy;
				
				// the cell after the ship decides whether the first non-middle cell closes it
				curType = getType(xtemp, ytemp);
				if (curType == GameConstants.WATER || curType == -1) {
					fillField(x+(i-1)*dx, y+(i-1)*dy, desiredType);
				} else {
					if (getType(x+(i-1)*dx, y+(i-1)*dy) == GameConstants.EMPTY) {
						fillField(x+(i-1)*dx,y+(i-1)*dy, GameConstants.TENTATIVE);
					}
					if (desiredType == GameConstants.DOWN || desiredType == GameConstants.UP) {
						fillSurrounds(x+(i-1)*dx,y+(i-1)*dy, true, false, true, true, true, true, false, true);
					} else if (desiredType == GameConstants.RIGHT || desiredType == GameConstants.LEFT) {
						fillSurrounds(x+(i-1)*dx,y+(i-1)*dy, true, true, true, false, false, true, true, true);
					}
				}
			}
		}
	}
	
	/**
	 * Each true flag sets that neighbour to WATER through fillField, which skips off-board cells
	 * but overwrites whatever type is there. Callers must therefore pass false toward any cell
	 * that may hold the same ship.
	 */
	private void fillSurrounds(int x, int y, boolean nw, boolean n, boolean ne, boolean w, boolean e, boolean sw, boolean s, boolean se) {
		if (nw) {
			fillField(x-1, y-1, GameConstants.WATER);
		}
		if (n) {
			fillField(x, y-1, GameConstants.WATER);
		}
		if (ne) {
			fillField(x+1, y-1, GameConstants.WATER);
		}
		if (w) {
			fillField(x-1, y, GameConstants.WATER);
		}
		if (e) {
			fillField(x+1, y, GameConstants.WATER);
		}
		if (sw) {
			fillField(x-1, y+1, GameConstants.WATER);
		}
		if (s) {
			fillField(x, y+1, GameConstants.WATER);
		}
		if (se) {
			fillField(x+1, y+1, GameConstants.WATER);
		}
	}
	
	/**
	 * Reads the full fleet, not leftShips, so the result is the fleet's longest length regardless
	 * of what has been found. Size 3 gives 4.
	 */
	private int highestOpenShipLength() {
		int highestLength = 0;
		
		for (int i = 0; i < GameConstants.MAX_SHIPSIZE; i++) {
			if (this.ships[i] > 0) {
				highestLength = i+1;
			}
		}
		
		return highestLength;
	}
	
	/**
	 * Zeroes the active entries, then counts isShip cells into the temp arrays and isEmpty cells
	 * into the empty arrays. Water falls into neither.
	 */
	private void updateTempValues() {
		for (int x = 0; x < this.columns; x++) {
			this.tempColumnValues[x] = 0;
			this.emptyColumnValues[x] = 0;
		}
		
		for (int y = 0; y < this.rows; y++) {
			this.tempRowValues[y] = 0;
			this.emptyRowValues[y] = 0;
		}
		
		for (int x = 0; x < this.columns; x++) {
			for (int y = 0; y < this.rows; y++) {
				if (playfield[x][y].isShip()) {
					this.tempRowValues[y]++;
					this.tempColumnValues[x]++;
				} else if (playfield[x][y].isEmpty()){
					this.emptyRowValues[y]++;
					this.emptyColumnValues[x]++;
				}
			}
		}
	}
	
	/**
	 * The head, tail and middle cells must each be a matching end, an unknown-shape part or an
	 * empty cell in lines still short of ship parts. shipPartsNeeded counts the empty cells the
	 * ship would take. They must not exceed what the line along the ship still needs.
	 */
	private boolean shipCanFit(int x, int y, int length, int dx, int dy) {
		// beforeHead and afterButt are the cells just outside the ship. A TENTATIVE end qualifies
		// only if the cell beyond is not a ship, so the run cannot be longer.
		boolean valid = true;
		
		int beforeHead = getType(x-dx,y-dy);
		int hType = getType(x, y);
		int tType = getType(x + (length-1)*dx, y + (length-1)*dy);
		int afterButt = getType(x+length*dx, y+length*dy);
		
		int shipPartsNeeded = 0;
		
		if ((hType == GameConstants.UP && dy == 1) ||
			(hType == GameConstants.DOWN && dy == -1) ||
			(hType == GameConstants.LEFT && dx == 1) ||
			(hType == GameConstants.RIGHT && dx == -1) ||
			(hType == GameConstants.TENTATIVE && (!GameConstants.isShip(beforeHead))) ||
			(hType == GameConstants.EMPTY && (this.rowValues[y] - this.tempRowValues[y] > 0) && (this.columnValues[x] - this.tempColumnValues[x] > 0))
			) {
			valid = true;
		} else {
			valid = false;
		}
		
		if (hType == GameConstants.EMPTY) {
			shipPartsNeeded++;
		}
		
		if (!((tType == GameConstants.DOWN && dy == 1) ||
			(tType == GameConstants.UP && dy == -1) ||
			(tType == GameConstants.RIGHT && dx == 1) ||
			(tType == GameConstants.LEFT && dx == -1) ||
			(tType == GameConstants.TENTATIVE && (!GameConstants.isShip(afterButt))) ||
			(tType == GameConstants.EMPTY && (this.rowValues[y+(length-1)*dy] - this.tempRowValues[y+(length-1)*dy] > 0) && (this.columnValues[x+(length-1)*dx] - this.tempColumnValues[x+(length-1)*dx] > 0))
			)) {
			valid = false;
		}
		
		if (tType == GameConstants.EMPTY) {
			shipPartsNeeded++;
		}
		
		for (int i = 1; i < length-1; i++) {
			int type = getType(x+i*dx, y+i*dy);
			
			if (!(type == GameConstants.CENTER || type == GameConstants.TENTATIVE ||
					(type == GameConstants.EMPTY && (this.rowValues[y+i*dy] - this.tempRowValues[y+i*dy] > 0) && (this.columnValues[x+i*dx] - this.tempColumnValues[x+i*dx] > 0)))) {
				valid = false;
			}
			
			if (type == GameConstants.EMPTY) {
				shipPartsNeeded++;
			}
		}
		
		if (valid) {
			// A start that already heads a closed ship is rejected, because calculateLeftShips has
			// counted that ship. The empty cells needed must also not exceed the parts still
			// missing on the row (horizontal) or column (vertical). Example: row clue 3 with 1
			// part placed misses 2, so a horizontal ship needing 3 empties is rejected.
			if (shipLength(x, y) != -1) {
				valid = false;
			}
			
			if (dx != 0 && this.rowValues[y] - this.tempRowValues[y] < shipPartsNeeded) {
				valid = false;
			}
			if (dy != 0 && this.columnValues[x] - this.tempColumnValues[x] < shipPartsNeeded) {
				valid = false;
			}
		}

		return valid;
	}
	
	/**
	 * Writes without bounds or type checks, so callers must already know the ship fits. Example:
	 * length 3 at (1,2) with dx=1 gives LEFT at (1,2), CENTER at (2,2) and RIGHT at (3,2).
	 */
	private void placeShip(int x, int y, int length, int dx, int dy) {
		if (length == 1) {
			playfield[x][y].setType(GameConstants.SUB);
		} else {
			if (dx == 0) {
				playfield[x][y].setType(GameConstants.UP);
				playfield[x][y+dy*(length-1)].setType(GameConstants.DOWN);
			} else {
				playfield[x][y].setType(GameConstants.LEFT);
				playfield[x+dx*(length-1)][y].setType(GameConstants.RIGHT);
			}
			
			for (int j = 1; j < length-1; j++) {
				playfield[x+j*dx][y+j*dy].setType(GameConstants.CENTER);
			}
		}
	}
	
	/**
	 * Counts the start cell plus each following cell in the direction that GameConstants.isShip
	 * accepts. A zero direction gives -1.
	 */
	private int tentativeLength(int x, int y, int dx, int dy) {
		int length;
		
		if (dx==0 && dy==0) {
			length = -1;
		} else {
			length = 1;
			
			while (GameConstants.isShip(getType(x + length*dx, y + length*dy))) {
				length++;
			}
		}
		
		return length;
	}
	
	/**
	 * In a line whose ship count already equals its clue, every remaining empty cell must be
	 * water.
	 */
	private void fillStrategy1() {
		updateTempValues();
		
		for (int x = 0; x < this.columns; x++) {
			if (tempColumnValues[x] == columnValues[x]) {
				for (int y = 0; y < this.rows; y++) {
					if (playfield[x][y].isEmpty()) {
						playfield[x][y].setType(GameConstants.WATER);
					}
				}
			}
		}
		
		for (int y = 0; y < this.rows; y++) {
			if (tempRowValues[y] == rowValues[y]) {
				for (int x = 0; x < this.columns; x++) {
					if (playfield[x][y].isEmpty()) {
						playfield[x][y].setType(GameConstants.WATER);
					}
				}
			}
		}
	}
	
	/**
	 * SUB cells water all eight neighbours and end cells go through completeShip. For CENTER
	 * cells, water or the edge on one side fixes the axis, and the empty cells along the other
	 * axis become TENTATIVE.
	 */
	private void fillStrategy2() {
		int fieldType;
		
		for (int x = 0; x < this.columns; x++) {
			for (int y = 0; y < this.rows; y++) {
				if (playfield[x][y].isShip()) {
					fieldType = playfield[x][y].getType();
					
					if (fieldType == GameConstants.SUB) {
						fillSurrounds(x, y, true, true, true, true, true, true, true, true); 
					} else if (fieldType == GameConstants.UP || fieldType == GameConstants.LEFT ||
							fieldType == GameConstants.DOWN || fieldType == GameConstants.RIGHT) {
						completeShip(x, y);
					} else if (fieldType == GameConstants.CENTER) {
						// water beside a middle part tells the ship's direction
						if (getType(x-1, y) == -1 || getType(x-1, y) == GameConstants.WATER ||
								getType(x+1, y) == -1 || getType(x+1, y) == GameConstants.WATER) {
							if (getType(x, y-1) == GameConstants.EMPTY) {
								fillField(x, y-1, GameConstants.TENTATIVE);
							}
							if (getType(x, y+1) == GameConstants.EMPTY) {
								fillField(x, y+1, GameConstants.TENTATIVE);
							}
						} else if (getType(x, y-1) == -1 || getType(x, y-1) == GameConstants.WATER ||
								getType(x, y+1) == -1 || getType(x, y+1) == GameConstants.WATER) {
							if (getType(x-1, y) == GameConstants.EMPTY) {
								fillField(x-1, y, GameConstants.TENTATIVE);
							}
							if (getType(x+1, y) == GameConstants.EMPTY) {
								fillField(x+1, y, GameConstants.TENTATIVE);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * When a line's missing parts equal its empty cells, every empty cell must be a ship part.
	 * Example: row clue 4 with 2 parts and 2 empties marks both TENTATIVE.
	 */
	private void fillStrategy3() {
		updateTempValues();
		
		for (int x = 0; x < this.columns; x++) {
			if ((this.columnValues[x]-this.tempColumnValues[x] > 0) && (this.columnValues[x]-this.tempColumnValues[x] == this.emptyColumnValues[x])) {
				for (int y = 0; y < this.rows; y++) {
					if (playfield[x][y].isEmpty()) {
						playfield[x][y].setType(GameConstants.TENTATIVE);
					}
				}
			}
		}
		
		for (int y = 0; y < this.rows; y++) {
			if ((this.rowValues[y]-this.tempRowValues[y] > 0) && (this.rowValues[y]-this.tempRowValues[y] == this.emptyRowValues[y])) {
				for (int x = 0; x < this.columns; x++) {
					if (playfield[x][y].isEmpty()) {
						playfield[x][y].setType(GameConstants.TENTATIVE);
					}
				}
			}
		}
	}
	
	/**
	 * Handles lengths 5 down to 2; i indexes ships, so single-cell ships are skipped. Fitting
	 * positions are gathered vertically and then horizontally, and scanning stops once count
	 * passes leftShips[i], which already rules out a forced placement.
	 */
	private void fillStrategy4() {
		calculateLeftShips();
		
		int xList[] = new int[10];
		int yList[] = new int[10];
		int dxList[] = new int[10];
		int dyList[] = new int[10];
		int count = 0;

		updateTempValues();

		for (int i = 4; i > 0; i--) {
			// count is reset for each length, so a length with no ships left never places
			// anything.
			count = 0;
			if (this.leftShips[i] > 0) {
				for (int x = 0; x < this.columns && count <= this.leftShips[i]; x++) {
					if ((this.columnValues[x] - this.tempColumnValues[x]) > 0) {
						for (int y = 0; y < this.rows && count <= this.leftShips[i]; y++) {
							if (shipCanFit(x, y, i+1, 0, 1)) {
								xList[count] = x;
								yList[count] = y;
								dxList[count] = 0;
								dyList[count] = 1;
								count++;
							}
						}
					}
				}
				for (int y = 0; y < this.rows && count <= this.leftShips[i]; y++) {
					if ((this.rowValues[y] - this.tempRowValues[y]) > 0) {
						for (int x = 0; x < this.columns && count <= this.leftShips[i]; x++) {
							if (shipCanFit(x, y, i+1, 1, 0)) {
								xList[count] = x;
								yList[count] = y;
								dxList[count] = 1;
								dyList[count] = 0;
								count++;
							}
						}
					}
				}
			}
			
			// place only when the possible positions exactly match the ships left
			if (count == this.leftShips[i] && count != 0) {
				for (int j = 0; j < count; j++) {
					placeShip(xList[j], yList[j], i+1, dxList[j], dyList[j]);
				}
			}
		}
	}
	
	/**
	 * Gives each TENTATIVE cell a shape from its four sides, where water or the edge counts as
	 * closed. A fleet whose longest ship is 1, or a cell closed on all sides, gives SUB. Three
	 * closed sides plus a ship on the open side gives the matching end, and ship parts on both
	 * sides of one axis give CENTER.
	 */
	private void fillStrategy5() {
		int longestShipLength = 0;
		int length;

		boolean waterN;
		boolean waterS;
		boolean waterW;
		boolean waterE;
		
		boolean vertical;
		boolean horizontal;
		
		int dx, dy;
		
		for (int x = 0; x < this.columns; x++) {
			for (int y = 0; y < this.rows; y++) {
				if (playfield[x][y].getType() == GameConstants.TENTATIVE) {
					waterN = false;
					waterS = false;
					waterE = false;
					waterW = false;

					dx = 0; 
					dy = 0;
					
					if (getType(x, y-1) == GameConstants.WATER || getType(x, y-1) == -1) waterN = true;
					if (getType(x, y+1) == GameConstants.WATER || getType(x, y+1) == -1) waterS = true;
					if (getType(x-1, y) == GameConstants.WATER || getType(x-1, y) == -1) waterW = true;
					if (getType(x+1, y) == GameConstants.WATER || getType(x+1, y) == -1) waterE = true;
					
					longestShipLength = highestOpenShipLength();
					
					// head, butt or middle part from the neighbours, otherwise a sub
					if (longestShipLength != 1 && !(waterN && waterS && waterW && waterE)) {
						if (waterN && !waterS && waterW && waterE && GameConstants.isShip(getType(x, y+1))) {
								fillField(x, y, GameConstants.UP);
						} else 
						if (!waterN && waterS && waterW && waterE && GameConstants.isShip(getType(x, y-1))) {
								fillField(x, y, GameConstants.DOWN);
						} else 
						if (waterN && waterS && !waterW && waterE && GameConstants.isShip(getType(x-1, y))) {
								fillField(x, y, GameConstants.RIGHT);
						} else 
						if (waterN && waterS && waterW && !waterE && GameConstants.isShip(getType(x+1, y))) {
								fillField(x, y, GameConstants.LEFT);
						} else {
							if (GameConstants.isShip(getType(x-1, y)) && GameConstants.isShip(getType(x+1, y))) {
								fillField(x, y, GameConstants.CENTER);
							} else
							if (GameConstants.isShip(getType(x, y-1)) && GameConstants.isShip(getType(x, y+1))) {
								fillField(x, y, GameConstants.CENTER);
							}
						}
					} else {
						fillField(x, y, GameConstants.SUB);
					}
					
					// The cell starts a run when the cell before it is closed or empty and the
					// cell after it is a ship part; vertical is checked first.
					vertical = (waterN || getType(x, y-1) == GameConstants.EMPTY) && GameConstants.isShip(getType(x, y+1));
					horizontal = (waterW || getType(x-1, y) == GameConstants.EMPTY) && GameConstants.isShip(getType(x+1, y));
					
					// place the ship if it has the longest open length, otherwise surround it with water
					if (vertical || horizontal) {
						if (vertical) {
							dx = 0;
							dy = 1;
						} else if (horizontal) {
							dx = 1;
							dy = 0;
						}
						
						length = tentativeLength(x, y, dx, dy);
						// A run as long as the fleet's longest ship is written whole, for example
						// UP, CENTER, CENTER, DOWN for length 4 on size 3. Otherwise each run cell
						// gets its sides watered and keeps both cells along its axis open.
						if (length == longestShipLength) {
							placeShip(x, y, length, dx, dy);
						} else {
							for (int i = 0; i < length; i++) {
								if (vertical) {
									fillSurrounds(x, y+i, true, false, true, true, true, true, false, true);
								}
								else if (horizontal) {
									fillSurrounds(x+i, y, true, true, true, false, false, true, true, true);
								}
							}
						}
					}
				}
			}
		}
	}
}
