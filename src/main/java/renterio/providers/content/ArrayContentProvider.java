package renterio.providers.content;

/**
 * Content provider for an Object[] or a Collection input. JFace's ArrayContentProvider does the
 * work; null or any other input gives no elements.
 */
public class ArrayContentProvider extends org.eclipse.jface.viewers.ArrayContentProvider {
}
