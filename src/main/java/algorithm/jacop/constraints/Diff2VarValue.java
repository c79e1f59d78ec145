/*
 * Holds a snapshot of rectangles as a backtrackable value. Each instance links through previous to
 * the value it replaced, and stamp records the level it belongs to, as the MutableVarValue
 * contract requires.
 */
package algorithm.jacop.constraints;

import org.jacop.constraints.Rectangle;
import org.jacop.core.MutableVarValue;

import java.util.ArrayList;

/**
 * Version for Diff2 (non overlapping rectangles)
 */
class Diff2VarValue implements MutableVarValue {

	Diff2VarValue previousDiff2VarValue = null;
	Rectangle[] Rects;

	int stamp = 0;

	Diff2VarValue() {
	}

	Diff2VarValue( Rectangle[] R ) {
		Rects = R;
	}

	/**
	 * The copy shares the same Rects array and keeps the stamp and previous link.
	 */
	public Object clone() {
		Diff2VarValue Val = new Diff2VarValue( Rects );
		Val.stamp = stamp;
		Val.previousDiff2VarValue = previousDiff2VarValue;
		return Val;
	}

	public MutableVarValue previous() {
		return previousDiff2VarValue;
	}

	public void setPrevious( MutableVarValue n ) {
		previousDiff2VarValue = (Diff2VarValue) n;
	}

	public void setStamp( int s ) {
		stamp = s;
	}

	/**
	 * Copies the list's elements into a new array, unlike the array overload, which stores the
	 * given array itself.
	 */
	void setValue( ArrayList<Rectangle> VR ) {
		Rects = new Rectangle[VR.size()];
		for( int i = 0; i < Rects.length; i++ ) {
			Rects[i] = VR.get( i );
		}
	}

	void setValue( Rectangle[] R ) {
		Rects = R;
	}

	public int stamp() {
		return stamp;
	}

	public String toString() {
		String S = "";
		for( int i = 0; i < Rects.length; i++ ) {
			if( i == Rects.length - 1 )
				S = S + Rects[i];
			else
				S = S + Rects[i] + ",";
		}
		return S;
	}
}
