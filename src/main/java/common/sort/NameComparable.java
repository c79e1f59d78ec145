/*
 * Sorts entities case-insensitively by their name rendered in a given format; the lowercased name
 * is computed once in the constructor, and compareTo only compares these cached strings.
 */
package common.sort;

import common.name.Nameable;

import modules.common.iface.Entity;

public class NameComparable<T extends Entity> implements Comparable<NameComparable<T>> {

   String format;
   T object;
   String result;

   public NameComparable(T object, String format) {
      this.object = object;
      this.format = format;

      result = getName().toLowerCase();
   }

   private String getName() {
      return new Nameable(object).getName().format(format);
   }

   public int compareTo(NameComparable<T> object) {
      return result.compareTo(object.result);
   }
}
