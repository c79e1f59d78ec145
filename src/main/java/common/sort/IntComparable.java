/*
 * Wraps an int so that it orders by plain numeric comparison, with no overflow from subtracting.
 */
package common.sort;

public class IntComparable implements Comparable<IntComparable> {

   int value;

   public IntComparable(int value) {
      this.value = value;
   }

   public int compareTo(IntComparable object) {
      return Integer.compare(value, object.value);
   }
}
