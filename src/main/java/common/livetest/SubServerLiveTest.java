/*
 * Reports the sub-server state machine's current state as a failure whenever it is not OK. The
 * state value itself is recorded, so its name shows up in the round's test state.
 */
package common.livetest;

import common.context.SubServerContext;
import common.log.Logga;

import db.state.SubServerFSM;

public class SubServerLiveTest implements LiveTest {

	private SubServerContext context;

	public SubServerLiveTest(SubServerContext context) {
		this.context = context;
	}

	@Override
	public void runTest(TestState tstate, Logga log) {
		SubServerFSM.SubServerStates state = context.getFSM().getState();
		if(state!=SubServerFSM.SubServerStates.OK){
			tstate.fail(state);
		}
	}

}
