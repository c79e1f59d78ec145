/*
 * Keeps a running integer total of values taken from connected input widgets and shows it in a
 * read-only text or label. Each connect method reads the widget's current value at once and
 * listens for later changes. Every change goes through setValue, which updates the shared SumValue
 * and calls refresh to redraw the total, optionally as a currency amount or as "sum/max". Dispose
 * listeners remove a widget's entries when it goes away. In imitate mode the layout and size
 * methods copy the trim width of the widest connected widget.
 */
package renterio;

import common.T;
import common.Util;

import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

import renterio.util.GUI;

/**
 * Text that can be linked to several different input widgets that is in some
 * way numerical. The sum text displays the total of those entries. Supports
 * currency and max values
 * 
 */
public class SumText extends Composite {
	/**
	 * Either a read-only Text (when BORDER is set) or a CTextLabel; every display call branches on
	 * which one it is.
	 */
	private Control text;

	/**
	 * Holds one integer per SumValueKey plus a cached total, so a single entry can be replaced
	 * without summing all entries again.
	 */
	private static class SumValue {
		private Map<SumValueKey, Integer> values = new LinkedHashMap<SumValueKey, Integer>();
		private int value = 0;
		private boolean trail;
		private boolean maxNorm;
		/**
		 * Upper bound on entries for the "a+b+c" form; refresh resets it from the widget width.
		 */
		private int maxCount = Integer.MAX_VALUE;

		/**
		 * The given widgetKey is replaced
		 * 
		 * @param w
		 * @param value
		 */
		public synchronized void setValue(Widget w, int value) {
			setValue(new SumValueKey(w, null), value);
		}

		/**
		 * In normal mode the key's previous value is subtracted before the new one is added; for
		 * example, a total of 10 with key A at 3, then A set to 5, gives 10-3+5=12. In maxNorm
		 * mode the total only rises, to the largest value seen. The map is updated in both modes.
		 */
		public synchronized void setValue(SumValueKey key, int value) {
			if (maxNorm) {
				if (this.value < value) {
					this.value = value;
				}
			} else {
				if (values.containsKey(key)) {
					this.value -= values.get(key);
				}
				this.value += value;
			}
			values.put(key, value);
		}

		/**
		 * Remove all values that has this widget as parent
		 * 
		 * @param b
		 */
		public synchronized void removeValue(Widget b) {
			// Iterates over a copy because entries are removed inside the loop; all keys for the
			// widget are dropped, whatever their secondary key.
			for (SumValueKey svk : new HashSet<SumValueKey>(values.keySet())) {
				if (svk.control == b) {
					value -= values.get(svk);
					values.remove(svk);
				}
			}
		}

		public String toString() {
			// The trail form is used only when enabled, the total is not zero and the entry count
			// fits maxCount; otherwise the plain total is shown.
			if (trail && getValue() != 0 && maxCount >= values.size()) {
				String string = "";
				for (SumValueKey s : values.keySet()) {
					string += values.get(s) + "+";
				}
				if (string.isEmpty()) {
					return "";
				}
				// Drops the trailing "+", so values 2, 3 and 4 give "2+3+4".
				return string.substring(0, string.lastIndexOf("+"));
			} else {
				return value + "";
			}
		}

		public String toString(Currency curr) {
			// Formats the total with the currency but without its symbol.
			return T.moneyNoSymbol(value, curr);
		}

		public int getValue() {
			return value;
		}

		public void clear() {
			value = 0;
			values.clear();
		}

		public void setTrail(boolean b) {
			this.trail = b;
		}

		public void setMaxNorm(boolean b) {
			this.maxNorm = b;
		}

		public void setMaxCount(int count) {
			this.maxCount = count;
		}
	}

	/**
	 * Key used to identify values for the sum.
	 * 
	 * 
	 */
	private static class SumValueKey {
		private Widget control;
		private Object key;

		public SumValueKey(Widget control, Object key) {
			this.control = control;
			this.key = key;
		}

		/**
		 * Hashes on the widget alone, so entries for one widget under different keys share a
		 * bucket, while equals still separates them by key.
		 */
		public int hashCode() {
			return control.hashCode();
		}

		public boolean equals(Object object) {
			if (object instanceof SumValueKey) {
				SumValueKey svk = (SumValueKey) object;
				// Widgets are matched by identity, and secondary keys by Util.equals.
				return svk.control == control && Util.equals(svk.key, key);
			}
			return false;
		}
	}

	private SumValue value = new SumValue();

