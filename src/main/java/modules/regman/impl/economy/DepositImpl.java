/*
 * Money entry for a deposit; canBeRemoved always returns false, so deposits cannot be removed like
 * other moneys.
 */
package modules.regman.impl.economy;

import db.DataSet;

import modules.common.EntityTable;

/**
 * Form deposit
 */
@EntityTable("regman.moneys")
public class DepositImpl extends MoneyImpl {

	private static final long serialVersionUID = 8179552429480693800L;

	public DepositImpl( DataSet rs) {
		super(rs);
	}

    @Override
    public boolean canBeRemoved() {
        return false;
    }
}
