/*
 * Turns JFace selection events into a typed callback with the first element of the structured
 * selection, falling back to the no-argument selectionChanged when a ClassCastException is caught.
 */
package renterio;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * SelectionChangedListener class. 
 * <br/>
 * <br/>
 * <center>
 * REMEMBER TO REMOVE THE LISTENER YOU ADDED!!
 * </center>
 *
 * @param <T>
 */
public abstract class SelectionChangedListener<T> implements ISelectionChangedListener{

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		// An empty selection gives null, which is passed on as T.
		Object selection = ((StructuredSelection)event.getSelection()).getFirstElement();
		try{
			@SuppressWarnings("unchecked")
			T casted = (T)selection;
			selectionChanged(casted);
		}catch(ClassCastException e){
			selectionChanged();
		}
	}

	public void selectionChanged(){
	}

	public abstract void selectionChanged(T casted);

}
