/*
 * Merges several content providers into one and lets subclasses add fixed items before and after
 * their combined elements. getElements builds the flat list. The tree methods forward to the same
 * providers, casting each to ITreeContentProvider, so tree use needs every wrapped provider to
 * implement it. The extra items appear only at the top level, never among children.
 */
package renterio.providers.content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class ExtraItemProvider<T> implements IStructuredContentProvider, ITreeContentProvider {
	private IStructuredContentProvider[] prov;
	/**
	 * Example: single(p, x), where p returns [a, b], yields [x, a, b] from getElements.
	 */
	public static ExtraItemProvider single(IStructuredContentProvider provider, final Object object) {
		return new ExtraItemProvider(provider) {
			public Object[] getFirst() {
				return new Object[] {object};
			}
		};
	}
	public ExtraItemProvider(IStructuredContentProvider ... prov) {
		this.prov = prov;
	}
	/**
	 * The four hooks return nothing by default; subclasses override the plain ones for fixed items
	 * and the input variants for items that depend on the input.
	 */
	public Object[] getFirst() {return new Object[0];}
	public Object[] getLast() {return new Object[0];}
	public Object[] getFirst(Object input) {return new Object[0];}
	public Object[] getLast(Object input) {return new Object[0];}	
	@Override
	public Object[] getElements(Object arg0) {
		// The order is first items, then input-dependent first items, then each provider's
		// elements in constructor order, then the two last groups; duplicates are kept.
		List<Object> oList = new ArrayList<Object>();
		oList.addAll(Arrays.asList(getFirst()));
		oList.addAll(Arrays.asList(getFirst(arg0)));
		for (IStructuredContentProvider provider : prov) {
			oList.addAll(Arrays.asList(provider.getElements(arg0)));
		}
		oList.addAll(Arrays.asList(getLast()));
		oList.addAll(Arrays.asList(getLast(arg0)));
		return oList.toArray();
	}

	@Override
	public void dispose() {
		for (IStructuredContentProvider provider : prov) {
			provider.dispose();
		}
	}
	@Override
	public void inputChanged(Viewer arg0, Object arg1, Object arg2) {
		for (IStructuredContentProvider provider : prov) {
			provider.inputChanged(arg0, arg1, arg2);
		}		
	}
	@Override
	public Object[] getChildren(Object arg0) {
		List<Object> children = new ArrayList<>();
		for (IStructuredContentProvider provider : prov) {
			children.addAll(Arrays.asList(((ITreeContentProvider) provider).getChildren(arg0)));
		}	
		return children.toArray();
	}
	@Override
	public Object getParent(Object arg0) {
		// The first provider in constructor order that returns a non-null parent decides; null
		// means no provider gave one.
		for (IStructuredContentProvider provider : prov) {
			Object parent = ((ITreeContentProvider) provider).getParent(arg0);
			if (parent != null) {
				return parent;
			}
		}			
		return null;
	}
	@Override
	public boolean hasChildren(Object arg0) {
		for (IStructuredContentProvider provider : prov) {
			if (((ITreeContentProvider) provider).hasChildren(arg0)) {
				return true;
			}
		}
		return false;
	}
}
