/*
 * Composes and sends a reply to a received message. The constructor fills in the sender, the reply
 * receiver, the language (Swedish if the message has none), a "Re: " subject and a quoted body.
 * The dialog lets the user edit subject and body in that one language and choose whether to mark
 * the original as read. Modify listeners copy the edits back into the fields and call validate,
 * which enables OK only when body and subject are non-blank. On OK, runTask formats the body
 * through the situation handler's name, renders it as wiki text, builds a reply mail, sends it and
 * may mark the original read.
 */
package renterio.regman.manager.inbox;

import common.ProgressListener;
import common.T;
import common.Tuple;
import common.mail.MailBuilder;
import common.mail.Mailer;
import common.mail.util.Receiver;
import common.name.Name;
import common.name.composite.CompositeName;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.messages.Mail;
import modules.common.iface.messages.Message;
import modules.common.iface.messages.MessageTemplate;
import modules.common.impl.LanguageImpl;
import modules.common.impl.messages.util.MessageActor;
import modules.web.tools.WebTool;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.LangTextArea;
import renterio.LangTextField;
import renterio.SelectionHandler;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.util.GUI;

public class SimpleReplyDialog extends ActionTitleAreaDialog {

	private Message original_msg;
	private SelectionHandler sh;
	private MessageActor from;
	private Receiver to;
	private String subject;
	private String body;
	private boolean markAsRead;
	private Language language;
	/**
	 * Taken from the original message. Its handler supplies the labels in the body editor and the
	 * Name used to format the body when sending.
	 */
	private MessageTemplate.MessageSituation situation;
	
	public SimpleReplyDialog(SelectionHandler sh, Message msg) {
		super();
		this.sh = sh;
		this.original_msg = msg;
		this.from = MessageActor.make(sh.getCup(), false);
		this.to = msg.getReplyReceiver();
		this.language = msg.getLanguage();
		if (language == null) {
			language = LanguageImpl.svenska();
		}
		this.subject = "Re: " + InboxUtils.subject(msg);
		String replyText = makeReply(msg.getSentDate(), msg.getSenderName(), msg.getMessageBody().getStrippedPlain());
		// Two blank lines come before the quote, so the cursor area for the reply sits above the
		// quoted text.
		this.body = "\n\n" + replyText;
		this.markAsRead = true;
		this.situation = original_msg.getSituation();
	}

	/**
	 * Every line of the text gets a "> " prefix, and the translated intro with date and sender
	 * name is put in front. For example, "Hi\nThanks" becomes the intro line, then "> Hi", then ">
	 * Thanks".
	 */
	private static String makeReply(Date date, String senderName, String text) {
		text = "> " + text.replace("\n", "\n> ");
		String intro = T.T("Den X skrev Y:", T.date_12july2015_1245(date), senderName);
		text = intro + "\n" + text;
		return text;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);
		
		ColumnGrid grid = new ColumnGrid(parent, SWT.NONE);
		grid.setLayoutData(getBodyGridData());
		
		InputGrid ig = grid.createControl(InputGrid.class, SWT.NONE, false);
		
		Text toText = ig.createInputControl(T.T("Skicka till:"), Text.class, SWT.BORDER);
		GUI.setEnabled(toText, false);
		toText.setText(to.name + " <" + to.email + ">");
				
		Text fromText = ig.createInputControl(T.T("Avsändare:"), Text.class, SWT.BORDER);
		GUI.setEnabled(fromText, false);
		fromText.setText(from.name + " <" + from.email + ">");
		
