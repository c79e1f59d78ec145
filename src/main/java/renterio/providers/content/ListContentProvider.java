package renterio.providers.content;

/**
 * Content provider for a List input; T is the element type the caller expects.
 */
public class ListContentProvider<T> extends org.eclipse.jface.viewers.ArrayContentProvider {
}
