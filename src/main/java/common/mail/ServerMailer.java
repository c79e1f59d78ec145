/*
 * Sends mail over SMTP from background daemon threads that read SMTP settings from the password
 * manager. Mails passed as plain subject, body and addresses go onto a shared priority queue,
 * where non-bulk mail goes ahead of bulk mail. The one mailer thread takes mails from that queue,
 * adds a separator and footers, and builds a multipart MIME message. It sends the message over its
 * own reusable SMTP connection. The Mail and Campaign entry points only set message states; they
 * put nothing on the queue. Static helpers build blacklist links and footers and shorten links in
 * HTML.
 */
package common.mail;

import common.Password;
import common.PasswordManager;
import common.Tuple;
import common.Util;
import common.context.Context;
import common.context.DeveloperWebContext;
import common.log.ConsoleLoggaHandler;
import common.log.Logga;
import common.name.composite.CompositeName;

import db.Database;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import modules.common.iface.Language;
import modules.common.iface.messages.Campaign;
import modules.common.iface.messages.Mail;
import modules.common.iface.messages.Message;
import modules.common.impl.LanguageImpl;
import modules.common.impl.messages.MessageBody;
import modules.common.impl.messages.SimpleMailImpl;
import modules.cup.iface.Cup;
import modules.web.core.util.generator.UrlGenerator;
import modules.web.tools.WebTool;

public class ServerMailer extends Mailer {
	
	/**
	 * Number of daemon sender threads the constructor starts; each gets its own TransportManager
	 * and so its own SMTP connection.
	 */
	private static final int MAILER_THREAD_COUNT = 1;
	
	/**
	 * SMTP settings read once in the constructor from the mail entry of PasswordManager; the port
	 * is stored there as a string and parsed.
	 */
	private String username, password, host;
	private int port;
    
    /**
     * Returns the given address and display name unchanged as the From pair used by
     * sendMailUnhandled.
     */
    private static Tuple<String,String> getFrom(String fromEmail, String fromName, Cup senderCup) {
    	return Tuple.create(fromEmail,fromName);
	}
    
    // ---- MAILER THREAD ---
    
    private static class MailMonitor {
    	/**
    	 * Pending mails, each with the millisecond time it was offered; guarded by this object's
    	 * lock, with offer and poll paired through notifyAll and wait.
    	 */
    	private LinkedList<Tuple<Mail,Long>> queue = new LinkedList<Tuple<Mail,Long>>();
    	
    	/**
    	 * Non-bulk mails go to the head and bulk mails to the tail, so non-bulk mail is sent first
    	 * and the newest non-bulk goes first: offering bulk A, then non-bulk B, then non-bulk C
    	 * gives the order C, B, A.
    	 */
    	public synchronized void offer(Mail mail) {
    		if(!mail.isBulk()) {
    			queue.addFirst(Tuple.create(mail, System.currentTimeMillis()));
    		} else {
    			queue.addLast(Tuple.create(mail, System.currentTimeMillis()));
    		}
    		notifyAll();
    	}
    	
    	public synchronized Mail poll() {
    		// A loop rather than a single wait, so a wakeup with nothing queued waits again;
    		// interrupts are ignored and the wait resumes.
    		while(queue.isEmpty()) {
    			try {
					wait();
				} catch (InterruptedException e) {}
    		}
    		// The queue is non-empty here, so this never returns null; the offer timestamp is
    		// dropped.
    		return queue.poll().getFirst();
    	}
    	
    	private synchronized String _getState() {
    		String string = "\n\nNumber of queued mails: " + queue.size() + "\n";
    		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
    		// Lists at most the first 10 queued mails, those next to be sent, each with the time
    		// it was offered.
    		for(int i = 0 ; i < Math.min(10,queue.size()) ; i++) {
    			Mail mail = queue.get(i).getFirst();
    			long timestamp = queue.get(i).getSecond();
    			string += " * " + sdf.format(new Date(timestamp)) + ": " + mail.getSubject() + " to " + mail.getReceiverName() + "\n";
    		}
    		string += "\n";
    		return string;
    	}
    	
    	/**
    	 * The mailer thread calls this right after each poll, so the logged state no longer
    	 * includes the mail just taken.
    	 */
    	public void printState() {
    		Logga.Debug("MailMonitor", _getState());
    	}
    }
    
    /**
     * Holds one lazily created SMTP Session and Transport for a single mailer thread and
     * reconnects it on demand.
     */
    private static class TransportManager {
    	
		private Session session;
		private Transport transport;
		
		private String host;
		private int port;
		private String username;
		private String password;
		
		public TransportManager(String host, int port, String username, String password) {
			this.host = host;
			this.port = port;
			this.username = username;
			this.password = password;
		}
		
