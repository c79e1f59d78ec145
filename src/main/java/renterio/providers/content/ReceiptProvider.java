/*
 * Treats every element, the input included, as a FormattedReceipt and shows its child rows as a
 * tree. When divide is false, nodes whose pivot class is Money.MoneyType show as leaves even when
 * they have children.
 */
package renterio.providers.content;

import modules.regman.iface.economy.Money;
import modules.regman.impl.economy.FormattedReceipt;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class ReceiptProvider implements ITreeContentProvider {
	/**
	 * This public field is read on each hasChildren call, so changing it affects later expansions.
	 */
	public boolean divide = false;
	
	public ReceiptProvider(boolean divide) {
		this.divide = divide;
	}
	
	public ReceiptProvider() {
		
	}
	
    @Override
    public Object[] getChildren(Object o) {
        return fr(o).getChildren().toArray();
    }

    @Override
    public Object getParent(Object o) {
        // The root reports no parent, which ends any upward walk.
        if (fr(o).isRoot())
            return null;
        else
            return fr(o).getParent();
    }

    @Override
    public boolean hasChildren(Object o) {
        return !fr(o).isLeaf() && (divide || !Money.MoneyType.class.equals(fr(o).getPivotClass()));
    }

    @Override
    public Object[] getElements(Object o) {
        return fr(o).getChildren().toArray();
    }

    @Override
    public void dispose() {
    }

    private FormattedReceipt fr(Object o) {
        return (FormattedReceipt) o;
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

    }
}
