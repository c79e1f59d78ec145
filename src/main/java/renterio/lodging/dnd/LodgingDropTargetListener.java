/*
 * Handles drops onto the entity table, where the stored source decides what is undone. With a
 * restaurant source, the entity stops eating the meal chosen in the combo at that restaurant. With
 * a lodging source, the entity is unlodged. After any drop the table and the summary for the
 * selected type are refreshed.
 */
package renterio.lodging.dnd;

import modules.lodging.iface.Lodging;
import modules.lodging.iface.LodgingEntity;
import modules.lodging.iface.LodgingType;
import modules.lodging.iface.Meal;
import modules.lodging.iface.Restaurant;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;

import renterio.DNDManager;
import renterio.lodging.LodgingPart;
import renterio.util.GUI;

public class LodgingDropTargetListener extends DropTargetAdapter {

	private TableViewer tv;
	private ComboViewer mealCombo;
	private LodgingPart part;
	private StructuredViewer type;
	
	public LodgingDropTargetListener(LodgingPart part, TableViewer tv, ComboViewer mealCombo, StructuredViewer type) {
		this.tv = tv;
		this.mealCombo = mealCombo;
		this.part = part;
		this.type = type;
	}
	
	
	/** {@inheritDoc} */
	@Override
	public void drop(DropTargetEvent event) {
		Object source = DNDManager.peekSource();
		
		if (source instanceof Restaurant) {
			LodgingEntity<?> le = (LodgingEntity<?>)DNDManager.pullDrag();
			le.shouldNotEat((Restaurant)source, getMeal());
		}
		else if (source instanceof Lodging) {
			LodgingEntity<?> le = (LodgingEntity<?>)DNDManager.pullDrag();
			le.unlodge();
		}

		// For any other source the drag is not pulled from DNDManager, but the views are still
		// refreshed.
		tv.refresh();
		part.refreshSummary((LodgingType)GUI.getSelection(type));
	}

	/**
	 * The first selected element of the meal combo; the restaurant case of drop passes it to
	 * shouldNotEat.
	 */
	public Meal getMeal() {
		return (Meal)((IStructuredSelection)mealCombo.getSelection()).getFirstElement();
	}
}
