/*
 * Lists consecutive integers for a viewer from an input array holding begin and end, both
 * inclusive, as Integer values or as Strings when toString is set.
 */
package renterio.providers.content;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class NumberContentProvider implements IStructuredContentProvider {

	private boolean toString;
	public NumberContentProvider(boolean toString) {
		this.toString = toString;
	}
	public NumberContentProvider() {
		this(false);
	}
	
	@Override
	public Object[] getElements(Object input) {
		int begin = (Integer)((Object[])input)[0];
		int end = (Integer)((Object[])input)[1];
		// begin 3 and end 5 give 3 entries; end 2 gives a zero-length array, and any lower end
		// returns here.
		if ((end - begin + 1) < 0)
			return new Object[0];
		Object[] numbers = new Object[end - begin + 1];
		for (int i = 0; i < end - begin + 1; i++) {
			numbers[i] = toString ? ""+(i + begin) : i + begin;
		}
		return numbers;
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		
	}

	

}
