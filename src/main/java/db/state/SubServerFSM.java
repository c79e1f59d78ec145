/*
 * Drives a sub server through syncing with its parent: listeners request, download and insert a
 * database dump, replay the parent's query log, save a local dump and then keep replaying new log
 * entries in state OK. The constructor builds the FSM and registers every listener; the FSM thread
 * then runs the listener for the current state. Start launches a thread that keeps a long-running
 * task open on the server task manager. Through that task, a server entering FreshSync pushes a
 * GotoHaveToSync result to each registered listener, so the sub servers below it resync too.
 */
package db.state;

import common.AtomicFileLong;
import common.Util;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.client.ClientTaskListener;
import common.context.Context;
import common.context.SubServerContext;
import common.log.Logga;
import common.task.BooleanResult;
import common.task.LongRunning;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;

import db.ConnectionHandler;
import db.DataSet;
import db.DatabaseException;
import db.DistributedDatabase;
import db.QueryLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SubServerFSM {
	/**
	 * Each case lists the other states that its listener below can return.
	 */
	public enum SubServerStates implements FSM.FSMState<SubServerStates> {
		Start,
		OK,
		HaveToSync,
		FreshSync,
		WaitingForDump,
		DownloadingDump,
		InsertingDump,
		CatchingUp,
		SavingDump
		;

		@Override
		public boolean mayGoto(SubServerStates target) {
			switch(this) {
			case Start:
				return target == HaveToSync || target == CatchingUp;
			case OK:
				return target == HaveToSync;
			case HaveToSync:
				return target == FreshSync;
			case FreshSync:
				return target == WaitingForDump;
			case WaitingForDump:
				return target == DownloadingDump;
			case DownloadingDump:
				return target == InsertingDump || target == WaitingForDump;
			case InsertingDump:
				return target == CatchingUp || target == HaveToSync;
			case CatchingUp:
				return target == SavingDump || target == HaveToSync;
			case SavingDump:
				return target == OK;
			default:
				return false;
			}
		}
	}
	
	/**
	 * Has no data: its type alone tells a listening sub server to go to HaveToSync.
	 */
	private static class GotoHaveToSync extends TaskResult {
		private static final long serialVersionUID = 5148710784106120888L;
	}
	
	/**
	 * Keeps the subscription on the server task manager open; when runUnhandled throws, it logs,
	 * waits one second and subscribes again, without end.
	 */
	private static class SubServerFSMListenerTaskThread extends Thread {
		private TaskManager taskManager;
		private SubServerFSM fsm;
		public SubServerFSMListenerTaskThread(SubServerFSM fsm, TaskManager taskManager ) {
			super("SubServerListenerTaskThread");
			setDaemon(true);
			this.taskManager = taskManager;
			this.fsm = fsm;
		}
		@Override
		public void run() {
			while(true) {
				try {
					taskManager.runUnhandled(new SubServerFSMListenerTask(), new ClientTaskListener() {
						@Override
						public boolean handleException(Task task, Exception e) {
							return false;
						}
						@Override
						public boolean notify(Task task, TaskResult result) {
							// Other results are ignored; this jump works from any state, and FSM's
							// double check then discards the result of the listener still running.
							if(result instanceof GotoHaveToSync)
								fsm.fsm.gotoState(SubServerStates.HaveToSync);
							return true;
						}});
				} catch(Exception e) {
					Logga.Debug("SubServerFSMListenerTask", "Restarting listener due to " + e + ": " + e.getMessage());
					e.printStackTrace();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {}
				}
			}
		}
	}
	
	@LongRunning(0)
	private static class SubServerFSMListenerTask extends Task {
		private static final long serialVersionUID = 4227094807767546080L;
		public SubServerFSMListenerTask() {
		}
		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			addListener(listener);
			return Task.KEEP_OPEN;
		}
	}
	
	/**
	 * Static, so shared by every SubServerFSM in the process; an entry is removed only when
	 * notifying it throws.
	 */
	private static List<TaskListener> listeners = Collections.synchronizedList(new ArrayList<TaskListener>());
	private static void addListener(TaskListener listener) {
		listeners.add(listener);
	}
	private static void notifyListeners() {
		// Iterates over a copy so a listener that throws can be removed during the loop. Each
		// listener gets its own result: its socket marks the result with its task's id and writes
		// it later.
		for(TaskListener l : new ArrayList<TaskListener>(listeners))
			try {
				l.notify(new GotoHaveToSync());
			} catch(Exception e) {
				Logga.Crash(e);
				listeners.remove(l);
			}
	}
	
	
	private FSM<SubServerStates> fsm;
	private SubServerContext context;
	/**
	 * Set in WaitingForDump, read by DownloadingDump and InsertingDump, and cleared after a
	 * successful insert.
	 */
	private DatabaseDumpFile databaseDumpFile;
	/**
	 * Task manager of the server this sub server talks to, taken from the context once; every
	 * remote task below goes through it.
	 */
	private TaskManager taskManager;
	
	public SubServerFSM(SubServerStates initialState, SubServerContext context) {
		this.context = context;
		// The FSM thread starts here but blocks in getListener until init registers the initial
		// state's listener.
		fsm = new FSM<SubServerStates>(initialState);
		this.taskManager = context.getServerTaskManager();
		init();
	}
	
	private void init() {
		fsm.setListener(SubServerStates.Start, new FSM.StateListener<SubServerStates>(){
			@Override
			public SubServerStates run() {
				{
					// Waits on the flag's monitor until registration is marked done, so whoever
					// sets the flag has to notify on the same object.
					AtomicBoolean b = context.getIsRegisterSubServerDone();
					synchronized(b) {
						while(!b.get()) {
							try {
								Logga.Debug("FSM-Start", "Waiting for sub server to be registered with parent...");
								b.wait();
							} catch(InterruptedException ie) {}
						}
					}
				}
				
				// Started each time Start runs; from then on a GotoHaveToSync push can move this
				// FSM at any moment.
				SubServerFSMListenerTaskThread listenerThread = new SubServerFSMListenerTaskThread(SubServerFSM.this, taskManager);
				listenerThread.start();
								
				BooleanResult res = (BooleanResult) taskManager.run(new IsStateOKTask());
				// Polls once a second, so a server that takes five seconds to reach OK costs about
				// five extra task round trips.
				while(res.getResult() == false) {
					// wait for parent to be in state OK before doing something
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
					res = (BooleanResult) taskManager.run(new IsStateOKTask());
				}
				
				AtomicFileLong q = DistributedDatabase.me().getQueryId();
				long queryId = q.getCurrentValue();
				res = (BooleanResult) taskManager.run(new CanCatchupTask(q.getCurrentValue()));
				Logga.Debug("FSM-Start", "CanCatchupTask returned " + res.getResult() + " for queryId " + queryId);
				// True skips the dump and goes straight to log replay; false forces a full resync.
				if(res.getResult())
					return SubServerStates.CatchingUp;
				else
					return SubServerStates.HaveToSync;
			}
		});
		
		fsm.setListener(SubServerStates.HaveToSync, new FSM.StateListener<SubServerStates>(){
			@Override
			public SubServerStates run() {
				// Same one-second wait as in Start, repeated here because HaveToSync is also
				// reached after failures and pushes.
				BooleanResult res = (BooleanResult) taskManager.run(new IsStateOKTask());
				while(res.getResult() == false) {
					// wait for parent to be in state OK before doing something
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
					res = (BooleanResult) taskManager.run(new IsStateOKTask());
				}
				return SubServerStates.FreshSync;
			}
		});
		
		fsm.setListener(SubServerStates.FreshSync, new FSM.StateListener<SubServerStates>(){
			@Override
			public SubServerStates run() {
				// tell all listening clients to go to HaveToSync as well
				notifyListeners();
				return SubServerStates.WaitingForDump;
			}
		});
		fsm.setListener(SubServerStates.WaitingForDump, new FSM.StateListener<SubServerStates>(){
			@Override
			public SubServerStates run() {
				long queryId = DistributedDatabase.me().getQueryId().getCurrentValue();
				// The request carries this server's current query id; the queryId of the returned
				// file later becomes the local id.
				DatabaseDumpedResult res = (DatabaseDumpedResult) taskManager.run(new DumpDatabaseTask(queryId));
				databaseDumpFile = res.dumpfile;
				return SubServerStates.DownloadingDump;
			}
		});

		fsm.setListener(SubServerStates.DownloadingDump, new FSM.StateListener<SubServerStates>(){
			@Override
			public SubServerStates run() {
				String parentAddress = ((SubServerContext)Context.getContext()).getParentAddress();
				
				// at this point, the dump has been generated so download it
				try {
					DatabaseDumpManager.me().downloadDump(parentAddress, databaseDumpFile);
				} catch (IOException e) {
					Logga.Crash(e);
					// Going back to WaitingForDump requests a dump again with the unchanged query
					// id.
					return SubServerStates.WaitingForDump;
				}
				return SubServerStates.InsertingDump;
			}
		});

		fsm.setListener(SubServerStates.InsertingDump, new FSM.StateListener<SubServerStates>(){
			@Override
			public SubServerStates run() {
				// prevent untaints from being released while the dump is being inserted
				DistributedDatabase.me().lockUntaints();
				
				// Order matters: old data is dropped before the insert, and the query id moves to
				// the dump's id only after the insert succeeds, so a failure keeps the old id and
				// goes to HaveToSync.
				try {
					// drop the database and insert the dump
					context.stopAndDrop();
					DatabaseDumpManager.me().insertDump(databaseDumpFile);
					AtomicFileLong q = DistributedDatabase.me().getQueryId();
					q.set(databaseDumpFile.queryId);
					
					// clean up so we can start a new dump
					databaseDumpFile = null;
				} catch (DistributedDatabase.DumpException e) {
					Logga.Crash(e);
					return SubServerStates.HaveToSync;
				} catch (IOException e) {
					Logga.Crash(e);
					return SubServerStates.HaveToSync;
				} catch (DatabaseException e) {
					Logga.Crash(e);
					return SubServerStates.HaveToSync;
				}
				
				return SubServerStates.CatchingUp;
			}
		});
		
		fsm.setListener(SubServerStates.CatchingUp, new FSM.StateListener<SubServerStates>(){
			@Override
			public SubServerStates run() {
				// Uses a fresh connection handler, whereas OK and SavingDump use the context's
				// handler.
				ConnectionHandler ch = context.createConnectionHandler();
				try {
					ch.open();
					AtomicFileLong q = DistributedDatabase.me().getQueryId();
					List<QueryLog.QueryLogEntry> queries;
					do {
						// Fetches up to 10 entries after the current id, and the loop ends on a
						// short batch: 23 pending entries arrive as 10, 10, 3, while exactly 20
						// need a third, empty fetch.
						queries = QueryLog.parent().getQueriesAfter(q.getCurrentValue(), 10);
						for(QueryLog.QueryLogEntry entry : queries) {
							long start = System.currentTimeMillis();
							int result = -1;
							boolean crashed = false;
							try {
								// Execute entries return an int directly; other entries run as a
								// query whose first value goes through Util.toIntSafe, and the
								// result stays -1 when no row comes back.
								if(entry.execute)
									result = ch.executeQuery(entry.query);
								else {
									DataSet ds = ch.runQuery(entry.query, 10000, true);
									if(ds.next()) {
										result = Util.toIntSafe(ds.getString());
									}
								}
							} catch(DatabaseException de) {
								crashed = true;
								// A failure is tolerated only when the parent's entry also
								// crashed; otherwise it leaves the loop and the state goes to
								// HaveToSync.
								if(!entry.crashed) {
									throw de;
								}
							}
							// A mismatch is only logged and does not stop replay.
							if(result != entry.audit_result) {
								Logga.Debug("QueryLog", String.format("Results do not match. Parent result was %d, but my result was %d", entry.audit_result, result));
							}
							long end = System.currentTimeMillis();
							for(CacheKey key : entry.cachekeys) {
								CacheManager.me().clear(key);
							}
							QueryLog.local().log(entry.id, entry.query, entry.execute, entry.cachekeys, entry.audit_queryId, start, end-start, result, crashed);
							try {
								// Advancing after each entry makes the next getQueriesAfter start
								// past it; a failed set is only logged.
								q.set(entry.id);
							} catch (IOException e) {
								Logga.Crash(e);
							}	
						}
					} while(queries.size() >= 10);
					ch.close();
					// Clears every cache entry after replay, on top of the per-entry clears.
					CacheManager.me().clearAll();
					return SubServerStates.SavingDump;
				} catch(DatabaseException e) {
					Logga.Crash(e);
					return SubServerStates.HaveToSync;
				}
			}
		});
		
		fsm.setListener(SubServerStates.SavingDump, new FSM.StateListener<SubServerStates>(){
			@Override
			public SubServerStates run() {
				ConnectionHandler ch = null;
				try {
					ch = context.getConnectionHandler();
					ch.open();
					// Errors while saving are only logged; the state still moves to OK.
					DatabaseDumpManager.me().makeDump(new DatabaseDumpManager.GetSequenceValueQueryConnectionHandler(ch));
				} catch (DatabaseException e) {
					Logga.Crash(e);
				} catch (DistributedDatabase.DumpException e) {
					Logga.Crash(e);
				} finally {
					try {
						if(ch != null) ch.close();
					} catch (DatabaseException e) {
						e.printStackTrace();
					}
				}

				// Releases the lock taken in InsertingDump and restarts the context that
				// stopAndDrop stopped before entering OK.
				DistributedDatabase.me().unlockUntaints();
				try {
					context.start();
				} catch(DatabaseException e) {
					Logga.Crash(e);
				}
				return SubServerStates.OK;
			}
		});
		
		// Each run applies at most 10 new entries and returns OK, so the FSM thread calls it
		// again; it sleeps 100 ms only when fewer than 10 arrived, so a backlog drains without
		// pauses.
		fsm.setListener(SubServerStates.OK, new FSM.StateListener<SubServerStates>(){
			@Override
			public SubServerStates run() {
				ConnectionHandler ch = context.getConnectionHandler();
				AtomicFileLong q = DistributedDatabase.me().getQueryId();
				try {
					long queryId = q.getCurrentValue();
					List<QueryLog.QueryLogEntry> queries = QueryLog.parent().getQueriesAfter(queryId, 10);
					for(QueryLog.QueryLogEntry entry : queries) {
						long start = System.currentTimeMillis();
						int result = -1;
						boolean crashed = false;
						try {
							if(entry.execute)
								result = ch.executeQuery(entry.query);
							else {
								DataSet ds = ch.runQuery(entry.query, 10000, true);
								if(ds.next()) {
									result = Util.toIntSafe(ds.getString());
								}
							}
						} catch(DatabaseException de) {
							crashed = true;
							if(!entry.crashed) {
								System.err.println("Debug: query id was " + entry.id);
								throw de;
							}
						}
						// As in CatchingUp, a mismatch is logged but replay continues.
						if(result != entry.audit_result) {
							Logga.Debug("QueryLog", String.format("Results do not match. Parent result was %d, but my result was %d", entry.audit_result, result));
						}
						long end = System.currentTimeMillis();
						for(CacheKey key : entry.cachekeys) {
							CacheManager.me().clear(key);
						}
						QueryLog.local().log(entry.id, entry.query, entry.execute, entry.cachekeys, entry.audit_queryId, start, end-start, result, crashed);
						try {
							// The id moves past each applied entry, so the next run does not fetch
							// it again.
							q.set(entry.id);
						} catch (IOException e) {
							Logga.Crash(e);
						}
					}
					if(queries.size() < 10) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {}
					}
				} catch(DatabaseException e) {
					Logga.Crash(e);
					return SubServerStates.HaveToSync;
				}
				return SubServerStates.OK;
			}
		});
	}
	
	public SubServerStates getState() {
		return fsm.getState();
	}
}
