/*
 * Builds the input widgets for one print setting and keeps the report's value under that setting's
 * key in step with them. setSetting stores the setting and the report, then picks a builder by
 * type: check boxes, radio buttons, a check box combo, or a notice label for any other type. The
 * check box and radio builders restore and save the user's earlier choice under a per-template
 * setting path. Each builder can write an initial value to the report while it builds. Check box
 * and radio changes fire SWT.Selection on this control so that parents can react.
 */
package renterio.wizard.print.preview;

import common.T;
import common.Util;
import common.context.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import modules.common.iface.Setting;
import modules.print.PrintReport;
import modules.print.settings.PrintSetting;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.w3c.dom.Element;

import renterio.CheckboxCombo;
import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.StandardLabelProvider;

public class PrintSettingControl extends ColumnGrid
{
	private PrintSetting setting;
	private PrintReport report;
	public PrintSettingControl(Composite parent, int type)
	{
		super(parent, type);
		removeMargins();
		removeSpacing();
	}
	
	/**
	 * Call this once after construction; the builders read both fields, so they are assigned
	 * before the switch.
	 */
	public void setSetting(PrintSetting setting, PrintReport report)
	{
		this.setting = setting;
		this.report = report;
		switch(setting.getType())
		{
			case checkbox: constructCheckboxControl(); break;
			case radio: constructRadioControl(); break;
			case checkbox_combo: constructCheckboxComboControl(); break;
			default:
				CLabel label = createControl(CLabel.class, SWT.NONE, false);
				label.setText(setting.getType() + " är inte implementerad än!");
		}
	}
	
	/**
	 * Path is built from the template file name and the setting key; for example, template file
	 * report.xsl with key lang gives Print.report.xsl.lang.
	 */
	private Setting getUserSetting()
	{
		String path = "Print." + report.getTemplate().getFileName() + "." + setting.getKey();
		return Context.getContext().getUser().getSetting(path);
	}

	private void constructCheckboxControl()
	{
		final List<Element> choices = setting.getElements("choice");
		final List<Button> buttons = new ArrayList<Button>();
		final List<String> selected = new ArrayList<String>();
		final Setting s = getUserSetting();
		// The saved value is a comma-joined list of titles. With nothing saved, every choice
		// starts checked; for example, a saved value of A,B checks only the choices titled A and
		// B.
		List<String> initialSelection = new ArrayList<String>();
		if (s.hasValue())
			initialSelection = Arrays.asList(s.get().split(","));
		for(Element choice : choices)
		{
			RowGrid rg = createControl(RowGrid.class, SWT.NONE, false);
			rg.removeMargins();
			final Button button = rg.createControl(Button.class, SWT.CHECK, false);
			if (initialSelection.isEmpty() || initialSelection.contains(choice.getAttribute("title")))
			{
				button.setSelection(true);
				selected.add(choice.getAttribute("title"));
			}
			CLabel label = rg.createControl(CLabel.class, SWT.WRAP, true);
			// A literal backslash followed by n in a title becomes a line break.
			label.setText(choice.getAttribute("title").replaceAll("\\\\n", "\n"));
			buttons.add(button);
			button.addListener(SWT.Selection, new Listener()
			{
				public void handleEvent(Event e)
				{
					String key = setting.getKey();

					// Rebuilds the list from every button by index, so buttons and choices must
					// stay aligned; the report and the saved setting receive titles, not values.
					List<String> selected = new ArrayList<String>();
					for(int i = 0; i < buttons.size(); i++)
					{
						if (buttons.get(i).getSelection())
						{
							selected.add(choices.get(i).getAttribute("title"));
						}
					}

					report.set(key, selected);
					notifyListeners(SWT.Selection, e);
					s.set(Util.join(selected, ","));
				}
			});
			
		}
		// Gives the report the initial selection before any user interaction.
		report.set(setting.getKey(), selected);
	}
	
