/*
 * Defines the message entity shared by mail and SMS: sender and receiver, dates, body, tags, the
 * reply chain, template and situation, concerns, campaign, language, delivery state and
 * attachments. The nested types support it. MessageState pairs each state with a display text.
 * MessageTag rebuilds a tagged entity and its reason from a DataSet row. PostOrCup holds a
 * receiver that is either a registration post or a cup, and turns it into a mail Receiver.
 * TagReason gives the reasons that MessageTag reads back by name.
 */
package modules.common.iface.messages;

import common.Util;
import common.mail.util.Receiver;
import common.name.Name;

import db.DataSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.mail.internet.ContentType;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.MessageAttachment;
import modules.common.iface.User;
import modules.common.impl.messages.MessageBody;
import modules.common.impl.messages.MessageImpl;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.regman.iface.CupForm;
import modules.regman.iface.Post;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.RootPostWrapper;

import org.apache.commons.lang.StringUtils;

public interface Message extends Entity {
	/**
	 * Get ID for the user that sent a message.
	 * @return the ID
	 */
	public int getSenderUserId();
	
	/**
	 * Get the actual user that sent a message.
	 * @return the user that sent this message.
	 */
	public User getSenderUser();
	
	public void setSenderUser(User sender);

	public String getSenderName();
	public void setSenderName(String sender);
	
	public int getReceiverId();
	/**
	 * The receiver comes back in two forms: as a PostOrCup wrapper or as the plain entity. A
	 * receiver can be set from either form.
	 */
	public PostOrCup getReceiver();
	public Entity getReceiverEntity();
	public void setReceiver(Entity receiver);
	public void setReceiver(PostOrCup receiver);
	
	public String getReceiverName();
	public void setReceiverName(String receiver);
	
	public boolean isReciever(Entity entity);
	
	public Date getSentDate();
	public void setSentDate(Date sent);

	public String getBody();
	public void setBody(String body);
	
	public Name getName();
	
	public void setReadByReceiver(boolean readByReceiver);
	public boolean isReadByReceiver();

	public void tag(Entity entity);
	public void tag(Entity entity, TagReason tagReason);
	public void untag(Entity entity);
	
	//returns the reply message
	public <T extends MessageImpl> T reply(Class<T> type, Object... args);
	
	public List<Message> getReplies(boolean followPrepliesChain);
	public List<Message> getPreplies();
	
	public Message getPreply();
	public void setPreply(Message oldMessage);
	
	public Message getOrigin();
	public boolean isOrigin();
	
	public MessageTemplate getTemplate();
	public void setTemplate(MessageTemplate template);
	
	public String getStatus();
	public void setStatus(String status);
	
	public MessageTemplate.MessageSituation getSituation();
	public void setSituation(MessageTemplate.MessageSituation situation);
	
	public List<MessageTag<Entity>> getTags();
	public <T extends Entity> List<MessageTag<T>> getTags(Class<? extends T> entityType);
	
	public Cup getSenderCup();	
	public void setSenderCup(Cup senderCup);
	
	public Set<Concerns> getConcerns();
	public void addConcern(Concerns concern);
	public void removeConcern(Concerns concern);
	public boolean concerns(Concerns concern);
	
	public Campaign getCampaign();
	public void setCampaign(Campaign campaign);
	
	public long getCreatedDate();	
	public String getTextMailPath();
	public void setTextMailPath(String path);
	
	public Language getLanguage();
	public void setLanguage(Language language);
	
	public MessageState getMessageState();
	public void setMessageState(MessageState state);
	public void markAsSent();

	public String getExternalReference();
	public void setExternalReference(String reference);
	
	public Edition getSenderEdition();	
	public void setSenderEdition(Edition senderEdition);
	
	public SubCup getSenderSubCup();
	public void setSenderSubCup(SubCup senderEdition);
	
	public boolean sentToCup();

	public MessageActor getSenderActor();
	public MessageActor getReceiverActor();

	public ContentType determineContentType();
	public MessageBody getMessageBody();

	public Receiver getReplyReceiver();

	public List<MessageAttachment> getAttachments();

	public enum MessageState {
		/**
		 * Each description is passed through common.T.T once, when the enum class is initialized,
		 * so the text is fixed from then on and not worked out again on each call.
		 */
		CREATED(common.T.T("Skapat")),
		QUEUED(common.T.T("I kö för att skickas")),
		SENT(common.T.T("Skickas...")),
		DELIVERED(common.T.T("Skickat!")),
		FAILED(common.T.T("Ej skickat")),
		RECEIVED(common.T.T("Mottaget"));
		
		private String description;
		MessageState(String description) {
			this.description = description;
		}
		
		/**
		 * @return A description of the state.
		 */
		public String description() {
			return this.description;
		}
	}
	
