/*
 * Hook that rewrites a computed label for its element before the label is shown.
 */
package renterio.providers.label;

public interface LabelDecorator {
	public String decorate(String original, Object element);
}
