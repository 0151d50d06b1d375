package com.prilelix.bstory;

/**
 * contains a list of moves for the game
 * 
 */
public class MoveList {
	/**
	 * The count is written as three digits in toString, so the list can hold at most 999 moves;
	 * 980 stays below that.
	 */
	final private int MAX_ELEMENTS = 980;
	Move[] elements;
	private int numberOfElements = 0;

	/**
	 * initializes the array with new moves
	 */
	public MoveList() {
		// Every slot gets a Move up front. Moves are later changed in place through set and clear,
		// so no slot is null.
		elements = new Move[MAX_ELEMENTS];
		for (int i = 0; i < MAX_ELEMENTS; i++) {
			elements[i] = new Move();
		}
	}

	/**
	 * builds a string from this move-list
	 */
	@Override
	public String toString() {
		// The count is zero-padded to three digits, then each move is appended. fromString expects
		// 8 characters per move, so 2 moves give 3 + 16 = 19 characters.
		String sOut = String.valueOf(numberOfElements);
		while (sOut.length() < 3) {
			sOut = "0" + sOut;
		}

		for (int i = 0; i < numberOfElements; i++) {
			sOut += elements[i].toString();
		}
		return sOut;

	}

	/**
	 * fills the class' variables with data

	 * @param data String representation of game status

	 * @return true: entire game status could be parsed

	 */
	public boolean fromString(String data) {
		boolean ok = true;
		clearList();
		try {
			numberOfElements = Integer.parseInt(data.substring(0, 3));
		} catch (Exception e) {
			ok = false;
		}
		// The length must match the count exactly, or the whole string is rejected.
		if (data.length() != (numberOfElements * 8 + 3)) {
			ok = false;
		}
		if (ok) {
			for (int i = 0; (i < numberOfElements) && (ok); i++) {
				if (ok && elements[i].fromString(data.substring(3 + 8 * i,
						3 + 8 * (i + 1)))) {
					ok = true;
				} else {
					ok = false;
				}
			}
		}
		// Any failure leaves the list empty, never half-filled.
		if (!ok) {
			clearList();
		}
		return ok;
	}

	/**
	 * clears the move-list
	 */
	public void clearList() {
		numberOfElements = 0;
		for (int i = 1; i < MAX_ELEMENTS; i++) {
			elements[i].clear();
		}
	}

	/**
	 * adds a move to the list
	 * 
	 * @param x
	 * @param y
	 * @param newType the NEW type of the field
	 * @param moveNumber
	 */
	public void addMove(int x, int y, int newType, int moveNumber) {
		// When the list is full, the oldest move is dropped. Values are copied down one slot, the
		// new move takes the last slot, and the count stays at MAX_ELEMENTS.
		if (numberOfElements >= MAX_ELEMENTS) {
			for (int i = 0; i < ( numberOfElements-1); i++) {
				elements[i].set(elements[i + 1].coordinates.getX(),
						elements[i + 1].coordinates.getY(),
						elements[i + 1].value,
						elements[i + 1].moveNumber);
			}
			elements[(numberOfElements - 1)].set(x, y, newType, moveNumber);
		} else {
			elements[numberOfElements].set(x, y, newType, moveNumber);
			numberOfElements++;
		}
	}

	/**
	 * @return moveNumber of the last move (-1 if empty)
	 */
	public int getLastMoveNumber() {
		if (numberOfElements == 0) {
			return -1;
		} else {
			return elements[numberOfElements -1].moveNumber;
		}
	}
		
	/**
	 * @return latest move from the list
	 */
	public Move popMove() {
		// The returned Move is still held in the array, so the next addMove overwrites its values.
		if (numberOfElements > 0) {
			numberOfElements--;
			return elements[numberOfElements];
		} else {
			return null;
		}

	}

	/**
	 * removes the element at position index
	 * 
	 * @param index
	 */
	public void removeElementAt(int index) {
		// index must be below numberOfElements on a non-empty list.
		for (int i = index; i < numberOfElements - 1; i++) {
			// move the removed object towards the end so it can be reused
			Move removed = elements[i];
			elements[i] = elements[i + 1];
			elements[i + 1] = removed;
		}
		elements[numberOfElements - 1].clear();
		numberOfElements--;
	}

	/**
	 * @return the numberOfElements
	 */
	public int getNumberOfElements() {
		return numberOfElements;
	}

}
