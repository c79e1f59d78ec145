/*
 * Wraps a scale part so its value sits in a fully inverted one-element Weight, which reverses that
 * part's sort order.
 */
package common.sort;

public class InvertedScalePart {

   public static <T> ScalePart<T> invert(final ScalePart<T> scalePart) {
      return new ScalePart<T>() {

         @SuppressWarnings("unchecked")
         public Comparable getComparable(T o) {
            return new Weight(scalePart.getComparable(o)).invert();
         }

      };
   }
}
