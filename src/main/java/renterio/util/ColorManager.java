/*
 * Gives each added object a distinct sequence of indexes into COLORS and returns them as SWT
 * colors. next advances the sequences like a counter whose digits run over the 13 COLORS entries.
 * It skips any sequence with equal neighbouring digits and adds a digit once every digit is at its
 * maximum. map holds the assignments and lastColors is the shared cursor, which clear resets, as
 * does removing the last object.
 */
package renterio.util;

import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

public class ColorManager<S> {
    
    private HashMap<S, Integer[]> map = new HashMap<S, Integer[]>();
    
    public static final int[] COLORS = new int[] {SWT.COLOR_RED,
                                                  SWT.COLOR_BLUE,
                                                  SWT.COLOR_GREEN,
                                                  SWT.COLOR_YELLOW,
                                                  SWT.COLOR_CYAN,
                                                  SWT.COLOR_MAGENTA,
                                                  
                                                  SWT.COLOR_WHITE,
                                                  SWT.COLOR_DARK_RED,
                                                  SWT.COLOR_GRAY,
                                                  SWT.COLOR_BLACK,
                                                  SWT.COLOR_DARK_BLUE,
                                                  SWT.COLOR_DARK_GREEN,
                                                  SWT.COLOR_DARK_YELLOW};
    /**
     * Pairs index for index with COLORS; getInverseTagColor reads the entry matching an object's
     * first color index.
     */
    public static final int[] ICOLORS = new int[] {SWT.COLOR_WHITE,
                                                  SWT.COLOR_WHITE,
                                                  SWT.COLOR_BLACK,
                                                  SWT.COLOR_BLACK,
                                                  SWT.COLOR_BLACK,
                                                  SWT.COLOR_BLACK,
                                                  
                                                  SWT.COLOR_BLACK,
                                                  SWT.COLOR_WHITE,
                                                  SWT.COLOR_BLACK,
                                                  SWT.COLOR_WHITE,
                                                  SWT.COLOR_WHITE,
                                                  SWT.COLOR_WHITE,
                                                  SWT.COLOR_WHITE};
    
    
    Integer[] lastColors;
    
    public ColorManager() {
    }
    
    /**
     * The first object gets [0]. Each later add advances the cursor, even for an object already
     * present, whose old sequence is then replaced.
     */
    public void add(S object) {
        if (lastColors == null) {
            lastColors= new Integer[] {0};
        } else {
            lastColors = next();
        }
        map.put(object, lastColors);
    }
    
    public boolean hasColor(S object) {
        return map.containsKey(object);
    }
    
    /**
     * The object must have been added, otherwise map.get yields null and cs.length throws.
     */
    public Color[] getColors(S object) {
        Integer[] cs = map.get(object);
        Color[] colors = new Color[cs.length];
        for (int i=0; i<colors.length; i++)
            colors[i] = GUI.SWTColor(COLORS[cs[i]]);
        return colors;
    }

    /**
     * Example: [12] cannot advance, so the loop falls through and returns [0, 1]; [0, 12] advances
     * its first digit and resets the rest, giving [1, 0].
     */
    private Integer[] next() {
        Integer[] nextColors = null;
        for (int i=lastColors.length-1; i >= 0; i--) {
            if (lastColors[i] < COLORS.length -1) {
                // increment
                // reset below size to 0
                // copy above
                nextColors = new Integer[lastColors.length];
                for (int j=0; j<nextColors.length; j++) {
                    if (j < i) {
                        nextColors[j] = lastColors[j];
                    } else if (j == i) {
                        nextColors[j] = lastColors[j] + 1;
                    } else {
                        // Digits to the right of the increment restart at 0, 1, 2 so that they
                        // differ from each other.
                        nextColors[j] = j-i-1;
                    }
                }
                
                // check for neighbour color collisions
                // consider rollovers like 0 2 2, if you jump color in the middle then both 2s are consecutive
                lastColors = nextColors;
                for (int j=0; j<nextColors.length-1; j++)
                    if (nextColors[j] == nextColors[j+1])
                            return next();
                return nextColors;
            }
        }
        nextColors = new Integer[lastColors.length+1];
        for (int i=0; i<nextColors.length; i++) {
            // The modulo keeps indexes in range once the length exceeds 13.
            nextColors[i] = i % COLORS.length;
        }
        lastColors = nextColors;
        return nextColors;
    }
    
    public void clear() {
        lastColors = null;
        map.clear();
    }
    
    public void remove(S object) {
        map.remove(object);
        // Releasing the last object restarts assignment from [0]; earlier removals leave the
        // cursor where it is.
        if (map.isEmpty())
            clear();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }
    
    public Color getInverseTagColor(Object e) {
        Integer[] cs = map.get(e);
        return GUI.SWTColor(ICOLORS[cs[0]]);
    }

    /**
     * True when the runtime class of any key is clazz or a subclass of it.
     */
    public boolean hasColor(Class<? extends S> clazz) {
        Iterator iterator= map.keySet().iterator();
        while (iterator.hasNext()) {
            S e = (S)iterator.next();
            if (clazz.isAssignableFrom(e.getClass()))
                return true;
        }
        return false;
    }

}