	/**
	 * -1 means no maximum, so refresh shows just the sum.
	 */
	private int max = -1;
	private Currency curr;
	private Color red;
	private Color green;
	/**
	 * Remembers each connected control's foreground while the pointer hovers, so mouseExit can
	 * restore it.
	 */
	private Map<Object, Color> colors = new HashMap<Object, Color>();
	/**
	 * trimWidth is the widest trim seen and textTrim is the display's own trim; their difference
	 * is the extra width added in imitate mode.
	 */
	private int trimWidth;
	private int textTrim;
	private boolean imitate;
	private Color bg;
	/**
	 * The default returns null, so each widget contributes a single entry unless a provider
	 * supplies other keys.
	 */
	private CurrentKeyProvider keyProvider = new CurrentKeyProvider() {

		@Override
		public Object getCurrentKey() {
			return null;
		}
	};

	/**
	 * Sets the currency for this sum text
	 * 
	 * @param Currency
	 */
	public void setCurrency(Currency curr) {
		this.curr = curr;
	}

	/**
	 * Adds a modify listener that is notified whenever the value has changed
	 * (the text has been modified)
	 * 
	 * @param listener
	 */
	public void addModifyListener(final ModifyListener listener) {
		// Adapts a typed ModifyListener to the display's untyped Modify event, which fires
		// whenever refresh or clear sets new text.
		text.addListener(SWT.Modify, new org.eclipse.swt.widgets.Listener() {

			@Override
			public void handleEvent(Event event) {
				listener.modifyText(new ModifyEvent(event));
			}
		});
	}

	/**
	 * Returns a SumText displaying a sum of the values from different spinner
	 * modules.
	 * 
	 * @param parent
	 * @param style
	 *            the style bit 0x8000000 makes the field imitate a spinner and
	 *            have the same width has the connected field
	 */
	public SumText(Composite parent, int style) {
		super(parent, SWT.NONE);
		FormLayout layout = new FormLayout();
		GUI.removeMargings(layout);
		GUI.removeSpacing(layout);
		setLayout(layout);
		// Tests the custom style bit documented above to turn on imitate mode.
		imitate = (style & 0x8000000) == 0x8000000;
		red = GUI.SWTColor(new org.eclipse.swt.graphics.RGB(240, 200, 200));
		green = GUI.SWTColor(SWT.COLOR_TITLE_BACKGROUND);
		if ((style & SWT.MULTI) == SWT.MULTI) {
			value.setTrail(true);
			// MULTI only selects the trail form and is removed here, so it is not passed on to the
			// display widget.
			style = style ^ SWT.MULTI;
		}
		if ((style & SWT.BORDER) == SWT.BORDER) {
			text = new Text(this, style | SWT.READ_ONLY);
			text.setBackground(GUI.SWTColor(SWT.COLOR_WHITE));
		} else {
			text = new CTextLabel(this, style);
		}
		if (text instanceof Text) {
			// Trim of an empty area: the width the widget adds around its content, used as the
			// baseline for imitate mode.
			trimWidth = ((Text) text).computeTrim(0, 0, 0, 0).width;
		} else {
			trimWidth = ((CTextLabel) text).computeTrim(0, 0, 0, 0).width;
		}
		textTrim = trimWidth;
		GUI.disposer(text, red, green);

		text.addMouseTrackListener(new MouseTrackAdapter() {

			// Highlights every connected control while the pointer is over the total, showing
			// which inputs make it up.
			public void mouseEnter(MouseEvent e) {
				for (SumValueKey key : value.values.keySet()) {
					if (key.control instanceof Control) {
						colors.put(key.control, ((Control) key.control).getForeground());
						GUI.setForeground((Control) key.control, green);
					}
				}
			}

			public void mouseExit(MouseEvent e) {
				for (SumValueKey key : value.values.keySet()) {
					if (key.control instanceof Control) {
						GUI.setForeground((Control) key.control, colors.get(key.control));
					}
				}
			}
		});

		FormData data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.left = new FormAttachment(0, 0);
		data.bottom = new FormAttachment(100, 0);

		text.setLayoutData(data);
	}

	public void setForeground(Color color) {
		text.setForeground(color);
	}

	public void setCurrentKeyProvider(CurrentKeyProvider keyProvider) {
		this.keyProvider = keyProvider;
	}

	public interface CurrentKeyProvider {
		public Object getCurrentKey();
	}

	/**
	 * Widens trimWidth to the widest connected trim and pulls the text's right edge left by the
	 * difference; for example, textTrim 6 and a spinner trim of 30 give an offset of -24, matching
	 * the space computeSize adds.
	 */
	private void updateTrim(Rectangle rectangle) {
		if (imitate) {
			trimWidth = Math.max(trimWidth, rectangle.width);
			FormData data = new FormData();
			data.top = new FormAttachment(0, 0);
			data.right = new FormAttachment(100, textTrim - trimWidth);
			data.left = new FormAttachment(0, 0);
			data.bottom = new FormAttachment(100, 0);
			text.setLayoutData(data);
			layout();
		}
	}

