/*
 * Runs a state machine on one daemon thread: the thread reads the current state, waits until a
 * listener for it is registered, runs that listener and moves to the state it returns. Listeners
 * are registered with setListener, and any thread may force a state with gotoState; both notify
 * the monitor that getListener waits on. The state type implements FSMState, whose mayGoto
 * describes allowed transitions.
 */
package db.state;

import common.log.Logga;

import java.util.HashMap;
import java.util.Map;

public class FSM<S extends Enum<S> & FSM.FSMState<S>> {
	private static class StateChangeThread<S extends Enum<S> & FSMState<S>> extends Thread {
		private FSM<S> fsm;
		public StateChangeThread(FSM<S> fsm) {
			super("StateChangeThread");
			this.setDaemon(true);
			this.fsm = fsm;
		}
		@Override
		public void run() {
			while(true) {
				S _state = fsm.getState();
				StateListener<S> listener = fsm.getListener(_state);
				try {
					S go_to = listener.run();
					if(fsm.getState() == _state) // double check in case the state was changed by another thread
						fsm.gotoState(go_to);
				} catch(Exception e) {
					// The state is unchanged after a throwing listener, so the same listener runs
					// again on the next pass.
					Logga.Crash(e);
				}
			}
		}
	}
	
	public interface StateListener<S extends Enum<S> & FSMState<S>> {
		public S run();
	}
	
	public interface FSMState<S extends Enum<S>> {
		/**
		 * Returns true if there is a valid transition from the called enum to the passed
		 * enum, false otherwise
		 */
		public boolean mayGoto(S dst);
	}
	
	private Map<S, StateListener<S>> listeners = new HashMap<S, StateListener<S>>(); 
	private S state;
	private StateChangeThread<S> thread;
	
	public FSM(S initialState) {
		thread = new StateChangeThread<S>(this);
		state = initialState;
		thread.start();
	}
	
	/**
	 * Blocks until a listener for this state exists; setListener's notify wakes it, so listeners
	 * may be registered after the constructor has started the thread.
	 */
	public synchronized StateListener<S> getListener(S _state) {
		while(!listeners.containsKey(_state))
			try {
				wait();
			} catch (InterruptedException e) { }
		return listeners.get(_state);
	}
	public S getState() {
		return state;
	}
	public synchronized void gotoState(S state) {
		if(this.state != state) Logga.Debug("FSM", "Changing state from " + this.state + " to " + state);
		this.state = state;
		notify();
	}
	public synchronized void setListener(S state, StateListener<S> l) {
		listeners.put(state, l);
		notify();
	}
}
