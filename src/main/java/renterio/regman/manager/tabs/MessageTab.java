/*
 * Shows the messages tagged with the current post in a table, with the selected message's HTML
 * body in a browser below it and a toolbar to send, reply, mark as read and categorize. Selecting
 * a row stores it in the shared `message` field and calls doRefresh, which reloads the list,
 * rebinds `message` to the fresh instance and recomputes `replies` and `origin`. The label
 * provider reads those three fields to draw thread arrows and to grey rows outside the selected
 * thread. Button and checkbox enablement is recomputed on every refresh from the selected
 * message's state. Subclasses supply only the tags used when sending.
 */
package renterio.regman.manager.tabs;

import common.ProgressAdapter;
import common.T;
import common.sort.Weight;

import db.TransAction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import modules.common.iface.Entity;
import modules.common.iface.messages.Mail;
import modules.common.iface.messages.Message;
import modules.common.iface.messages.Message.Concerns;
import modules.common.iface.messages.Message.MessageState;
import modules.common.impl.messages.MessageImpl;
import modules.common.impl.messages.SMSImpl;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.Revision;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.RootPostWrapper;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TableColumn;

import renterio.ColumnGrid;
import renterio.DropDownTableColumn;
import renterio.IDropDownColumn;
import renterio.RowGrid;
import renterio.SelectionHandler;
import renterio.SyncRunnable;
import renterio.async.AsyncSorter;
import renterio.main.action.ReplyAction;
import renterio.main.dialog.SendMessageDialog;
import renterio.providers.content.ListContentProvider;
import renterio.providers.content.ViewerMenuManager;
import renterio.providers.label.NameableTableLabelProvider;
import renterio.providers.label.SimpleViewer;
import renterio.regman.manager.viewers.PostViewer;
import renterio.regman.manager.viewers.TabbedPostViewer;
import renterio.util.GUI;

public abstract class MessageTab extends PostViewerTab {
	/**
	 * Renders the eight table columns: an icon column, date, time, subject, sender, receiver,
	 * first replier and status, with cell text driven by the format patterns passed to the
	 * superclass in the same index order.
	 */
	private final class TableLabelProvider extends NameableTableLabelProvider {
		private Image img_unread = GUI.loadImage("images/silk/email_red.png", false);
		private  Image img_read = GUI.loadImage("images/silk/email_open.png", false);
		private  Image img_sent = GUI.loadImage("images/silk/email.png", false);
		private  Image phone = GUI.loadImage("images/silk/phone.png", false);
		/**
		 * Only gray is used for drawing; all colours and images listed in the disposer call share
		 * the viewer control's lifetime.
		 */
		private  Color red;
		private  Color blue;
		private  Color green;
		private  Color gray;
		private  Image arrow_reply; 
		private  Image arrow_origin;

		public TableLabelProvider(StructuredViewer viewer) {
			super(viewer, "",
					"<'when' format='date(d MMMM)' >",
					"<'when' format='date(HH:mm)' >",
					"<key='subject' else='<key='body' format='limit(30)'>'>",
					"<'name'>",
					"<'name'>",
					"<'name'>",
					"<'state'>");

			arrow_reply = GUI.loadImage("images/silk/arrow_origin.png", false);
			arrow_origin = GUI.loadImage("images/silk/arrow_reply.png", false);
			red = GUI.SWTColor(GUI.RGB_RED);
			blue = GUI.SWTColor(GUI.RGB_BLUE);
			green = GUI.SWTColor(GUI.RGB_GREEN);
			gray = GUI.SWTColor(SWT.COLOR_DARK_GRAY);
			GUI.disposer(viewer.getControl(), img_unread,img_read,img_sent,phone,red,blue,green,gray);
		}