	private void constructRadioControl()
	{
		final List<Element> choices = setting.getElements("choice");
		final List<Button> buttons = new ArrayList<Button>();
		Setting s = getUserSetting();
		boolean first = true;
		for(final Element choice : choices)
		{
			RowGrid rg = createControl(RowGrid.class, SWT.NONE, false);
			rg.removeMargins();
			final Button button = rg.createControl(Button.class, SWT.RADIO, false);
			// With nothing saved, the first choice is selected; otherwise the choice whose value
			// equals the saved value is selected. If no value matches, no button starts selected
			// and this builder leaves the report unset.
			if ((!s.hasValue() && first) || (s.hasValue() && s.get().equals(choice.getAttribute("value"))))
			{
				button.setSelection(true);
				String value = choice.getAttribute("value");
				String key = setting.getKey();
				report.set(key, value);
			}
			
			CLabel label = rg.createControl(CLabel.class, SWT.WRAP, true);
			label.setText(choice.getAttribute("title").replaceAll("\\\\n", "\n"));
			first = false;
			buttons.add(button);
			button.addListener(SWT.Selection, new Listener()
			{
				public void handleEvent(Event e)
				{
					// Each button sits in its own RowGrid, and SWT makes radio buttons exclusive
					// only among siblings, so the others are cleared by hand; events where this
					// button ends up unselected are ignored.
					if (button.getSelection())
					{
						String value = choice.getAttribute("value");
						String key = setting.getKey();
						for(Button b : buttons)
							if (!b.equals(e.widget))
								b.setSelection(false);
						report.set(key, value);
						s.set(value);
						notifyListeners(SWT.Selection, e);
					}
					
				}
			});
		}
	}

	/**
	 * Starts with every choice checked, ignores any saved user setting, and writes the values of
	 * the checked choices to the report on each change.
	 */
	public void constructCheckboxComboControl()
	{
		final List<Element> choices = setting.getElements("choice");
		final String allLabel = setting.getAttribute("allLabel");
		final String noneLabel = setting.getAttribute("noneLabel");
		InputGrid ig = createControl(InputGrid.class, SWT.NONE, false);
		final CheckboxCombo combo = ig.createInputViewer(setting.getAttribute("label"), CheckboxCombo.class, SWT.NONE);
		combo.setContentProvider(new ListContentProvider());
		combo.setLabelProvider(new StandardLabelProvider()
		{
			@Override
			public String getText(Object object)
			{
				// Summarises the checked set in the closed combo. With 10 choices, 10/2-1 = 4, so
				// up to 3 checked are listed by title; a count replaces the titles above 7
				// checked, which needs more choices. From 4 checked on, the unchecked ones are
				// named when at most 4 (7 checked names 3) and counted otherwise. All checked
				// shows allLabel.
				if (object instanceof Collection<?>)
				{
					List<Element> selected = new ArrayList<Element>((List<Element>) object);
					if (selected.containsAll(choices))
						return allLabel;
					else if (choices.size() / 2 - 1 > selected.size())
					{
						if (selected.size() > 7)
							return T.T("X st utav Y", selected.size(), choices.size());
						List<String> labels = new ArrayList<String>();
						for(Element e : selected)
							labels.add(e.getAttribute("title"));
						return T.and(labels);
					}
					else
					{
						List<Element> all = new ArrayList<Element>(choices);
						all.removeAll(selected);
						if (selected.isEmpty())
							return noneLabel;
						else if (all.size() > 4)
							return T.T("Alla utom X st", all.size());
						else
						{
							List<String> labels = new ArrayList<String>();
							for(Element e : all)
								labels.add(e.getAttribute("title"));
							return T.T("Alla utom X", T.and(labels));
						}
					}
				}
				else
					return ((Element) object).getAttribute("title");
			}
		});
		combo.setInput(choices);
		combo.setAllChecked(true);
		combo.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event)
			{
				Object[] checked = combo.getCheckedElements();
				List<String> selected = new ArrayList<String>();
				for(Object o : checked)
					selected.add(((Element) o).getAttribute("value"));
				report.set(setting.getKey(), selected);
			}
		});
		// The initial report value is every choice's value, matching setAllChecked above.
		List<String> selected = new ArrayList<String>();
		for(Element e : choices)
			selected.add(e.getAttribute("value"));
		report.set(setting.getKey(), selected);
	}

	public static void main(String[] args)
	{
		String s = "hej \\n hopp";
		System.out.println(s);
		System.out.println(s.replaceAll("\\\\n", "(\n)"));
	}
}
