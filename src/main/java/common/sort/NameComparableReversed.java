/*
 * Sorts entities by their formatted name in descending order; unlike NameComparable, the cached
 * name keeps its case, and compareTo negates the String comparison, so "b" sorts before "a".
 */
package common.sort;

import common.name.Nameable;

import modules.common.iface.Entity;

public class NameComparableReversed<T extends Entity> implements Comparable<NameComparableReversed<T>> {

   String format;
   T object;
   String result;

   public NameComparableReversed(T object, String format) {
      this.object = object;
      this.format = format;

      result = getName();
   }

   private String getName() {
      return new Nameable(object).getName().format(format);
   }

   public int compareTo(NameComparableReversed<T> object) {
      return result.compareTo(object.result) * -1;
   }
}
