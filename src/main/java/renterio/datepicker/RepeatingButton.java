package renterio.datepicker;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * A button that, while held down, keeps telling its listeners it was selected: once when pressed,
 * then after a pause every repeat delay until released.
 */
public class RepeatingButton extends Composite {
	private static final int FIRST_DELAY = 400;

	private Button button;
	private int repeatDelay = 100;
	private boolean pressed;
	private boolean fromMouse;
	private List<SelectionListener> listeners = new ArrayList<SelectionListener>();

	private Runnable repeat = new Runnable() {
		@Override
		public void run() {
			if (pressed && !isDisposed()) {
				fire();
				getDisplay().timerExec(repeatDelay, this);
			}
		}
	};

	/**
	 * The style is that of the button, for example SWT.ARROW | SWT.LEFT.
	 */
	public RepeatingButton(Composite parent, int style) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		button = new Button(this, style & ~SWT.CENTER);
		button.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				if (e.button != 1)
					return;
				pressed = true;
				fromMouse = true;
				fire();
				getDisplay().timerExec(FIRST_DELAY, repeat);
			}

			@Override
			public void mouseUp(MouseEvent e) {
				pressed = false;
			}
		});
		button.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseExit(MouseEvent e) {
				pressed = false;
			}
		});
		// The button's own selection (after a mouse press, or from the keyboard) counts only when
		// it did not come from the mouse, which has fired already.
		button.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (!fromMouse)
					fire();
				fromMouse = false;
			}
		});
	}

	public void setRepeatDelay(int repeatDelay) {
		this.repeatDelay = repeatDelay;
	}

	public void addSelectionListener(SelectionListener listener) {
		listeners.add(listener);
	}

	private void fire() {
		Event event = new Event();
		event.widget = this;
		SelectionEvent selectionEvent = new SelectionEvent(event);
		for (SelectionListener listener : new ArrayList<SelectionListener>(listeners))
			listener.widgetSelected(selectionEvent);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		button.setEnabled(enabled);
	}
}
