package common.sort;

import java.util.ArrayList;
import java.util.List;

/**
* Implementation of the Scale pattern that weighs the objects by delegating to several other scales and combining the
* weights to a composite weight. The objects are weighed by consulting the internal scales in the order they were added.
*
* @param <T>
*/
public class CompositeScale<T> implements Scale<T> {

   private List<ScalePart<T>> scaleParts = new ArrayList<ScalePart<T>>();

   /**
    * Each part fills one slot of the weight in the order it was added, so earlier parts decide the
    * order and later ones only break ties.
    */
   public Weight weigh(T object) {
      Comparable[] c = new Comparable[scaleParts.size()];
      for (int i = 0; i < c.length; i++) {
         c[i] = scaleParts.get(i).getComparable(object);
      }

      return new Weight(c);
   }

   public void addScalePart(ScalePart<T> part) {
      scaleParts.add(part);
   }

}
