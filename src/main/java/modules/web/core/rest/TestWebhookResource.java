/*
 * Receives inbound mail posted as multipart form data with Mailgun field names. It passes the
 * timestamp, token and signature fields to MailgunWebhookResource.verify, then logs every mail
 * field. The recipient's local part selects a cup, and each numbered attachment is saved through
 * saveWebfile. That method creates a web-file entity, writes the stream to the entity's file path,
 * stores an MD5 hash, tags the file with the cup and posts it for distribution.
 */
package modules.web.core.rest;

import com.sun.jersey.core.header.ContentDisposition;
import com.sun.jersey.multipart.FormDataBodyPart;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.FormDataParam;

import common.Util;
import common.log.Logga;
import common.mail.CupEmail;
import common.postbox.Postbox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.mail.MessagingException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;

import modules.EntityFactory;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.web.website.iface.WebFile;
import modules.web.website.impl.WebFileImpl;

@Path("test-webhook")
public class TestWebhookResource {
    @POST
    @Consumes({MediaType.MULTIPART_FORM_DATA})
    public void taEmot(@FormDataParam("from")String _from,
    		FormDataMultiPart multiPart) throws MessagingException, IOException{
    	// The verification is called before any other field is read.
    	MailgunWebhookResource.verify(getValue(multiPart, "timestamp"), getValue(multiPart, "token"), getValue(multiPart, "signature"));
    
    	String from  = getValue(multiPart, "from");
    	String to = getValue(multiPart, "recipient");
    	// A recipient without "@" ends the request with no attachments saved.
    	if(!to.contains("@"))return;
    	
    	String subject = getValue(multiPart, "subject");
    	String strippedtext = getValue(multiPart, "stripped-text");
    	String strippedhtml = getValue(multiPart, "stripped-html");
    	String bodyplain = getValue(multiPart, "body-plain");
    	String bodyhtml = getValue(multiPart, "body-html");
    	String InReplyTo = getValue(multiPart, "In-Reply-To");
    	String References = getValue(multiPart, "References");
    	String MessageId = getValue(multiPart, "Message-Id");
    	String XMailgunSflag = getValue(multiPart, "X-Mailgun-Sflag");
    	String XMailgunSscore = getValue(multiPart, "X-Mailgun-Sscore");
    	String messageheaders = getValue(multiPart, "message-headers");
    	String attachmentCountStr = getValue(multiPart, "attachment-count");
    	int attachmentCount = Util.toInt(attachmentCountStr);
    	
    	Logga.Debug("TEST-WEBHOOK","Incoming mail! _From: "+_from+" ... From: "+from+", To: "+to+", Subject: "+subject+", \n"+
    			"Stripped Text: "+strippedtext+"\n" + "Stripped HTML: "+strippedhtml+"\n" + "BodyPlain: "+bodyplain+"\n" + "BodyHtml: "+bodyhtml+"\n" + "In-Reply-To: "+InReplyTo+"\n" + "References: "+References+"\n" + "MessageId: "+MessageId+"\n" + "xMailgunSflag: "+XMailgunSflag+"\n" + "xMailgunSscore: "+XMailgunSscore+"\n" + "messageheaders: "+messageheaders+"\n" + "attachment count: "+attachmentCount+"\n");
    	
		String[] emailParts = to.split("@");
		String localpart = emailParts[0];
		Cup cup = CupEmail.findCup(localpart);
		// An unknown local part falls back to the cup with this fixed id, so attachments are still
		// stored.
		if(cup == null)cup = EntityFactory.get(252600);
		Edition edition = cup.getLatestEdition();
		// Attachment fields are numbered from 1: a count of 3 reads "attachment-1" through
		// "attachment-3".
		for(int i = 1;i<attachmentCount+1;i++){
			String key = "attachment-"+i;
			FormDataBodyPart part = multiPart.getField(key);
			ContentDisposition contentDisp = part.getContentDisposition();
			String filename = contentDisp.getFileName();
			
			
			Logga.Debug("TEST-WEBHOOK","ATTACHMENT # "+i);
			Logga.Debug("TEST-WEBHOOK","\tName: "+filename);
			Logga.Debug("TEST-WEBHOOK","\tMediaType: "+part.getMediaType());
			
			InputStream value = part.getValueAs(InputStream.class);
			saveWebfile(filename, value, cup, edition);
		}
    }
    
    /**
     * Returns null for an absent field instead of throwing, so callers receive null for any mail
     * field that was not sent.
     */
    private static String getValue(FormDataMultiPart form,String key){
    	FormDataBodyPart field = form.getField(key);
    	if(field == null)return null;
    	return field.getValue();
    }

	private void saveWebfile(String filename, InputStream value, Cup cup, Edition edition) throws IOException {
		// The web-file class is chosen from the file name as received, before it is rewritten on
		// the next line.
		Class<? extends WebFileImpl> clazz = WebFileImpl.getWebFileClass(filename);
		filename = Util.toUnlimitedAlphaName(filename);
		
		// The file is recorded with source "mailgun" and the current time in milliseconds.
		WebFile webFile = EntityFactory.construct(clazz, cup, edition, filename, "mailgun", new Date().getTime(), null);
		String file = webFile.getFilePath();
		webFile.getWebPath().getPath();
		// The directory is the path up to the last slash: "/data/x/file.pdf" gives "/data/x".
		String dir = file.substring(0, file.lastIndexOf("/"));
		
		// mkdirs returns false when the directory already exists, so the isDirectory check also
		// counts that case as success.
		boolean success = new File(dir).mkdirs() || new File(dir).isDirectory();
		if(success){
			File target = new File(file);
			FileOutputStream fos = new FileOutputStream(target);
			Util.copyStream(value, fos);
			fos.flush();
			fos.close();
			// The hash is taken from the written file after the stream is closed, so it covers the
			// full content.
			webFile.setHash(Util.md5(target));
			webFile.tag(cup);
			Postbox.me().send(webFile, "DISTRIBUTE");
		}else{
			throw new RuntimeException("Could not create dirs!");
		}
	}
    
    @GET
    public String test(){
    	// Plain GET on the same path returns a fixed string.
    	return "Hejasn";
    }
    
}
