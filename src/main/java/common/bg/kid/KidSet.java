/*
 * Holds one transaction set: its start and end records and the transactions between them, copied
 * into an array so the caller's collection can be reused.
 */
package common.bg.kid;

import common.bg.kid.record.EndKidRecord;
import common.bg.kid.record.StartKidRecord;

import java.util.Collection;

/**
 * A-nivå KID-instans<br/>
 * Representerer et transaksjonssett i en KID-fil.
 */
public class KidSet {
	public final KidTransaction[] transactions;
	public final StartKidRecord start;
	public final EndKidRecord end;

	public KidSet(Collection<KidTransaction> transactions, StartKidRecord start, EndKidRecord end) {
		this.transactions = transactions.toArray(new KidTransaction[transactions.size()]);
		this.start = start;
		this.end = end;
	}
}
