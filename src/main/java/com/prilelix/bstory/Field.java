/*
 * Represents one puzzle cell: a type code from 0 to 8 (see the list below), a preset flag for
 * cells fixed by the puzzle, a highlight flag, and needsRepaint, which every change sets to true.
 * Its text form is two characters: the type digit, then "p" or a space.
 */
package com.prilelix.bstory;

public class Field {
	/*
	 * 0	empty
	 * 1	water
	 * 2	tentative ship
	 * 
	 * 3	left end
	 * 4	upper end
	 * 5	right end
	 * 6	lower end
	 * 7	center
	 * 8	single ship
	 * 
	 */
	private int type;
	private boolean isHighlighted;
	public boolean needsRepaint;
	private boolean preset;
	
	public String toString(){
		String fieldString = "";
		
		// A preset water cell gives "1p" and a plain empty cell gives "0 ".
		fieldString += String.valueOf(type);
		
		if (preset){
			fieldString += "p";
		}
		else {
			fieldString += " ";
		}
		
		return fieldString;
	}
	
	public boolean fromString(String fieldString){
		boolean success = false;
		
		reset();
		
		try {
			// The type goes through setType, so an out-of-range digit such as 9 leaves the reset
			// EMPTY. Input under two characters throws at the second substring and is caught,
			// which ends in a full reset and a false return.
			this.setType(Integer.parseInt(fieldString.substring(0,1)));
			if (fieldString.substring(1,2).equals("p")){
				this.preset = true;
			}
			
			success = true;
		}
		catch (Exception e){}
		
		if (!success){
			reset();
		}
		
		this.needsRepaint = true;
		return success;
	}
	
	public Field() {
		reset();
	}
	
	public void reset(){
		type = GameConstants.EMPTY;
		isHighlighted = false;
		needsRepaint = true;
		preset = false;
	}
	
	public void copyFrom(Field f){
		type = f.type;
		isHighlighted = f.isHighlighted;
		needsRepaint = f.needsRepaint;
		preset = f.preset;
	}
	
	public boolean isShip(){
		return GameConstants.isShip(type);
	}
	
	public boolean isEmpty(){
		// A preset cell whose type is EMPTY still counts as filled.
		return (type == GameConstants.EMPTY && !preset);
	}
	
	public boolean isHighlighted(){
		return isHighlighted;
	}
	
	public void highlight(){
		isHighlighted = true;
		needsRepaint = true;
	}
	
	public void downlight(){
		isHighlighted = false;
		needsRepaint = true;
	}
	
	public void preset(int t){
		setType(t);
		preset = true;
	}
	
	public void preset(){
		preset = true;
	}
	
	public boolean isPreSet(){
		return preset;
	}
	
	public void setType(int t){
		if (t >= GameConstants.MIN_TYPE && t <= GameConstants.MAX_TYPE){
			type = t;
			needsRepaint = true;
		}
	}
	
	public int getType(){
		return type;
	}
}
