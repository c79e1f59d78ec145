package renterio.main.dialog;

import common.ProgressAdapter;
import common.ProgressListener;
import common.T;
import common.Tuple;
import common.Util;
import common.context.Context;
import common.ftp.FilePath;
import common.log.Logga;
import common.mail.AddressBook;
import common.mail.DatabaseMailSender_Mailgun;
import common.mail.Mailer;
import common.mail.util.Receiver;
import common.name.Name;
import common.sms.SMSSender;
import common.sort.Weight;
import common.task.ClientTaskProgressListener;
import common.task.LocalWhenDeveloping;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskProgressListener;
import common.task.TaskResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.internet.InternetAddress;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.messages.Campaign;
import modules.common.iface.messages.Mail;
import modules.common.iface.messages.Message;
import modules.common.iface.messages.MessageSituationHandler;
import modules.common.iface.messages.MessageSituationHandler.ReceiverGroups;
import modules.common.iface.messages.MessageTemplate;
import modules.common.iface.messages.MessageTemplate.MessageSituation;
import modules.common.iface.messages.ReceiverData;
import modules.common.iface.messages.ReceiverManager;
import modules.common.iface.messages.SMS;
import modules.common.impl.LanguageImpl;
import modules.common.impl.messages.CampaignImpl;
import modules.common.impl.messages.MailImpl;
import modules.common.impl.messages.MessageBody;
import modules.common.impl.messages.MessageImpl;
import modules.common.impl.messages.MessageTemplateImpl;
import modules.common.impl.messages.SMSImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.regman.iface.Form;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.RootPostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.web.tools.WebTool;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

import renterio.CheckboxCombo;
import renterio.ColumnGrid;
import renterio.FormatTextManager;
import renterio.ImageButton;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.TabFolderWithClose;
import renterio.async.AsyncSorter;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.dialog.BrowserDialog;
import renterio.dialog.MessageDialog;
import renterio.dialog.MessageTemplateNameDialog;
import renterio.dialog.QuestionDialog;
import renterio.filter.MultiFilterViewer;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.EnumLabelProvider;
import renterio.providers.label.LabelDecorator;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.regman.manager.MultiFilterPostViewer;
import renterio.regman.manager.SWTFormWrapper;
import renterio.regman.manager.filters.FilterCollection;
import renterio.regman.manager.filters.PostWrapperFilter;
import renterio.util.GUI;
import renterio.verifiers.VerifyRegexListener;

public class SendMessageDialog extends ActionTitleAreaDialog {
	public static enum AddressBookOptions {
		Include,
		DontInclude,
		Exclude
	}

	/**
	 * Holds everything needed to build one receiver's message. It is filled per receiver first and
	 * turned into a Message afterwards.
	 */
	private static class MessageData {
		public Class<? extends MessageImpl> messageType;
		public Entity[] tags;
		public Receiver receiver;
		public MessageSituation situation;
		public String body;
		public String subject;
		public Campaign campaign;
		public boolean isBulk;

		@SuppressWarnings("unchecked")
		public void realize(boolean doSend, Cup cup, Edition edition, SubCup subcup) {
			Message m = EntityFactory.construct(messageType);

			SendMessageDialog.tagMessage(m, tags);
			m.setReceiver(receiver.receiver);
			m.setLanguage(receiver.getLanguage());
			m.setReceiverName(receiver.name);
			if (m instanceof Mail) {
				((Mail) m).setReceiverEmail(receiver.email);
				((Mail) m).setCC(receiver.extraEmails);
			}
			if (m instanceof SMS) {
				((SMS) m).setReceiverPhone(receiver.phone);
			}
			m.setSituation(situation);
			new MessageBody(body).set(m);
			m.setSenderCup(cup);
			m.setSenderEdition(edition);
			m.setSenderSubCup(subcup);
			InternetAddress senderAddress = Mailer.getSender(cup, true);
			m.setSenderName(senderAddress.getPersonal());
			m.setSenderUser(Context.getContext().getUser());
			if (m instanceof Mail) {
				((Mail) m).setSenderEmail(senderAddress.getAddress());
			}
			m.setCampaign(campaign);

			// The subject is set only for MailImpl in the static setMessageContent, so this cast
			// is reached only for mail.
			if (subject != null) {
				((Mail) m).setSubject(subject);
				((Mail) m).setBulk(isBulk);
			}

			if (doSend)
				sendMessage(m);
		}
	}

	@SuppressWarnings("rawtypes")
	private static Class[] types = {
		MailImpl.class,
		SMSImpl.class
	};

	private String tabuLabel = "<'name'> (<'registrationNumber'>)";
	private SelectionHandler sh;
	private Message origin;
	// Reciever fields
	private Map<Edition, List<RootPostWrapper>> editionReceiverSources;
	private Set<Edition> selectedEditions = new HashSet<Edition>();
	private List<RootPostWrapper> receiverSources = new ArrayList<RootPostWrapper>();
	private List<RootPostWrapper> receiverSources_checked = null;
	private List<Entity> basicTags = new ArrayList<Entity>();
	private List<RootPostWrapper> tabus = new ArrayList<RootPostWrapper>();
	private MessageSituation situation = MessageSituation.Simple;
	private ReceiverGroups recieverGroup;
	private Receiver reciever;
	private Class<? extends MessageImpl> messageType;
	private Map<Language, Tuple<FormatTextManager, String>> bodies = new HashMap<Language, Tuple<FormatTextManager, String>>();
	private Map<Language, Tuple<FormatTextManager, String>> subjects = new HashMap<Language, Tuple<FormatTextManager, String>>();
	private MessageTemplate template = null;
	private List<Language> languages = new ArrayList<Language>();
	private ComboViewer type;
	private ComboViewer recs;
	private MultiFilterPostViewer filterViewer;
	private Text rec;
	private ImageButton open;
	private ImageButton save;
	private ImageButton undo;
	private ImageButton remove;
	private Image email;
	private Image message;
	private Image sms;
	private Language defaultLang = Context.getContext().getCup().getDefaultLanguage();
	private Language english = (Language) LanguageImpl.getByCode.getEntity("en");
	private CheckboxCombo tabuViewer;
	private TabFolderWithClose contentFolder;
	private ImageButton multiLanguage;
	private ToolTip bodyToolTip;
	private ToolTip subjectToolTip;
	private Text bodyTipText;
	private Text subjectTipText;
	private Composite toolTipParent;
	private CheckboxCombo editionViewer;
	private ComboViewer addressBookViewer;
	protected AddressBookOptions addressBookOption;
	private SWTFormWrapper<?> formWrapper;
	private List<Object> useFilters;
	private FilterCollection filterViewerInput;
	private boolean filteringEnabled = true;
	private String allReceiverGroupNames;
	private boolean isBulk = true;
	private boolean shouldClose;
	private AddressBook addressBook;

	public SendMessageDialog(Shell parentShell, SelectionHandler sh) {
		super(parentShell);
		this.sh = sh;
		// Overrides the field initializer so the default language follows the selection handler's
		// cup, not the context cup. setLanguage can still change it.
		this.defaultLang = sh.getCup().getDefaultLanguage();

		this.email = GUI.loadImage("images/silk/email.png", false);
		this.message = GUI.loadImage("images/silk/comment.png", false);
		this.sms = GUI.loadImage("images/silk/phone.png", false);
	}

	public void setBulk(boolean b) {
		isBulk = b;
	}

	public void setTabuLabel(String string) {
		this.tabuLabel = string;
	}

	public void setSituation(MessageSituation situation) {
		this.situation = situation;

		// The All group is expanded only to build the combined label shown for it in the receiver
		// combo.
		List<ReceiverGroups> groups = getRecieverGroups();
		if (groups.contains(ReceiverGroups.All)) {
			groups = situation.getHandler().expandAll();
			List<String> names = Util.convertList(groups, new Util.Converter<ReceiverGroups, String>() {
				@Override public String convert(ReceiverGroups s) {
					switch (s) {
						case ClubAdmin:
							return T.T("Kontaktperson");
						case Leader:
							return T.T("Lagledare");
						case OnlyLeaders:
							return T.T("Lagledare utan kontaktpersoner");
						case Players:
							return T.T("Spelare");
						default:
							return "";
					}
				}
			});
			this.allReceiverGroupNames = Util.join(names, ", ");
		}
	}

