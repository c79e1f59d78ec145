/*
 * Holds one FIN batch as BgFINFile builds it: opening record, transactions and closing sum-up.
 */
package common.bg.fin;

import java.util.HashSet;
import java.util.Set;

public class BgFINBatch {
	public BgFINBatchRecord record;
	public Set<BgFINBatchTransaction> transactions = new HashSet<BgFINBatchTransaction>();
	public BgFINBatchSumUp sumup;
}
