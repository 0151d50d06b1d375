/*
 * A fixed-capacity list of up to 14*14 = 196 Coordinates, all allocated in the constructor and
 * then reused. addCoordinates writes into the next free slot, and removeElementAt shifts later
 * entries left. shuffleList randomises the order by copying values between slots.
 */
package com.prilelix.bstory;

import java.util.Random;

//Bimaru Level Solver
//List - helper class for Level Solver
public class List {

    /**
     * Only the first numberOfElements slots hold entries.
     */
    Coordinates[] elements;     // List with coordinates
    private final int MAX_ELEMENTS=14*14;
    private final Random random;
    private int numberOfElements;


    public List()
    {
        super();
        numberOfElements=0;
        random = new Random();
        elements = new Coordinates[MAX_ELEMENTS];
        for (int i=0;i<MAX_ELEMENTS;i++) elements[i] = new Coordinates();
    }

    public void clearList()
    {
        numberOfElements=0;
        for (int i=1;i<MAX_ELEMENTS;i++) elements[i].clear();
    }

    public void addCoordinates(int x, int y)
    {
        // There is no capacity check; adding a 197th element throws
        // ArrayIndexOutOfBoundsException.
        elements[numberOfElements].set(x, y);
        numberOfElements++;
    }

    public void removeElementAt(int index)
    {
        Coordinates removed = elements[index];
        for  (int pos=index;pos<numberOfElements-1;pos++)
        {
            elements[pos]=elements[pos+1];
        }
        // The removed object moves to the freed last slot, so every slot still holds a distinct
        // Coordinates object.
        elements[numberOfElements-1]=removed;       // reuse the removed object as the freed last slot
        removed.clear();
        numberOfElements--;
    }

    public int getNumberOfElements(){ return numberOfElements; }

    public void shuffleList() {
        int pos1,pos2,shuffleTimes;
        if (numberOfElements<2) return;   // nothing to swap
        Coordinates temp = new Coordinates();
        shuffleTimes=numberOfElements*5;

        for (int i=0;i<shuffleTimes;i++)
        {
            // Does numberOfElements*5 random swaps of two different positions; the early return
            // keeps the inner loop from spinning forever when there is one element.
            pos1=Math.abs(random.nextInt() % numberOfElements);
            pos2=pos1;
            while (pos2==pos1) pos2=Math.abs(random.nextInt() % numberOfElements);
            temp.set(elements[pos1].getX(),elements[pos1].getY());
            elements[pos1].set(elements[pos2].getX(),elements[pos2].getY());
            elements[pos2].set(temp.getX(),temp.getY());
        }
    }
}