	public void setOrigin(Message origin) {
		this.origin = origin;
		// A reply always uses the situation of the message it answers.
		setSituation(origin.getSituation());
	}

	public void setLanguage(Language language) {
		this.defaultLang = language;
	}

	public void setReceivers(List<RootPostWrapper> recievers) {
		this.receiverSources = makeUnique(recievers);
	}

	public void setReceivers(List<RootPostWrapper> recs, List<RootPostWrapper> checked_recs) {
		setReceivers(recs);
		this.receiverSources_checked = checked_recs;
	}

	public void setReceiver(RootPostWrapper reciever) {
		receiverSources = new ArrayList<RootPostWrapper>();
		receiverSources.add(reciever);
	}

	/**
	 * Uniqueness relies on RootPostWrapper's equals and hashCode, and the original order is not
	 * kept.
	 */
	private static List<RootPostWrapper> makeUnique(List<RootPostWrapper> entities) {
		Set<RootPostWrapper> set = new HashSet<RootPostWrapper>();
		for (RootPostWrapper e : entities) {
			set.add(e);
		}
		return new ArrayList<RootPostWrapper>(set);
	}

	public void setTags(Entity... entities) {
		this.basicTags = Arrays.asList(entities);
	}

	public void setFilters(FilterCollection filters) {
		this.filterViewerInput = filters;
	}

	public void disableFiltering() {
		this.filteringEnabled = false;
	}

	public void useFilters(List<Object> filters) {
		this.useFilters = filters;
	}

	public void setFormWrapper(SWTFormWrapper<?> form) {
		this.formWrapper = form;
	}

	private MessageSituationHandler getHandler() {
		return situation.getHandler();
	}

	private List<ReceiverGroups> getRecieverGroups() {
		return getHandler().getReceiverGroups();
	}

