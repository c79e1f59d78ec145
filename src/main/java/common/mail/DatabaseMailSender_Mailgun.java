/*
 * Polls the database for queued mails and sends them one at a time through MailgunOrMandrill on a
 * daemon thread. Each loop iteration fetches the earliest-created QUEUED mail, or a single test
 * mail in debug mode, and fails mails for muted registrations. It then sets the sender cup in the
 * Context and builds the plain and HTML bodies with a footer. It chooses the reply-to and the real
 * receiver, redirecting demo cups, sends the mail, records the outcome and sends copies to the CC
 * list. The constructor only creates the thread; start() must be called to begin polling, and the
 * Context cup id is reset to 0 after each handled mail.
 */
package common.mail;

import common.Util;
import common.cache.NoCache;
import common.context.Context;
import common.log.Logga;

import db.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.mail.internet.ContentType;

import modules.common.iface.Language;
import modules.common.iface.MessageAttachment;
import modules.common.iface.User;
import modules.common.iface.messages.Mail;
import modules.common.iface.messages.Message;
import modules.common.impl.TextImpl;
import modules.common.impl.messages.MessageBody;
import modules.common.impl.messages.SimpleMailImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.CupAdmin;
import modules.cup.impl.CupImpl;
import modules.regman.iface.Post;
import modules.regman.wrap.RootPostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;

import org.apache.commons.lang.StringUtils;

/**
 * This class is responsible for checking the database for any unsent mails
 */
public class DatabaseMailSender_Mailgun {
    
    /**
     * Returns at most one row per call, the QUEUED mail with the earliest createdDate. The loop
     * below therefore has to move every handled mail out of QUEUED, either with markAsSent or
     * FAILED, or the same row comes back on the next poll.
     */
    @NoCache
    private static final Query query_getNextMail = new Query(DatabaseMailSender_Mailgun.class, 1, "SELECT * FROM entityview_mails WHERE state = 'QUEUED'  ORDER BY createdDate LIMIT 1");

    /**
     * If true, it enables debug mode.
     * In debug mode, we don't pick mails from the database but instead return a single test mail.
     */
    static boolean debugMode = false;

    /**
     * The number of times a mail has been requested in debug mode.
     */
    static int counter = 0;

    /**
     * Gives the poller its next mail. A null result means nothing is queued.
     */
    private static Mail getNextMail(){
        if(debugMode){
            counter++;
            // Only the first debug call yields the test mail. Every later call returns null, so
            // the poller just idles.
            if(counter == 1){
                Cup demo = (Cup) CupImpl.byAlphaName.getEntity("demo");
                // The anonymous subclass forces isBulk to true, so the test mail also takes the
                // blacklist-footer path.
                return new SimpleMailImpl("Test subject", "Hej!\nDet är viktigt att läsa mail.\n\nMVH Sam", "sam@mailer.example", "Sam Lind", "info@mailer.example", "Event Portal", demo){
                    @Override
                    public boolean isBulk(){
                        return true;
                    }
                };
            }else{
                return null;
            }
        }else{
            // Reads the query result as a Mail; the caller treats null as an empty queue.
            return (Mail) query_getNextMail.getEntity();
        }
    }


    /**
     * Runs the endless send loop. It is a daemon, so it does not keep the JVM alive on shutdown.
     */
    public static class DatabaseMailPollerThread extends Thread{

        public DatabaseMailPollerThread() {
            setName("DatabaseMailPollerThread");
            setDaemon(true);
        }

