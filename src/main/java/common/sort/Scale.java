/*
 * Maps an object to a Weight by which objects are then sorted.
 */
package common.sort;

public interface Scale<T> {
   Weight weigh(T object);
}
