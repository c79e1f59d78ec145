/*
 * Holds a formatted receipt as a task result; the getter hands out a clone rather than the stored
 * instance.
 */
package modules.regman.util;

import common.task.TaskResult;

import modules.regman.impl.economy.FormattedReceipt;

public class ReceiptTaskResult extends TaskResult {
	private static final long serialVersionUID = -251836039456857547L;
	private FormattedReceipt receipt;
	
	public ReceiptTaskResult(FormattedReceipt receipt) {
		this.receipt = receipt;
	}
	
	public FormattedReceipt getReceipt() {
		return receipt.clone();
	}
}