	public enum Concerns {
		Lodging, Food, Lot, Scheduling, Economy, Referees, Overage, Other; 
	}
	
	/**
	 * A plain holder with public, mutable fields, built from a stored row.
	 */
	public static class MessageTag<T extends Entity> {
		public T entity;
		public TagReason tagReason;
		
		/**
		 * The entity is looked up through EntityFactory from the int the DataSet returns, and cast
		 * to T without a check. A blank tagreason column leaves tagReason null. Any other value
		 * must spell a TagReason constant exactly: "sender" works, but "Sender" makes valueOf
		 * throw IllegalArgumentException.
		 */
		public MessageTag(DataSet ds) {
			entity = EntityFactory.get(ds.getInt());
			String s = ds.getString("tagreason");			
			if (!StringUtils.isBlank(s)) {
				tagReason = TagReason.valueOf(s);
			}
		}
		
		/**
		 * Keeps the tags' order and any duplicates. An empty list gives an empty list.
		 */
		public static List<Entity> entities(List<MessageTag<Entity>> tags) {
			List<Entity> e = new ArrayList<>();
			for (MessageTag<Entity> mt : tags) {
				e.add(mt.entity);
			}
			return e;			
		}		
	}
	
	/**
	 * Each field is set only when the entity is of that type. An entity that is neither leaves
	 * both fields null: isPost and isCup are then false, getEntity returns null and getReceiver
	 * returns null.
	 */
	public static class PostOrCup {
		private Post post;
		private Cup cup;

		public PostOrCup(Entity e) {
			if (e instanceof Post) {
				this.post = (Post)e;
			}
			if (e instanceof Cup) {
				this.cup = (Cup)e;
			}
		}
		
	    /**
	     * Wraps the post behind the root post wrapper.
	     */
	    public PostOrCup(RootPostWrapper pw) {
			this(pw.getPost());
		}

		public boolean isPost() {
	    	return post != null;
	    }
	    
	    public boolean isCup() {
	    	return cup != null;
	    }
	    
	    public Post getPost() {
	    	return post;
	    }
	    
	    /**
	     * Needs a post. On a cup-only instance the call dereferences a null post.
	     */
	    public PostWrapper getPostWrapper() {
	    	return post.wrap();
	    }
	    
	    /**
	     * Casts the post's wrapper to RootPostWrapper, so it holds only for posts that wrap to a
	     * root wrapper.
	     */
	    public RootPostWrapper getRootPostWrapper() {
	    	return (RootPostWrapper) post.wrap();
	    }
	    
	    public Cup getCup() {
			return cup;
		}
	    
	    /**
	     * A stored cup is returned at once. Otherwise the cup is reached from the post: its
	     * ancestor, that ancestor's wrapper, its form (which must be a CupForm), that form's
	     * edition, and the edition's cup.
	     */
	    public Cup getCoalescedCup() {
	    	if (cup != null) {
	    		return cup;
	    	}
	    	return Util.coalesce(cup, ((CupForm)post.getAncestor().wrap().getForm()).getEdition().getCup());
	    }
	    
	    /**
	     * The post comes first, so an entity that is both a Post and a Cup is returned as the
	     * post.
	     */
	    public Entity getEntity() {
	    	if (post != null) {
	    		return post;
	    	}
	    	else {
	    		return cup;
	    	}
	    }
	    
	    /**
	     * Two instances are equal only when the cups match and the posts match.
	     */
	    public boolean equals(Object obj) {
	    	if (obj instanceof PostOrCup) {
	    		PostOrCup other = (PostOrCup)obj;
	    		return Util.equals(cup, other.cup) && Util.equals(post, other.post);
	    	}
	    	return false;
	    }
	    
	    public int hashCode() {
	    	return Util.coalesce(post, cup).hashCode();
	    }
	    
	    /**
	     * The cup is checked first. A cup receiver is built from the cup's mail sender name, email
	     * and default language, with this wrapper as its first argument. A post receiver is the
	     * root post wrapper's contact receiver.
	     */
	    public Receiver getReceiver() {
	    	if (isCup()) {
	    		Cup c = getCup();
	    		return Receiver.full(this, c.getMailSenderName(), c.getEmail(), null, c.getDefaultLanguage());	    			
	    	}
	    	else if (isPost()) {
	       		RootPostWrapper rpw = getRootPostWrapper();		
	    		return rpw.getContactReceiver();		
	    	}
	    	else {
	    		return null;
	    	}
	    }
	}
	
	/**
	 * The names are lowercase because MessageTag matches the stored tagreason text against them
	 * with valueOf.
	 */
	public enum TagReason {
		sender,
		references,
		content,
		manual
	}
}
