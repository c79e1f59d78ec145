/*
 * Represents a state in a finite state machine by an integer id from the shared counter
 * FSM.stateId and a set of outgoing transitions. Equality and hash use only the id, so deepClone
 * can find a state already copied into the shared set and reuse it.
 */
package algorithm.jacop.util.fsm;

import java.util.HashSet;

/**
 * FSMState, is a finite state machine state.
 */

public class FSMState {

  public int id;

  public HashSet<FSMTransition> transitions;

  /**
   * It constructs a FSMState object.
   */
  public FSMState() {

    id = FSM.stateId++;
    transitions = new HashSet<FSMTransition>();
  }

  public FSMState(final FSMState s) {

    id = s.id;
    transitions = new HashSet<FSMTransition>();
  }

  public FSMState deepClone(final HashSet<FSMState> states) {

    FSMState newFSM = null;

    for (FSMState s: states)
      if (s.id == this.id)
	newFSM = s;

    if (newFSM != null)
      return newFSM;

    newFSM = new FSMState(this);
    // The copy goes into states before its transitions are copied, so any later lookup of this id
    // during that copying returns it instead of making a second copy.
    states.add(newFSM);

    for (FSMTransition t: transitions)
      newFSM.transitions.add(t.deepClone(states));
    return newFSM;

  }


  public void addTransition(final FSMTransition transition) {
    transitions.add(transition);
  }

  public boolean equals(final Object o) {
    return this.id == ((FSMState)o).id;
  }

  public int hashCode() {
    return this.id;
  }

  public String toString() {
    
    StringBuffer sb = new StringBuffer();
    
    sb.append("state_");
    
    sb.append(id);

    return sb.toString();    
  }

}
