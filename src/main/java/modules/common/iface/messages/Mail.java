/*
 * Adds to Message the parts a mail needs: a subject, a delivery time, a bulk flag, sender and
 * receiver addresses, CC, plain and HTML bodies in stripped and full forms, and a spam flag and
 * score.
 */
package modules.common.iface.messages;

import java.util.List;

public interface Mail extends Message {	
    public String getSubject();
    public void setSubject(String subject);
    
    public int getTimeToDeliver();
    public void setTimeToDeliver(int timeToDeliver);
    
    public boolean isBulk();
    public void setBulk(boolean isBulk);
    
    public String getSenderEmail();
    public void setSenderEmail(String senderEmail);
    
    public String getReceiverEmail();
    public void setReceiverEmail(String receiverEmail);
    
    /**
     * CC can be read as one string or as a list, and set from either form.
     */
    public String getCC();
    public List<String> getCCList();
    public void setCC(String cc);
    public void setCC(List<String> cc);
    
    /**
     * The stripped plain body can only be read. The stripped HTML body can be read and set.
     */
    public String getBodyStrippedPlain();
    public String getBodyStrippedHtml();
    public void setBodyStrippedHtml(String bodyStrippedHtml);

    public String getBodyFullPlain();
    public void setBodyFullPlain(String bodyHtml);

    public String getBodyFullHtml();
    
    public boolean hasBodyFullHtml();
    
    public void setBodyFullHtml(String bodyHtml);
    
    public boolean isSpam();
    public void setIsSpam(boolean isSpam);
    
    public double getSpamScore();
    public void setSpamScore(double spamScore);

    public enum Settings {
    	MessageHeaders;
    }
}