	/**
	 * Creates the receiver selection and the message content area.
	 * @param parent
	 */
	@Override protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);

		toolTipParent = parent;
		bodyToolTip = new ToolTip(parent, ToolTip.RECREATE, true) {

			@Override protected Composite createToolTipContentArea(Event event, Composite parent) {
				final ColumnGrid c = new ColumnGrid(parent, 0);
				c.removeMargins();
				c.removeSpacing();

				Text t = c.createControl(Text.class, 0, false);
				GUI.setBold(t);
				t.setBackground(GUI.SWTColor(GUI.RGB_YELLOW));
				t.setText(defaultLang.getName().get("name") + ": ");

				bodyTipText = c.createControl(Text.class, SWT.WRAP, true);
				bodyTipText.setBackground(GUI.SWTColor(GUI.RGB_YELLOW));
				String text = bodies.get(defaultLang).getSecond();
				bodyTipText.setText(text);
				((GridData) bodyTipText.getLayoutData()).widthHint = 350;

				return c;
			}

		};

		subjectToolTip = new ToolTip(parent, ToolTip.RECREATE, true) {

			@Override protected Composite createToolTipContentArea(Event event, Composite parent) {
				final RowGrid c = new RowGrid(parent, 0);
				c.removeMargins();
				c.removeSpacing();

				Text t = c.createControl(Text.class, 0, false);
				GUI.setBold(t);
				t.setBackground(GUI.SWTColor(GUI.RGB_YELLOW));
				t.setText(defaultLang.getName().get("name") + ": ");

				subjectTipText = c.createControl(Text.class, 0, false);
				subjectTipText.setBackground(GUI.SWTColor(GUI.RGB_YELLOW));
				String text = subjects.get(defaultLang).getSecond();
				subjectTipText.setText(text);

				return c;
			}

		};

		ColumnGrid grid = new ColumnGrid(parent, 0);
		GridData gdata = getBodyGridData();
		gdata.widthHint = 600;
		grid.setLayoutData(gdata);

		if (editionReceiverSources != null) {
			InputGrid ig = grid.createControl(InputGrid.class, 0, false);

			editionViewer = ig.createInputViewer(T.T("Utgåvor:"), CheckboxCombo.class, SWT.NONE);
			editionViewer.setContentProvider(new ListContentProvider());
			editionViewer.setLabelProvider(new NameableLabelProvider("<'name'>", editionViewer, sh) {
				@Override public String getText(Object object) {
					if (object instanceof Collection) {
						List<Edition> selected = new ArrayList<Edition>((List<Edition>) object);
						List<Edition> all = new ArrayList<Edition>(editionReceiverSources.keySet());
						// Fewer than 4 selected editions are named. Otherwise the excluded ones
						// are named, or only counted when more than 4 are excluded. For example,
						// 10 editions with 4 selected gives the count 6.
						if (selected.containsAll(all)) {
							return T.T("Alla tidigare utgåvor");
						}
						else if (selected.size() < 4) {
							return T.and(Util.getNamedList(selected, "<'name'>"));
						}
						else {
							all.removeAll(selected);
							if (all.size() > 4)
								return T.T("Alla utom X st", all.size());
							else
								return T.T("Alla utom X", T.and(Util.getNamedList(all, "<'name'>")));
						}
					}
					else {
						return super.getText(object);
					}
				}
			});
			editionViewer.setInput(new ArrayList<Edition>(editionReceiverSources.keySet()));
			editionViewer.addCheckStateListener(new ICheckStateListener() {
				@Override public void checkStateChanged(CheckStateChangedEvent event) {
					refreshEditions();
				}
			});

			if (addressBook != null && addressBook.count() > 0) {
				addressBookViewer = ig.createInputViewer(T.T("Adressbok:"), ComboViewer.class, SWT.READ_ONLY);
				addressBookViewer.setContentProvider(new ListContentProvider());
				addressBookViewer.setLabelProvider(new EnumLabelProvider(T.T("Inkludera adresserna i adressboken (X st)", addressBook.count()), T.T("Inkludera inte adresserna i adressboken"), T.T("Exkludera adresserna i adressboken")));
				addressBookViewer.setInput(Arrays.asList(AddressBookOptions.Include, AddressBookOptions.DontInclude, AddressBookOptions.Exclude));
				addressBookViewer.addSelectionChangedListener(new SelectionChangedListener<SendMessageDialog.AddressBookOptions>() {
					@Override public void selectionChanged(AddressBookOptions object) {
						addressBookOption = object;
					}
				});
				addressBookViewer.setSelection(new StructuredSelection(AddressBookOptions.Include));
			}

			// Sending to previous editions is always by email, so no message-type chooser is
			// created.
			messageType = MailImpl.class;

			ig.createSpacing();

			createRecCombo(ig, T.T("Skicka till:"));
			createFilterCombo(ig, grid);

			recs.setInput(getPossibleRecievers());
			// The receiver combo is locked when the situation offers only one group.
			recs.getCombo().setEnabled(getRecieverGroups().size() > 1);

			editionViewer.setAllChecked(true);
			refreshEditions();
		}
		else {
			InputGrid ig = grid.createControl(InputGrid.class, 0, false);

			// In reply mode the receiver is fixed to the origin's reply receiver and shown
			// read-only.
			if (origin != null) {
				rec = ig.createInputControl(T.T("Skicka till:"), Text.class, SWT.BORDER | SWT.READ_ONLY);
				rec.setEditable(false);
				rec.setText(origin.getSenderName());
				this.reciever = origin.getReplyReceiver();
			}
			else {
				if (formWrapper == null) {
					createRecCombo(ig, T.T("Skicka till:"));
					recs.setInput(getPossibleRecievers());
					recs.getCombo().setEnabled(getRecieverGroups().size() > 1);
				}
				else {
					createRecCombo(ig, T.T("Skicka till:"));
					createFilterCombo(ig, grid);
					recs.setInput(getPossibleRecievers());
					recs.getCombo().setEnabled(getRecieverGroups().size() > 1);
				}
			}

			type = ig.createInputViewer(T.T("Meddelandetyp:"), ComboViewer.class, SWT.READ_ONLY);
			type.setContentProvider(new ArrayContentProvider());
			type.setInput(types);
			type.addSelectionChangedListener(new SelectionChangedListener<Class<? extends MessageImpl>>() {
				@Override public void selectionChanged(Class<? extends MessageImpl> object) {
					messageType = object;
					validate();
				}
			});

			type.setLabelProvider(new StandardLabelProvider() {
				@Override public Image getImage(Object object) {
					if (object.equals(MessageImpl.class)) {
						return email;
					}
					else if (object.equals(SMSImpl.class)) {
						return sms;
					}
					else {
						return message;
					}
				}

				@Override public String getText(Object object) {
					if (object.equals(MessageImpl.class)) {
						return T.T("Meddelande");
					}
					else if (object.equals(SMSImpl.class)) {
						return T.T("SMS");
					}
					return T.T("E-post");
				}
			});
			type.addSelectionChangedListener(new ISelectionChangedListener() {
				@Override public void selectionChanged(SelectionChangedEvent arg0) {
					((StructuredSelection) type.getSelection()).getFirstElement();
				}
			});
		}

		Composite c = grid.createControl(Composite.class, SWT.NONE, true);
		c.setLayout(new FormLayout());

		contentFolder = new TabFolderWithClose(c, 0);

		// The multi-language button exists only when the cup has more than one language. Otherwise
		// it is disposed and multiLanguage stays null.
		int langCount = sh.getCup().getLanguages().size();
		if (langCount > 1) {
			multiLanguage = contentFolder.getExtraButton();
			multiLanguage.setImage("images/silk/flags.png");
			multiLanguage.setToolTipText(T.T("Skriv på flera språk"));
			multiLanguage.addSelectionListener(new SelectionAdapter() {
				@Override public void widgetSelected(SelectionEvent e) {
					showLanguages();
					multiLanguage.setVisible(false);
				}
			});
		}
		else {
			contentFolder.getExtraButton().dispose();
		}

		RowGrid rg = new RowGrid(c, 0);
		rg.removeMargins();
		createButtonBar(rg);
		// The template buttons overlay the tab folder's top-right corner through the FormData
		// below.
		rg.moveAbove(contentFolder);

		FormData data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.bottom = new FormAttachment(100, 0);
		data.top = new FormAttachment(0, 0);
		contentFolder.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(0, 2);
		data.right = new FormAttachment(100, -5);
		rg.setLayoutData(data);

		createDefaultContentTab(defaultLang);
		languages.add(defaultLang);

		return grid;
	}

	/**
	 * Receiver groups come first. With exactly one source, its individual club admins and leaders
	 * follow, so a single person can be chosen.
	 */
	private Object getPossibleRecievers() {
		List<Object> list = new ArrayList<Object>();
		List<ReceiverGroups> recvgroups = getRecieverGroups();
		list.addAll(recvgroups);

		if (receiverSources.size() == 1) {
			RootPostWrapper pw = receiverSources.get(0);
			ReceiverManager<RootPostWrapper> rm = new ReceiverManager<RootPostWrapper>();

			list.addAll(rm.getReceivers(pw, ReceiverGroups.ClubAdmin));
			list.addAll(rm.getReceivers(pw, ReceiverGroups.Leader));
		}

		return list;
	}

	/**
	 * Rebuilds the receiver list from the checked editions. A source that also belongs to a later
	 * unchecked edition is removed again, so order matters here too. Manual exclusions in tabus
	 * stay unchecked.
	 */
	private void refreshEditions() {
		receiverSources.clear();
		selectedEditions = new HashSet<Edition>(editionReceiverSources.keySet());
		for (Edition e : editionReceiverSources.keySet()) {
			if (editionViewer.isChecked(e)) {
				receiverSources.addAll(editionReceiverSources.get(e));
			}
			else {
				receiverSources.removeAll(editionReceiverSources.get(e));
				selectedEditions.remove(e);
			}
		}
		List<PostWrapper> checked = new ArrayList<PostWrapper>(receiverSources);
		checked.removeAll(tabus);
		tabuViewer.setInput(receiverSources.toArray());
		tabuViewer.setCheckedElements(checked.toArray());
		editionViewer.refresh();
	}

	private void createButtonBar(RowGrid rg) {
		open = rg.createControl(ImageButton.class, SWT.NONE, false);
		open.setImage("images/silk/page_white.png");
		open.setToolTipText(T.T("Använd mall..."));
		open.setEnabled(false);
		open.createMenu();

		save = rg.createControl(ImageButton.class, SWT.NONE, false);
		save.setImage("images/silk/disk.png");
		save.setToolTipText(T.T("Spara mall..."));
		save.setEnabled(false);
		save.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) {
				// Naming a new template runs its creation task synchronously. If the dialog is
				// cancelled or the task reports failure, template stays null and nothing is saved.
				if (template == null) {
					MessageTemplateNameDialog dialog = new MessageTemplateNameDialog(situation, sh.getCup());
					if (dialog.open() == Window.OK) {
						dialog.getTask().start(new ProgressAdapter());
						if (dialog.getTask().getResult())
							template = dialog.getTemplate();
					}
				}

				// No template was named or created
				if (template == null)
					return;

				// Writes every open language into the template, then reloads the editor from it so
				// the tabs reflect what was stored.
				for (Language lang : languages) {
					template.getBody().set(lang, bodies.get(lang).getSecond());
				}

				for (Language lang : languages) {
					template.getSubject().set(lang, subjects.get(lang).getSecond());
				}

				// The maps are cleared so the tabs rebuilt by loadTemplate start empty and then
				// take the template's saved text, not the old editor text.
				subjects.clear();
				bodies.clear();
				loadTemplate();
				refreshButtons();
			}
		});

		undo = rg.createControl(ImageButton.class, SWT.NONE, false);
		undo.setImage("images/silk/arrow_undo.png");
		undo.setToolTipText(T.T("Ångra ändringar av mall"));
		undo.setEnabled(false);
		undo.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) {
				loadTemplate();
				refreshButtons();
			}
		});

		remove = rg.createControl(ImageButton.class, SWT.NONE, false);
		remove.setImage("images/silk/delete.png");
		remove.setToolTipText(T.T("Ta bort mall"));
		remove.setEnabled(false);
		remove.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) {
				if (template != null && QuestionDialog.openQuestion(T.T("Ta bort mall?"), T.T("Är du helt säker på att du vill ta bort denna mallen helt och hållet?"), "Ja, ta bort", "Nej") == 0) {
					template.remove();
					template = null;
					reset();
					refreshButtons();
				}
			}
		});

		refreshButtons();
	}

	private void addAttachmentsPath(FormatTextManager text) {
		try {
			text.setAttachmentPath(new FilePath(sh.getCup(), "attachments"));
		}
		catch (IOException e) {
			Logga.Crash(e);
		}

		Form form = null;
		if (formWrapper != null)
			form = formWrapper.getForm();

		for (Tuple<String, String> tuple : situation.getHandler().getSituationLabels(form)) {
			text.addString(tuple.getFirst(), tuple.getSecond());
		}
	}

	private void createDefaultContentTab(final Language language) {
		TabItem item = contentFolder.createItem(T.T("Innehåll"), false);
		ColumnGrid cg = new ColumnGrid(contentFolder.getFolder(), 0);
		item.setControl(cg);

		InputGrid ig = cg.createControl(InputGrid.class, 0, false);

		final FormatTextManager subject = ig.createInputControl(T.T("Rubrik:"), FormatTextManager.class, SWT.BORDER);
		// The subject is kept to a single line.
		subject.addVerifyListener(new VerifyRegexListener("[^\n\r]*"));
		// SMS has no subject, so the field is disabled. validate applies the same rule when the
		// type changes.
		subject.setEditable(!Util.equals(messageType, SMSImpl.class));
		subject.setEnabled(!Util.equals(messageType, SMSImpl.class));
		addAttachmentsPath(subject);

		// Text already stored for this language is kept and rebound to the new widget. This is how
		// text survives switching between single and multi-language tabs, and how text from
		// setMessageText reaches the first tab.
		if (subjects.containsKey(language)) {
			String text = subjects.get(language).getSecond();
			subjects.put(language, Tuple.create(subject, text));
			subject.setText(text);
		}
		else {
			subjects.put(language, Tuple.create(subject, ""));
		}
		subject.addModifyListener(new ModifyListener() {
			@Override public void modifyText(ModifyEvent arg0) {
				subjects.put(language, Tuple.create(subject, subject.getText()));
				refreshButtons();
			}
		});

		cg = cg.createControl(ColumnGrid.class, 0, true);
		cg.removeMargins();
		cg.removeSpacing();

		CLabel label = cg.createControl(CLabel.class, SWT.CENTER, false);
		label.setText(T.T("Text:"));

		final FormatTextManager body = cg.createControl(FormatTextManager.class, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL, true, 350);
		addAttachmentsPath(body);

		if (bodies.containsKey(language)) {
			String text = bodies.get(language).getSecond();
			bodies.put(language, Tuple.create(body, text));
			body.setText(text);
		}
		else {
			bodies.put(language, Tuple.create(body, ""));
		}
		body.addModifyListener(new ModifyListener() {
			@Override public void modifyText(ModifyEvent arg0) {
				bodies.put(language, Tuple.create(body, body.getText()));
				validateLength();
				refreshButtons();
			}
		});
		validateLength();
	}

	private TabItem createContentTab(final Language language) {
		TabItem item = contentFolder.createItem(language.getName().get("name"), new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) {
				closeLanguage(language);

				// With one tab left, the dialog returns to the single default tab. Several tabs
				// stay open only while both English and the default language remain open, since
				// those are the send fallbacks. Otherwise the dialog collapses to the first
				// remaining language.
				if (contentFolder.getItemCount() == 1) {
					hideLanguages(languages.get(0));
				}
				else {
					boolean hasEn = languages.contains(english);
					boolean hasDef = languages.contains(defaultLang);

					if (!hasEn || !hasDef) {
						hideLanguages(languages.get(0));
					}
				}
			}
		});
		ColumnGrid cg = new ColumnGrid(contentFolder.getFolder(), 0);
		item.setControl(cg);

		InputGrid ig = cg.createControl(InputGrid.class, 0, false);

		final FormatTextManager subject = ig.createInputControl(T.T("Rubrik:"), FormatTextManager.class, SWT.BORDER);
		subject.addVerifyListener(new VerifyRegexListener("[^\n\r]*"));
		subject.setEditable(!Util.equals(messageType, SMSImpl.class));
		subject.setEnabled(!Util.equals(messageType, SMSImpl.class));
		addAttachmentsPath(subject);

		if (subjects.containsKey(language)) {
			String text = subjects.get(language).getSecond();
			subjects.put(language, Tuple.create(subject, text));
			subject.setText(text);
		}
		else {
			subjects.put(language, Tuple.create(subject, ""));
		}
		subject.addModifyListener(new ModifyListener() {
			@Override public void modifyText(ModifyEvent arg0) {
				subjects.put(language, Tuple.create(subject, subject.getText()));
				refreshButtons();
			}
		});

		cg = cg.createControl(ColumnGrid.class, 0, true);
		cg.removeMargins();
		cg.removeSpacing();

		CLabel label = cg.createControl(CLabel.class, SWT.CENTER, false);
		label.setText(T.T("Text:"));

		final FormatTextManager body = cg.createControl(FormatTextManager.class, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL, true, 350);
		addAttachmentsPath(body);

		if (bodies.containsKey(language)) {
			String text = bodies.get(language).getSecond();
			bodies.put(language, Tuple.create(body, text));
			body.setText(text);
		}
		else {
			bodies.put(language, Tuple.create(body, ""));
		}
		body.addModifyListener(new ModifyListener() {
			@Override public void modifyText(ModifyEvent arg0) {
				bodies.put(language, Tuple.create(body, body.getText()));
				validateLength();
				refreshButtons();
			}
		});

		// The tab for a non-default language shows the default-language text as a tooltip beside
		// the editor. This needs the default language to have an entry in the maps.
		if (!language.equals(defaultLang)) {
			body.addFocusListener(new FocusListener() {
				@Override public void focusGained(FocusEvent arg0) {
					Point p = body.toDisplay(0, 0);
					Point pp = toolTipParent.toDisplay(0, 0);
					// The tooltip sits 20 pixels right of the body, at the editor's vertical
					// offset within the dialog area.
					bodyToolTip.show(new Point(body.getBounds().width + 20, p.y - pp.y));
				}

				@Override public void focusLost(FocusEvent arg0) {
					bodyToolTip.hide();
				}
			});
			subject.addFocusListener(new FocusListener() {
				@Override public void focusGained(FocusEvent arg0) {
					Point p = subject.toDisplay(0, 0);
					Point pp = toolTipParent.toDisplay(0, 0);
					subjectToolTip.show(new Point(body.getBounds().width + 20, p.y - pp.y));
				}

				@Override public void focusLost(FocusEvent arg0) {
					subjectToolTip.hide();
				}
			});
		}

		return item;
	}

	/**
	 * Opens one tab per cup language in the cup's order. Text already typed is carried over
	 * through the maps.
	 */
	private void showLanguages() {
		List<Language> languages = sh.getCup().getLanguages();
		contentFolder.clear();
		this.languages.clear();

		TabItem item = null;
		TabItem firstitem = null;

		for (Language language : languages) {
			item = createContentTab(language);
			if (firstitem == null)
				firstitem = item;
			this.languages.add(language);
		}

		contentFolder.getFolder().pack();
		contentFolder.getFolder().layout();
		contentFolder.layout();
		contentFolder.setItem(firstitem);

		refreshButtons();
	}

	private void closeLanguage(Language language) {
		languages.remove(language);
		refreshButtons();
	}

	private void hideLanguages(Language language) {
		languages.clear();
		languages.add(language);
		contentFolder.clear();

		createDefaultContentTab(language);

		contentFolder.getFolder().pack();
		contentFolder.getFolder().layout();
		contentFolder.layout();

		if (multiLanguage != null)
			multiLanguage.setVisible(true);
	}

	private void createFilterCombo(InputGrid ig, final Composite parent) {
		if (filterViewerInput != null && filteringEnabled) {
			filterViewer = ig.createInputControl(T.T("Begränsa till:"), MultiFilterPostViewer.class, SWT.NONE);
			filterViewer.setMainControlToLayout(parent);
			filterViewer.setForm(formWrapper);
			filterViewer.setFilters(filterViewerInput);
			filterViewer.refresh();

			if (useFilters != null && !useFilters.isEmpty()) {
				filterViewer.setSelectedFilters(useFilters);
			}
			filterViewer.refresh();

			filterViewer.addChangedListener(new MultiFilterViewer.MultiFilterChangedListener<PostWrapperFilter<RegClubPostWrapper>>() {
				@Override public void changed(Object primary, List<PostWrapperFilter<RegClubPostWrapper>> list) {
					tabuViewer.setFilters(new ViewerFilter[] {filterViewer.getViewerFilter()});
					tabuViewer.refresh();

					List<PostWrapper> checked = new ArrayList<PostWrapper>(receiverSources);
					checked.removeAll(tabus);
					tabuViewer.setCheckedElements(checked.toArray());
				}
			});
		}

		tabuViewer = ig.createInputViewer("", CheckboxCombo.class, SWT.NONE);
		tabuViewer.setContentProvider(new ArrayContentProvider());
		if (filterViewer != null)
			tabuViewer.setFilters(new ViewerFilter[] {filterViewer.getViewerFilter()});
		tabuViewer.setLabelProvider(new NameableLabelProvider(tabuLabel, tabuViewer) {
			@Override public String getText(Object object) {
				if (object instanceof Collection) {
					List<Object> selected = new ArrayList<Object>((List<Object>) object);
					List<Object> all = new ArrayList<Object>(receiverSources);
					if (filterViewer != null) {
						if (selected.containsAll(all)) {
							return T.T("Inga manuella undantag");
						}
						else if (all.size() > 7 && all.size() - selected.size() < 4) {
							all.removeAll(selected);
							return T.T("Undviker att skicka till X", T.and(Util.getNamedList(all, "<'shortName' else='<'name'>'>")));
						}
						else if (selected.size() == 0) {
							return T.T("Inga mottagare!");
						}
						else if (selected.size() < 4) {
							return T.T("Skickar bara till X", T.and(Util.getNamedList(selected, "<'shortName' else='<'name'>'>")));
						}
						else {
							return T.T("Skickar till X av Y", selected.size(), all.size());
						}
					}
					else {
						if (selected.containsAll(all)) {
							return T.T("Alla");
						}
						else if (selected.size() == 0) {
							return T.T("Inga mottagare!");
						}
						else if (selected.size() < 4) {
							return T.T("Skickar bara till X", T.and(Util.getNamedList(selected, "<'shortName' else='<'name'>'>")));
						}
						else {
							return T.T("Skickar till X av Y", selected.size(), all.size());
						}
					}
				}
				else {
					return super.getText(object);
				}
			}
		});
		tabuViewer.setInput(receiverSources.toArray());
		// Without an explicit checked list, every source starts checked. With one, the rest start
		// as manual exclusions and a hide filter shows only the checked ones.
		if (receiverSources_checked == null) {
			tabuViewer.setCheckedElements(receiverSources.toArray());
		}
		else {
			tabuViewer.setCheckedElements(receiverSources_checked.toArray());
			tabuViewer.addHideFilter(T.T("Visa bara filtrerade"), T.T("Visa alla anmälningar"), new HashSet<Object>(receiverSources_checked), true);
			tabus.addAll(receiverSources);
			tabus.removeAll(receiverSources_checked);
		}

		tabuViewer.setSorter(new AsyncSorter() {
			@Override public Weight getWeight(Object object) {
				PostWrapper e = (PostWrapper) object;
				return new Weight(e.getName().get("name"));
			}
		});
		tabuViewer.addCheckStateListener(new ICheckStateListener() {
			@Override public void checkStateChanged(CheckStateChangedEvent event) {
				if (event.getChecked()) {
					tabus.remove(event.getElement());
				}
				else {
					tabus.add((RootPostWrapper) event.getElement());
				}
			}
		});
	}

	private void createRecCombo(InputGrid ig, String label) {
		recs = ig.createInputViewer(label, ComboViewer.class, SWT.READ_ONLY);
		recs.setContentProvider(new ListContentProvider());
		NameableLabelProvider nlp = new NameableLabelProvider("<'name'> <'email' pre=' (' post=')'>", recs);
		nlp.setDecorator(new LabelDecorator() {
			@Override public String decorate(String original, Object object) {
				if (object instanceof ReceiverGroups) {
					ReceiverGroups group = (ReceiverGroups) object;
					if (receiverSources.size() == 1) {
						String name = "";
						RootPostWrapper reciever = receiverSources.get(0);
						name = reciever.getName().get("name");

						switch (group) {
							case ClubAdmin:
								return T.T("Kontaktpersoner i X", name);
							case Leader:
								return T.T("Lagledare i X", name);
							case OnlyLeaders:
								return T.T("Enbart lagledare i X", name);
							case Players:
								return T.T("Spelare i X", name);
							case All:
								return T.T("(Alla i X - Y)", name, allReceiverGroupNames);
						}
					}
					else {
						switch (group) {
							case ClubAdmin:
								return T.T("Kontaktpersoner ");
							case Leader:
								return T.T("Lagledare");
							case Players:
								return T.T("Spelare");
							case All:
								return T.T("Alla (X)", allReceiverGroupNames);
						}
					}
					return "";
				}
				return original;
			}
		});

		recs.setLabelProvider(nlp);
		recs.addSelectionChangedListener(new SelectionChangedListener<RootPostWrapper>() {
			@Override public void selectionChanged(RootPostWrapper object) {
				reciever = object.getContactReceiver();

				validate();
			}
		});
		recs.addSelectionChangedListener(new SelectionChangedListener<Receiver>() {
			@Override public void selectionChanged(Receiver object) {
				reciever = object;

				validate();
			}
		});
		recs.addSelectionChangedListener(new SelectionChangedListener<ReceiverGroups>() {
			@Override public void selectionChanged(ReceiverGroups object) {
				recieverGroup = object;
				reciever = null;

				validate();
			}
		});
	}

	private void loadTemplate() {
		List<Language> textLanguages = template.getBody().getLanguages();
		contentFolder.clear();
		languages.clear();

		if (textLanguages.size() == 1) {
			createDefaultContentTab(textLanguages.get(0));
			if (multiLanguage != null)
				multiLanguage.setVisible(true);
		}
		else {
			for (Language language : textLanguages) {
				createContentTab(language);
			}

			if (multiLanguage != null)
				multiLanguage.setVisible(false);
		}

		for (Language language : textLanguages) {
			// Relies on the tab creation just above having put an entry for every template
			// language into both maps.
			subjects.get(language).getFirst().setText(template.getSubject().get(language));
			bodies.get(language).getFirst().setText(template.getBody().get(language));
			languages.add(language);
		}

		contentFolder.getFolder().pack();
		contentFolder.getFolder().layout();
		contentFolder.layout();
	}

	/**
	 * Collapses to the first open language and empties it. The modify listeners clear the stored
	 * text as well.
	 */
	private void reset() {
		Language lang = languages.get(0);
		hideLanguages(lang);
		subjects.get(lang).getFirst().setText("");
		bodies.get(lang).getFirst().setText("");

		contentFolder.getFolder().pack();
		contentFolder.getFolder().layout();
		contentFolder.layout();
	}

	/**
	 * Create contents of the button bar
	 * @param parent
	 */
	@Override protected void createButtonsForButtonBar(Composite parent) {
		// 15 is this dialog's own id for the preview button, and shouldClose keeps it from closing
		// the dialog.
		Button preview = createButton(parent, 15, T.T("Förhandsgranska"), false);

		preview.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent arg0) {
				BrowserDialog bd = new BrowserDialog(getShell(), "", T.T("Förhandsgranska"), T.T("Nedan visas ett exempel "));

				Language lang = languages.get(0);

				String content = getBody(languages.toArray(new Language[0]));
				String subject = getSubject(languages.toArray(new Language[0]));

				Name name = situation.getHandler().getNameForPreview();
				content = name.format(content);
				// The preview is always rendered with Swedish language settings, and the footer
				// placeholder is filled with dots.
				content = WebTool.renderWiki(content, sh.getEdition().getCup(), sh.getEdition(), sh.getSubCup(), LanguageImpl.svenska(), false);

				content = DatabaseMailSender_Mailgun.makeHTMLMail(subject, content, sh.getEdition().getCup(), LanguageImpl.svenska());
				content = content.replace("INSERT_FOOTER_HERE", "... ...");

				bd.loadHTML(content);
				bd.open();
			}
		});

		createButton(parent, Window.OK, T.T("Skicka"), false);
		createButton(parent, Window.CANCEL, IDialogConstants.CANCEL_LABEL, false);
	}

	private void refreshButtons() {
		// The template buttons do not exist until createButtonBar has run, so earlier calls do
		// nothing.
		if (open == null)
			return;

		open.clearMenu();

		List<MessageTemplate> templates = MessageTemplateImpl.getTemplates(sh.getCup(), situation);
		if (templates.isEmpty()) {
			open.setEnabled(false);
		}
		else {
			open.setEnabled(true);
			// The menu is rebuilt on every refresh. Its first entry clears the template and
			// empties the editor.
			MenuItem item = open.createMenuItem(0, "[Ingen mall]");

			item.addSelectionListener(new SelectionAdapter() {
				@Override public void widgetSelected(SelectionEvent e) {
					template = null;
					reset();
				}
			});

			for (final MessageTemplate mt : templates) {
				item = open.createMenuItem(0, mt.getName().format("<'name'>"));

				item.addSelectionListener(new SelectionAdapter() {
					@Override public void widgetSelected(SelectionEvent e) {
						template = mt;
						remove.setEnabled(true);
						loadTemplate();
					}
				});
			}
		}

		save.setEnabled(false);
		undo.setEnabled(false);
		remove.setEnabled(template != null);

		// Without a template, save is enabled once any open language has a subject or body. With a
		// template, save and undo are enabled when any open language differs from it.
		for (Language l : languages) {
			if (template == null) {
				if (bodies.containsKey(l) && !bodies.get(l).getSecond().equals("")) {
					save.setEnabled(true);
					break;
				}
				if (subjects.containsKey(l) && !subjects.get(l).getSecond().equals("")) {
					save.setEnabled(true);
					break;
				}
			}
			else {
				// A language missing from the template marks it as changed but does not stop the
				// loop. The text comparisons below still run against a null template value.
				if (!template.getBody().has(l) || !template.getSubject().has(l)) {
					save.setEnabled(true);
					undo.setEnabled(true);
				}

				String b = template.getBody().get(l);
				String s = template.getSubject().get(l);

				if (bodies.containsKey(l) && !bodies.get(l).getSecond().equals(b)) {
					save.setEnabled(true);
					undo.setEnabled(true);
					break;
				}
				if (subjects.containsKey(l) && !subjects.get(l).getSecond().equals(s)) {
					save.setEnabled(true);
					undo.setEnabled(true);
					break;
				}
			}
		}
	}

	private void validate() {
		for (Tuple<FormatTextManager, String> t : subjects.values()) {
			t.getFirst().setEditable(!Util.equals(messageType, SMSImpl.class));
			t.getFirst().setEnabled(!Util.equals(messageType, SMSImpl.class));
		}

		// SMS needs the manualSMS module on the cup. Without it the send button (id 0, Window.OK)
		// stays disabled whatever the text.
		if (Util.equals(messageType, SMSImpl.class) && !sh.getCup().uses(Cup.Modules.manualSMS)) {
			setErrorMessage(T.T("Du måste ta kontakt med Cup Manager innan du får tillgång till SMS-utskick.\nKontakta info@cupmanager.net så hjälper vi dig!"));
			getButton(0).setEnabled(false);
		}
		else {
			// When the length check fails it has already set the error and disabled the send
			// button, so nothing more is done.
			if (validateLength()) {
				setErrorMessage(null);
				getButton(0).setEnabled(true);
			}
		}
	}

	private boolean validateLength() {
		if (Util.equals(messageType, SMSImpl.class)) {
			Language tooLong = null;
			for (Language l : languages) {
				// 160 characters is the SMS limit. Only open languages are checked, and if several
				// are too long the last one found is named.
				if (bodies.get(l).getSecond().length() > 160) {
					tooLong = l;
				}
			}

			if (tooLong != null) {
				setErrorMessage(T.T("Texten på X är längre än 160 tecken, som är den maximala längden på ett SMS", tooLong.getName().get("name")));
				getButton(0).setEnabled(false);
				return false;
			}
			else {
				setErrorMessage(null);
				getButton(0).setEnabled(true);
				return true;
			}
		}

		// Also called from createDialogArea before the button bar exists, so the send button may
		// still be null here.
		setErrorMessage(null);
		Button b = getButton(0);
		if (b != null)
			b.setEnabled(true);
		return true;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override protected boolean doPrepare(int i) {
		shouldClose = true;

		// Only the send button (0, Window.OK) prepares anything. Other buttons return false.
		if (i == 0) {
			SendMessagePreview dialog = new SendMessagePreview(getShell());
			Map<Language, Tuple<String, String>> content = new HashMap<Language, Tuple<String, String>>();
			for (Language l : languages) {
				String lcontent = "";
				if (bodies == null) {
					Logga.Crash(new Exception("SendMessageDialog: bodies was null"));
				}
				else if (bodies.get(l) == null) {
					Logga.Crash(new Exception("SendMessageDialog: bodies.get(l) was null for l=" + l.getCode()));
				}
				else if (bodies.get(l).getSecond() == null) {
					Logga.Crash(new Exception("SendMessageDialog: bodies.get(l).getSecond() was null for l=" + l.getCode()));

				}
				else {
					lcontent = bodies.get(l).getSecond();
				}

				// An open language tab with an empty body blocks sending. The user must either
				// write text or close that tab.
				if (lcontent.isEmpty()) {
					MessageDialog.openMessage(T.T("Tomt innehåll"), T.T("Några av språken du valt att skicka mail på har inget innehåll! Vänliga kontrollera att alla språk har text, eller stäng flikarna för de språk du inte vill skriva på. "));
					shouldClose = false;
					return false;
				}

				// Each preview entry uses the same fallback order as sending: the tab's language,
				// then English, then the default language.
				content.put(l, Tuple.create(getSubject(new Language[] { l, english, defaultLang }), getBody(new Language[] { l, english, defaultLang })));
			}

			dialog.setContent(content);

			// Any non-zero return from the preview, e.g. Window.CANCEL, keeps this dialog open.
			// False is then returned, so the task does not run.
			if (dialog.open() > 0) {
				shouldClose = false;
				return false;
			}

			return true;
		}
		return false;
	}

	/**
	 * Button 15 is the preview button and never closes the dialog. Other buttons close only if
	 * doPrepare did not clear the flag.
	 */
	@Override protected boolean shouldClose(int i) {
		return shouldClose && i != 15;
	}

	@Override protected void init() {
		if (type != null)
			type.setSelection(new StructuredSelection(MailImpl.class));
		if (recs != null)
			ViewerHandler.select(recs);
		getShell().setText(T.T("Skicka meddelande"));
		setTitle(T.T("Skicka ett meddelande"));
		setMessage(T.T("Skicka ett meddelande, SMS eller E-post till en utav mottagarna."));
	}

	/**
	 * All state is copied into fields so the task can run on its own, without the dialog.
	 */
	@LocalWhenDeveloping
	public static class SendMessagesTask extends Task {
		private static final long serialVersionUID = -3750762003731237757L;
		private List<PostWrapperFilter<RootPostWrapper>> papFilters;
		private List<RootPostWrapper> tabus;
		private List<RootPostWrapper> receiverSources = new ArrayList<RootPostWrapper>();
		private ReceiverGroups recieverGroup;
		private Class<? extends MessageImpl> messageType;
		private MessageSituation situation;
		private Map<Language, String> bodies;
		private Map<Language, String> subjects;
		private List<Entity> basicTags;
		private Cup cup;
		private Edition edition;
		private SubCup subcup;
		private FilterCollection<?, ?> filterCollection;
		private boolean isBulk;

		public SendMessagesTask(FilterCollection<?, ?> filterCollection, List<PostWrapperFilter<RootPostWrapper>> papFilters, List<RootPostWrapper> tabus, List<RootPostWrapper> receiverSources, ReceiverGroups receiverGroups,
			Class<? extends MessageImpl> messageType, MessageSituation situation, boolean isBulk, Map<Language, String> bodies, Map<Language, String> subjects, List<Entity> basicTags, Cup cup, Edition edition, SubCup subcup) {
			this.filterCollection = filterCollection;
			this.papFilters = papFilters;
			this.tabus = tabus;
			this.receiverSources = receiverSources;
			this.recieverGroup = receiverGroups;
			this.messageType = messageType;
			this.situation = situation;
			this.bodies = bodies;
			this.subjects = subjects;
			this.basicTags = basicTags;
			this.cup = cup;
			this.edition = edition;
			this.subcup = subcup;
			this.isBulk = isBulk;
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		@Override public TaskResult run(TaskListener listener) throws Exception {
			ProgressListener pl = new TaskProgressListener(listener);

			ReceiverManager receiverManager = new ReceiverManager();
			receiverManager.filter(filterCollection, papFilters);
			receiverManager.without(tabus);

			pl.begin(T.T("Skickar meddelanden"), T.T("Skickar meddelanden till mottagarna"), 3);
			pl.begin(T.T("Hämtar mottagare"), T.T("Hämtar mottagare"), receiverSources.size());
			List<ReceiverData> receivers = receiverManager.getReceivers(receiverSources, recieverGroup, pl);
			// Receivers are deduplicated for the chosen message type before any message data is
			// built.
			receivers = ReceiverManager.unique(receivers, messageType);
			pl.end(null);
			pl.work(2);

			pl.begin(T.T("Skickar meddelanden"), T.T("Genererar data"), receivers.size() + 1);
			List<MessageData> datas = new ArrayList<MessageData>();
			for (ReceiverData receiverData : receivers) {
				datas.add(createNewMessageData(receiverData.receiver, receiverData.receiver.getLanguage(), basicTags, receiverData.tags, messageType, situation, isBulk, bodies, subjects, cup, edition, subcup));
				pl.work(1);
			}

			pl.end(null);
			pl.work(1);

			Campaign campaign = CampaignImpl.construct(cup, Campaign.CampaignMessageType.fromClass(messageType));
			campaign.setSenderEdition(edition);
			campaign.setSenderSubCup(subcup);
			campaign.setSenderUser(Context.getContext().getUser());

			pl.begin(T.T("Skickar meddelanden"), "", datas.size());
			for (MessageData data : datas) {
				data.campaign = campaign;
				// Passing false only builds and attaches each message to the shared campaign.
				// Nothing goes out until sendMessages sends the whole campaign below.
				data.realize(false, cup, edition, subcup);
				pl.work(1);
			}
			pl.end(null);
			pl.work(1);

			sendMessages(campaign, messageType);

			return null;
		}

	}

	private Map<Language, String> getBodies() {
		Map<Language, String> map = new HashMap<Language, String>();
		for (Language key : bodies.keySet()) {
			map.put(key, bodies.get(key).getSecond());
		}
		return map;
	}

	private Map<Language, String> getSubjects() {
		Map<Language, String> map = new HashMap<Language, String>();
		for (Language key : subjects.keySet()) {
			map.put(key, subjects.get(key).getSecond());
		}
		return map;
	}

	@Override protected void runTask(ProgressListener pl, int arg) {
		if (arg == 0) {
			if (editionReceiverSources != null) {
				pl.begin(T.T("Skickar meddelanden till tidigare utgåvor"), T.T("Skickar meddelanden till tidigare utgåvor"), 3);

				List<MessageData> datas = new ArrayList<MessageData>();

				ReceiverManager receiverManager = new ReceiverManager();

				if (filterViewer != null) {
					receiverManager.filter(filterViewerInput, filterViewer.getPAPFilters());
				}
				receiverManager.without(tabus);

				Set<ReceiverData> receivers = new HashSet<ReceiverData>();
				boolean hasIncludedAnyPreviousEdition = false;
				pl.begin(T.T("Går igenom utgåvor..."), T.T("Går igenom utgåvor"), editionReceiverSources.size());
				for (Edition e : editionReceiverSources.keySet()) {
					// Editions are walked in the map's key order. Unchecked editions before the
					// first checked one are skipped. Once a checked edition has added its
					// receivers, each later unchecked edition removes its own receivers again, so
					// the order of the map decides who is left.
					if (selectedEditions.contains(e) || hasIncludedAnyPreviousEdition) {
						pl.begin(T.T("Letar upp mottagare för X...", e.getName().get("name")), T.T("Letar upp mottagare för X ...", e.getName().get("name")), editionReceiverSources.get(e).size());
						if (selectedEditions.contains(e)) {
							hasIncludedAnyPreviousEdition = true;
							receivers.addAll(receiverManager.getReceivers(editionReceiverSources.get(e), recieverGroup, pl));
						}
						else {
							receivers.removeAll(receiverManager.getReceivers(editionReceiverSources.get(e), recieverGroup, pl));
						}
						pl.end(null);
						pl.work(1);
					}
				}
				pl.end(null);
				pl.work(1);

				// Runs before the unique and email passes below, so address-book entries are
				// deduplicated together with the edition receivers.
				if (addressBookOption != null) {
					handleAddressBook(receivers);
				}

				pl.begin(T.T("Skapar e-postmeddelanden..."), T.T("Skapar e-postmeddelanden..."), receivers.size());
				// Deduplicates on the lower-cased address, so two receivers whose addresses differ
				// only in case get one message. Which of them wins depends on HashSet iteration
				// order.
				Set<String> emailCheckoff = new HashSet<String>(); // Filters receivers by their email address
				receivers = new HashSet<ReceiverData>(ReceiverManager.unique(receivers, messageType));
				for (ReceiverData receiver : receivers) {
					String email = receiver.receiver.email.toLowerCase();
					if (!emailCheckoff.contains(email)) {
						MessageData data = createNewMessageData(receiver.receiver, receiver.receiver.language, basicTags, receiver.tags, messageType, situation, isBulk, getBodies(), getSubjects(), sh.getCup(), sh.getEdition(), sh.getSubCup());
						datas.add(data);
						emailCheckoff.add(email);
					}
					pl.work(1);
				}
				pl.end(null);
				pl.work(1);

				pl.begin(T.T("Förbereder att skickar meddelanden..."), "", datas.size());

				// One campaign groups every message of this send.
				Campaign campaign = CampaignImpl.construct(sh.getCup(), Campaign.CampaignMessageType.fromClass(messageType));
				campaign.setSenderEdition(sh.getEdition());
				campaign.setSenderSubCup(sh.getSubCup());
				campaign.setSenderUser(Context.getContext().getUser());

				for (MessageData data : datas) {
					data.campaign = campaign;
					data.realize(false, sh.getCup(), sh.getEdition(), sh.getSubCup());
					pl.work(1);
				}
				pl.end(null);
				pl.work(1);

				sendMessages(campaign, messageType);

				pl.end(null);
			}
			else if (origin != null) {
				pl.begin(T.T("Skickar svar"), T.T("Skickar meddelande"), 0);
				Message m = origin.reply(messageType);
				InternetAddress senderAddress = Mailer.getSender(sh.getCup(), false);
				m.setSenderName(senderAddress.getPersonal());
				m.setSenderUser(Context.getContext().getUser());
				String email = null, phone = null;
				if (m instanceof Mail) {
					((Mail) m).setSenderEmail(senderAddress.getAddress());
					email = ((Mail) m).getReceiverEmail();
				}
				Receiver r = origin.getReplyReceiver();
				// The reply text uses the dialog's default language as the recipient language,
				// with the same fallbacks.
				setMessageContent(m, defaultLang, Message.MessageTag.entities(m.getTags()).toArray(new Entity[0]), r);
				sendMessage(m);
				pl.end(null);
			}
			else if (reciever != null) {
				// Takes language and extra tag from the first source, so at least one source must
				// be set.
				MessageData md = createNewMessageData(reciever, receiverSources.get(0).getLanguage(), basicTags, new Entity[] {receiverSources.get(0).getPost()}, messageType, situation, isBulk, getBodies(), getSubjects(), sh.getCup(), sh.getEdition(), sh.getSubCup());
				// Passing true sends this single message at once instead of going through a
				// campaign.
				md.realize(true, sh.getCup(), sh.getEdition(), sh.getSubCup());
			}
			else {
				// Filters from the viewer and from useFilters apply only while filtering is
				// enabled. The actual sending happens in SendMessagesTask, run through
				// TaskManager.
				List<PostWrapperFilter<RootPostWrapper>> papFilters = new ArrayList<PostWrapperFilter<RootPostWrapper>>();
				if (filteringEnabled) {
					if (filterViewer != null) {
						papFilters.addAll(filterViewer.getPAPFilters());
					}
					if (useFilters != null) {
						for (Object o : useFilters) {
							if (o instanceof PostWrapperFilter) {
								papFilters.add((PostWrapperFilter<RootPostWrapper>) o);
							}
						}
					}
				}
				SendMessagesTask task = new SendMessagesTask(filterViewerInput, papFilters, tabus, receiverSources, recieverGroup, messageType, situation, isBulk, getBodies(), getSubjects(), basicTags, sh.getCup(), sh.getEdition(), sh.getSubCup());
				TaskManager.me().run(task, new ClientTaskProgressListener(pl));
			}

			setReturnCode(OK);
			okPressed();
		}
		else {
			setReturnCode(CANCEL);
			close();
		}
	}

	/**
	 * Include adds each entry whose email matches no existing receiver, with no tags. Exclude
	 * removes every receiver whose email matches any entry. Any other option leaves the collection
	 * as is. The collection must support add and iterator removal.
	 */
	private void handleAddressBook(Collection<ReceiverData> receivers) {
		List<AddressBook.AddressBookEntry> entries = addressBook.get();
		if (addressBookOption == AddressBookOptions.Include) {
			for (AddressBook.AddressBookEntry entry : entries) {
				Receiver r = entry.getReceiver();
				boolean wasAlreadyReceiver = false;
				for (ReceiverData rd : receivers) {
					if (Util.emailMatches(r.email, rd.receiver.email)) {
						wasAlreadyReceiver = true;
					}
				}

				if (!wasAlreadyReceiver)
					receivers.add(new ReceiverData(r, new Entity[] {}));
			}
		}
		else if (addressBookOption == AddressBookOptions.Exclude) {
			for (AddressBook.AddressBookEntry entry : entries) {
				Receiver r = entry.getReceiver();
				Iterator<ReceiverData> it = receivers.iterator();
				while (it.hasNext()) {
					ReceiverData rd = it.next();
					if (Util.emailMatches(r.email, rd.receiver.email))
						it.remove();
				}
			}
		}
	}

	private static MessageData createNewMessageData(Receiver receiver, Language recipientLanguage, List<Entity> basicTags, Entity[] extraTags, Class<? extends MessageImpl> messageType, MessageSituation situation, boolean isBulk, Map<Language, String> bodies, Map<Language, String> subjects, Cup cup, Edition edition, SubCup subcup) {

		// Collecting the tags in a set drops duplicates between the basic tags and the receiver's
		// own tags.
		Set<Entity> tags = new HashSet<Entity>();
		tags.addAll(basicTags);
		tags.addAll(Arrays.asList(extraTags));

		MessageData m = new MessageData();
		m.messageType = messageType;
		m.tags = tags.toArray(new Entity[tags.size()]);
		m.receiver = receiver;
		m.situation = situation;
		setMessageContent(m, recipientLanguage, m.tags, receiver, isBulk, situation, bodies, subjects, cup, edition, subcup);

		return m;
	}

	private static void tagMessage(Message m, Entity[] tags) {
		for (Entity tag : tags) {
			m.tag(tag);
		}
	}

	private static void setMessageContent(MessageData m, Language recipientLanguage, Entity[] tags, Receiver receiver, boolean isBulk, MessageSituation situation, Map<Language, String> bodies, Map<Language, String> subjects, Cup cup, Edition edition, SubCup subcup) {
		Language english = (Language) LanguageImpl.getByCode.getEntity("en");
		// Uses the context cup's default language, which can differ from the instance field set
		// from the selection handler.
		Language defaultLang = Context.getContext().getCup().getDefaultLanguage();

		Name name = situation.getHandler().getName(receiver, tags);

		String body = "";
		String b = bodies.get(recipientLanguage);
		// Body fallback order is the recipient's language, then English, then the cup default. A
		// blank text counts as missing. When all three are blank the whole build fails with a
		// NullPointerException.
		if (b == null || StringUtils.isBlank(b)) {
			b = bodies.get(english);
			if (b == null || StringUtils.isBlank(b)) {
				b = bodies.get(defaultLang);
			}
		}
		if (b == null || StringUtils.isBlank(b))
			throw new NullPointerException("Can't find mail for any reasonable language");

		body = b;

		m.body = name.format(body);
		m.isBulk = isBulk;

		// Only mail is rendered through the wiki and gets a subject. SMS bodies keep the formatted
		// plain text and their subject stays null.
		if (m.messageType.equals(MailImpl.class)) {
			m.body = wikify(m.body, recipientLanguage, cup, edition, subcup);
			String subject = "";
			String s = subjects.get(recipientLanguage);
			if (s == null || StringUtils.isBlank(s)) {
				s = subjects.get(english);
				if (s == null || StringUtils.isBlank(s)) {
					s = subjects.get(defaultLang);
				}
			}
			if (s != null && !StringUtils.isBlank(s)) {
				subject = s;
			}
			else {
				// The subject, unlike the body, never fails. It falls back through the same three
				// languages and then to a fixed placeholder.
				subject = "(No subject)";
			}

			m.subject = wikify(name.format(subject), recipientLanguage, cup, edition, subcup);
		}
	}

	private void setMessageContent(Message m, Language recipientLanguage, Entity[] tags, Receiver receiver) {
		Name name = situation.getHandler().getName(receiver, tags);

		String body = getBody(new Language[] {recipientLanguage, english, defaultLang});
		body = wikify(name.format(body), recipientLanguage, sh.getCup(), sh.getEdition(), sh.getSubCup());

		new MessageBody(body).set(m);

		if (m instanceof Mail) {
			Mail mail = (Mail) m;
			String subject = getSubject(new Language[] {recipientLanguage, english, defaultLang});
			mail.setSubject(wikify(name.format(subject), recipientLanguage, sh.getCup(), sh.getEdition(), sh.getSubCup()));
		}
	}

	/**
	 * Returns the first language with typed text, or, failing that, with template text. Template
	 * text for an earlier language wins over typed text for a later one. Returns an empty string
	 * when nothing matches.
	 */
	private String getBody(Language[] languages) {
		for (Language language : languages) {
			if (bodies.containsKey(language) && !bodies.get(language).getSecond().isEmpty()) {
				return bodies.get(language).getSecond();
			}
			else if (template != null && template.getBody().has(language)) {
				return template.getBody().get(language);
			}
		}

		return "";
	}

	private String getSubject(Language[] languages) {
		for (Language language : languages) {
			if (subjects.containsKey(language) && !subjects.get(language).getSecond().isEmpty()) {
				return subjects.get(language).getSecond();
			}
			else if (template != null && template.getSubject().has(language)) {
				return template.getSubject().get(language);
			}
		}

		return "";
	}

	private static void sendMessage(Message m) {
		if (m instanceof Mail) {
			Mailer.mail((Mail) m);
		}
		else if (m instanceof SMSImpl) {
			SMSSender.me().send((SMS) m);
		}
	}

	private static void sendMessages(Campaign c, Class<? extends MessageImpl> messageType) {
		if (Mail.class.isAssignableFrom(messageType)) {
			Mailer.mailCampaign(c);
		}
		else if (SMS.class.isAssignableFrom(messageType)) {
			SMSSender.mailCampaign(c);
		}
	}

	public void setMessageText(Tuple<String, String> content) {
		// Stored without a widget. The tab created for defaultLang later picks up the text and
		// replaces the null, so this must be called before the dialog area is created.
		bodies.put(defaultLang, Tuple.create((FormatTextManager) null, content.getSecond()));
		subjects.put(defaultLang, Tuple.create((FormatTextManager) null, content.getFirst()));
	}

	private static String wikify(String string, Language language, Cup cup, Edition edition, SubCup subcup) {
		return WebTool.renderWiki(string, cup, edition, subcup, language, false);
	}

	public void setEditions(Map<Edition, List<RootPostWrapper>> editions) {
		this.editionReceiverSources = editions;
	}

	public void setAddressBook(AddressBook addressBook) {
		this.addressBook = addressBook;
	}

	public void setAddressBookOption(SendMessageDialog.AddressBookOptions option) {
		this.addressBookOption = option;
	}
}
