/*
 * Contract for a check that records its failures into the shared TestState of a round and may log
 * through the given Logga.
 */
package common.livetest;

import common.log.Logga;

public interface LiveTest {

	void runTest(TestState state, Logga log);

}
