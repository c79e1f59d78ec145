package common.sort;

/**
* Interface for parts of a scale. A scale part is responsible for only one aspect of a composite weight.
* 
*
* @param <T>
*/
public interface ScalePart<T> {

   /**
    * A null result sorts after any non-null one inside Weight.
    */
   @SuppressWarnings("unchecked")
   Comparable getComparable(T object);

}
