/*
 * Shows a spinner holding a single number, with a row of labels laid over the spinner's field,
 * just to the right of the digits. The overlay reads the number two ways, using the registered
 * match lengths. Values up to 9 count matches, and the link shows the minutes they take. Larger
 * values count minutes, and the link shows how many matches fit. Each spinner change updates the
 * overlay and then fires SWT.Modify on this composite, with the value in event.data.
 */
package renterio;

import common.FieldObject;
import common.T;
import common.Util;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.util.GUI;

public class RestText extends Composite {

	private Spinner spinner;
	private Hyperlink link;
	private CLabel label;
	private RowGrid row;
	private boolean updatingCost = false;
	private int rest;

	/**
	 * One pairing of match and pause minutes; only their sum is used, as the length of one match
	 * slot.
	 */
	private static class Lengths extends FieldObject {
		int matchLength;
		int pauseLength;

		public Lengths(int matchLength, int pauseLength) {
			this.matchLength = matchLength;
			this.pauseLength = pauseLength;
		}
	}

	/**
	 * Kept as a set, so the overlay can show one length or a min–max range.
	 */
	private Set<Lengths> lengths = new HashSet<Lengths>();

	public RestText(Composite parent, int type) {
		super(parent, SWT.NONE);

		FormLayout layout = new FormLayout();
		GUI.removeMargings(layout);
		GUI.removeSpacing(layout);
		setLayout(layout);

		row = new RowGrid(this, SWT.NONE);
		row.setPack(false);
		row.removeMargins();
		row.removeSpacing();

		label = row.createControl(CLabel.class, SWT.NONE, false);
		label.setCursor(GUI.getCursor(SWT.CURSOR_IBEAM));
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				spinner.setFocus();
			}
		});
		((GridData) label.getLayoutData()).verticalIndent = -1;

		CLabel l = row.createControl(CLabel.class, SWT.NONE, false);
		GUI.setGray(l);
		l.setText("(");
		((GridData) l.getLayoutData()).verticalIndent = -1;
		link = row.createControl(Hyperlink.class, SWT.NONE, false);
		GUI.makeLinky(link);
		GUI.setGray(link);
		link.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				// Switches between the two readings, using the longest length. For example, 3
				// matches with max 50 becomes 150 minutes, and 150 minutes becomes 3 matches.
				// Integer division truncates, so 100 / 45 gives 2.
				if (rest <= 9) {
					setRest(rest * maxLength());
				} else if (maxLength() > 0) {
					setRest(rest / maxLength());
				}
			}
		});
		GUI.setSmall(link);
		l = row.createControl(CLabel.class, SWT.NONE, false);
		GUI.setGray(l);
		l.setText(")");
		((GridData) l.getLayoutData()).verticalIndent = -1;

		spinner = new Spinner(this, type);
		spinner.setMaximum(9999);
		spinner.addListener(SWT.Modify, new Listener() {
			// Blocks nested handling while listeners run, for example when a listener calls
			// setRest and the spinner fires Modify again.
			private boolean modifying = false;

			@Override
			public void handleEvent(Event event) {
				if (!modifying) {
					rest = spinner.getSelection();
					modifying = true;
					updateControl();
					handleModifyEvent(event);
					modifying = false;
				}
			}
		});

		FormData data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.bottom = new FormAttachment(100, 0);
		spinner.setLayoutData(data);

		// The spinner's trim width minus a label's, so the overlay's right edge stops short of the
		// spinner's own trim.
		int trim = spinner.computeTrim(0, 0, 0, 0).width
				- l.computeTrim(0, 0, 0, 0).width;

		data = new FormData();
		if (GUI.isWindows()) {
			data.top = new FormAttachment(0, 2);
			data.left = new FormAttachment(0, 20);
			data.right = new FormAttachment(100, -trim);
			data.bottom = new FormAttachment(100, -2);
			data.height = spinner.computeSize(-1, -1).y - 4;
		} else {
			data.top = new FormAttachment(0, 7);
			data.left = new FormAttachment(0, 20);
			data.right = new FormAttachment(100, -trim);
			data.bottom = new FormAttachment(100, -5);
			data.height = spinner.computeSize(-1, -1).y - 131;
		}
		row.setLayoutData(data);

		GUI.highlight(row);
	}

	public void addLengths(int matchLength, int pauseLength) {
		lengths.add(new Lengths(matchLength, pauseLength));
	}

	public void clearLengths() {
		lengths.clear();
	}

	public void updateControl() {
		setRedraw(false);
		updateWidth();
		// The same threshold of 9 as getLabel and the link handler, so the label, link text and
		// conversion always agree on the mode.
		if (rest <= 9) {
			label.setText(T.T("(match|matcher):X", rest));
		} else {
			label.setText(T.T("min"));
		}

		if (areAllLengthsSame()) {
			link.setText(getLabel(minLength()));
		} else {
			link.setText(getLabel(minLength()) + " - "
					+ getLabel(maxLength()));
		}

		row.pack();
		this.layout();
		setRedraw(true);
	}

	/**
	 * In match mode this gives minutes: rest 3 with length 25 is 75 minutes, shown as 1 h 15 min.
	 * In minute mode it gives a match count rounded to two decimals: 120 with length 40 gives 3.0,
	 * shown as "X matcher".
	 */
	private String getLabel(int length) {
		if (rest <= 9) {
			int mins = rest * length;
			if (mins >= 60) {
				if (mins % 60 == 0) {
					return T.T("X h", mins / 60);
				} else {
					return T.T("X h Y min", mins / 60, mins % 60);
				}
			} else {
				return T.T("X min", mins);
			}
		} else {
			double count = Util.round(1.0 * rest / length, 2);
			if (count == 1.0) {
				return T.T("1 match");
			} else {
				return T.T("X matcher", count);
			}
		}
	}

	/**
	 * True when the set holds at most one entry, so a single length is shown rather than a range.
	 */
	private boolean areAllLengthsSame() {
		return lengths.isEmpty() || lengths.size() == 1;
	}
	
	/**
	 * Each entry's length is match plus pause; with no entries this returns 0, as maxLength does.
	 */
	private int minLength() {
		if (lengths.isEmpty())
			return 0;

		int min = Integer.MAX_VALUE;
		for (Lengths l : lengths)
			if (l.matchLength + l.pauseLength < min)
				min = l.matchLength + l.pauseLength;
		return min;
	}

	private int maxLength() {
		if (lengths.isEmpty())
			return 0;

		int max = 0;
		for (Lengths l : lengths)
			if (l.matchLength + l.pauseLength > max)
				max = l.matchLength + l.pauseLength;
		return max;
	}

	/**
	 * Measures the current digits and moves the overlay's left edge 6 pixels past them, so the
	 * labels follow the number as it grows.
	 */
	private void updateWidth() {
		GC gc = new GC(this);
		Point p = gc.stringExtent("" + rest);
		gc.dispose();

		((FormData) row.getLayoutData()).left = new FormAttachment(0, p.x + 6);

	}

	public void setRest(int rest) {
		this.rest = rest;
		spinner.setSelection(rest);
		updateControl();
	}

	public int getRest() {
		return rest;
	}

	/**
	 * Listeners on this composite get the same SWT event, with its data set to the current value.
	 */
	private void handleModifyEvent(Event event) {
		event.data = rest;
		notifyListeners(SWT.Modify, event);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		spinner.setEnabled(enabled);
		link.setEnabled(enabled);
		// When disabled, the overlay is hidden and the spinner shows only its number.
		row.setVisible(enabled);
	}

}
