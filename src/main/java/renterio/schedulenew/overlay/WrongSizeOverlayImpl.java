/*
 * Blocks out an arena's row over the whole time range in red, but only while an entity is being
 * dragged whose requirements neither the arena nor its parent supports. startDrag sets the active
 * flag and endDrag clears it, so isActive reflects only the current drag. refreshSizes rebuilds
 * the description from the sizes the arena and its parent allow; it runs once in the constructor
 * and can be called again after those sizes change.
 */
package renterio.schedulenew.overlay;

import common.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.schedule.iface.Arena;
import modules.schedule.iface.Size;

import org.eclipse.swt.SWT;

import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.component.ScheduleEntity;
import renterio.util.GUI;

/**
 * All rooms that can't be used for something with the specified size will 
 * be "blocked out".
 *
 */
public class WrongSizeOverlayImpl extends TimeSpanOverlayImpl {

	private List<Size> sizes;
	private boolean isActive;
	private Arena arena;

	public WrongSizeOverlayImpl(ScheduleViewer viewer, Arena arena) {
		super(viewer);
		this.arena = arena;
		// Spanning from millisecond 0 to Long.MAX_VALUE makes the block cover every time on the
		// axis.
		setFrom(Util.createFromMillis(0));
		setTo(Util.createFromMillis(Long.MAX_VALUE));
		setColor(GUI.SWTColor(SWT.COLOR_RED));
		setAlwaysOnSide(true);
		setOffset(arena);
		refreshSizes();
	}

	public void refreshSizes() {
		// A set merges the supported sizes with the parent's sizes and drops any size found in
		// both before the list is sorted.
		Set<Size> sizes = new HashSet<Size>(arena.getSupportedSizes());
		sizes.addAll(arena.getParentSizes());
		this.sizes = new ArrayList<Size>(sizes);
		Collections.sort(this.sizes, new Comparator<Size>() {
			@Override
			public int compare(Size arg0, Size arg1) {
				// Orders ascending by id, for example id 3 before id 7.
				return arg0.getId() - arg1.getId();
			}
		});
		// Names are read from the unsorted set, so the joined text follows the set's iteration
		// order, not the id order.
		List<String> names = Util.convertList(sizes, new Util.Converter<Size, String>() {
			@Override
			public String convert(Size s) {
				return s.getName().get("name");
			}
		});
		String name = Util.join(names, " + ", " + ");
		// With no sizes the joined name is empty, and a separate message is shown.
		if(sizes.isEmpty()) {
			setDescription(common.T.T("Inga valda tillåtna storlekar", name));
		} else {
			setDescription(common.T.T("Bara X", name));
		}
	}

	public boolean startDrag(ScheduleEntity<?> entity) {
		// The overlay activates only when both the arena and its parent reject the entity's
		// requirements; the return value reports the same decision.
		if(!arena.supports(entity.getRequirements()) && 
				!arena.getParent().supports(entity.getRequirements())) {
			isActive = true;
			return true;
		} else {
			isActive = false;
			return false;
		}
	}

	public void endDrag() {
		isActive = false;
	}

	@Override
	public boolean isActive() {
		return isActive;
	}

	@Override
	public boolean isSimple() {
		return true;
	}
}
