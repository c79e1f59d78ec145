/*
 * Abstract base for top-level posts. It adds to PostWrapper a contact receiver, a language, a mute
 * flag, an emptiness check and a print wrapper, all supplied by subclasses.
 */
package modules.regman.wrap;

import common.mail.util.Receiver;

import modules.common.iface.Language;
import modules.print.PrintWrapper;
import modules.regman.iface.Post;

public abstract class RootPostWrapper extends PostWrapper {

    private static final long serialVersionUID = -899407147777420563L;

    public RootPostWrapper(Post post) {
        super(post);
    }

    public abstract Receiver getContactReceiver();

    public abstract Language getLanguage();

    public abstract boolean isMuted();

    public abstract void setMuted(boolean muted);

    public abstract boolean isEmpty();

    public abstract PrintWrapper<? extends RootPostWrapper> getPrintWrapper();
}