	private void setValue(Widget widget, String t) {
		try {
			// Empty text counts as 0.
			int v = Integer.parseInt(t.equals("") ? "0" : t);
			setValue(widget, v);
		} catch (Exception e) {
			// Try to parse a double instead
			try {
				if (t.contains(",")) {
					// If integer parsing fails, commas become dots, every character except digits,
					// dots and minus signs is removed, and the result is truncated to an int; for
					// example, "1,5 kr" becomes "1.5" and then 1.
					t = t.replaceAll(",", ".");
				}
				t = t.replaceAll("[^0-9.\\-]", "");
				int v = (int) Double.parseDouble(t.equals("") ? "0" : t);
				setValue(widget, v);
			} catch (Exception e2) {
				// If both parses fail, the first exception is printed and the stored value stays
				// as it was.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets the value of the given widget under the current key and refreshes
	 * the sum.
	 * 
	 * @param widget
	 * @param value
	 */
	private void setValue(Widget widget, int value) {
		// The key combines the widget with the provider's current key, so one widget can hold
		// separate values under different keys.
		this.value.setValue(new SumValueKey(widget, keyProvider.getCurrentKey()), value);
		refresh();
	}

	public void refresh() {
		// Restores the background set through setBackground before a possible red over-limit mark.
		text.setBackground(bg);
		String string = "";
		// Allows about one trail entry per 20 pixels of width, with at least 3; a width of 100
		// allows 5.
		value.setMaxCount(Math.max(getSize().x / 20, 3));
		// A currency takes precedence, so the max suffix and red marking apply only without a
		// currency.
		if (curr != null) {
			string = value.toString(curr);
		} else if (max == -1) {
			string = value.toString();
		} else {
			string = value.toString() + "/" + max + "";
			if (value.getValue() > max) {
				text.setBackground(red);
			}
		}
		if (text instanceof Text) {
			((Text) text).setText(string);
		} else {
			((CTextLabel) text).setText(string);
		}
	}

	/**
	 * Sets the max value for the sumtext and refreshes it.
	 * 
	 * @param max
	 */
	public void setMax(int max) {
		this.max = max;
		refresh();
	}

	/**
	 * When a connected widget is disposed its entries are removed, and the total is redrawn only
	 * if this display still exists.
	 */
	private void handleDispose(Control... controls) {
		for (Control c : controls) {
			c.addDisposeListener(new DisposeListener() {

				@Override
				public void widgetDisposed(DisposeEvent e) {
					value.removeValue(e.widget);
					if (!text.isDisposed()) {
						refresh();
					}
				}
			});
		}
	}

	/**
	 * Adds the given text fields
	 * 
	 * @param texts
	 */
	public void connect(final Text... controls) {
		for (final Text t : controls) {
			updateTrim(t.computeTrim(0, 0, 0, 0));
			t.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent event) {
					Text t = (Text) event.widget;
					setValue(t, t.getText());
				}
			});
			// Reads the current text at once so the sum includes contents entered before
			// connecting.
			setValue(t, t.getText());
		}
		handleDispose(controls);
	}

	/**
	 * Adds the given labels to the sum
	 * 
	 * @param controls
	 */
	public void connect(final CTextLabel... controls) {
		for (final CTextLabel t : controls) {
			updateTrim(t.computeTrim(0, 0, 0, 0));
			t.addListener(SWT.Modify, new Listener() {

				@Override
				public void handleEvent(Event event) {
					CTextLabel t = (CTextLabel) event.widget;
					setValue(t, t.getText());
				}
			});
			setValue(t, t.getText());
		}
		handleDispose(controls);
	}

