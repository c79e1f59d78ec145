/*
 * Base for printable items that carry an item together with its cup, edition and subcup;
 * subclasses return the item's print data as a tree.
 */
package modules.print;

import common.tree.TreeNode;

import java.io.Serializable;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;

public abstract class PrintWrapper<T> implements Serializable {
	private static final long serialVersionUID = -8728082882748646843L;
	protected Cup cup;
	protected Edition edition;
	protected SubCup subcup;
	protected T item;

	public PrintWrapper(Object item, Cup cup, Edition edition, SubCup subcup) {
		this.cup = cup;
		this.edition = edition;
		this.subcup = subcup;
		this.item = (T) item;
	}

    /**
     * Two wrappers are equal when they have the same concrete class and equal items; the context
     * fields are ignored, and hashCode mixes the same two parts.
     */
    @SuppressWarnings ("rawtypes") @Override
	public boolean equals(Object object) {
		if (getClass().equals(object.getClass())) {
			PrintWrapper<?> other = (PrintWrapper<?>) object;
			return item.equals(other.item);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return item.hashCode() + getClass().hashCode() * 13;
	}

	public abstract TreeNode getPrintData();
}
