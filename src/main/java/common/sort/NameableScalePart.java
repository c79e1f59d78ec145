/*
 * Scale part whose value is a Weight of the object's name rendered in each given format, in order.
 */
package common.sort;

public class NameableScalePart implements ScalePart<Object> {

   private String[] formats;

   public NameableScalePart(String... formats) {
      this.formats = formats;
   }

   public Comparable getComparable(Object o) {
      return WeightUtil.nameable(o, formats);
   }

}
