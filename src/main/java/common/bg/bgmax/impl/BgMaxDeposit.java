package common.bg.bgmax.impl;

import common.bg.bgmax.BgRecord;
import common.bg.bgmax.BgSet;
import common.bg.bgmax.Transaction;

import java.util.Date;
import java.util.Vector;

/**
 * One deposit of a BgMax file: the opening record (05), its payments and the deposit record (15)
 * that closes it and gives the payment date of all of them.
 */
public class BgMaxDeposit implements BgSet {
	private final BgRecord opening;
	private BgRecord deposit;
	private Vector<Transaction> transactions = new Vector<Transaction>();

	public BgMaxDeposit(BgRecord opening) {
		this.opening = opening;
	}

	/**
	 * Closes the set with its deposit record and dates every payment with its payment day.
	 */
	public void setDeposit(BgRecord deposit, Date paymentDate) {
		this.deposit = deposit;
		for (Transaction t : transactions) {
			t.setTransactionDate(paymentDate);
		}
	}

	@Override
	public void setRecords(Vector<Transaction> transactions) {
		this.transactions = new Vector<Transaction>();
		for (Transaction t : transactions) {
			addTransaction(t);
		}
	}

	@Override
	public Vector<Transaction> getRecords() {
		return transactions;
	}

	@Override
	public void addTransaction(Transaction transaction) {
		transaction.setParentSet(this);
		transaction.setSeqNo(transactions.size() + 1);
		transactions.add(transaction);
	}

	@Override
	public Date getCreditRecordDate(String reference, double amount) {
		for (Transaction t : transactions) {
			if (t instanceof BgMaxReceipt && reference.equals(((BgMaxReceipt) t).getReference()) && t.getAmount() == amount) {
				return t.getTransactionDate();
			}
		}
		return null;
	}

	@Override
	public String toRecordString() {
		StringBuilder sb = new StringBuilder(opening.getLine());
		for (Transaction t : transactions) {
			sb.append('\n').append(t.toRecordString());
		}
		if (deposit != null) sb.append('\n').append(deposit.getLine());
		return sb.toString();
	}

	@Override
	public String getCurrency() {
		return opening.field(23, 25);
	}

	/**
	 * The receiving bankgiro number of the opening record, as bare digits.
	 */
	@Override
	public String getRecipientBankAccount() {
		return opening.field(3, 12).replaceFirst("^0+", "");
	}

	/**
	 * A read file names no sender account.
	 */
	@Override
	public String getSenderBankAccount() {
		return null;
	}
}
