/*
 * Stores a grid position, with -1 meaning unset, and round-trips it through a four-character text
 * form.
 */
package com.prilelix.bstory;

public class Coordinates {
	private int x=-1;
	private int y=-1;
	
	public Coordinates() {
		// nothing to do
	}
	
	public String toString(){
		String xString = String.valueOf(x);
		String yString = String.valueOf(y);
		
		// set(3,12) gives "0312". A cleared position gives "-1-1", which fromString parses back.
		return 	(xString.length()<2 ? "0" + xString : xString) + (yString.length()<2 ? "0" + yString : yString);
	}

	public boolean fromString(String coordString){
		// Input under four characters clears the position and returns false. A parse error also
		// returns false but does not clear, so x keeps its new value if only y was bad.
		if (coordString.length() < 4){
			clear();
		}
		
		else try {
			this.x = Integer.parseInt(coordString.substring(0,2));
			this.y = Integer.parseInt(coordString.substring(2,4));
			return true;
		}
		catch (Exception e) {}
		
		return false;
	}
	
	public void set(int x_coord, int y_coord) {
		this.x = x_coord;
		this.y = y_coord;
	}
	
	public int getX() {
		return x;
	}
	
	public int getY() {
		return y;
	}
	
	public void clear() {
		this.x = -1;
		this.y = -1;
	}
}
