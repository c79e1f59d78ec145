/*
 * Lets the user tick shop products in a dialog, then keeps teams that ordered at least one of
 * them. init opens the dialog and, once it closes, copies the dialog's product list into products.
 * The dialog's check listener rebuilds that list on every tick. acceptTeam scans the team's
 * shopping posts not marked "removed", counts only positive quantities, and stops at the first
 * product found in the selection. Before init runs, the selection is empty and no team is
 * accepted.
 */
package renterio.regman.manager.filters.standard;

import common.T;
import common.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import modules.regman.iface.shop.ShopProduct;
import modules.regman.wrap.team.ShoppingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import renterio.ColumnGrid;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.regman.manager.filters.InteractiveFilter;
import renterio.regman.manager.filters.PostWrapperTeamFilter;

public class ProductsFilter extends PostWrapperTeamFilter implements InteractiveFilter {
    /**
     * Choices offered in the dialog, kept as passed in.
     */
    private List<ShopProduct> allProducts;

    /**
     * Current selection; it starts empty, so acceptTeam returns false until init has copied a
     * choice into it.
     */
    private List<ShopProduct> products = new ArrayList<ShopProduct>();

    public ProductsFilter(List<ShopProduct> allProducts){
        this.allProducts = allProducts;
    }

    @Override
    public boolean acceptTeam(TeamSubPostWrapper tspw) {
        for(ShoppingSubPostWrapper tsspw : tspw.getShoppingPosts().without("removed")){
            // A post with quantity 0 or less is not an order, so a post for a chosen product at
            // quantity 0 is skipped.
            if(tsspw.getQuantity() > 0){
                ShopProduct p = tsspw.getVariant().getProduct();

                if(products.contains(p)){
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public String toString() {
        // The label lists the names of the selected products, using each product's 'name' field.
        return T.T("Lag som beställt X",
                Util.join(products, "<'name'>", ", ", T.T(" eller ")));
    }

    @Override
    public void init() {
        ProductsDialog dialog = new ProductsDialog(null);

        // JFace's open blocks until the dialog closes by default, so the selection read below is
        // final.
        dialog.open();

        this.products = dialog.products;
    }

    private class ProductsDialog extends TitleAreaDialog {
        /**
         * Rebuilt as a whole from the checked rows on every check change; it stays empty if
         * nothing is ever ticked.
         */
        public List<ShopProduct> products = new ArrayList<ShopProduct>();

        public ProductsDialog(Shell shell){
            // With no parent shell given, a new top-level Shell is created as the dialog's parent.
            super(shell != null ? shell : new Shell());
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_BEGINNING);

            ColumnGrid column = new ColumnGrid(parent, SWT.NONE);
            column.setLayoutData(data);

            final CheckboxTableViewer countText = column.createViewer(CheckboxTableViewer.class, SWT.BORDER, true);
            countText.setContentProvider(new ListContentProvider());
            countText.setLabelProvider(new NameableLabelProvider("<'name'>", countText));

            countText.addCheckStateListener(new ICheckStateListener() {
                @Override
                public void checkStateChanged(CheckStateChangedEvent event) {
                    // The list is replaced rather than edited, so it mirrors the checked rows
                    // after unticks as well as ticks.
                    products = Util.convertList(Arrays.asList(countText.getCheckedElements()));
                }
            });

            // Input is set after both providers are in place, so the rows are built with them.
            countText.setInput(allProducts);

            getShell().setText(T.T("Vilka produkter?"));
            setTitle(T.T("Välj vilka produkter"));
            setMessage(T.T("Vilka produkter ska filtreras fram?"));

            return null;
        }

        @Override
        protected void createButtonsForButtonBar(Composite parent) {
            // Only an OK button is offered; closing the dialog keeps whatever was ticked.
            createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        }
    }
}
