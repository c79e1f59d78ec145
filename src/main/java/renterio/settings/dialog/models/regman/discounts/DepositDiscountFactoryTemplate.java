/*
 * Holds an editable count copied from a DepositDiscountFactory and writes it back in manifest only
 * when DiscountFactoryModel reports the count as changed; toString describes the discount by that
 * count.
 */
package renterio.settings.dialog.models.regman.discounts;

import modules.regman.impl.economy.DepositDiscountFactory;

import renterio.settings.dialog.models.SuperModel;

public class DepositDiscountFactoryTemplate extends DiscountFactoryModel.DiscountFactoryTemplate<DepositDiscountFactoryTemplate, DepositDiscountFactory> {

    public int count;

    public DepositDiscountFactoryTemplate(SuperModel supermodel, DepositDiscountFactory df) {
        super(df);
        count=df.getCount();
    }

    /**
     * Used for a new discount, where count stays at the int default of 0 until it is edited.
     */
    public DepositDiscountFactoryTemplate() {
        super(DepositDiscountFactory.class);
    }

    @Override
    public void manifest(DiscountFactoryModel model, DepositDiscountFactoryTemplate original) {
        if(model.isChanged(this,"count"))
            factory.setCount(count);
    }

    @Override
    public String toString() {
        return DepositDiscountFactory.describe(count);
    }

}
