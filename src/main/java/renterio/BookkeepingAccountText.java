/*
 * Shows a bookkeeping account as its number in a text field, with its name in a small gray label
 * laid over the field's right edge. Typing into the field itself is blocked; instead a tip opened
 * from it holds a number field and a name field. Each edit in the tip builds a new account from
 * the edited part and the unchanged other part, refreshes the display and fires SWT.Modify on this
 * composite with the account in event.data.
 */
package renterio;

import common.T;
import common.Util;

import java.util.ArrayList;
import java.util.List;

import modules.regman.impl.economy.BookkeepingAccount;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

import renterio.util.GUI;
import renterio.verifiers.VerifyNumberListener;

/**
 * A simple bookkeeping account select field
 */
public class BookkeepingAccountText extends Composite {
	private List<ModifyListener> listeners = new ArrayList<ModifyListener>();
	private List<DisposeListener> disposeListeners = new ArrayList<DisposeListener>();
	private List<MouseTrackListener> mtlisteners = new ArrayList<MouseTrackListener>();
	private Text text;
	private InputGrid editComposite;
	private ToolTipManager ttm;
	private BookkeepingAccount account = BookkeepingAccount._3010;   //by default use 3010
	private CLabel vatLabel;
	/**
	 * Gate for the Verify listener: while it is false every change to text is vetoed, so only
	 * refreshText, which sets it true around its own setText, can change the field.
	 */
	private boolean allowModify = true;
	
	/**
	 * Create a text showing a bookkeeping account. The account number
	 * is shown in the text and the account name in a label on top of it.
	 * The account is edited in a tip opened from the text.
	 * @param parent the widget's parent
	 * @param type the style of the text
	 */
	public BookkeepingAccountText(Composite parent, int type) {
		super(parent, SWT.NONE);
		FormLayout layout = new FormLayout();
		GUI.removeMargings(layout);
		GUI.removeSpacing(layout);
		setLayout(layout);
		text = new Text(this, type);
		text.addListener(SWT.Verify, new Listener() {
			@Override
			public void handleEvent(Event e) {
				if(!allowModify) {
					e.doit = false;
				}
			}
		});
		vatLabel = new CLabel(this, SWT.NONE);
		GUI.setGray(vatLabel, true);
		FormData data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.bottom = new FormAttachment(100, 0);
		text.setLayoutData(data);
		data = new FormData();
		// The label sits 2 pixels inside the top, right and bottom edges and has no left
		// attachment, so it takes its preferred width at the right end of the text.
		data.top = new FormAttachment(0, 2);
		data.right = new FormAttachment(100, -2);
		data.bottom = new FormAttachment(100, -2);
		vatLabel.setLayoutData(data);
		GUI.highlight(vatLabel);
		GUI.setSmall(vatLabel);
		ttm = new ToolTipManager(text, 3, SWT.NONE, true, false);
		ttm.setMaxHeight(10000);
		ttm.setDisposeOnClose(true);
		ttm.setToolTipListener(new ToolTipManager.ToolTipListener() {
			public void tipAboutToShow(ToolTipManager manager) {
				// The tip is disposed on close, so a fresh InputGrid is created and filled from
				// the current account each time it is shown.
				editComposite = ttm.createTip(InputGrid.class, SWT.NONE);
				GUI.highlight(editComposite);
				createTip(editComposite, ttm);
			}
		});
		ttm.setEnabled(true);
		//Make sure it's on top of text
		vatLabel.moveAbove(text);
		// Shows the default account right away.
		refreshText();
	}
	
	/**
	 * Set the account and refresh the displayed text.
	 * @param account the account to set
	 */
	public void setAccount(BookkeepingAccount account) {
		// Unlike edits made in the tip, this fires no Modify event on this composite.
		this.account = account;
		refreshText();
	}

	/**
	 * @return the current account
	 */
	public BookkeepingAccount getAccount() {
		return account;
	}
	
	private void createTip(final InputGrid editComposite, final ToolTipManager ttm) {
		editComposite.clear();
		final Text accountNumberText = editComposite.createInputControl(T.T("Kontonr:"), Text.class, SWT.BORDER);
		accountNumberText.addVerifyListener(new VerifyNumberListener());
		// The field is filled before its Modify listener is added, so the initial value does not
		// count as a change.
		accountNumberText.setText(account.account);
		accountNumberText.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event) {
				// Keeps the current name and replaces only the number.
				account = new BookkeepingAccount(accountNumberText.getText(), account.name);
				refreshText();
				handleModifyEvent(event);
			}
		});
		final Text vatText = editComposite.createInputControl(T.T("Namn:"), Text.class, SWT.BORDER);
		vatText.setText(account.name);
		vatText.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event) {
				// Keeps the current number and replaces only the name.
				account = new BookkeepingAccount(account.account, vatText.getText());
				refreshText();
				handleModifyEvent(event);
			}
		});
		editComposite.layout();
	}

	private void handleModifyEvent(Event event) {
		// Reuses the event from the tip field and forwards it as SWT.Modify on this composite,
		// carrying the new account in data.
		event.data = account;
		notifyListeners(SWT.Modify, event);
	}
	
	private void refreshText() {
		// The field is set only when its value differs, which avoids an extra Modify event on it.
		if(!Util.equals(text.getText(), account.account)) {
			allowModify = true;
			text.setText(account.account);
			allowModify = false;
		}
		vatLabel.setText(account.name);
		layout();
	}
	
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		text.setEnabled(enabled);
		// A disabled field also hides the name label.
		vatLabel.setVisible(enabled);
	}
	
}
