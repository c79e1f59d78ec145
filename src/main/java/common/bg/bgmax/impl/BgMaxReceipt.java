package common.bg.bgmax.impl;

import common.bg.bgmax.BgRecord;
import common.bg.bgmax.BgSet;
import common.bg.bgmax.Transaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One payment (record 20) or deduction (record 21) of a BgMax deposit, with the records that follow
 * it: extra references (22, 23), information (25), name (26), address (27, 28) and organisation
 * number (29). The payment date comes from the deposit record (15) that closes the set.
 */
public class BgMaxReceipt implements Transaction {
	private final List<BgRecord> records = new ArrayList<BgRecord>();
	private int seqNo;
	private BgSet parentSet;
	private Date transactionDate;

	private String reference;
	private double amount;
	private String bgcRef;
	private String name1;

	public BgMaxReceipt(BgRecord payment) {
		addRecord(payment);
	}

	@Override
	public void addRecord(BgRecord r) {
		records.add(r);
		if (r.code.equals("20") || r.code.equals("21")) {
			reference = r.field(13, 37);
			// Öre; a deduction takes money from the deposit.
			amount = r.number(38, 55) / 100.0 * (r.code.equals("21") ? -1 : 1);
			bgcRef = r.field(58, 69);
		} else if (r.code.equals("22") || r.code.equals("23")) {
			// A payment to several references leaves its own reference blank.
			if (reference == null || reference.isEmpty()) reference = r.field(13, 37);
		} else if (r.code.equals("26")) {
			name1 = r.field(3, 37);
		}
	}

	public String getName1() {
		return name1;
	}

	/**
	 * Bankgirocentralen's serial number of the payment, unique for it.
	 */
	public String getBgcRef() {
		return bgcRef;
	}

	public String getReference() {
		return reference;
	}

	@Override
	public void setSeqNo(int i) {
		seqNo = i;
	}

	@Override
	public double getAmount() {
		return amount;
	}

	@Override
	public double getForeignAmount() {
		return isForeign() ? amount : 0;
	}

	/**
	 * BgMax gives the currency per deposit, so a payment is foreign when its deposit is not in SEK.
	 */
	@Override
	public String getForeignCurrency() {
		if (parentSet == null || parentSet.getCurrency() == null || parentSet.getCurrency().equals("SEK")) return null;
		return parentSet.getCurrency();
	}

	@Override
	public boolean isForeign() {
		return getForeignCurrency() != null;
	}

	@Override
	public String toRecordString() {
		StringBuilder sb = new StringBuilder();
		for (BgRecord r : records) {
			if (sb.length() > 0) sb.append('\n');
			sb.append(r.getLine());
		}
		return sb.toString();
	}

	@Override
	public Date getTransactionDate() {
		return transactionDate;
	}

	@Override
	public void setTransactionDate(Date date) {
		transactionDate = date;
	}

	@Override
	public void setParentSet(BgSet set) {
		parentSet = set;
	}

	@Override
	public BgSet getParentSet() {
		return parentSet;
	}
}
