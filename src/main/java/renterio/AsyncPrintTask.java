/*
 * Converts a list of items into print data in parallel, one task per item, each adding its
 * converted tree node to a shared PrintReport. All tasks of one start call share an AtomicInteger
 * counter and the list size as total. A task that finishes and sees the counter at total marks the
 * LocalTask finished and hands whenComplete to an ASyncRunnable, whose run method calls it.
 */
package renterio;

import common.LocalTask;
import common.ProgressListener;
import common.Util;
import common.log.Logga;
import common.tree.TreeNode;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import modules.print.PrintReport;

import renterio.async.ASyncRunnable;
import renterio.async.AsyncTask;

public class AsyncPrintTask<T> extends AsyncTask {
	private int total;
	private AtomicInteger count;
	private LocalTask running;
	private T item;
	private Util.Converter<T, TreeNode> converter;
	private PrintReport pr;
	private Runnable whenComplete;
	private ProgressListener pl;

	public AsyncPrintTask(ProgressListener pl, PrintReport pr, Util.Converter<T, TreeNode> converter, T item, AtomicInteger count, int total, LocalTask task, Runnable whenComplete) {
		this.pr = pr;
		this.pl = pl;
		this.item = item;
		this.total = total;
		this.running = task;
		this.converter = converter;
		this.whenComplete = whenComplete;
		this.count = count;
	}

	@Override
	protected void runTask() {
		try {
			TreeNode node = converter.convert(item);
			// Locks the shared report so concurrent tasks add their nodes one at a time; a null
			// node is skipped but still counted.
			synchronized(pr) {
				if(node != null)
					pr.addPrintData(node);
				count.incrementAndGet();
				
			}
		} catch(Exception e) {
			Logga.Crash(e);
			// Failures are counted too, so the counter can still reach total.
			count.incrementAndGet();
		}
		
	}

	@Override
	protected void updateGUI() {
		// One unit of progress per item.
		pl.work(1);
	}

	@Override
	protected void runFinished() {
		if(count.get() == total) {
			running.setFinished();
			new ASyncRunnable() {
				public void run() {
					whenComplete.run();
				}
			};	
		}
		
	}
	
	public static <T> void start(LocalTask task, ProgressListener pl, List<T> items, PrintReport pr, Util.Converter<T, TreeNode> converter, Runnable whenComplete) {
		AtomicInteger count = new AtomicInteger();
		
		// An empty list starts no task, so the LocalTask is never marked finished and whenComplete
		// never runs.
		for(T item : items) {
			AsyncPrintTask<T> t = new AsyncPrintTask<T>(pl, pr, converter, item, count, items.size(), task, whenComplete);
			t.start("LoadPrintData");
		}
	}

}
