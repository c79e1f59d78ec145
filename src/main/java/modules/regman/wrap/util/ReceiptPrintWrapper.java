/*
 * Converts a FormattedReceipt tree into a TreeNode rooted at "Receipt" for printing. Each child of
 * the root is walked recursively. Nodes whose pivot class is Money.MoneyType become "Leaf" nodes
 * carrying price, count, discount, sum, payers and the paid amount. Every other node becomes a
 * "Group" with name, type, amount and paid totals, and holds its own children.
 */
package modules.regman.wrap.util;

import common.name.Nameable;
import common.tree.TreeNode;

import modules.common.iface.Entity;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.economy.Money;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.ReceiptUtil;
import modules.regman.impl.forms.team.LodgingSubFormImpl;
import modules.regman.impl.forms.team.ShoppingSubFormImpl;
import modules.regman.impl.forms.team.TeamSubFormImpl;

public class ReceiptPrintWrapper {

    private FormattedReceipt receipt;

    public ReceiptPrintWrapper(FormattedReceipt receipt) {
        this.receipt = receipt;
    }

    public TreeNode getData() {
        TreeNode node = new TreeNode("Receipt");

        // The root receipt adds no attributes of its own; only its children appear in the output.
        for (FormattedReceipt child : receipt.getChildren()) {
            createFormattedReceipt(child, node);
        }
        return node;
    }

    private static void createFormattedReceipt(FormattedReceipt fr, TreeNode parent) {

        // A MoneyType pivot marks the level that holds the money and discount entries, so the
        // recursion stops there and a leaf is built.
        if (fr.getPivotClass().equals(Money.MoneyType.class)) {
            TreeNode leaf = parent.addChild("Leaf");
            createReceiptLeaf(fr, leaf);
        } else {
            TreeNode group = parent.addChild("Group");
            group.setAttribute("name", getPivotName(fr.getPivotObject()));
            group.setAttribute("type", getPivotType(fr.getPivotObject()));
            group.setAttribute("amount", fr.getReceipt().amount());
            group.setAttribute("payed", fr.getReceipt().payed());

            for (FormattedReceipt x : fr.getChildren()) {
                createFormattedReceipt(x, group);
            }
        }
    }

    private static void createReceiptLeaf(FormattedReceipt fr, TreeNode parent) {
        // Entities are named through Nameable, and the LodgingAlternative class object itself
        // prints as "Deposition"; only other pivots also get a type.
        if (fr.getPivotObject() instanceof Entity) {
            parent.setAttribute("name", new Nameable((Entity) fr.getPivotObject()).getName().get("name"));
        } else if (fr.getPivotObject() == LodgingAlternative.class) {
            parent.setAttribute("name", "Deposition");
        } else {
            parent.setAttribute("name", getPivotName(fr.getPivotObject()));
            parent.setAttribute("type", getPivotType(fr.getPivotObject()));
        }

        FormattedReceipt money = fr.getChildren(Money.MoneyType.Money);
        FormattedReceipt discounts = fr.getChildren(Money.MoneyType.Discount);

        // The unit price is the money amount divided by its count, so an amount of 300 with a
        // count of 3 gives 100.0. Without a Money child, price and discount are 0.0 and count is
        // 0.
        parent.setAttribute("price", "" + (money != null ? money.getReceipt().amount()/money.getReceipt().count() : 0.0));
        parent.setAttribute("count", "" + (money != null ? money.getReceipt().count() : 0));
        parent.setAttribute("discount", "" + (discounts != null ? discounts.getReceipt().amount() : 0.0));
        parent.setAttribute("sum", fr.getReceipt().amount());

        // Paid stays 0.0 unless the Money child has at least one payment. In that case one Payer
        // node is added for each payment, and the paid total is taken from that child.
        double payments = 0.0;
        if (money != null) {
            if (!money.getReceipt().getPayments().isEmpty()) {
                for (Payment p : money.getReceipt().getPayments()) {
                    TreeNode payer = parent.addChild("Payer");
                    payer.setAttribute("name", p.getPayerName());
                }

                payments = (money.getReceipt().payed());
            }
        }

        parent.setAttribute("payed", "" + payments);
    }

    private static String getPivotName(Object pivot) {
        return ReceiptUtil.getDescription(pivot);
    }

    /**
     * Instances of the three sub-form types map to fixed class names; any other pivot is described
     * by its toString().
     */
    private static String getPivotType(Object pivot) {
        if (pivot instanceof TeamSubFormImpl) {
            return "TeamSubFormImpl";
        } else if (pivot instanceof LodgingSubFormImpl) {
            return "LodgingSubFormImpl";
        } else if (pivot instanceof ShoppingSubFormImpl) {
            return "ShoppingSubFormImpl";
        }
        return pivot.toString();
    }

}
