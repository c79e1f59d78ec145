/*
 * Fills a collapsible group, titled from a print setting group, with one PrintSettingControl per
 * setting, all bound to the same report.
 */
package renterio.wizard.print.preview;

import modules.print.PrintReport;
import modules.print.settings.PrintSetting;
import modules.print.settings.PrintSettingGroup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import renterio.ColumnGrid;
import renterio.ExpandableGroup;

public class PrintSettingGroupControl extends ExpandableGroup
{
	public PrintSettingGroupControl(Composite parent, int type)
	{
		super(parent, type);
	}
	
	public void setPrintSettingGroup(PrintSettingGroup psg, final PrintReport report)
	{
		setText(psg.getTitle());
		ColumnGrid cg = createBody(ColumnGrid.class, SWT.NONE);
		for(PrintSetting setting : psg.getSettings())
		{
			PrintSettingControl psc = cg.createControl(PrintSettingControl.class, SWT.NONE, false);
			psc.setSetting(setting, report);
			// Re-fires each child's selection on the group itself, which is how PreviewPage's
			// listener learns it must re-render.
			psc.addListener(SWT.Selection, new Listener()
			{
				@Override
				public void handleEvent(Event e)
				{
					notifyListeners(SWT.Selection, e);
				}
			});
		}
	}
}