	/**
	 * Same as hidden spinners
	 * 
	 * @param lockedSpinners
	 */
	public void connect(final LockedSpinner... controls) {
		for (final LockedSpinner hs : controls) {
			updateTrim(hs.computeTrim(0, 0, 0, 0));
			hs.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent event) {
					Text s = (Text) event.widget;
					// Reads the modified text as an integer, but stores it under the locked
					// spinner itself, the same key used for the initial value and for removal on
					// dispose.
					setValue(hs, Util.toInt(s.getText()));
				}
			});
			setValue(hs, hs.getSelection());
		}
		handleDispose(controls);
	}

	/**
	 * Adds the given hidden spinners to the sum
	 * 
	 * @param hiddenSpinners
	 */
	public void connect(final HiddenSpinner... controls) {
		for (final HiddenSpinner hs : controls) {
			updateTrim(hs.computeTrim(0, 0, 0, 0));
			hs.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent event) {
					Text s = (Text) event.widget;
					setValue(hs, Util.toInt(s.getText()));
				}
			});
			setValue(hs, hs.getSelection());
		}
		handleDispose(controls);
	}

	/**
	 * Same as hidden spinners
	 * 
	 * @param multiSpinners
	 */
	public void connect(final MultiSpinner... controls) {
		for (final MultiSpinner ms : controls) {
			updateTrim(ms.computeTrim(0, 0, 0, 0));
			ms.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent event) {
					if (event.widget instanceof Spinner) {
						Spinner s = (Spinner) event.widget;
						setValue(s, s.getSelection());
					} else {
						Text s = (Text) event.widget;
						setValue(s, Util.toInt(s.getText()));
					}
				}
			});
			// The initial entry is keyed on the inner spinner's text widget, while later changes
			// are keyed on whichever widget fires the event.
			setValue(ms.getSpinner().getText(), ms.getSpinner().getSelection());
		}
		handleDispose(controls);
	}

	/**
	 * Same as hidden spinners
	 * 
	 * @param spinners
	 */
	public void connect(final Spinner... controls) {
		for (final Spinner s : controls) {
			updateTrim(s.computeTrim(0, 0, 0, 0));
			s.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent event) {
					Spinner s = (Spinner) event.widget;
					setValue(s, s.getSelection());
				}
			});
			setValue(s, s.getSelection());
		}
		handleDispose(controls);
	}

	/**
	 * Adds the given sum texts to the sum
	 * 
	 * @param controls
	 */
	public void connect(final SumText... controls) {
		for (final SumText st : controls) {
			st.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent event) {
					Widget t = event.widget;
					// Uses the nested sum's raw integer total rather than its displayed text,
					// which may be a trail or currency string.
					setValue(t, st.value.getValue());
				}
			});
			setValue(st.text, st.value.getValue());
			// Also removes the entry when the nested sum's inner text is disposed, since that is
			// the widget the entries are keyed on.
			handleDispose(st.text);
		}
		handleDispose(controls);
	}

	public Point computeSize(int arg0, int arg1, boolean arg2) {
		Point p = text.computeSize(arg0, arg1, arg2);
		// Adds the imitate-mode extra width, which is 0 when no wider widget has been connected.
		p.x += trimWidth - textTrim;
		return p;
	}

	public Point computeSize(int arg0, int arg1) {
		Point p = text.computeSize(arg0, arg1);
		p.x += trimWidth - textTrim;
		return p;
	}

	public Rectangle computeTrim(int x, int y, int width, int height) {
		Rectangle r = null;
		if (this.text instanceof Text) {
			r = ((Text) text).computeTrim(x, y, width, height);
		} else {
			r = ((CTextLabel) text).computeTrim(x, y, width, height);
		}
		// Reports trimWidth as the width so this sum text can itself be connected and matched by
		// another.
		r = new Rectangle(r.x, r.y, trimWidth, r.height);
		return r;
	}

	/**
	 * Adds to the given counters
	 * 
	 * @param dropdownCountViewers
	 */
	public void connect(final DropdownCountViewer... texts) {
		// Connecting is skipped entirely once this sum text is disposed.
		if (isDisposed()) {
			return;
		}
		for (final DropdownCountViewer t : texts) {
			t.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent event) {
					Text text = (Text) event.widget;
					setValue(text, t.getCount());
				}
			});
			// Entries are keyed on the viewer's control, so disposing that control removes them.
			setValue(t.getControl(), t.getCount());
			handleDispose(t.getControl());
		}

	}

	/**
	 * Clears and resets the sum text to 0
	 */
	public void clear() {
		// Empties the entries and shows an empty string rather than "0"; refresh is not called.
		value.clear();
		if (text instanceof Text) {
			((Text) text).setText("");
		} else {
			((CTextLabel) text).setText("");
		}
	}

	public void setBackground(Color color) {
		// Kept in bg so refresh can return to this color after marking an over-limit sum red.
		bg = color;
		text.setBackground(color);
	}

	public Color getBackground() {
		return bg;
	}

	public void addListener(int arg0, Listener listener) {
		text.addListener(arg0, listener);
	}

	/**
	 * Returns the actual SumValue for this SumText.
	 * 
	 * @return
	 */
	public Object getValue() {
		// Returns the internal SumValue itself, typed as Object.
		return value;
	}

	/**
	 * Returns the real integer value of the SumText (might be different from the parsed)
	 * @return
	 */
	public int getIntValue() {
		// The stored integer total, which can differ from the displayed text in trail, currency or
		// max form.
		return value.getValue();
	}

	public void setToolTipText(String string) {
		text.setToolTipText(string);
	}

	public void setMaxNorm(boolean maxNorm) {
		// Switches the shared SumValue to tracking the largest value seen instead of a sum.
		value.setMaxNorm(maxNorm);
	}

}
