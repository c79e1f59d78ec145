/*
 * A read-only drop-down where the selected index is the month number. setLocale refills the names
 * in the new language and keeps the selected month, while font, enabled state and selection
 * listeners are passed on to the combo.
 */
package renterio.datepicker;

import java.text.DateFormatSymbols;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * A drop-down of the twelve month names in the chosen locale. Months are numbered as in
 * Calendar.MONTH, from 0 (January).
 */
public class SWTMonthChooser extends Composite {
	private Combo combo;

	public SWTMonthChooser(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		combo = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
		// The combo is still empty here, so setLocale reads -1 as the selection and falls back to
		// January.
		setLocale(Locale.getDefault());
		combo.select(0);
	}

	public void setLocale(Locale locale) {
		// Read before removeAll clears the items, so the same month stays selected under the new
		// names.
		int month = combo.getSelectionIndex();
		String[] names = new DateFormatSymbols(locale).getMonths();
		combo.removeAll();
		// Only the first twelve names are added, so indexes 0 to 11 match Calendar.MONTH.
		for (int i = 0; i < 12; i++)
			combo.add(names[i]);
		combo.select(Math.max(0, month));
	}

	public int getMonth() {
		return combo.getSelectionIndex();
	}

	public void setMonth(int month) {
		combo.select(month);
	}

	public void addSelectionListener(SelectionListener listener) {
		// The listeners see the combo, not this composite, as the event's widget.
		combo.addSelectionListener(listener);
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		combo.setFont(font);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		combo.setEnabled(enabled);
	}
}
