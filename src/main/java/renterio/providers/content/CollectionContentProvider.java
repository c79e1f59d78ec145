package renterio.providers.content;

/**
 * Content provider for a Collection input (arrays work too). Subclasses may override
 * getElements and call super to add extra elements.
 */
public class CollectionContentProvider extends org.eclipse.jface.viewers.ArrayContentProvider {
}
