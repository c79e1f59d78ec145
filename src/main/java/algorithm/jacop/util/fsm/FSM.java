package algorithm.jacop.util.fsm;

/**
 * A finite state machine built from FSMState objects; it hands out their ids.
 */
public class FSM {

	/**
	 * The id the next new state gets.
	 */
	public static int stateId = 0;
}
