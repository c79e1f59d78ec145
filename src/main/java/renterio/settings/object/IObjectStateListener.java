/*
 * Callback for state changes, with affected objects mapped to values, and for selection changes.
 */
package renterio.settings.object;

import java.util.Collection;
import java.util.Map;

public interface IObjectStateListener <S> {

	void stateChanged(String state, Map<? extends S, ?> changes);
	
	void selectionChanged(Collection<? extends S> selection);
	
}
