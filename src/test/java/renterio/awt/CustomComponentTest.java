/*
 * Tests CustomComponent's selection, hover ordering and alpha. It uses a subclass with empty
 * drawing methods, added as children of a plain draw2d Figure. Listeners record what they hear in
 * a list, and the order of the parent's children shows the z-order change that hovering makes.
 */
package renterio.awt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.junit.Test;

/**
 * The tabs of the main window, the schedule and the playoff tree are CustomComponents: selecting
 * one must deselect its siblings and tell the listeners once per change, and a hovered one is
 * painted over the others.
 */
public class CustomComponentTest {

	/**
	 * Every draw method is empty because the tests only look at state, listener calls and child
	 * order.
	 */
	private static class Component extends CustomComponent {
		@Override protected void drawBodyBg(Graphics g) {}
		@Override protected void drawBodyFg(Graphics g) {}
		@Override protected void drawHeaderBg(Graphics g) {}
		@Override protected void drawHeaderFg(Graphics g) {}
		@Override protected void drawFooterBg(Graphics g) {}
		@Override protected void drawFooterFg(Graphics g) {}
		@Override protected void drawHoover(Graphics g) {}
		@Override protected void drawSelected(Graphics g) {}
		@Override protected void drawSelectedNotHoover(Graphics g) {}
	}

	@Test
	public void selectingDeselectsSiblingsAndTellsOnlyChanges() {
		Figure parent = new Figure();
		Component a = new Component(), b = new Component();
		parent.add(a);
		parent.add(b);
		final List<String> heard = new ArrayList<String>();
		a.addSelectionListener(new SelectionListener() {
			@Override
			public void select(CustomComponent component, boolean selected) {
				heard.add("a" + selected);
			}
		});
		b.addSelectionListener(new SelectionListener() {
			@Override
			public void select(CustomComponent component, boolean selected) {
				heard.add("b" + selected);
			}
		});

		a.select(true);
		a.select(true);
		b.select(true);

		assertFalse(a.isSelected());
		assertTrue(b.isSelected());
		// The repeated a.select(true) adds nothing. Selecting b deselects a, whose false event
		// comes before b's true event.
		assertEquals(List.of("atrue", "afalse", "btrue"), heard);
	}

	@Test
	public void hoveringPaintsOverSiblingsUntilLeft() {
		Figure parent = new Figure();
		Component a = new Component(), b = new Component(), c = new Component();
		parent.add(a);
		parent.add(b);
		parent.add(c);

		a.setHoover(true);
		// While hovered, a moves to the end of the children, which draw2d paints last; leaving
		// puts it back in first place.
		assertEquals(List.of(b, c, a), parent.getChildren());
		a.setHoover(false);
		assertEquals(List.of(a, b, c), parent.getChildren());

		// With compensation disabled on b and c, hovering b leaves the child order unchanged.
		c.disableZorderCompensation();
		b.disableZorderCompensation();
		b.setHoover(true);
		assertEquals(List.of(a, b, c), parent.getChildren());
	}

	@Test
	public void alphaFollowsValueAndEnabledState() {
		Component c = new Component();
		c.setAlphaValue(0.8f);
		// The expected values match 0.8 × 0.5 × 255 = 102 when enabled, and half of that, 51, when
		// disabled.
		assertEquals(102, c.calcAlpha(0.5f));
		c.setEnabled(false);
		assertEquals(51, c.calcAlpha(0.5f));
	}
}