		@Override
		public String getColumnText(Object object, int index) {
			// A sent date of exactly epoch zero puts "Skickas..." in the date column and a
			// negative one puts "Testmail"; in both cases the time column is blank instead of
			// showing a formatted time.
			if (index == 1 || index == 2) {
				Date date = ((Message) object).getSentDate();
				if (date.getTime() == 0)
					return index == 1 ? T.T("Skickas...") : "";
				else if (date.getTime() < 0)
					return index == 1 ? T.T("Testmail") : "";
			}
			// Status column: empty for a null state, otherwise the state description, with the
			// message status appended in parentheses only when the state is FAILED and a status
			// exists.
			if (index == 7) {
				Message msg = (Message) object;
				Message.MessageState state = msg.getMessageState();
				if (state == null)
					return "";
				String text = msg.getMessageState().description();
				if (state == Message.MessageState.FAILED && msg.getStatus() != null)
					text += " (" + msg.getStatus() + ")";
				return text;
			}
			return super.getColumnText(object, index);
		}

		@Override
		protected Object getObject(Object object, int column) {
			Message msg = (Message) object;
			if (column == 5) {
				String s = msg.getReceiverActor().getNameEmail();
				return s;
			}
			if (column == 4)
				return msg.getSenderActor().getNameEmail();
			if (column == 6) {
				List<Message> replies = msg.getReplies(false);
				if (replies.size() > 0)
					return replies.get(0).getSenderActor().getNameEmail();
				return "";
			}
			return object;
		}
		
		@Override
		public Image getColumnImage(Object object, int column) {
			// Only column 0 has icons. Thread arrows take priority: a reply of the selected
			// message gets arrow_reply, and its origin gets arrow_origin unless the selected
			// message is its own origin. Otherwise received messages show read or unread and every
			// other state shows sent, with SMS rows always showing the phone icon.
			if (column == 0) {
				if (replies.contains(object))
					return arrow_reply;
				 else if (object.equals(origin) && !origin.equals(message))
					return arrow_origin;
				 else if (object instanceof Mail) {
					Mail m = (Mail) object;
					if (m.getMessageState() == MessageState.RECEIVED) {
						if (m.isReadByReceiver())
							return img_read;
						else
							return img_unread;
					}
					else
						return img_sent;
				} else if (object instanceof SMSImpl) {
					return phone;
				} else {
					Message m = (Message) object;
					if (m.getMessageState() == MessageState.RECEIVED) {
						if (m.isReadByReceiver())
							return img_read;
						else
							return img_unread;
					}
					else
						return img_sent;					
				}
			}
			return null;
			
		}

		@Override
		public Color getBackground(Object element, int column) {
			return null;
		}

		@Override
		public Color getForeground(Object object, int column) {
			if (message == null || origin == null)
				return null;
			if (replies.isEmpty() && origin.equals(message))
				return null;
			if (replies.contains(object) || object.equals(origin) || object.equals(message))
				return null;
			else
				return gray;
		}
	}

	private static final String ALL = T.T("(Alla)");
	private TableViewer messages;
	private Browser body;
	protected PostViewer viewer;
	/**
	 * Exact class the list filter accepts; while null, messages of every class pass.
	 */
	private Class<? extends MessageImpl> type;
	/**
	 * Currently selected message, or null. Written by the table selection listener and rebound in
	 * doRefresh; read by the label provider and every toolbar action.
	 */
	private Message message;
	private Image lock;
	private Color white;
	/**
	 * Replies and origin of the selected message, recomputed in doRefresh before the table is
	 * refreshed so icons and greying match the selection.
	 */
	private List<Message> replies = new ArrayList<Message>();
	private Message origin;
	private Button replyButton;
	private Button markAsReadButton;
	private RowGrid categorizationGrid;
	private Button lodgingButton;
	private Button foodButton;
	private Button lotButton;
	private Button schedulingButton;
	private Button economyButton;
	private CLabel catLabel;
	private RowGrid toolbarGrid;
	private Button refereeButton;
	private Button overageButton;
	private Button sendButton;

	public MessageTab(TabbedPostViewer<?> parent) {
		super(parent, SWT.NULL);
		lock = GUI.loadImage("images/silk/lock.png", false);
		white = GUI.SWTColor(SWT.COLOR_WHITE);
		GUI.disposer(parent.getControl(), lock,white);
		// Kept so createControl and doRefresh can reach the form wrapper and its selection
		// handler.
		viewer = parent;
		setText(T.T("Meddelanden"));
	}