        @Override
        public void run() {
            // Each pass sleeps 250 ms before polling and another 250 ms when the queue is empty,
            // so an empty queue is checked roughly every 500 ms. Interrupts are swallowed and
            // never stop the loop.
            while(true){
                try{
                    Thread.sleep(250);
                }catch(InterruptedException ex){
                }

                try{
                    //retrieve a mail object
                    var mail = getNextMail();
                    if(mail == null){
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException ex) {}
                        continue;
                    }
                    
                    //Mails for muted registrations are marked as failed and not sent
                    if(mail.getTextMailPath() != null){
                        Message.MessageTag<Post> t = Util.first(mail.getTags(Post.class));
                        if(t != null && t.entity instanceof RootPostWrapper && ((RootPostWrapper) t.entity).isMuted()){
                            mail.setMessageState(Message.MessageState.FAILED);
                            mail.setStatus("This registration has been muted.");
                            continue;
                        }
                    }
                    
                    //Set the cup context for this mail
                    Cup cup = mail.getSenderCup();
                    // Cup id 0 stands for "no cup". It is set back to 0 at the end of the
                    // iteration and in the demo failure branch.
                    Context.getContext().setCupId(cup == null ? 0 : cup.getId());

                    String fromEmail = mail.getSenderEmail();
                    ContentType contentType = mail.determineContentType();
                    String newline = "\n";
                    // For HTML content types the footer lines are joined with "<br/>"; otherwise
                    // they use "\n".
                    if(contentType.getSubType().equals("html")){
                        newline = "<br/>";
                    }
                    String subject = mail.getSubject();

                    MessageBody body = mail.getMessageBody();

                    /**
                     * We set the footer here instead of in makeHTMLMail() because sometimes
                     * the HTML code is already done by the user and does not go through the makeHTMLMail() method.
                     */
                    String footer = "";
                    if(mail.isBulk()){
                        // Bulk mails get an unsubscribe/blacklist footer for this receiver, always
                        // rendered as text/html.
                        footer += newline + ServerMailer._blacklistFooter(mail, mail.getReceiverEmail(), new ContentType("text/html")) + newline;
                    }

                    //We add the message ID to the footer so that it will show up in the HTML & text mail.
                    if(mail.getId() > 0){
                        // Only mails with a positive id get a message-id line. With id 42 and
                        // newline "\n", the footer gains "\n\nmessage-id: 42".
                        footer += newline + newline + "message-id: " + mail.getId();
                    }

                    String text = null;
                    String html = null;
                    // When the body has HTML, the plain text is the full plain body plus the
                    // footer with HTML stripped. If stripping throws, the text keeps only the
                    // plain body.
                    if(body.hasHTML()){
                        text = body.getFullPlain();
                        try{
                            text += MessageBody.stripHTML(newline + newline + "____________________________________________" + newline + footer);
                        }catch(Exception ex){
                            System.err.println("DatabaseMailSender_Mailgun: Exception " + ex.getClass().getSimpleName() + " for mail with ID: " + mail.getId());
                            Logga.Crash(ex);
                        }

                        // The containment test on the next line is case-sensitive, so "<HTML"
                        // would still get wrapped by makeHTMLMail.
                        String fullhtmlbody = body.getFullHtml(true);

                       /**
                        * If the body contains <html it is treated as a complete HTML mail message
                        * and no wrapper is applied.
                        */
                        if(fullhtmlbody.contains("<html")){
                           html = fullhtmlbody;
                        }else{
                           html = makeHTMLMail(subject, fullhtmlbody, mail.getSenderCup(), mail.getLanguage());
                        }
                        
                        //Om man använder Reglistan så ska registreringsnumret ingå i html
                        try{
                            // Falls back to English wording when the mail has no language.
                            String registrationNrText = mail.getLanguage() == null ? "Your registration number is: " : TextImpl.getStatic("Mail.Html.RegistrationNrText").get(mail.getLanguage());
                            for(var tag : mail.getTags()){
                                var e = tag.entity;
                                if(e instanceof Post){
                                    var pw = ((Post) e).wrap();
                                    if(pw instanceof RegClubPostWrapper){
                                        // Each RegClubPostWrapper tag prepends its own line, so
                                        // with two such tags the later tag's line ends up first.
                                        // The text body was already built, so these lines only
                                        // reach the HTML.
                                        footer = registrationNrText + ((RegClubPostWrapper) pw).getRegistrationNumber() + newline + footer;
                                    }
                                }
                            }
                        }catch(Exception ex){
                            Logga.Crash(ex);
                        }
                        
                        //If the html body does not have a place to insert the footer, append it instead at the end
                        if(html.contains("INSERT_FOOTER_HERE")){
                            // The footer may hold "\n" newlines when the content type was not
                            // html, so they are turned into "<br/>" before going into the template
                            // slot.
                            html = html.replace("INSERT_FOOTER_HERE", makeHtmlNewlines(footer));
                        }else{
                            // Full HTML documents without the placeholder get the separator and
                            // footer appended raw after the closing markup.
                            html += newline + newline + "____________________________________________" + newline + footer;
                        }
                    }else{
                        // Plain-only mails keep html null, and doSendMail then passes a null HTML
                        // part on to MailgunOrMandrill.
                        text = body.getFullPlain() + newline + newline + "____________________________________________" + newline + footer;
                    }

                    // Stores the final bodies on the mail so the sent content can be read back
                    // from it.
                    mail.setBodyFullHtml(html);
                    mail.setBodyFullPlain(text);

                    String replyToEmail = null;

                    /**
                     * Check if the cup uses the inbox
                     */
                    boolean shouldAddReplyToHeader = true;
                    // Cups using the inbox module send with no reply-to, since replyToEmail stays
                    // null.
                    if(mail.getSenderCup() != null && mail.getSenderCup().uses(Cup.Modules.inbox)){
                        shouldAddReplyToHeader = false;
                    }
                    
                    if(shouldAddReplyToHeader){
                        //Default to the sender email
                        replyToEmail = mail.getSenderEmail();

                        //The cup email, if set, takes precedence
                        if(mail.getSenderCup() != null){
                            // A non-empty cup email replaces the sender email as reply-to.
                            String e = mail.getSenderCup().getEmail();
                            if(!StringUtils.isEmpty(e)){
                                replyToEmail = e;
                            }
                        }
                    }

                    //DEMO CUP FEATURE, mails sent from cup (special exception for AdminWelcome mail)
                    boolean adminMail = Util.equalsIgnoreCase(mail.getTextMailPath(), "AdminWelcome");
                    // A demo edition triggers the same redirect as a demo cup, even when the cup
                    // itself is not a demo.
                    boolean editionIsDemo = false;
                    if(mail.getSenderEdition() != null){
                        editionIsDemo = mail.getSenderEdition().isDemo();
                    }
                    //MAIL RECEIVERS
                    String receiverEmail = mail.getReceiverEmail();
                    // Demo mails other than AdminWelcome never reach the real receiver. The order
                    // of fallbacks is the mail's sender user, then the Context user, then the
                    // cup's primary admin. With none of them available the mail is failed and the
                    // cup id is reset before skipping it.
                    if(cup != null && (cup.isDemo() || editionIsDemo) && !adminMail){
                        //We should send this mail only to the user who caused it to be sent or the main cupadmin if no such user is available
                        User senderUser = mail.getSenderUser();
                        if(senderUser == null){
                            senderUser = Context.getContext().getUser();
                        }

                        if(senderUser != null){
                            receiverEmail = senderUser.getEmail();                            
                        }else{
                            CupAdmin admin = cup.getPrimaryAdmin();
                            if(admin == null){
                                mail.setMessageState(Message.MessageState.FAILED);
                                mail.setStatus("Not sending mail in demo cup");
                                Context.getContext().setCupId(0);
                                continue;
                            }
                            receiverEmail = admin.getEmail();
                        }
                    }
                    
                    //CC mails
                    List<String> cc = mail.getCCList();
                    // Demo redirects also drop every CC, and a null CC list is turned into an
                    // empty one so the loop below needs no null check.
                    if(cup != null && (cup.isDemo() || editionIsDemo) && !adminMail){
                       cc = Collections.emptyList();
                    }
                    if(cc == null){
                       cc = Collections.emptyList();
                    }

                    //Send the mail
                    var response = doSendMail(mail, fromEmail, subject, text, html, replyToEmail, receiverEmail);
                    // The mail's final state depends only on this main send; the CC results below
                    // do not change it.
                    if(response.wasSuccess()){
                        mail.markAsSent();
                    }else{
                        mail.setMessageState(Message.MessageState.FAILED);
                        mail.setStatus(response.getStatus());
                    }

                    /**
                     * Send CC's
                     */
                    String copyPrefix = "Kopia: ";
                    // Copies get the subject prefix and the same bodies and reply-to, and they are
                    // sent whatever the main result was. Each failure is logged on its own so one
                    // bad address doesn't stop the rest. Because doSendMail writes the response id
                    // and status onto the same mail, the stored reference and status end up being
                    // those of the last copy.
                    for(String email : cc){
                        try{
                            doSendMail(mail, fromEmail, copyPrefix + subject, text, html, replyToEmail, email);
                        }catch(Exception ex){
                            Logga.Crash(ex);
                        }
                    }

                    Context.getContext().setCupId(0);

                }catch(Throwable ex){
                    // Any throwable is logged and followed by a 1 s pause so a repeating failure
                    // does not spin the loop. A mail left in QUEUED is picked up again on the next
                    // poll.
                    Logga.Crash(ex);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException exx) {}
                }
            }
        }
        
        /**
         * Sends one copy through MailgunOrMandrill, building the blacklist URL for this particular
         * receiver. It picks the attachment overload only when the attachment list is non-empty;
         * if loading attachments throws, an empty list is kept and the mail goes without them. The
         * response id and status are copied onto the mail, and the response is returned so the
         * caller can judge success.
         */
        public static MailgunOrMandrill.MailSendResponse doSendMail(Mail mail, String fromEmail, String subject, String text, String html, String replyToEmail, String receiverEmail){
            MailgunOrMandrill.MailSendResponse response = null;
            String footer = "";
            
            //Blacklist URL
            String blackListUrl = ServerMailer._blacklistEmail(mail, receiverEmail);

            /**
             * Then check for attachments!
             */
            List<MessageAttachment> attachments = new ArrayList<MessageAttachment>();
            try{
                attachments = mail.getAttachments();
            }catch(Exception ex){
                Logga.Crash(ex);
            }
            if(attachments.size() > 0){
                //attachment mail
                response = MailgunOrMandrill.sendSimpleMessage(mail.getSenderName(), fromEmail, replyToEmail, mail.getReceiverName(), receiverEmail, subject, text + footer, html == null ? null : html + footer, attachments, blackListUrl);
            }else{
                //normal mail
                response = MailgunOrMandrill.sendSimpleMessage(mail.getSenderName(), fromEmail, replyToEmail, mail.getReceiverName(), receiverEmail, subject, text + footer, html == null ? null : html + footer, blackListUrl);
            }
            
            /**
             * Then check status and set it on the mail object
             */
            if(response.getId() != null){
                // The provider id becomes the mail's external reference and is only set when the
                // provider returned one.
                mail.setExternalReference(response.getId());
            }

            // A null status clears any earlier status to "" instead of leaving it as it was.
            if(response.getStatus() != null){
                mail.setStatus(response.getStatus());
            }else{
                mail.setStatus("");
            }

            return response;
        }
        
    }

    /**
     * Created once per sender; Thread.start may only be called once, so calling start() a second
     * time throws IllegalThreadStateException.
     */
    private DatabaseMailPollerThread thread;

    public DatabaseMailSender_Mailgun() {
        thread = new DatabaseMailPollerThread();
    }

    public void start(){
        thread.start();
    }

    /**
     * Replaces each "\n" with "<br/>" and leaves "\r" as it is; for example "a\r\nb" becomes
     * "a\r<br/>b".
     */
    public static String makeHtmlNewlines(String footer){
        return footer.replaceAll("\n", "<br/>");
    }
    
    /**
     * Wraps content in a centered 600px responsive table, narrowed to 400px on screens up to 700px
     * wide. The subject goes in as a heading and a localized "From" line names the cup, or
     * "EventPortal" when there is none. Subject and content are inserted as given, without
     * escaping. The INSERT_FOOTER_HERE slot is filled later by the poller, and the result contains
     * "<html", so it is never wrapped twice.
     */
    public static String makeHTMLMail(String subject, String content, Cup cup, Language lang){
        String from = lang == null ? "From" : TextImpl.getStatic("Mail.Html.From").get(lang);
        String cupname = cup == null ? "EventPortal" : cup.getNameString();
        
       /**
        * Responsive template for email.
        * INSERT_FOOTER_HERE marks where the footer is inserted.
        */
        String html = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\" \"http://www.w3.org/TR/REC-html40/loose.dtd\">"
               + "    <html xmlns=\"http://www.w3.org/1999/xhtml\">"
               + "  <head>"
               + "   <meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-Type\">"
               + "   <style type=\"text/css\"> "
               + "\t@font-face { font-family: 'Open Sans'; font-style: normal; font-weight: 400; src: local('Open Sans'), local('OpenSans'), url('http://fonts.gstatic.com/s/opensans/v10/cJZKeOuBrn4kERxqtaUH3aCWcynf_cDxXwCLxiixG1c.ttf') format('truetype');} "
               + "\t@font-face { font-family: 'Open Sans'; font-style: normal; font-weight: 600; src: local('Open Sans Semibold'), local('OpenSans-Semibold'), url('http://fonts.gstatic.com/s/opensans/v10/MTP_ySUJH_bn48VBG8sNSonF5uFdDttMLvmWuJdhhgs.ttf') format('truetype'); } "
               + "\t@font-face { font-family: 'Open Sans'; font-style: italic; font-weight: 400; src: local('Open Sans Italic'), local('OpenSans-Italic'), url('http://fonts.gstatic.com/s/opensans/v10/xjAJXh38I15wypJXxuGMBp0EAVxt0G0biEntp43Qt6E.ttf') format('truetype'); } "
               + " \t\t@media screen and (max-width: 700px) {"
               + "\t\ttable.content {"
               + "\t\t\twidth: 400px !important;"
               + "\t\t}"
               + "\t}"
               + "\t </style>"
               + "</head>"
               + "<body style=\"background: #f9f9fb; font-size: 15px; font-family: 'Open Sans', 'Helvetica Neue', 'Helvetica', 'Arial', sans-serif;\">"
               + "<div style=\"background: #f9f9fb;\">"
               + "\t<table align=\"center\"> "
               + "\t\t<tbody> "
               + "\t\t\t<tr> "
               + "\t\t\t\t<td valign=\"top\" align=\"center\"> "
               + "\t\t\t\t\t<table class=\"content\" style=\"width:600px; \">"
               + "\t\t\t\t\t\t<tr>"
               + "\t\t\t\t\t\t\t<td>"
               + "\t\t\t\t\t\t\t\t<h2 style=\"font-size: 24px !important; margin-bottom: 0px;\">" + subject + "</h2>"
               + "\t\t\t\t\t\t\t\t<h4 style=\"font-size: 14px !important; margin-top: 0px; font-weight: normal\">" + from + " " + cupname + "</h4>"
               + "\t\t\t\t\t\t\t</td>"
               + "\t\t\t\t\t\t</tr>"
               + "\t\t\t\t\t\t<tr>"
               + "\t\t\t\t\t\t\t<td style=\"border: 1px solid #dedede; border-radius: 5px; background: white; padding: 20px;\">"
               + "\t\t\t\t\t\t\t\t" + content + ""
               + "\t\t\t\t\t\t\t</td>"
               + "\t\t\t\t\t\t</tr>"
               + "\t\t\t\t\t\t<tr>"
               + "\t\t\t\t\t\t\t<td style=\"font-size: 80%; padding: 5px; opacity: 0.6;\">"
               + "\t\t\t\t\t\t\t\tINSERT_FOOTER_HERE"
               + "\t\t\t\t\t\t\t</td>"
               + "\t\t\t\t\t\t</tr>"
               + "\t\t\t\t\t</table>"
               + "\t\t\t\t</td>"
               + "\t\t\t</tr>"
               + "\t\t</tbody>"
               + "\t</table>"
               + "</div>"
               + "</body>"
               + "</html>";

        // Adds inline button styling to elements whose class attribute is exactly "linkButton" in
        // double quotes. Elements with several classes or single quotes are left unstyled.
        html = html.replace("class=\"linkButton\"", "class=\"linkButton\" style=\"padding: 12px 25px; background: #07e; color: white; text-decoration:none;  display: inline-block;\"");
        
        return html;
   }
}
