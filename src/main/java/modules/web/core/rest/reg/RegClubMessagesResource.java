/*
 * Lists and sends messages tied to one club registration post, which must be set through
 * setRegClubPostWrapper first. GET turns each message tagged with that post into an outside view.
 * POST builds a new message from the club to the cup, tags it with both the post and the cup, and
 * publishes a received-message event.
 */
package modules.web.core.rest.reg;

import common.events.HappeningManager;
import common.events.payloads.MessageReceivedPayload;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.core.Context;

import modules.EntityFactory;
import modules.common.iface.messages.Mail;
import modules.common.iface.messages.Message;
import modules.common.impl.messages.MessageBody;
import modules.common.impl.messages.MessageImpl;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Cup;
import modules.regman.iface.RegClubForm;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.web.core.WebRequest;
import modules.web.core.rest.providers.storer.SideEffects;

public class RegClubMessagesResource {

    @Context
    WebRequest wr;
    private RegClubPostWrapper pw;

    public void setRegClubPostWrapper(RegClubPostWrapper pw) {
        this.pw = pw;
    }

    public static class ExternalRegClubMessage {

        public boolean received;
        public boolean sent;
        public String sender;
        public String receiver;
        public long timestamp;
        public String subject;
        public String body;
        public Message.MessageState state;

        public ExternalRegClubMessage(Message msg) {
            state = msg.getMessageState();
            // sent is true exactly when the state is RECEIVED and received is its negation, so
            // exactly one of the two is true.
            sent = msg.getMessageState() == Message.MessageState.RECEIVED;
            received = !sent;
            sender = msg.getSenderName();
            receiver = msg.getReceiverName();
            timestamp = msg.getSentDate().getTime();
            // A sent date of -1 falls back to the creation time.
            if (timestamp == -1) {
                timestamp = msg.getCreatedDate();
            }
            body = msg.getMessageBody().getStrippedPlain();
            // Only Mail messages carry a subject; others leave it null.
            if (msg instanceof Mail) {
                subject = ((Mail) msg).getSubject();
            }
        }
    }

    @GET
    public List<ExternalRegClubMessage> get() {
        List<ExternalRegClubMessage> msgs = new ArrayList<ExternalRegClubMessage>();

        for (Message msg : MessageImpl.getMessagesByTag(pw.getPost())) {
            msgs.add(new ExternalRegClubMessage(msg));
        }

        return msgs;
    }

    @POST
    @SideEffects(".")
    public void send(String body) {
        RegClubForm<?> form = pw.getForm();
        Cup cup = form.getEdition().getCup();

        MessageImpl mess = EntityFactory.construct(MessageImpl.class);

        mess.tag(pw.getPost());
        mess.tag(cup);

        // The cup is the receiver, and its actor supplies both the entity and the display name.
        MessageActor receiver = MessageActor.make(cup, false);
        mess.setReceiver(receiver.entity);
        mess.setReceiverName(receiver.name);

        mess.setSenderCup(cup);
        mess.setSenderEdition(form.getEdition());
        mess.setSenderSubCup(form.getSubCup());
        mess.setSenderUser(wr.getUser());
        mess.setSenderName(pw.getNameString());

        new MessageBody(body).set(mess);

        mess.setSentDate(new Date());
        // RECEIVED is the state the outside view reports as sent = true.
        mess.setMessageState(Message.MessageState.RECEIVED);

        // Published only after every field and the body are set, so listeners see the complete
        // message.
        HappeningManager.me().publishSafe(new MessageReceivedPayload(mess));
    }

}
