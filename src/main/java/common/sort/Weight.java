/*
 * Combines several Comparables into one sort key, compared position by position like words in a
 * dictionary; positions can be inverted one by one, and two shared sentinel instances sort before
 * or after every other weight. CompositeScale, InvertedScalePart and WeightUtil build weights, and
 * the comparators in WeightUtil call compareTo.
 */
package common.sort;

import common.Util;

/**
* Class that makes Comparable of Comparables.
* 
*
*/
public class Weight implements Comparable<Weight> {

   /**
    * Sentinels are recognised only by identity in compareTo; their own inner list is empty.
    */
   public static final Weight FIRST = new Weight();
   public static final Weight LAST = new Weight();

   private Comparable[] innerWeights;
   /**
    * One flag per inner weight; a set flag negates the result of that position only.
    */
   private boolean[] inverted;

   public Weight(Comparable... innerWeights) {
      this.innerWeights = innerWeights;
      this.inverted = new boolean[innerWeights.length];
   }

   public Weight invert(int i, int... more) {
      inverted[i] = true;

      for (int j = 0; j < more.length; j++) {
         inverted[more[j]] = true;
      }

      return this;
   }

   public Weight invert() {
      for (int i = 0; i < inverted.length; i++) {
         inverted[i] = true;
      }

      return this;
   }

   @SuppressWarnings("unchecked")
   public int compareTo(Weight other) {

      // Sentinel checks come first, so FIRST wins over LAST: FIRST compared with LAST returns -1.
      if (this == Weight.FIRST && other == Weight.FIRST) {
         return 0;
      } else if (this == Weight.FIRST) {
         return -1;
      } else if (other == Weight.FIRST) {
         return 1;
      }

      if (this == Weight.LAST && other == Weight.LAST) {
         return 0;
      } else if (this == Weight.LAST) {
         return 1;
      } else if (other == Weight.LAST) {
         return -1;
      }

      for (int i = 0; i < Math.min(innerWeights.length, other.innerWeights.length); i++) {
         // A null inner value sorts after any non-null one, and inversion does not affect this.
         if (innerWeights[i] == null && other.innerWeights[i] == null) {
            continue;
         } else if (innerWeights[i] == null) {
            return 1;
         } else if (other.innerWeights[i] == null) {
            return -1;
         }

         try {
            int result = innerWeights[i].compareTo(other.innerWeights[i]);

            if (result == 0) {
               continue;
            }

            return (inverted[i] ? -1 : 1) * result;
         } catch (ClassCastException e) {
            // Inner values of unrelated types are ordered by class name instead, ignoring the
            // inverted flag.
            return innerWeights[i].getClass().getName().compareTo(other.innerWeights[i].getClass().getName());
         }
      }

      // All shared positions are equal, so the shorter weight sorts first: (1, "a") against (1,
      // "a", "b") gives 2 - 3 = -1.
      return innerWeights.length - other.innerWeights.length;
   }

   public boolean equals(Object object) {
      return ((Weight) object).innerWeights.length == innerWeights.length && compareTo((Weight) object) == 0;
   }

   @SuppressWarnings("unused")
   public String toString() {
      return Util.join(innerWeights, ", ");
   }
}
