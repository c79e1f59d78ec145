package renterio;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.DeviceData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * Developer window that counts the graphics resources (colors, fonts, images, ...) the display
 * holds, to find leaks: "Snap" remembers the current ones, "Diff" lists those allocated since.
 * The display counts them only when it was created with DeviceData.tracking on.
 */
public class Sleak {
	private Display display;
	private Shell shell;
	private List list;
	private Label summary;
	private Map<Object, Boolean> snapshot = new IdentityHashMap<Object, Boolean>();

	public void open() {
		display = Display.getCurrent();
		shell = new Shell(display);
		shell.setText("Sleak");
		shell.setLayout(new GridLayout(3, false));
		Button snap = new Button(shell, SWT.PUSH);
		snap.setText("Snap");
		Button diff = new Button(shell, SWT.PUSH);
		diff.setText("Diff");
		summary = new Label(shell, SWT.NONE);
		summary.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		list = new List(shell, SWT.BORDER | SWT.V_SCROLL);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 3;
		data.heightHint = 300;
		data.widthHint = 400;
		list.setLayoutData(data);

		snap.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				snapshot.clear();
				for (Object object : objects())
					snapshot.put(object, Boolean.TRUE);
				show(objects(), false);
			}
		});
		diff.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				show(objects(), true);
			}
		});
		show(objects(), false);
		shell.pack();
		shell.open();
	}

	private Object[] objects() {
		DeviceData data = display.getDeviceData();
		return data.tracking && data.objects != null ? data.objects : new Object[0];
	}

	/**
	 * Lists the count of each kind of resource, only of those not in the snapshot when newOnly.
	 */
	private void show(Object[] objects, boolean newOnly) {
		Map<String, Integer> counts = new TreeMap<String, Integer>();
		int total = 0;
		for (Object object : objects) {
			if (newOnly && snapshot.containsKey(object))
				continue;
			String name = object.getClass().getSimpleName();
			counts.put(name, counts.containsKey(name) ? counts.get(name) + 1 : 1);
			total++;
		}
		list.removeAll();
		for (String name : counts.keySet())
			list.add(name + ": " + counts.get(name));
		if (!display.getDeviceData().tracking)
			summary.setText("Tracking is off");
		else
			summary.setText((newOnly ? "New: " : "Total: ") + total);
		summary.getParent().layout();
	}
}
