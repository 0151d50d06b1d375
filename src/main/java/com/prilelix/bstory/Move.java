package com.prilelix.bstory;

//Bimaru Level Solver
//Move - helper class to keep track of moves when transforming.
public class Move{
    public Coordinates  coordinates;    // coordinates/position of this move
    public int          value;          // value that is entered at given position
    public int          moveNumber;

    // c'tor
    public Move()
    {
        init();
    }

    /**
     * Layout is the coordinates' text, then the value, then moveNumber zero-padded to 3 digits;
     * value 2 and move 7 end in "2007".
     */
    public String toString()
    {
        String valueString,moveNumberString;
        valueString = String.valueOf(value);
        moveNumberString = String.valueOf(moveNumber);
        while (moveNumberString.length()<3) moveNumberString="0" + moveNumberString;
        return coordinates.toString() + valueString + moveNumberString;
    }

    /**
     * Reads 4 characters of coordinates, 1 digit of value and 3 digits of moveNumber. A round trip
     * therefore needs a 4-character coordinate text, value 0-9 and moveNumber 0-999.
     */
    public boolean fromString(String s){
        boolean result;

        // Strings shorter than 8 characters are rejected; characters after the 8th are ignored.
        if (s.length()<8) result=false;
        else result=coordinates.fromString(s.substring(0,4));
        if (result) try
        {
            value=Integer.parseInt(s.substring(4,5));
            moveNumber=Integer.parseInt(s.substring(5,8));
            result=true;
        } catch (Exception e)
        {
            result=false;
        }

        //finally if not success: clear all
        if (!result) clear();
        return result;
    }

    public void set(int x, int y, int newValue, int newMoveNumber)
    {
        coordinates.set(x, y);
        value=newValue;
        moveNumber=newMoveNumber;
    }
    public void init()
    {
        coordinates = new Coordinates();
        value = -1;
        moveNumber = -1;
    }
    /**
     * Unlike init(), this keeps moveNumber and reuses the existing Coordinates object.
     */
    public void clear(){
        coordinates.clear();
        value=-1;
    }
}
