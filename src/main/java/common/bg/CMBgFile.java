/*
 * Wraps one parsed bank giro file of any of the three supported kinds and flattens it into a
 * single list of CMBgTransaction objects. Each constructor records the kind in type and fills only
 * the matching file field, leaving the other two null. getTransactions uses type to choose the
 * walker that reads that field.
 */
package common.bg;

import common.bg.bgmax.BgMaxFile;
import common.bg.bgmax.BgSet;
import common.bg.bgmax.Transaction;
import common.bg.bgmax.impl.BgMaxReceipt;
import common.bg.fin.BgFINBatch;
import common.bg.fin.BgFINBatchTransaction;
import common.bg.fin.BgFINFile;
import common.bg.kid.KidFile;
import common.bg.kid.KidSet;
import common.bg.kid.KidTransaction;

import java.util.ArrayList;
import java.util.List;

public class CMBgFile {
	public final BgUtil.BGFileType type;
	private BgMaxFile bgMaxFile;
	private KidFile kidFile;
	private BgFINFile finFile;
	
	public CMBgFile(BgMaxFile file) {
		type = BgUtil.BGFileType.BGMAX;
		bgMaxFile = file;
	}
	
	public CMBgFile(KidFile file) {
		type = BgUtil.BGFileType.KID;
		kidFile = file;
	}
	
	public CMBgFile(BgFINFile file) {
		type = BgUtil.BGFileType.FIN;
		finFile = file;
	}
	
	/**
	 * Any type other than BGMAX or FIN falls to the Kid walker, since the constructors only ever
	 * set one of the three kinds. Each call builds a new list.
	 */
	public List<CMBgTransaction> getTransactions() {
		if(type == BgUtil.BGFileType.BGMAX)
			return getBgMaxTransactions();
		else if(type == BgUtil.BGFileType.FIN)
			return getBgFINTransactions();
		else
			return getKidTransactions();
	}
	
	private List<CMBgTransaction> getBgMaxTransactions() {
		List<CMBgTransaction> transactions = new ArrayList<CMBgTransaction>();
		
		for(BgSet set : bgMaxFile.getRecords()) {
			for(Transaction transaction : set.getRecords()) {
				// Records in a set that are not BgMaxReceipt instances are skipped and produce no
				// transaction.
				if(transaction instanceof BgMaxReceipt) {
					transactions.add(new CMBgMaxTransaction((BgMaxReceipt) transaction, set));
				}
			}
		}
		
		return transactions;
	}
	
	private List<CMBgTransaction> getKidTransactions() {
		List<CMBgTransaction> transactions = new ArrayList<CMBgTransaction>();
		
		for(KidSet set : kidFile.sets) {
			for(KidTransaction transaction : set.transactions) {
				transactions.add(new CMKidTransaction(kidFile, set, transaction));
			}
		}
		
		return transactions;
	}
	
	private List<CMBgTransaction> getBgFINTransactions() {
		List<CMBgTransaction> transactions = new ArrayList<CMBgTransaction>();
		
		for(BgFINBatch batch : finFile.set) {
			for(BgFINBatchTransaction t : batch.transactions) {
				transactions.add(new CMFINTransaction(t));
			}
		}
		
		return transactions;
	}
}