		/**
		 * Creates the transport on first use and reconnects whenever isConnected reports false;
		 * synchronized so that the check and the connect happen together.
		 */
		public synchronized Transport getConnectedTransport() throws MessagingException {
	        if(transport == null) {
	        	transport = getSession().getTransport("smtp");
	        }
	        
	        if(!transport.isConnected()) {
	        	transport.connect(host,port,username,password);
	        }
	        
	        return transport;
		}
		
		/**
		 * The session is built once with SMTP auth on and 60-second (60000 ms) connect and read
		 * timeouts; credentials are passed at connect time, so no Authenticator is given.
		 */
		public Session getSession() {
			if(session == null) {
		        Properties props = new Properties();
		        props.put("mail.smtp.auth", "true");
		        props.put("mail.smtp.connectiontimeout","60000");
		        props.put("mail.smtp.timeout","60000");
		        
		        session = Session.getInstance(props,null);
			}
			return session;
		}
    	
    }
    
    /**
     * For every mail-send thread create one MailerThread.
     */
    private class MailerThread extends Thread {
    	
    	private TransportManager transportManager;
    	
    	public MailerThread(TransportManager transportManager) {
    		super("ServerMailerThread");
    		this.transportManager = transportManager;
    		// A daemon thread, so the JVM can exit while this thread is blocked in poll.
    		setDaemon(true);
    	}
    	
    	@Override
		public void run() {
    		// Runs forever: an exception for one mail is logged and the loop goes on to the next
    		// mail.
    		while(true) {
    			try {
	    			Mail mail = monitor.poll();
	    			
	    			monitor.printState();
	    			
	    			long start = System.currentTimeMillis();
	    			// _sendMail catches its own failures, so the delivery time is recorded even
	    			// when sending failed.
	    			_sendMail(transportManager,mail);
	    			long finished = System.currentTimeMillis();
	    			// Elapsed milliseconds, narrowed to int.
	    			mail.setTimeToDeliver((int) (finished-start));
    			} catch(Exception e) {
    				Logga.Crash(e);
    				e.printStackTrace();
    			}
    			try {
					// Pauses 250 ms after each mail, which caps one thread at about four sends per
					// second.
					Thread.sleep(250);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    		}
    	}
    	
    }
    
    /**
     * Simply starts the Mailer-Threads on the mail from Password Manager.
     */
    public ServerMailer() {
    	// parseInt throws NumberFormatException if the stored port is not numeric, and this
    	// happens before any thread starts.
    	Password pwd = PasswordManager.get(PasswordManager.PasswordDomain.mail);
        username = pwd.getUsername();
        password = pwd.getPassword();
        host = pwd.getData("host");
        port = Integer.parseInt(pwd.getData("port"));
        
    	Logga.Debug("Mail","Starting " + MAILER_THREAD_COUNT + " MailerThreads...");
    	// The monitor field is already set here, because field initializers run before the
    	// constructor body whatever their position in the class.
    	for(int i = 0 ; i < MAILER_THREAD_COUNT ; i++) {
    		new MailerThread(new TransportManager(host, port, username, password)).start();
    	}
    }
    
    /**
     * Queue shared between sendMail(String...), which fills it, and the mailer threads, which
     * empty it.
     */
    private MailMonitor monitor = new MailMonitor();
    
    public void printState() {
    	monitor.printState();
    }
    
    /**
     * Marks the mail as queued, or as failed if it is a bulk mail to a blacklisted receiver.
     */
    @Override
	public void sendMail(Mail mail) {    	
        // Only changes the state; the mail is not put on the monitor queue here. Only bulk mail is
        // checked against the blacklist.
        if(mail.isBulk() && Blacklisted.isBlacklisted(mail.getSenderCup(),mail.getReceiverEmail())) {        	
        	mail.setMessageState(Message.MessageState.FAILED);
        	mail.setStatus("Blacklisted in Cup Manager. Mail not sent.");
        } else {
        	mail.setMessageState(Message.MessageState.QUEUED);
        }
    }
    
    /**
     * Queues a simple mail for delivery by the mailer threads. Non-bulk mails are sent first.
     */
    @Override
    public void sendMail(String subject, Object body, String toEmail, String toName, String fromEmail, String fromName) {     	
    	// The sender cup comes from the current Context, so a context must be set on the calling
    	// thread before this call.
    	Mail mail = new SimpleMailImpl(subject, body, toEmail, toName, fromEmail, fromName, Context.getContext().getCup());
    	monitor.offer(mail);
    }
    