		final LangTextField subjectText = ig.createInputControl(T.T("Ämne:"), LangTextField.class, SWT.BORDER);
		// Only the message's language is offered, so the field edits a single translation. The
		// listener below reads that same language back.
		List<Language> subjectLanguages = new ArrayList<>();
		subjectLanguages.add(language);
		subjectText.setLanguages(subjectLanguages, language);
		Map<Language, String> subjectTexts = new HashMap<Language, String>();
		subjectTexts.put(language, subject);
		subjectText.setText(subjectTexts);
		subjectText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				subject = subjectText.getText().get(language);
				validate();
			}
		});
		
		final LangTextArea bodyText = ig.createVerticalInputControl(T.T("Meddelande:"), LangTextArea.class, 2, false);
		((GridData) bodyText.getLayoutData()).heightHint = 250;
		((GridData) bodyText.getLayoutData()).horizontalIndent = 4;
		List<Language> bodyLanguages = new ArrayList<Language>();
		bodyLanguages.add(language);
		bodyText.setLanguages(bodyLanguages, language);
		Map<Language, String> bodyTexts = new HashMap<Language, String>();
		bodyTexts.put(language, body);
		bodyText.setText(bodyTexts);
		// The situation handler's labels are offered in the body editor.
		List<Tuple<String, String>> situationLabels = situation.getHandler().getSituationLabels(null);
		Tuple<String, String>[] labels = situationLabels.toArray(new Tuple[0]);
		bodyText.setLabels(labels);
		bodyText.addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event e) {
				body = bodyText.getText().get(language);
				validate();
			}
		});
		
		final Button markAsReadCheck = ig.createInputControl("NO LABEL", Button.class, SWT.CHECK) ;
		markAsReadCheck.setText(T.T("Markera det besvarade meddelandet som läst"));
		markAsReadCheck.setSelection(markAsRead);
		// If the original is already read, the box is disabled and markAsRead stays true.
		markAsReadCheck.setEnabled(!original_msg.isReadByReceiver());
		markAsReadCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				markAsRead = markAsReadCheck.getSelection();
			}
		});
		
		return grid;
	}
	
	@Override
	protected boolean doPrepare(int buttonId) {
		return (buttonId == IDialogConstants.OK_ID);
	}
	
	@Override
	protected void init() {
		getShell().setText(T.T("Skicka svar"));
		setTitle(T.T("Skicka svar"));
		setMessage(T.T("Skicka svar på mail"));
		getButton(IDialogConstants.OK_ID).setEnabled(false);
		validate();
	}
	
	protected void validate() {
		// Body is checked before subject, so when both are blank the body message is shown.
		if (StringUtils.isBlank(body)) {
			setErrorMessage(T.T("Du måste skriva ett meddelande"));
			getButton(IDialogConstants.OK_ID).setEnabled(false);
		} else if (StringUtils.isBlank(subject)) {
			setErrorMessage(T.T("Du måste ange ett ämne"));
			getButton(IDialogConstants.OK_ID).setEnabled(false);
		} else {
			setErrorMessage(null);
			getButton(IDialogConstants.OK_ID).setEnabled(true);
		}
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Send is created without being the default button.
		createButton(parent, IDialogConstants.OK_ID, T.T("Skicka"), false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected void runTask(ProgressListener progressListener, int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			
			List<Entity> tagList = Message.MessageTag.entities(original_msg.getTags());
			Entity[] tags = tagList.toArray(new Entity[0]);
			
			Name name = new CompositeName().with("name", original_msg.getReceiverName());
			name = situation.getHandler().getName(original_msg.getReplyReceiver(), tags);
			// The edited body is the format string passed to the receiver's Name. The result then
			// replaces body after wiki rendering.
			String toName = name.format(body);
			
			body = wikify(toName, language);
			
			// The reply is built for the handler's cup, edition and subcup and sent before the
			// original is touched.
			Mail mail = new MailBuilder(sh.getCup(), sh.getEdition(), sh.getSubCup()).buildReply(original_msg, subject, body);
			Mailer.mail(mail);
			
			// The original is marked read only after the mail has been handed to Mailer.
			if (markAsRead) {
				original_msg.setReadByReceiver(true);
			}
		}
	}

	/**
	 * Wiki text is rendered in the context of the handler's cup, edition and subcup in the given
	 * language; the final argument is false.
	 */
	private String wikify(String format, Language language) {
		return WebTool.renderWiki(format, sh.getCup(), sh.getEdition(), sh.getSubCup(), language, false);
	}

}