	@Override
	protected Control createControl(Composite parent) {
		ColumnGrid grid = new ColumnGrid(parent, SWT.NULL);
		grid.setMargin(24);
		RowGrid rg = grid.createControl(RowGrid.class, SWT.NULL, false);
		sendButton = rg.createControl(Button.class, SWT.NULL, false);
		Image icon = GUI.loadImage("images/silk/comment_add.png", false);
		GUI.disposer(sendButton, icon);
		sendButton.setText(T.T("Skicka meddelande"));
		sendButton.setImage(icon);
		// Opens the send dialog addressed to this post, with tags from the subclass. The send task
		// starts only when the dialog closes with OK, and fire reports true in that case and false
		// on cancel.
		sendButton.addSelectionListener(new TransAction(viewer.formWrapper.sh) {
			@Override
			protected boolean fire() {
				SendMessageDialog dialog = new SendMessageDialog(null, sh);
				dialog.setReceiver((RootPostWrapper) post);
				dialog.setTags(getTags(post));
				dialog.setFormWrapper(viewer.formWrapper);
				dialog.setSituation(viewer.formWrapper.getMessageSituation());
				dialog.setBulk(false);
				if (dialog.open() == Dialog.OK) {
					dialog.getTask().start(new ProgressAdapter());
					return true;
				}
				return false;
			}
		}.getSelectionAction());
		
		
		replyButton = rg.createControl(Button.class, SWT.NULL, false);
		replyButton.setText(T.T("Skicka svar"));
		replyButton.setImage(icon);
		// Replies to whatever message is selected at click time; the button is enabled only while
		// a received message is selected.
		replyButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				new ReplyAction(viewer.formWrapper.sh, message).run();
			}
		});
		replyButton.setEnabled(false);
		replyButton.setEnabled(false);
		
		// Table height in pixels, halved to 75 on low screens.
		int height = 150;
		if (GUI.isLow())
			height = height/2;
		messages = grid.createViewer(TableViewer.class, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL, false, height);
		messages.setContentProvider(new ListContentProvider());
		messages.setLabelProvider(new TableLabelProvider(messages));
		// Weights by the negated send time, so a message sent at 2000 ms gets weight -2000 and
		// sorts before one sent at 1000 ms with weight -1000.
		messages.setSorter(new AsyncSorter() {
			@Override
			public Weight getWeight(Object object) {
				Message m = (Message) object;
				return new Weight(-m.getSentDate().getTime());
			}
		});
		// Hides rows whose class differs exactly from `type` (subclasses are excluded too) and
		// every mail flagged as spam.
		messages.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parent, Object object) {
				if (type != null && !type.equals(object.getClass()))
					return false;
				Message msg = (Message) object;
				if (msg instanceof Mail) {
					Mail mail = (Mail) msg;
					if (mail.isSpam())
						return false;
				}
				return true;
			}
		});
		messages.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// The first element is null when the selection is cleared, which makes doRefresh
				// blank the body and disable the toolbar.
				message = (Message) ((StructuredSelection) event.getSelection()).getFirstElement();
				doRefresh();
			}
		});
		ViewerMenuManager vmm = new ViewerMenuManager(viewer.formWrapper.sh);
		messages.getControl().setMenu(vmm.createContextMenu(messages));
		// Columns must be created in this order, because the label provider addresses them by
		// index 0 to 7.
		IDropDownColumn ddcol = new DropDownTableColumn(messages, SWT.LEFT);
		ddcol.setText("");
		ddcol.setWidth(40);
		TableColumn col = new TableColumn(messages.getTable(), SWT.LEFT);
		col.setText(T.T("Datum"));
		col.setWidth(70);
		col = new TableColumn(messages.getTable(), SWT.LEFT);
		col.setText(T.T("Tid"));
		col.setWidth(50);
		col = new TableColumn(messages.getTable(), SWT.LEFT);
		col.setText(T.T("Ämne"));
		col.setWidth(200);
		IDropDownColumn ddcol2 = new DropDownTableColumn(messages, SWT.LEFT);
		ddcol2.setText(T.T("Skickat av"));
		ddcol2.setWidth(120);
		IDropDownColumn ddcol3 = new DropDownTableColumn(messages, SWT.LEFT);
		ddcol3.setText(T.T("Skickat till"));
		ddcol3.setWidth(120);
		
		col = new TableColumn(messages.getTable(), SWT.LEFT);
		col.setText(T.T("Besvarat av"));
		col.setWidth(120);

		col = new TableColumn(messages.getTable(), SWT.LEFT);
		col.setText(T.T("Status"));
		col.setWidth(120);
		
		if (!GUI.isLow())
			messages.getTable().setHeaderVisible(true);
		// Lets the selection handler reload this table, skipping the fetch while the table is
		// hidden.
		viewer.formWrapper.sh.addAnonymousViewer(new SimpleViewer(messages.getControl()) {
			@Override
			public void refresh() {
				if (!messages.getControl().isVisible())
					return;
				viewer.formWrapper.sh.getEdition().getCup();
				messages.setInput(MessageImpl.getMessagesByTag(post.getPost()));
			}
		});
		ColumnGrid border = grid.createControl(ColumnGrid.class, SWT.BORDER, true);
		border.removeMargins();
		
		toolbarGrid = border.createControl(RowGrid.class, SWT.NULL, false);
		markAsReadButton = toolbarGrid.createControl(Button.class,SWT.NULL,false);
		markAsReadButton.setText(T.T("Markera som läst"));
		GUI.setImage(markAsReadButton, "images/silk/eye.png");
		markAsReadButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Marks the message read, then refreshes the selection handler's viewers and this
				// tab, so the unread icon and the enabled mark-as-read button both update.
				if (message != null) {
					message.setReadByReceiver(true);
					viewer.formWrapper.sh.refresh();
					doRefresh();
				}
			}
		});
		categorizationGrid = toolbarGrid.createControl(RowGrid.class, SWT.NULL, false);
		catLabel = categorizationGrid.createControl(CLabel.class, SWT.NULL, false);
		catLabel.setText(T.T("Kategorisera meddelande:"));
		lodgingButton = categorizationGrid.createControl(Button.class, SWT.CHECK, false);
		lodgingButton.setText(T.T("Boende"));
		// Each category checkbox adds or removes one concern on the selected message. They assume
		// a selection exists, which holds because doRefresh enables them only while a received
		// message is selected.
		lodgingButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (lodgingButton.getSelection())
					message.addConcern(Concerns.Lodging);
				else
					message.removeConcern(Concerns.Lodging);
			}
		});
		foodButton = categorizationGrid.createControl(Button.class, SWT.CHECK, false);
		foodButton.setText(T.T("Mat"));
		foodButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (foodButton.getSelection())
					message.addConcern(Concerns.Food);
				else
					message.removeConcern(Concerns.Food);
			}
		});
		lotButton = categorizationGrid.createControl(Button.class, SWT.CHECK, false);
		lotButton.setText(T.T("Lottning"));
		lotButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (lotButton.getSelection())
					message.addConcern(Concerns.Lot);
				else
					message.removeConcern(Concerns.Lot);
			}
		});
		schedulingButton = categorizationGrid.createControl(Button.class, SWT.CHECK, false);
		schedulingButton.setText(T.T("Schemaläggning"));
		schedulingButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (schedulingButton.getSelection())
					message.addConcern(Concerns.Scheduling);
				else
					message.removeConcern(Concerns.Scheduling);
			}
		});
		economyButton = categorizationGrid.createControl(Button.class, SWT.CHECK, false);
		economyButton.setText(T.T("Ekonomi"));
		economyButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (economyButton.getSelection())
					message.addConcern(Concerns.Economy);
				else
					message.removeConcern(Concerns.Economy);
			}
		});
		refereeButton = categorizationGrid.createControl(Button.class, SWT.CHECK, false);
		refereeButton.setText(T.T("Domare"));
		refereeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (refereeButton.getSelection())
					message.addConcern(Concerns.Referees);
				else
					message.removeConcern(Concerns.Referees);
			}
		});
		overageButton = categorizationGrid.createControl(Button.class, SWT.CHECK, false);
		overageButton.setText(T.T("Dispenser"));
		overageButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (overageButton.getSelection())
					message.addConcern(Concerns.Overage);
				else
					message.removeConcern(Concerns.Overage);
			}
		});
		// Initial state with nothing selected; doRefresh re-enables these per message.
		replyButton.setEnabled(false);
		lodgingButton.setEnabled(false);
		foodButton.setEnabled(false);
		lotButton.setEnabled(false);
		schedulingButton.setEnabled(false);
		economyButton.setEnabled(false);
		refereeButton.setEnabled(false);
		overageButton.setEnabled(false);
		GUI.setGray(catLabel, true);
		
		body = GUI.createBrowser(border, SWT.NULL, true);
		body.setBackground(white);
		GUI.setMedium(body);
		return grid;
	}

	@Override
	protected void doRefresh() {
		viewer.formWrapper.sh.getEdition().getCup();
		boolean empty = new SyncRunnable<Boolean>() {
			@Override
			public Boolean run() {
				// The categorization toolbar is shown only for RegClubForm forms.
				categorizationGrid.setVisible(viewer.formWrapper.getForm() instanceof RegClubForm);
				return false;
			}
		}.start();
		if (empty)
			return;
		// A post whose revision action is REMOVE can no longer be messaged, so the send button is
		// disabled further down.
		final boolean removed = post.getAction() == Revision.Action.REMOVE;
		final List<Message> ms = MessageImpl.getMessagesByTag(post.getPost());
		// Swaps the selection for the instance with the same id in the freshly loaded list, so the
		// body and flags reflect current data; if no id matches, the previous object stays
		// selected.
		if (message != null) {
			for (Message m : ms)
				if (m.getId() == message.getId())
					message = m;
		}
		new SyncRunnable<Object>() {
			@Override
			public Object run() {
				messages.setInput(ms);
				if (message == null)
					body.setText("");
				else {
					String body = message.getMessageBody().getFullHtml(true);
					SelectionHandler sh = viewer.formWrapper.sh;
					MessageTab.this.body.setText(body);
					// Must be set before messages.refresh() below, which redraws arrows and
					// greying from these fields.
					replies = message.getReplies(false);
					origin = message.getOrigin();
				}
				messages.refresh();
				sendButton.setEnabled(!removed);
				if (message != null) {
					viewer.formWrapper.sh.getCup();
					// Replying, categorizing and marking as read apply only to received messages,
					// and mark-as-read only while the message is still unread.
					boolean isRecipient = message.getMessageState() == Message.MessageState.RECEIVED;
					boolean isRead = message.isReadByReceiver();
					markAsReadButton.setEnabled(isRecipient && !isRead);
					replyButton.setEnabled(isRecipient);

					lodgingButton.setEnabled(isRecipient);
					lodgingButton.setSelection(message.concerns(Concerns.Lodging));
					foodButton.setEnabled(isRecipient);
					foodButton.setSelection(message.concerns(Concerns.Food));

					lotButton.setEnabled(isRecipient);
					lotButton.setSelection(message.concerns(Concerns.Lot));

					schedulingButton.setEnabled(isRecipient);
					schedulingButton.setSelection(message.concerns(Concerns.Scheduling));

					economyButton.setEnabled(isRecipient);
					economyButton.setSelection(message.concerns(Concerns.Economy));

					overageButton.setEnabled(isRecipient);
					overageButton.setSelection(message.concerns(Concerns.Overage));

					refereeButton.setEnabled(isRecipient);
					refereeButton.setSelection(message.concerns(Concerns.Referees));
					GUI.setGray(catLabel, !isRecipient);
				} else {
					replyButton.setEnabled(false);
					lodgingButton.setEnabled(false);
					foodButton.setEnabled(false);
					lotButton.setEnabled(false);
					markAsReadButton.setEnabled(false);
					schedulingButton.setEnabled(false);
					economyButton.setEnabled(false);
					overageButton.setEnabled(false);
					refereeButton.setEnabled(false);
					GUI.setGray(catLabel, true);
				}
				return null;
			}
		}.start();
	}

	/**
	 * Tags attached to a new message sent from this tab for the given post.
	 */
	protected abstract Entity[] getTags(PostWrapper post);

}