    private void _sendMail(TransportManager transportManager, Mail mail) {
    	try {
    		String subject = mail.getSubject();
        	String body = mail.getBody(); 
        	String newline = "\n";
        	// The separator and footers are joined with <br/> for HTML bodies and with \n
        	// otherwise.
        	if(mail.determineContentType().getSubType().equals("html")) {
        		newline = "<br/>";
        	}
        	
        	// The body is followed by two newlines, a rule of underscores, the blacklist footer
        	// for bulk mail only, and then the change-email footer.
        	body = body + newline + newline + "____________________________________________";
        	if(mail.isBulk()) {
        		body = body + newline + _blacklistFooter(mail,mail.getReceiverEmail());
        	}
        	body = body + newline + _changeEmailFooter(mail);
        	
        	String toEmail = mail.getReceiverEmail();
        	String toName = mail.getReceiverName();
        	String fromEmail = mail.getSenderEmail();
        	String fromName = mail.getSenderName();
        	Language language = mail.getLanguage();
        	// Language fallback: the mail's own language, else the sender cup's default, else the
        	// system default.
        	if(language == null) {
        		Cup cup = mail.getSenderCup();
        		if(cup != null) {
        			language = cup.getDefaultLanguage();
        		} else {
        			language = LanguageImpl.getDefault();
        		}
        	}
        	
        	sendMailUnhandled(transportManager,subject, body, toEmail, toName, fromEmail, fromName, mail.determineContentType(), mail.getSenderCup(), language);
        	// Reached only if sending did not throw, so a failed mail gets no sent date and has
        	// the exception written into its status instead.
        	mail.setSentDate(new Date());
    	} catch(Exception e) {
        	mail.setStatus(e.getClass().getName() + " said: " + e.getMessage());
            Logga.Crash(e);
        }
    }
    
    public static String getBlacklistUrl(Cup cup, Language language, String email) {
    	UrlGenerator urlGenerator = new UrlGenerator();
    	urlGenerator.getIdsGenerator().lang(language);
    	urlGenerator.getIdsGenerator().cup(cup.getId());
    	urlGenerator.setHostType(UrlGenerator.HostType.Registration);
    	urlGenerator.setPath("reg/blacklist");
    	
    	int code = Blacklisted.secret(cup,email);
    	
    	try {
			email = URLEncoder.encode(email,"UTF-8");
			String blacklistUrl = urlGenerator.getUrl() + String.format("?email=%s&code=%d",email,code);
			return blacklistUrl;
		} catch (UnsupportedEncodingException e) {
			// Will Never Happen
			e.printStackTrace();
			return "";
		}
    	
    }    
    
    /**
     * Uses the same language fallback as _sendMail and returns null when the mail has no sender
     * cup, because the link needs a cup id.
     */
    public static String _blacklistEmail(Mail mail, String email) {
        Language language = mail.getLanguage();
        if(language == null) {
        	Cup cup = mail.getSenderCup();
    		if(cup != null) {
    			language = cup.getDefaultLanguage();
    		} else {
    			language = LanguageImpl.getDefault();
    		}
        }
		Cup cup = mail.getSenderCup();
		if(cup != null) {
			return getBlacklistUrl(cup,language,email);
		} else {
			return null;
		}
    }
    
    /**
     * Function that generates a blacklist link about not wanting to be bothered by future emails.
     */
    public static String _blacklistFooter(Mail mail, String email) {
    	return _blacklistFooter(mail,email,mail.determineContentType());
    }
    
    /**
     * Loads the Blacklist text template for the cup and language and fills in cup and
     * blacklistUrl. It then strips the wiki markup for plain text or renders it for other types.
     * The footer is empty when there is no sender cup, and also on any exception, such as a cup
     * with no sub-cups.
     */
    public static String _blacklistFooter(Mail mail, String email, ContentType contentType) {
        try {
			String footer = "";
	        Language language = mail.getLanguage();
	        if(language == null) {
	        	Cup cup = mail.getSenderCup();
	    		if(cup != null) {
	    			language = cup.getDefaultLanguage();
	    		} else {
	    			language = LanguageImpl.getDefault();
	    		}
	        }
			Cup cup = mail.getSenderCup();
			if(cup != null) {
				String blacklistUrl = getBlacklistUrl(cup,language,email);
				TextMailManager.TextMail textMail = new TextMailManager(cup,language).getTextMail(TextMailManager.TextMailPath.Blacklist);
				CompositeName name = new CompositeName();
				name.add("cup", cup.getName());
				name.add("blacklistUrl", blacklistUrl);
				textMail.setName(name);
				footer = textMail.getBody();
				if(contentType.getSubType().equals("plain")) {
            		footer = WebTool.stripWiki(footer);
            	} else {
            		// Renders against the latest published edition, falling back to the latest
            		// edition, and against the first sub-cup.
            		footer = WebTool.renderWiki(footer, cup, Util.coalesce(cup.getLatestPublishedEdition(),cup.getLatestEdition()), cup.getSubCups().get(0), language, false);
            	}
			}
			return footer;
		} catch(Exception e) {
			Logga.Crash(e);
			e.printStackTrace();
			return "";
		}
    }
    
