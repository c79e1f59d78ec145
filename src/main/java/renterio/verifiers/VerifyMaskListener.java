/*
 * Keeps a text widget in a fixed format built from a mask pattern and a template of visible
 * placeholder characters. The constructor turns the pair into one MaskItem per template position:
 * constant characters copied as is, or slots that accept only a class of characters. verifyText
 * rebuilds the proposed text and either checks it, when the listener is inserting text itself, or
 * cancels the edit and inserts its own text aligned to the mask, over the placeholders.
 */
package renterio.verifiers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

import renterio.util.GUI;

/**
 * The ignore flag is set only around this listener's own GUI.insert calls, so the nested verify
 * event just recolors the widget.
 */
public class VerifyMaskListener implements VerifyListener {

private boolean ignore;

private static class Constant implements MaskItem {
	
	private char c;
	
	public Constant(char c) {
		this.c = c;
	}
	
	public boolean absorb(char c) {
		return this.c == c;
	}
	
	public boolean isConstant() {
		return true;
	}
	
	public String toString() {
		return "" + c;
	}
	
	}

private static class Mask implements MaskItem {
	
	private char c;
	private char type;
	
	public Mask(char c, char type) {
		this.c = c;
		this.type = type;
	}
	
	/**
	 * Type 'a' accepts digits and lowercase a to f, 'd' accepts digits, and any other type accepts
	 * nothing.
	 */
	public boolean absorb(char c) {
		switch(type) {
			case 'a': return c >= '0' && c <= '9' || c >= 'a' && c <= 'f';
			case 'd': return c >= '0' && c <= '9';
			}
		return false;
		}
	
	public boolean isConstant() {
		return false;
	}
	
	public String toString() {
		return "" + c;
	}
	
	}

private interface MaskItem {
	
	public boolean absorb(char c);
	public boolean isConstant();
	
	}

private List<MaskItem> masks = new ArrayList<MaskItem>();
private String visible;

public VerifyMaskListener(String mask, String visible) {
	this.visible = visible;
	// i walks the template and j the mask; a '%' uses two mask characters, so j is advanced once
	// more. Example: mask "%d%d-%d" with template "__-_" gives slot, slot, constant '-', slot.
	for(int i=0, j=0; i<visible.length(); i++, j++) {
		if(visible.charAt(i) == mask.charAt(j)) masks.add(new Constant(visible.charAt(i)));
		else
		if(mask.charAt(j) == '%') {
			masks.add(new Mask(visible.charAt(i), mask.charAt(++j)));
			}
		}
	}

public void verifyText(VerifyEvent e) {
	String s = GUI.getText(e.widget);
	String before = s.substring(0, e.start), after = s.substring(e.end);
	s = before + e.text + after;
	if(ignore) {
		for(int i=0; i<masks.size(); i++) {
			// A text shorter than the mask, or any character its slot rejects, marks the widget
			// pinkish; e.doit is left alone, so the insertion still happens.
			if(i == s.length() || ! masks.get(i).absorb(s.charAt(i))) {
				GUI.setBackground(e.widget, GUI.SWTColor(new RGB(0xFF, 0xE6, 0xE6)));
				return;
				}
			}
		GUI.setBackground(e.widget, Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
		}
	else
	if(s.equals(visible)) {
		e.doit = true;
		GUI.setBackground(e.widget, new Color(Display.getDefault(), new RGB(0xFF, 0xE6, 0xE6)));
		}
	else {
		e.doit = false;
		StringBuilder result = new StringBuilder();
		// Backspace writes the template characters of the deleted range back, then puts the caret
		// at its start.
		if(e.character == SWT.BS) {
			for(int i=e.start; i<e.end; i++) {
				result.append(masks.get(i));
				}
			GUI.setSelection(e.widget, e.start, e.start + result.length());
			ignore = true;
			GUI.insert(e.widget, result.toString());
			ignore = false;
			GUI.setSelection(e.widget, e.start, e.start);
			}
		else
		if(e.start < masks.size()) {
			// A typed character that differs from a constant is tried again at the next position
			// (i--). Example: typing "123" at 0 into "__-_" builds "12-3". The edit is dropped
			// once it runs past the mask or a slot rejects a character.
			for(int i=0, j=e.start; i<e.text.length(); i++, j++) {
				if(masks.size() - 1 < j) return;
				if(masks.get(j).isConstant()) {
					result.append(masks.get(j));
					if(! masks.get(j).absorb(e.text.charAt(i))) {
						i--;
						}
					}
				else {
					if(! masks.get(j).absorb(e.text.charAt(i))) return;
					result.append(e.text.charAt(i));
					}
				}
			// Selecting as many characters as will be inserted makes the insertion overwrite
			// placeholders instead of shifting them.
			GUI.setSelection(e.widget, e.start, e.start + result.length());
			ignore = true;
			GUI.insert(e.widget, result.toString());
			ignore = false;
			}
		}
	}

}
