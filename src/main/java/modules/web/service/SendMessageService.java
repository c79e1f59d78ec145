/*
 * Sends a message from a logged-in user's registration post to the cup that owns the post's form.
 * service checks login, the post id and edit rights. It then either replies to an existing message
 * or builds a new one tagged with the post and the cup. It fills in receiver and sender from the
 * form's edition and the user, then publishes a received event. Status codes: 2 bad id, 3 not
 * logged in, 4 not allowed, 1 any thrown error.
 */
package modules.web.service;

import common.Util;
import common.events.HappeningManager;
import common.events.payloads.MessageReceivedPayload;
import common.log.Logga;

import java.util.Date;
import java.util.Map;

import modules.EntityFactory;
import modules.common.iface.messages.Message;
import modules.common.impl.messages.MessageBody;
import modules.common.impl.messages.MessageImpl;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Cup;
import modules.regman.iface.CupForm;
import modules.regman.iface.Post;
import modules.regman.impl.PostImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.web.WebException;
import modules.web.core.WebRequest;

public class SendMessageService implements Service {

    private WebRequest wr;

    public SendMessageService(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {

        if (!wr.getSessionGuard().isLoggedIn()) {

            resp.setStatus(3, "Not logged in");
            return;
        }

        String postIdStr = params.get("postId");

        if (!Util.isNumeric(postIdStr)) {

            resp.setStatus(2, "Bad postId: '" + postIdStr + "'");
            return;
        }

        int postId = new Integer(postIdStr);

        try {

            Post post = PostImpl.SQL.getEntity(postId);

            PostWrapper pw = post.wrap();
            // Only club and referee wrappers get an edit check here; a post of any other type goes
            // straight on to sending.
            if (pw instanceof RegClubPostWrapper) {
                if (!wr.getSessionGuard().mayEdit((RegClubPostWrapper) pw)) {
                    resp.setStatus(4, "Not allowed");
                    return;
                }
            }
            if (pw instanceof LocalRefereePostWrapper) {
                if (!wr.getSessionGuard().mayEdit((LocalRefereePostWrapper) pw)) {
                    resp.setStatus(4, "Not allowed");
                    return;
                }
            }

            // The cast gives access to edition and sub-cup, which supply the receiver and the
            // sender fields.
            CupForm<?> form = (CupForm<?>) pw.getForm();

            Cup cup = form.getEdition().getCup();

            String replyIdStr = params.get("replyId");

            Message mess;

            // A numeric replyId makes a reply to that message; otherwise a new message is created
            // and tagged with the post and the cup. Receiver, sender and body below are set in
            // both cases.
            if (Util.isNumeric(replyIdStr)) {

                int replyId = Integer.parseInt(replyIdStr);

                Message replyTo = MessageImpl.SQL.getEntity(replyId);

                mess = replyTo.reply(MessageImpl.class);

            } else {

                mess = EntityFactory.construct(MessageImpl.class);

                mess.tag(post);

                mess.tag(cup);
            }

            // The receiver is the cup of the form's edition, resolved into an entity and a display
            // name.
            MessageActor receiver = MessageActor.make(cup, false);

            mess.setReceiver(receiver.entity);
            mess.setReceiverName(receiver.name);

            mess.setSenderCup(form.getEdition().getCup());
            mess.setSenderEdition(form.getEdition());
            mess.setSenderSubCup(form.getSubCup());
            mess.setSenderUser(wr.getUser());

            // The sender name is the name entry of the wrapper's name map.
            mess.setSenderName(pw.getName().get("name"));

            MessageBody body = new MessageBody(params.get("body"));
            body.set(mess);

            // Sent date and RECEIVED state are set before publishing, so the payload carries a
            // fully filled message.
            mess.setSentDate(new Date());
            mess.setMessageState(Message.MessageState.RECEIVED);

            // Published only after every field is set; an exception earlier in the try means no
            // event goes out.
            HappeningManager.me().publishSafe(new MessageReceivedPayload(mess));

            resp.setStatus(0, "OK");

        } catch (Exception e) {
            Logga.Crash(new WebException(e, wr));
            resp.setStatus(1, e.toString());
        }
    }
}