    /**
     * Footer asking the receiver to change email address. Currently empty.
     */
    public static String _changeEmailFooter(Mail mail) {
    	return "";
    }
    
    /**
     * Builds one multipart/alternative message and sends it over this thread's connected
     * transport.
     */
    private void sendMailUnhandled(TransportManager transportManager, String subject, String body, String toEmail, String toName,
            String fromEmail, String fromName, ContentType contentType, Cup senderCup, Language language) throws MessagingException, UnsupportedEncodingException {
        
        Transport transport = transportManager.getConnectedTransport();
        
		// Uses the same Session that created the transport.
		MimeMessage message = new MimeMessage(transportManager.getSession());
        message.setSentDate(new Date());
        message.setSubject(fixSubject(subject),"UTF-8");
        
        MimeMultipart multipart = new MimeMultipart("alternative");
        
        // HTML mail gets a stripped plain-text part first; alternative parts run from least to
        // most preferred, so clients that can show HTML use the later part.
        if(contentType.getSubType().equalsIgnoreCase("html")) {
            BodyPart plainPart = new MimeBodyPart();
            try {
            	plainPart.setContent(MessageBody.stripHTML(body), "text/plain;charset=UTF-8");
            } catch(Exception e) {
            	System.err.println("Exception " + e.getClass().getSimpleName() + " for mail to " + toEmail);
            }
            multipart.addBodyPart(plainPart);
        }
        
        BodyPart part = new MimeBodyPart();
        // The declared content type with a UTF-8 charset parameter appended.
        part.setContent(body, contentType + ";charset=UTF-8");
        multipart.addBodyPart(part);
        
        message.setContent(multipart);

        Address toAdress = new InternetAddress(toEmail,toName,"UTF-8");
        message.addRecipient(javax.mail.Message.RecipientType.TO,toAdress);
        
        Tuple<String,String> fromTuple = getFrom(fromEmail,fromName,senderCup);
        
        Address from = new InternetAddress(fromTuple.getFirst(),fromTuple.getSecond(),"UTF-8");   
        message.setFrom(from);
        
        // Reply-To is built from the original sender address and name, not from the getFrom pair.
        Address replyTo = new InternetAddress(fromEmail,fromName,"UTF-8");
        message.setReplyTo(new Address[] {replyTo});
        
        if(senderCup != null) {
        	// The List-Unsubscribe header carries the shortened blacklist link; the link needs a
        	// cup, so mail without one is sent without the header.
        	message.setHeader("List-Unsubscribe","<" + UrlShortener.shorten(getBlacklistUrl(senderCup, language, toEmail)) + ">");
        }
        
        // Updates the derived message headers before the message is sent.
        message.saveChanges();
        
        Logga.Debug("Mail", String.format("Sending mail to %s <%s>",toName,toEmail));
        
        transport.sendMessage(message, message.getAllRecipients());
    }
    
    /**
     * Matches http, https, ftp, gopher, telnet and file links made of the listed URL characters; a
     * match ends at the first character outside that set, such as a space or a quote.
     */
    private static Pattern simpleLinkPattern = Pattern.compile("((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+\\-,=\\\\\\.&]*)");
    public static String shortenUrls(String html) {        
        Matcher m = simpleLinkPattern.matcher(html);
        StringBuffer sb = new StringBuffer();
        while(m.find()) {
            String link = m.group(1).trim();
            m.appendReplacement(sb, Matcher.quoteReplacement(UrlShortener.shorten(link)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

	@Override
	public void sendCampaign(Campaign c) {
		// Only marks each message's state through sendMail(Mail); a message that is not a Mail
		// throws ClassCastException.
		for(Message m : c.getMessages()) {
			sendMail((Mail) m);
		}
	}
	
	/**
	 * Manual send test: queues one HTML mail, then sleeps so the daemon mailer thread has time to
	 * deliver it.
	 */
	public static void main(String args[]) {
		String html = "Hej Anna! Detta g\u00e5r via Mailgun p\u00e5 riktigt! <br/>MVH, Erik";
		
		Logga.get().addHandler(new ConsoleLoggaHandler());
		
        ServerMailer mailer = new ServerMailer();
        
        // The context must be set before sendMail, which reads the cup from it; the mailer itself
        // needs only PasswordManager.
        Context.setContext(new DeveloperWebContext());
        Database.open();
        Context.getContext().setCupId(284);
        
        System.out.println(html);
        
        mailer.sendMail("URLer!", html, "anna.berg@receiver.example", "Anna Berg", "erik@sender.example", "Erik Lund");
        
        try {
			// 2000000 ms is about 33 minutes; without this sleep the JVM would exit, because the
			// mailer thread is a daemon.
			Thread.sleep(2000000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
