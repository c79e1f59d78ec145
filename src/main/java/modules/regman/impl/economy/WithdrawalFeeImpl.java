/*
 * Represents a withdrawal fee as a money entry, inheriting all loading and behaviour from
 * MoneyImpl.
 */
package modules.regman.impl.economy;

import db.DataSet;

import modules.common.EntityTable;

@EntityTable("regman.moneys")
public class WithdrawalFeeImpl extends MoneyImpl {
	private static final long serialVersionUID = 8179552429693800L;
	
	/**
	 * Passes the dataset row to MoneyImpl, which does all the field reading.
	 */
	public WithdrawalFeeImpl(DataSet rs) {
		super(rs);
	}
}
