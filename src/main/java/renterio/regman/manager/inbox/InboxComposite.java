/*
 * Builds an inbox screen that lists received messages in a left column and shows the selected one
 * in a middle mail column and a right information column. The host supplies a SelectionHandler and
 * a MailPart, and refresh() then reloads the list from a query built from the current InboxFilter.
 * Picking a row stores the message in currentMessage and runs every listener registered through
 * onMessageSelected. Each listener rebuilds its own part of the mail or info column, some of them
 * through AsyncTasks. Link, button and checkbox handlers change currentMessage or currentFilter
 * and then call refresh(), which runs the same listeners again so every pane matches the edited
 * state.
 */
package renterio.regman.manager.inbox;

import com.google.common.primitives.Longs;

import common.Runnable1;
import common.T;
import common.Util;
import common.cache.Cached;
import common.cache.Taints;
import common.context.Context;
import common.mail.Blacklisted;
import common.sort.Weight;

import db.Query;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import modules.common.iface.Currency;
import modules.common.iface.User;
import modules.common.iface.messages.Mail;
import modules.common.iface.messages.Message;
import modules.common.iface.messages.Message.Concerns;
import modules.common.iface.messages.Message.MessageState;
import modules.common.iface.messages.Message.MessageTag;
import modules.common.iface.messages.Message.TagReason;
import modules.common.impl.UserImpl;
import modules.cup.iface.Cup;
import modules.regman.collection.PostCollection;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.Post;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.LeaguePostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.club.StandardPostWrapper;
import modules.regman.wrap.economy.ClubMoneyWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.website.iface.WebFile;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.CheckboxCombo;
import renterio.ColumnGrid;
import renterio.HelpButton;
import renterio.RowGrid;
import renterio.ScrolledComposite;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.async.AsyncSorter;
import renterio.async.AsyncTask;
import renterio.dialog.ProgressDialog;
import renterio.dialog.ViewAttachmentsDialog;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.content.ViewerMenuManager;
import renterio.providers.label.EnumLabelProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.regman.manager.MailPart;
import renterio.regman.manager.inbox.InboxFilter.InboxFilterConcern;
import renterio.regman.manager.inbox.InboxFilter.InboxFilterType;
import renterio.regman.manager.viewers.TabbedPostViewer;
import renterio.util.GUI;

/**
 * The sash holds two children: the list column, and a nested sash that holds the mail and info
 * columns. The fields below are the state that the listeners and handlers share.
 */
public class InboxComposite extends SashForm {

    /**
     * Query template with two holes: %d is filled from the edition passed in fetchMessages and %s
     * from the filter's SQL where clause. It keeps only rows in state RECEIVED and returns the
     * newest first. The annotation ties it to the message_base cache taint.
     */
    @Cached(Taints.message_base)
    private final static Query query_getReceivedMessages = new Query(
            InboxComposite.class, 1,
            "SELECT * FROM view_messages AS messages " +
            "\tWHERE senderEditionId = %d " +
            "\t\tAND state = 'RECEIVED' " +
            "\t\tAND %s" +
            "\tORDER BY sentdate DESC");

    /**
     * Left pane with the filter combos, the unread checkbox and the message table, in that
     * vertical order.
     */
    private ColumnGrid listColumn;
    /**
     * Vertically scrolling pane for the selected mail; its content is the ColumnGrid built in
     * createMailColumn.
     */
    private ScrolledComposite mailColumn;
    /**
     * Vertically scrolling pane for the registration and sender details built in createInfoColumn.
     */
    private ScrolledComposite infoColumn;
    /**
     * Holds the Mail and Conversation tabs; the reply handler uses it to switch to the
     * conversation tab after sending.
     */
    private TabFolder mailConversationTabs;

    /**
     * Renders the selected message's full HTML, with a banner added when it already has replies.
     */
    private Browser mailBrowser;
    /**
     * Has one visible column that is painted by hand, plus four columns of zero width.
     */
    private TableViewer inboxTable;
    /**
     * Stays null until setSelectionHandler is called. fetchMessages returns an empty list while it
     * is null, and the dialogs, links and async tasks all read the edition and cup from it.
     */
    SelectionHandler sh;
    /**
     * Set only by the table selection listener and read by the link, button and checkbox handlers.
     * The async tasks in the info column compare against it to drop results for a message that is
     * no longer selected.
     */
    private Message currentMessage;
    /**
     * Each filter control replaces this with the result of a with* call and then calls refresh(),
     * so the list query and the unread count both use the latest choice.
     */
    private InboxFilter currentFilter = new InboxFilter();
    private ComboViewer filterCombo;
    private Button unreadCheck;

    /**
     * Read once in the constructor by comparing the context's cup id with a fixed value. Only when
     * it is true does the mail column get the receiver line and the link for reassigning the cup.
     */
    private final boolean mayCorrectCup;
    private ComboViewer categoryCombo;

    /**
     * The list column has to be created before the nested sash because SashForm applies setWeights
     * to its children in creation order. With weights 8:32 the list gets 8/40 = 20% of the width,
     * and on a thin screen 18:32 gives it 18/50 = 36%.
     */
    public InboxComposite(Composite parent, int style) {
        super(parent, style);

        // SASH_WIDTH is a public SashForm field; 12 pixels gives a wider grab area between the
        // columns.
        SASH_WIDTH = 12;

        // Evaluated once, so the createMailColumn call below already sees the final value.
        mayCorrectCup = Context.getContext().getCupId() == 252600;

        listColumn = new ColumnGrid (this, SWT.NONE);

        createListColumn();

        {
            // The nested sash splits the remaining width 4:2, so the mail column takes two thirds
            // and the info column one third.
            SashForm main = new SashForm(this, SWT.NONE);
            main.SASH_WIDTH = 12;

            // Created before createMailColumn runs, because that method builds its grid inside
            // mailColumn.
            mailColumn = new ScrolledComposite(main, SWT.V_SCROLL);
            createMailColumn();
            infoColumn = new ScrolledComposite(main, SWT.V_SCROLL);
            createInfoColumn();

            main.setWeights(new int[] {4, 2});
            // Colors the nested sash with the system light-shadow color taken from the parent's
            // display.
            main.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
        }

        // GUI.isThin picks the wider list share described above.
        if (GUI.isThin()) {
            this.setWeights(new int[] {18, 32});
        } else {
            this.setWeights(new int[] {8, 32});
        }
    }


    /**
     * Builds the mail column from top to bottom: subject, sender, an optional receiver and cup
     * row, the linked registrations, attachments, the Mail and Conversation tabs, and a toolbar.
     * Each part registers its own onMessageSelected listener, and those listeners run in the order
     * they were registered here.
     */
    private void createMailColumn() {
        ColumnGrid cg = new ColumnGrid (mailColumn, SWT.NONE);
        mailColumn.setContent(cg);

        // The subject is a CLabel whose text and italic style are replaced on every selection.
        final CLabel subject = cg.createControl(CLabel.class, SWT.NONE, false);
        subject.setText("");

        // A null message shows an italic prompt, a blank subject shows an italic placeholder, and
        // any other subject shows as plain text. Resetting italic in the last branch is needed
        // because the same label is reused between selections.
        onMessageSelected(new Runnable1<Message>() {
            @Override
            public void run(Message msg) {
                if (msg == null) {
                    subject.setText(T.T("<välj ett meddelande till vänster>"));
                    GUI.setItalic(subject, true);
                } else {
                    String s = InboxUtils.subject(msg);
                    if (StringUtils.isBlank(s)) {
                        subject.setText("<inget ämne>");
                        GUI.setItalic(subject, true);
                    } else {
                        subject.setText(s);
                        GUI.setItalic(subject, false);
                    }
                }
            }
        });
        // The extra-large font applies only to this subject label.
        GUI.setXXLarge(subject);

        final CLabel sender = cg.createControl(CLabel.class, SWT.NONE, false);
        sender.setText(T.T("Från: "));
        // Rewrites the sender line on every selection, including when the message is null.
        onMessageSelected(new Runnable1<Message>() {
            @Override
            public void run(Message msg) {
                sender.setText(T.T("Från: X", InboxUtils.from(msg)));
            }
        });

        if (mayCorrectCup) {
            // This row sits next to the sender line and holds the receiver address and the
            // cup-setting link.
            final RowGrid cup_rg = cg.createControl(RowGrid.class, SWT.NONE, false);
            cup_rg.removeMargins();
            
            final CLabel receiver = cup_rg.createControl(CLabel.class, SWT.NONE, false);
            receiver.setText(T.T("Skickat till: "));
            // cup_rg.layout() is needed because the receiver text changes length, and otherwise
            // the link next to it would keep its old position.
            onMessageSelected(new Runnable1<Message>() {
                @Override
                public void run(Message msg) {
                    receiver.setText(T.T("Skickat till: X", InboxUtils.toEmail(msg)));
                    cup_rg.layout();
                }
            });
            
            Hyperlink setCupLink = cup_rg.createControl(Hyperlink.class, SWT.NONE, false);
            setCupLink.setText(T.T("Sätt cup"));
            GUI.makeLinky(setCupLink);
            ((GridData)setCupLink.getLayoutData()).verticalIndent = 2;
            // On OK the handler copies the chosen cup into currentMessage as sender cup and
            // receiver. It also sets the cup's latest edition and that edition's first sub-cup.
            // The refresh that follows re-runs the query, so if that edition differs from the
            // handler's edition, the message no longer matches the list.
            setCupLink.addHyperlinkListener(new HyperlinkAdapter() {
                @Override
                public void linkActivated(HyperlinkEvent e) {
                    SearchCupDialog d = new SearchCupDialog(sh);
                    if (d.open() == Dialog.OK) {
                        Cup cup = d.getSelectedCup();
                        currentMessage.setSenderCup(cup);
                        currentMessage.setSenderEdition(cup.getLatestEdition());
                        // Assumes the latest edition has at least one sub-cup; with an empty list,
                        // get(0) throws IndexOutOfBoundsException.
                        currentMessage.setSenderSubCup(cup.getLatestEdition().getSubCups().get(0));
                        
                        currentMessage.setReceiver(cup);
                        currentMessage.setReceiverName(cup.getNameString());
                        
                        refresh();
                        
                    }
                }
            });
        }

        {
            // The label is top-aligned and does not grab vertical space, so it stays level with
            // the first entry when several tags stack up in reg_cg.
            final RowGrid reg_rg = cg.createControl(RowGrid.class, SWT.NONE, false);
            reg_rg.removeMargins();

            CLabel label = reg_rg.createControl(CLabel.class, SWT.NONE, false);
            label.setText(T.T("Avser anmälan: "));
            ((GridData)label.getLayoutData()).grabExcessVerticalSpace = false;
            ((GridData)label.getLayoutData()).verticalAlignment = SWT.TOP;


            // reg_cg is emptied and refilled on each selection, so it holds only widgets for the
            // current message.
            final ColumnGrid reg_cg = reg_rg.createControl(ColumnGrid.class, SWT.NONE, true);
            reg_cg.removeMargins();


            // Rebuilds one entry for each Post tag. Entries are created only for
            // RegClubPostWrapper and LocalRefereePostWrapper posts; tags that wrap to any other
            // type add nothing. With no Post tags at all it shows a gray placeholder and two links
            // for tagging the message by hand.
            onMessageSelected(new Runnable1<Message>() {
                @Override
                public void run(Message msg) {
                    reg_cg.clear();
                    if (msg != null) {
                        List<MessageTag<Post>> tags = msg.getTags(Post.class);

                        if (!tags.isEmpty()) {
                            
                            for (final MessageTag<Post> tag : tags) {
                                // wrap() decides which wrapper class the post gets, and the
                                // instanceof checks below branch on that class.
                                final PostWrapper pw = tag.entity.wrap();
                                if (pw instanceof RegClubPostWrapper) {
                                    ColumnGrid cg = reg_cg.createControl(ColumnGrid.class, SWT.NONE, false);
                                    cg.removeMargins();
                                    
                                    RowGrid rg = cg.createControl(RowGrid.class, SWT.NONE, false);
                                    rg.removeMargins();

                                    CLabel l = rg.createControl(CLabel.class, SWT.NONE, false);
                                    // When the edition has more than one sub-cup, the sub-cup name
                                    // is added so registrations with equal names can be told
                                    // apart. For example, with 2 sub-cups the label reads name
                                    // (registration number) (sub-cup name).
                                    if (sh.getEdition().getSubCups().size() > 1) {
                                        l.setText(pw.getName().format("<'name'> (<'registrationNumber'>) (<'form.subCup.name'>)"));
                                    } else {
                                        l.setText(pw.getName().format("<'name'> (<'registrationNumber'>)"));
                                    }

                                    Hyperlink gotolink = rg.createControl(Hyperlink.class, SWT.NONE, false);
                                    gotolink.setText(T.T("Gå till anmälan"));
                                    GUI.makeLinky(gotolink);
                                    ((GridData)gotolink.getLayoutData()).verticalIndent = 2;
                                    // Opens the wrapped post in TabbedPostViewer with the shared
                                    // selection handler.
                                    gotolink.addHyperlinkListener(new HyperlinkAdapter() {
                                        @Override public void linkActivated(HyperlinkEvent e) {
                                            TabbedPostViewer.show(pw, sh);
                                        }
                                    });

                                    Hyperlink xlink = rg.createControl(Hyperlink.class, SWT.NONE, false);
                                    xlink.setText(T.T("Fel anmälan?"));
                                    GUI.makeLinky(xlink);
                                    GUI.setGray(xlink);
                                    ((GridData)xlink.getLayoutData()).verticalIndent = 2;
                                    ((GridData)xlink.getLayoutData()).horizontalIndent = 20;
                                    // Removes this tag from currentMessage. The refresh() that
                                    // follows fires the selection listeners again, so this entry
                                    // disappears and the placeholder with its tagging links can
                                    // appear.
                                    xlink.addHyperlinkListener(new HyperlinkAdapter() {
                                        @Override public void linkActivated(HyperlinkEvent e) {
                                            currentMessage.untag(tag.entity);
                                            refresh();
                                        }
                                    });

                                    // optional reason for the tag:
                                    if (tag.tagReason != null) {
                                        // The caption is small and gray and sits under the name
                                        // row; each of the four handled reasons gets its own text.
                                        CLabel l1 = cg.createControl(CLabel.class, SWT.NONE, false);
                                        GUI.setMSmall(l1);
                                        GUI.setGray(l1);
                                        switch (tag.tagReason) {
                                            case content:
                                                l1.setText(T.T("baserat på mailets innehåll")); break;
                                            case references:
                                                l1.setText(T.T("baserat på mailets historik")); break;
                                            case sender:
                                                l1.setText(T.T("baserat på avsändarens epost")); break;
                                            case manual:
                                                l1.setText(T.T("taggat av er")); break;
                                        }
                                    }
                                } else if (pw instanceof LocalRefereePostWrapper) {
                                    // Same layout and links as the club branch, but the name shows
                                    // the referee number and never adds a sub-cup.
                                    ColumnGrid cg = reg_cg.createControl(ColumnGrid.class, SWT.NONE, false);
                                    cg.removeMargins();
                                    
                                    RowGrid rg = cg.createControl(RowGrid.class, SWT.NONE, false);
                                    rg.removeMargins();
                                    
                                    CLabel l = rg.createControl(CLabel.class, SWT.NONE, false);
                                    l.setText(pw.getName().format("<'name'> (<'refereeNr'>)"));

                                    Hyperlink gotolink = rg.createControl(Hyperlink.class, SWT.NONE, false);
                                    gotolink.setText(T.T("Gå till anmälan"));
                                    GUI.makeLinky(gotolink);
                                    ((GridData)gotolink.getLayoutData()).verticalIndent = 2;
                                    gotolink.addHyperlinkListener(new HyperlinkAdapter() {
                                        @Override public void linkActivated(HyperlinkEvent e) {
                                            TabbedPostViewer.show(pw, sh);
                                        }
                                    });

                                    Hyperlink xlink = rg.createControl(Hyperlink.class, SWT.NONE, false);
                                    xlink.setText(T.T("Fel anmälan?"));
                                    GUI.makeLinky(xlink);
                                    GUI.setGray(xlink);
                                    ((GridData)xlink.getLayoutData()).verticalIndent = 2;
                                    ((GridData)xlink.getLayoutData()).horizontalIndent = 20;
                                    xlink.addHyperlinkListener(new HyperlinkAdapter() {
                                        @Override public void linkActivated(HyperlinkEvent e) {
                                            currentMessage.untag(tag.entity);
                                            refresh();
                                        }
                                    });

                                    // optional reason for the tag:
                                    if (tag.tagReason != null) {
                                        CLabel l1 = cg.createControl(CLabel.class, SWT.NONE, false);
                                        GUI.setMSmall(l1);
                                        GUI.setGray(l1);
                                        switch (tag.tagReason) {
                                            case content:
                                                l1.setText(T.T("baserat på mailets innehåll")); break;
                                            case references:
                                                l1.setText(T.T("baserat på mailets historik")); break;
                                            case sender:
                                                l1.setText(T.T("baserat på avsändarens epost")); break;
                                            case manual:
                                                l1.setText(T.T("taggat av er")); break;
                                        }
                                    }
                                }
                            }

                        } else {
                            // Ingen
                            
                            final RowGrid rg = reg_cg.createControl(RowGrid.class, SWT.NONE, false);
                            // Shown only when the message has no Post tags. The two links let the
                            // user attach a team or a referee registration by hand.
                            rg.removeMargins();

                            CLabel l = rg.createControl(CLabel.class, SWT.NONE, false);
                            l.setText(T.T("Ingen"));
                            GUI.setGray(l);
                            
                            Hyperlink tagRegistrationLink = rg.createControl(Hyperlink.class, SWT.NONE, false);
                            tagRegistrationLink.setText(T.T("Koppla till laganmälan"));
                            GUI.makeLinky(tagRegistrationLink);
                            ((GridData)tagRegistrationLink.getLayoutData()).verticalIndent = 2;
                            // On OK the chosen post is tagged with TagReason.manual, so after
                            // refresh() its entry shows the manual-tag caption.
                            tagRegistrationLink.addHyperlinkListener(new HyperlinkAdapter() {
                                public void linkActivated(HyperlinkEvent e) {
                                    SearchStandardPostDialog d = new SearchStandardPostDialog(sh);
                                    if (d.open() == Window.OK) {
                                        Post post = d.getSelectedPost();
                                        currentMessage.tag(post, TagReason.manual);
                                        refresh();
                                    }
                                }
                            });

                            Hyperlink tagRefereelink = rg.createControl(Hyperlink.class, SWT.NONE, false);
                            tagRefereelink.setText(T.T("Koppla till domaranmälan"));
                            GUI.makeLinky(tagRefereelink);
                            ((GridData)tagRefereelink.getLayoutData()).verticalIndent = 2;
                            ((GridData)tagRefereelink.getLayoutData()).horizontalIndent = 10;
                            tagRefereelink.addHyperlinkListener(new HyperlinkAdapter() {
                                public void linkActivated(HyperlinkEvent e) {
                                    SearchRefereePostDialog d = new SearchRefereePostDialog(sh);
                                    if (d.open() == Window.OK) {
                                        Post post = d.getSelectedPost();
                                        currentMessage.tag(post, TagReason.manual);
                                        refresh();
                                    }
                                }
                            });
                        }
                    }

                    // pack and layout are needed because the number of child rows changed;
                    // cg.layout() then resizes the rows of the whole mail column around the new
                    // height.
                    reg_rg.pack();
                    reg_rg.layout();
                    cg.layout();

                }
            });
        }
        
        // Attachments
        {
            // This row is hidden when there is no message or when the message has no WebFile tags.
            final RowGrid attachments_rg = cg.createControl(RowGrid.class, SWT.NONE, false);
            attachments_rg.removeMargins();
            
            CLabel attachmentsLabel = attachments_rg.createControl(CLabel.class, SWT.NONE, false);
            attachmentsLabel.setText(T.T("Bifogade filer:"));
            
            final Hyperlink attachmentLink = attachments_rg.createControl(Hyperlink.class, SWT.NONE, false);
            GUI.makeLinky(attachmentLink);
            ((GridData)attachmentLink.getLayoutData()).verticalIndent = 2;
            // Reads currentMessage when the link is clicked, not when the row was shown. It turns
            // the WebFile tags into their entities before handing them to the dialog.
            attachmentLink.addHyperlinkListener(new HyperlinkAdapter() {
                @Override
                public void linkActivated(HyperlinkEvent e) {
                    if (currentMessage == null) return;
                    List<MessageTag<WebFile>> tags = currentMessage.getTags(WebFile.class);
                    
                    List<WebFile> files = Util.convertList(tags, new Util.Converter<MessageTag<WebFile>, WebFile>() {
                        public WebFile convert(MessageTag<WebFile> s) {return s.entity; };
                    });
                    
                    ViewAttachmentsDialog d = new ViewAttachmentsDialog(files);
                    d.open();
                }
            });
            // Starts with a count of 0; the listener below sets the real count whenever it makes
            // the row visible.
            attachmentLink.setText(T.T("Visa bifogade filer (X)", 0));
            
            onMessageSelected(new Runnable1<Message>() {
                @Override public void run(Message msg) {
                    if(msg == null) {
                        attachments_rg.setVisible(false);
                    } else {
                        List<MessageTag<WebFile>> tags = msg.getTags(WebFile.class);
                        if (tags.isEmpty()) {
                            attachments_rg.setVisible(false);
                        } else {
                            attachments_rg.setVisible(true);
                            attachmentLink.setText(T.T("Visa bifogade filer (X)", tags.size()));
                        }
                    }
                    
                }
            });
        }

        // The tab folder grabs the spare vertical space, so the mail and conversation browsers get
        // whatever height remains.
        mailConversationTabs = cg.createControl(TabFolder.class, SWT.NONE, true);
        final TabItem mailTab = new TabItem(mailConversationTabs, SWT.NONE);
        mailTab.setText(T.T("Mail"));
        final TabItem conversationTab = new TabItem(mailConversationTabs, SWT.NONE);
        conversationTab.setText(T.T("Konversation"));

        // browser showing the selected mail
        mailBrowser = GUI.createBrowser(mailConversationTabs, SWT.NONE);
        // An empty string clears the browser for a null message. Otherwise, when getReplies(true)
        // is non-empty, a yellow notice pointing to the Conversation tab is placed before the
        // message's full HTML.
        onMessageSelected(new Runnable1<Message>() {
            @Override
            public void run(Message msg) {
                if (msg == null) {
                    mailBrowser.setText("");
                } else {

                    String html = "";

                    boolean hasRepliedTo = msg.getReplies(true).size() > 0;

                    if (hasRepliedTo) {
                        html += "<div style=\"background: #ffb; padding: 5px 5px; margin: 0 0 20px;\"><i>Notera att detta mailet har redan besvarats. " +
                                "Se mer i Konversation-fliken!</i></div>";
                    }

                    html += msg.getMessageBody().getFullHtml(true);

                    mailBrowser.setText(html);
                }
            }
        });
        mailTab.setControl(mailBrowser);

        // browser showing the whole conversation
        final Browser conversationBrowser = GUI.createBrowser(mailConversationTabs, SWT.NONE);
        conversationBrowser.setText("Hejsan svbejsan");
        conversationTab.setControl(conversationBrowser);
        onMessageSelected(new Runnable1<Message>() {
            @Override
            public void run(Message msg) {
                if (msg == null) {
                    conversationBrowser.setText("");
                } else {
                    conversationBrowser.setText(generateConversationHTML(msg));
                }
            }
        });

        {
            final RowGrid toolbar = cg.createControl(RowGrid.class, SWT.NONE, false);
            final Button replyButton = toolbar.createControl(Button.class, SWT.NONE, false);
            GUI.setImage(replyButton, "images/silk/arrow_reply.png");
            replyButton.setText(common.T.T("Svara"));
            // Opens SimpleReplyDialog for currentMessage. On OK it runs the dialog's task under
            // ProgressDialog, switches to the Conversation tab and calls refresh() so the new
            // reply appears there. Any exception is printed and then rethrown wrapped in a
            // RuntimeException.
            replyButton.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent ev) {
                    try {
                        SimpleReplyDialog d = new SimpleReplyDialog(sh, currentMessage);
                        if (d.open() == Dialog.OK) {
                            ProgressDialog.run(d.getTask());
                            mailConversationTabs.setSelection(conversationTab);
                            refresh();
                        }
                    } catch (Exception e) {e.printStackTrace();
                    throw new RuntimeException(e);}}
            });
            
            final Button markAsReadButton = toolbar.createControl(Button.class, SWT.NONE, false);
            GUI.setImage(markAsReadButton, "images/silk/eye.png");
            markAsReadButton.setText(common.T.T("Markera som läst"));
            // Sets the read flag on currentMessage. The refresh() that follows redraws the row in
            // normal weight, lowers the unread count and disables this button through the listener
            // below.
            markAsReadButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    currentMessage.setReadByReceiver(true);
                    refresh();
                }
            });

            // The filler grabs the horizontal space, which pushes the category controls and the
            // help button to the right edge.
            CLabel filler = toolbar.createControl(CLabel.class, SWT.NONE, true);

            CLabel catlabel = toolbar.createControl(CLabel.class, SWT.NONE, false);
            catlabel.setText(T.T("Kategorisera: "));
            final CheckboxCombo categorizeCombo = toolbar.createViewer(CheckboxCombo.class, SWT.NONE, false);
            categorizeCombo.setContentProvider(new ArrayContentProvider());
            categorizeCombo.setLabelProvider(new EnumLabelProvider(T.T("Boende"), T.T("Mat"), T.T("Lottning"),
                    T.T("Schemaläggning"), T.T("Ekonomi"), T.T("Domare"), T.T("Dispenser"), T.T("Annat")) {
                // When the combo asks for text for the whole checked collection, each entry is
                // mapped through the single-value captions and the results are joined with T.and.
                // An empty set shows "-". For example, two checked concerns give their two
                // captions joined by T.and.
                @Override
                public String getText(Object object) {
                    if (object instanceof Collection) {
                        List<Concerns> selected = new ArrayList<Concerns>((Collection<Concerns>) object);
                        if (selected.isEmpty()) return "-";
                        List<String> selected_strings = new ArrayList<String>();
                        for (Concerns c : selected) selected_strings.add(getText(c));
                        return T.and(selected_strings);
                    }
                    return super.getText(object);
                }
            });
            // The combo lists all Concerns constants; which ones are checked is set per message in
            // the listener below.
            categorizeCombo.setInput(Concerns.values());

            onMessageSelected(new Runnable1<Message>() {
                @Override
                public void run(Message msg) {
                    // Mark-as-read is enabled only for a RECEIVED message that the receiver has
                    // not read yet; reply and categorize need only a selected message.
                    markAsReadButton.setEnabled(msg != null
                            && msg.getMessageState() == MessageState.RECEIVED
                            && !msg.isReadByReceiver());

                    replyButton.setEnabled(msg != null);
                    categorizeCombo.setEnabled(msg != null);

                    if (msg != null) {
                        // Syncs every checkbox with msg.concerns(c), so the checks set for a
                        // previous message never carry over.
                        for (Concerns c : Message.Concerns.values()) {
                            categorizeCombo.setChecked(c, msg.concerns(c));
                        }
                        toolbar.layout();
                    }
                }
            });

            // Writes the change straight to currentMessage without calling refresh(), so the list
            // and the counts in the filter combos stay as they are until the next refresh.
            categorizeCombo.addCheckStateListener(new ICheckStateListener() {
                @Override
                public void checkStateChanged(CheckStateChangedEvent event) {
                    Concerns c = (Concerns) event.getElement();
                    if (event.getChecked()) {
                        currentMessage.addConcern(c);
                    } else {
                        currentMessage.removeConcern(c);
                    }
                    toolbar.layout();
                }
            });
            
            HelpButton hb = toolbar.createControl(HelpButton.class, SWT.NONE, false);
            hb.setToolTipText(T.T("Kategoriserade meddelanden visas sedan på resp. flik i programmet"));
        }
    }


    /**
     * Collects the message, its replies from getReplies(false) and its getPreplies() into one
     * list. The list is sorted by creation time and then reversed, so the newest message comes
     * first. For example, a message created at 100 with a reply created at 200 yields the reply's
     * card above the original.
     */
    protected String generateConversationHTML(Message msg) {

        List<Message> msgs = new ArrayList<Message>();
        
        msgs.addAll(msg.getReplies(false));
        msgs.addAll(msg.getPreplies());
        msgs.add(msg);

        Collections.sort(msgs, new Comparator<Message>() {
            @Override
            public int compare(Message o1, Message o2) {
                // Longs.compare avoids the overflow that subtracting two long timestamps could
                // cause when narrowed to an int.
                return Longs.compare(o1.getCreatedDate(), o2.getCreatedDate());
            }
        });
        
        // Reversing the ascending sort gives descending order; because Collections.sort is stable,
        // messages with equal timestamps also end up in reverse insertion order.
        Collections.reverse(msgs);

        // now combine them

        StringBuilder sb = new StringBuilder();
        for (Message m : msgs) {
            sb.append("<div style=\"margin: 40px 10px 40px; padding: 10px; border: 1px solid #eee; background: #fdfdff; border-radius: 5px; position:relative\">");
            sb.append("<div style=\"font-family: sans-serif; font-size: 11px; position:absolute; top: -20px\">");
            // The sender name and the subject go through escapeHtml so they render as text. The
            // body is appended as HTML from getStrippedHtml.
            sb.append("Skickat av <b>"+StringEscapeUtils.escapeHtml(m.getSenderName()) +"</b> den " + InboxUtils.shortTime(m) + "</div>");
            
            if (m instanceof Mail) {
                String subject = ((Mail)m).getSubject();
                sb.append("<div> <b>"+ StringEscapeUtils.escapeHtml(subject) + "</b> </div>");
            }
            
            sb.append(m.getMessageBody().getStrippedHtml(true));
            sb.append("</div>");
            sb.append("<hr/>");
        }
        return sb.toString();
    }

    /**
     * Builds the list column from top to bottom: type filter, category checkbox and combo, unread
     * checkbox, and the custom-drawn message table. Each filter control changes currentFilter and
     * calls refresh().
     */
    private void createListColumn() {

        filterCombo = listColumn.createViewer(
                ComboViewer.class, SWT.READ_ONLY, false);
        filterCombo.setContentProvider(new ArrayContentProvider());
        // Each item's label shows its own count from mailPart.countMessages using a fresh filter
        // with only that type set, so the numbers do not depend on the other filter choices. This
        // dereferences mailPart, so the combo gets its input only in setMailPart.
        filterCombo.setLabelProvider(new StandardLabelProvider() {
            @Override
            public String getText(Object arg0) {
                InboxFilterType type = (InboxFilterType) arg0;
                int count = mailPart.countMessages(new InboxFilter().withType(type));
                String text = type.description();
                return text + " (" + count + ")";
            }
        });
        // Replaces only the type in currentFilter; the concern and unread parts stay as they were.
        filterCombo.addSelectionChangedListener(new SelectionChangedListener<InboxFilter.InboxFilterType>() {
            @Override
            public void selectionChanged(InboxFilterType object) {
                currentFilter = currentFilter.withType(object);
                refresh();
            }
        });

        {
            RowGrid rg = listColumn.createControl(RowGrid.class, SWT.NONE, false);
            rg.removeMargins();

            final Button check = rg.createControl(Button.class, SWT.CHECK, false);
            check.setText(T.T("Visa kategori:"));


            categoryCombo = rg.createViewer(
                    ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY, true);
            categoryCombo.setContentProvider(new ArrayContentProvider());
            // Works like the type labels: each concern shows its own count from a filter that has
            // only that concern set.
            categoryCombo.setLabelProvider(new StandardLabelProvider() {
                @Override
                public String getText(Object arg0) {
                    InboxFilterConcern concern = (InboxFilterConcern) arg0;
                    int count = mailPart.countMessages(new InboxFilter().withConcern(concern));
                    String text = concern.description();
                    return text + " (" + count + ")";
                }
            });
            // The category combo stays disabled until the checkbox next to it is checked.
            categoryCombo.getCombo().setEnabled(false);
            categoryCombo.addSelectionChangedListener(new SelectionChangedListener<InboxFilter.InboxFilterConcern>() {
                @Override
                public void selectionChanged(InboxFilterConcern object) {
                    currentFilter = currentFilter.withConcern(object);
                    refresh();
                }
            });


            // Checking the box enables the combo and auto-selects an entry. Unchecking it disables
            // the combo, removes the concern from the filter by passing null, and refreshes the
            // list.
            check.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    if (((Button)e.widget).getSelection()) {
                        categoryCombo.getControl().setEnabled(true);
                        // auto-select
                        ViewerHandler.select(categoryCombo);
                    } else {
                        categoryCombo.getControl().setEnabled(false);
                        currentFilter = currentFilter.withConcern(null);
                        refresh();
                    }
                }
            });

        }


        unreadCheck = listColumn.createControl(Button.class,
                SWT.CHECK, false);
        // Placeholder text that refreshUnreadCheck replaces on the first refresh().
        unreadCheck.setText(T.T("Antal olästa: ..."));
        unreadCheck.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent arg0) {
                // Only the unread part of currentFilter follows the checkbox; the label count
                // comes from refreshUnreadCheck.
                currentFilter = currentFilter.withOnlyUnread(unreadCheck.getSelection());
                refresh();
            }
        });

        // Runs first in every refresh(), so the unread count reflects the filter before the table
        // is reloaded.
        onRefresh(new Runnable() {
            @Override
            public void run() {
                refreshUnreadCheck();
            }
        });

        inboxTable = listColumn.createViewer(
                TableViewer.class, SWT.BORDER, true);

        inboxTable.setContentProvider(new ListContentProvider());
        inboxTable.setLabelProvider(new InboxTableLabelProvider(inboxTable));
        inboxTable.getTable().setLinesVisible(true);

        // Negating the sent time gives a later message a smaller weight. For example, times 1000
        // and 2000 become weights -1000 and -2000, so an ascending order of weights lists the
        // newer message first.
        inboxTable.setSorter(new AsyncSorter() {
            public Weight getWeight(Object object) {
                Message m = (Message) object;
                return new Weight(-m.getSentDate().getTime());
            }
        });

        // Stores the selection in currentMessage before firing the listeners, because several of
        // them, and the handlers they install, read currentMessage rather than their argument.
        inboxTable.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override public void selectionChanged(SelectionChangedEvent event) {
                Message msg = GUI.getSelection(event);
                currentMessage = msg;
                triggerMessageSelected(msg);
            }
        });


        // The only visible column; the resize listener stretches it to the table width.
        final TableColumn column = new TableColumn(inboxTable.getTable(), SWT.NONE);

        inboxTable.getTable().addControlListener(new ControlListener() {

            // The width is the table width minus the vertical scrollbar width when the bar is
            // visible, minus 7 more pixels. For example, a 300-pixel table with a visible 17-pixel
            // bar gives 300 - 17 - 7 = 276.
            public void controlResized(ControlEvent e) {
                // fill the table width, minus the vertical scrollbar if shown
                int scrollWidth = 0;
                if (inboxTable.getTable().getVerticalBar() != null
                        && inboxTable.getTable().getVerticalBar().isVisible()) {
                    scrollWidth = inboxTable.getTable().getVerticalBar().getSize().x;
                }
                column.setWidth(inboxTable.getTable().getSize().x -
                        scrollWidth - 7);
            }

            public void controlMoved(ControlEvent e) {
            }
        });
        // hidden extra columns
        new TableColumn(inboxTable.getTable(), SWT.NONE).setWidth(0);
        new TableColumn(inboxTable.getTable(), SWT.NONE).setWidth(0);
        new TableColumn(inboxTable.getTable(), SWT.NONE).setWidth(0);
        new TableColumn(inboxTable.getTable(), SWT.NONE).setWidth(0);

        // Every row is measured 40 pixels high, which leaves room for the two text lines drawn in
        // PaintItem. The width is the first column's width less 5.
        inboxTable.getTable().addListener(SWT.MeasureItem, new Listener() {
            public void handleEvent(Event event) {
                event.width = inboxTable.getTable().getColumn(0).getWidth() - 5;
                event.height = 40;
            }
        });
        // Clearing the SELECTED bit in EraseItem stops the platform from painting its selection
        // background behind the custom-drawn row.
        inboxTable.getTable().addListener(SWT.EraseItem, new Listener() {
            public void handleEvent(Event event) {
                event.detail &= ~SWT.SELECTED;
            }
        });
        // Draws each row by hand. The sender and subject are stacked at the top left in 9-point
        // type, bold when the message is RECEIVED and unread. The short time is drawn in 7-point
        // type at the right edge of the text bounds over a white box.
        inboxTable.getTable().addListener(SWT.PaintItem, new Listener() {
            public void handleEvent(Event event) {
                TableItem item = (TableItem) event.item;
                Object data = item.getData();
                Message message = null;
                if (data != null && data instanceof Message) {
                    message = (Message) data;
                } else {
                    // should not happen
                    System.err.println("Not a message! (??)");
                }
                Rectangle bounds = item.getTextBounds(0);
                // A 2-pixel inset from the cell's top-left corner.
                int x = event.x + 2, y = event.y + 2;

                setFontSize(event.gc, 9);
                setBold(event.gc, message.getMessageState() == MessageState.RECEIVED
                        && !message.isReadByReceiver());

                String from = InboxUtils.from(message);
                Point size = event.gc.textExtent(from);
                event.gc.drawText(from, x, y, true);

                String subject = InboxUtils.subject(message);
                // The subject is placed below the sender by the sender text's height plus 3. With
                // a 15-pixel sender line, the subject starts at y + 18.
                event.gc.drawText(subject, x, y + size.y + 3, true);


                // Bold is switched off before the time is drawn, so it is never bold even in an
                // unread row.
                setBold(event.gc, false);

                setFontSize(event.gc, 7);
                String time = InboxUtils.shortTime(message);
                size = event.gc.textExtent(time);

                event.gc.setBackground(GUI.SWTColor(SWT.COLOR_WHITE));
                // The white box starts 4 pixels left of the time text and is 10 pixels wider than
                // it, covering any sender or subject text underneath. For example, with text
                // bounds x = 0, width 276 and a 40-pixel time, the box starts at 232 and the time
                // at 236.
                event.gc.fillRectangle(bounds.width + bounds.x - size.x - 4, y, size.x+10, size.y+4);
                event.gc.drawText(time, bounds.width + bounds.x - size.x, y+2, true);
            }

            // Copies the gc's current font data, changes the height of the first FontData entry
            // and installs a font created from it. Because setBold reads the gc's font in the same
            // way, calling setFontSize first and setBold after keeps both changes.
            private void setFontSize(GC gc, int size) {
                Font f = gc.getFont();
                FontData[] fd = f.getFontData();

                fd[0].setHeight(size);
                Font normalFont = GUI.createFont(fd);
                gc.setFont(normalFont);
            }

            private void setBold(GC gc, boolean bold) {
                Font f = gc.getFont();
                FontData[] fd = f.getFontData();
                // Replaces the whole style with BOLD or NORMAL, so any italic in the current font
                // is dropped as well.
                fd[0].setStyle(bold ? SWT.BOLD : SWT.NORMAL);
                Font normalFont = GUI.createFont(fd);
                gc.setFont(normalFont);
            }
        });

    }

    /**
     * Counts with the current filter plus unread-only, so the number follows the type and category
     * chosen above. For example, with a type picked, only unread messages of that type are
     * counted.
     */
    public void refreshUnreadCheck() {
        int count = mailPart.countMessages(currentFilter.withOnlyUnread(true));
        unreadCheck.setText(T.T("Visa bara olästa (X st)", count));
    }

    /**
     * Builds the info column: a title, a registration section that shows one tab for each Post
     * tag, and a sender section with a login history and a mail-subscription toggle. Data is
     * loaded through AsyncTasks, and their results are shown only while the widgets still exist.
     */
    private void createInfoColumn() {
        final ColumnGrid cg = new ColumnGrid (infoColumn, SWT.NONE);
        infoColumn.setContent(cg);

        final CLabel title = cg.createControl(CLabel.class, SWT.NONE, false);
        title.setText(T.T("Mer information"));
        GUI.setXXLarge(title);

        {
            final ColumnGrid reg_cg = cg.createControl(ColumnGrid.class, SWT.NONE, false);

            // For each Post tag, adds a tab that first shows a loading label, then starts an
            // AsyncTask whose runTask builds a summary text and whose updateGUI swaps it in. The
            // layout on the parent at the end runs for every selection, so the emptied section
            // collapses too.
            onMessageSelected(new Runnable1<Message>() {
                @Override
                public void run(final Message arg) {
                    reg_cg.clear();

                    if (arg != null) {
                        List<MessageTag<Post>> posttags = arg.getTags(Post.class);

                        if (posttags.size() > 0) {
                            CLabel regtitle = reg_cg.createControl(CLabel.class, SWT.NONE, false);
                            regtitle.setText(T.T("Om anmälan"));
                            GUI.setXLarge(regtitle);

                            final TabFolder registrationTabs = reg_cg.createControl(TabFolder.class, SWT.NONE, true);

                            for (final MessageTag<Post> tag : posttags) {

                                final TabItem mailTab = new TabItem(registrationTabs, SWT.NONE);
                                // One format string is used for both club and referee posts,
                                // combining registrationNumber, refereeNr and name.
                                mailTab.setText(tag.entity.getName().format("<'refereeNr' format='remove' pre='Domare'> <'name'> (<'registrationNumber'><'refereeNr'>)"));

                                ColumnGrid columnGrid = new ColumnGrid(registrationTabs, SWT.NONE);
                                Label label = columnGrid.createControl(Label.class, SWT.WRAP, false);
                                label.setText(T.T("Laddar information..."));
                                mailTab.setControl(columnGrid);

                                new AsyncTask() {
                                    private String text = "";
                                    protected void runTask() {
                                        // Skips the work when another message has been selected
                                        // since the task was created, leaving text empty;
                                        // updateGUI repeats the same check.
                                        if (arg != currentMessage) return;


                                        PostWrapper pw = tag.entity.wrap();

                                        if (pw instanceof StandardPostWrapper) {
                                            StandardPostWrapper spw = (StandardPostWrapper)pw;

                                            // Teams marked removed are left out of every count
                                            // below. cats joins their category names, and
                                            // manifested is the subset that has the manifest flag.
                                            PostCollection<TeamSubPostWrapper> teams = spw.getTeams().without("removed");
                                            String cats = T.and(Util.getNamedList(teams, "<'category.name'>"));
                                            PostCollection<TeamSubPostWrapper> manifested = teams.where("manifest");
                                            Map<LodgingAlternative, Integer> lodgings = spw.getLodgings();

                                            List<String> lodgingString = new ArrayList<String>();
                                            for (Entry<LodgingAlternative, Integer> e : lodgings.entrySet()) {
                                                LodgingAlternative alt = e.getKey();
                                                String altname = alt.getCompleteNameString();
                                                int bookings = e.getValue();
                                                // Each lodging alternative becomes "count x full
                                                // name", for example 3 bookings give "3 x" followed
                                                // by that name. The single entry from the line below
                                                // stands in when there are none.
                                                lodgingString.add(bookings + " x " + altname);
                                            }
                                            if (lodgingString.isEmpty()) lodgingString.add(T.T("Inga"));

                                            // Amount paid and total team cost both come from the
                                            // club's money wrapper and are shown in the cup's
                                            // default currency.
                                            ClubMoneyWrapper mw = spw.getMoneyWrapper();
                                            final double payed = mw.payed();
                                            final double cost = mw.getTeamCosts().amount();

                                            Currency currency = sh.getCup().getDefaultCurrency();


                                            // When the edition has more than two sub-cups, the
                                            // summary adds a line with the sub-cup name and puts
                                            // the contact name and email into one argument.
                                            if (sh.getEdition().getSubCups().size() > 2) {
                                                text = T.T("Anmälningsdatum: {1} \nSport: {2} \nKontaktperson: {3}\n\n{4} lag i {5}\n" +
                                                        "Godkända lag: {6} av {7}\n\nDeltagaravgifter: {8}\n\nHar betalt: {9} \\(av totalt {0})",
                                                        spw.getPost().getRegistrationDate(),
                                                        spw.getForm().getSubCup().getName().get("name"),
                                                        spw.getContactName() + "<"+spw.getContactEmail()+">",
                                                        teams.size(), cats, manifested.size(),
                                                        teams.size(), T.and(lodgingString),
                                                        T.money(payed, currency.getJavaCurrency()),
                                                        T.money(cost, currency.getJavaCurrency()));
                                            } else {
                                                text = T.T("Anmälningsdatum: {1} \nKontaktperson: {2} <{3}>\n\n{4} lag i {5}\n" +
                                                        "Godkända lag: {6} av {7}\n\nDeltagaravgifter: {8}\n\nHar betalt: {9} \\(av totalt {0})",
                                                        spw.getPost().getRegistrationDate(),
                                                        spw.getContactName(), spw.getContactEmail(),
                                                        teams.size(), cats, manifested.size(),
                                                        teams.size(), T.and(lodgingString),
                                                        T.money(payed, currency.getJavaCurrency()),
                                                        T.money(cost, currency.getJavaCurrency()));
                                            }


                                        } else if (pw instanceof LeaguePostWrapper) {


                                            // A league post shows the registration date, contact,
                                            // categories and payment. The status reads approved
                                            // when at least one non-removed team has the manifest
                                            // flag.
                                            LeaguePostWrapper spw = (LeaguePostWrapper)pw;

                                            PostCollection<TeamSubPostWrapper> teams = spw.getTeams().without("removed");

                                            String cats = T.and(Util.getNamedList(teams, "<'category.name'>"));
                                            PostCollection<TeamSubPostWrapper> manifested = teams.where("manifest");

                                            ClubMoneyWrapper mw = spw.getMoneyWrapper();
                                            final double payed = mw.payed();
                                            final double cost = mw.getTeamCosts().amount();

                                            Currency currency = sh.getCup().getDefaultCurrency();
                                            NumberFormat instance = NumberFormat.getInstance(Locale.getDefault());

                                            text = T.T("Anmälningsdatum: {1} \nKontaktperson: {2} <{3}>\n\n" +
                                                    "Anmälda till: {4}\nStatus: {5}\n\n" +
                                                    "Har betalt: {6} \\(av totalt {7})",
                                                    spw.getPost().getRegistrationDate(),
                                                    spw.getContactName(), spw.getContactEmail(),
                                                    cats,
                                                    manifested.size() > 0 ? T.T("Godkänt") : T.T("Ej godkänt"),
                                                    T.money(payed, currency.getJavaCurrency()),
                                                    T.money(cost, currency.getJavaCurrency()));

                                        } else if (pw instanceof LocalRefereePostWrapper) {


                                            // A local referee post shows only its registration
                                            // date.
                                            LocalRefereePostWrapper lrpw = (LocalRefereePostWrapper) pw;
                                            text = T.T("Anmälningsdatum: X \n\n", T.date_12july_1245(lrpw.getPost().getRegistrationDate()));
                                        }

                                    }

                                    // Drops the result if the selection changed or the tab folder
                                    // was disposed by a later rebuild. Otherwise it puts a new
                                    // grid with the text in place of the loading grid for this
                                    // tab.
                                    @Override
                                    protected void updateGUI() {
                                        if (arg != currentMessage) return;
                                        if (registrationTabs.isDisposed()) return;

                                        ColumnGrid columnGrid = new ColumnGrid(registrationTabs, SWT.NONE);
                                        Label label = columnGrid.createControl(Label.class, SWT.WRAP, false);
                                        label.setText(text);
                                        mailTab.setControl(columnGrid);

                                        reg_cg.getParent().layout();
                                    }
                                }.start();
                            }
                        }
                    }
                    reg_cg.getParent().layout();
                }
            });
        }

        {
            // The sender section holds two rows that are filled asynchronously: login history and
            // subscription status.
            CLabel sendertitle = cg.createControl(CLabel.class, SWT.NONE, false);
            sendertitle.setText(T.T("Om avsändaren"));
            GUI.setXLarge(sendertitle);

            final ColumnGrid sender_cg = cg.createControl(ColumnGrid.class, SWT.NONE, false);


            final RowGrid login_rg = sender_cg.createControl(RowGrid.class, SWT.NONE, false);
            // Looks up the sender as a User, first through getSenderUser and then, for a Mail, by
            // its sender email. updateGUI shows either an unknown-sender note, the login count
            // with the last login date, or a never-logged-in note.
            onMessageSelected(new Runnable1<Message>() {
                @Override public void run(final Message arg) {
                    login_rg.clear();
                    if (arg == null) return;


                    new AsyncTask() {

                        private User user;

                        @Override public void runTask() {
                            user = arg.getSenderUser();
                            if (user == null) {
                                if (arg instanceof Mail) {
                                    user = UserImpl.getUser(((Mail)arg).getSenderEmail());
                                }
                            }
                        }

                        @Override protected void updateGUI() {
                            if (login_rg.isDisposed()) return;
                            login_rg.clear();

                            if (user == null) {
                                CLabel notknown = login_rg.createControl(CLabel.class, SWT.NONE, false);
                                notknown.setText(T.T("Avsändaren är inte känd av systemet sedan tidigare."));
                            } else {
                                Label logins = login_rg.createControl(Label.class, SWT.WRAP, false);

                                if (user.getLoginCount() > 0) {
                                    logins.setText(T.T("X har loggat in Y gång(er), senast Z",
                                            user.getEmail(), T.nr(user.getLoginCount()),
                                            T.date_12jul2015_1245(user.getLastLogin())));
                                } else {
                                    logins.setText(T.T("X har aldrig loggat in", user.getEmail()));
                                }
                            }

                            // Always refresh all parents.
                            login_rg.layout();
                            // The row's height changes with its text, so layout is run on it and
                            // on three levels of parents up to the scrolled column.
                            login_rg.pack();

                            login_rg.getParent().layout();
                            login_rg.getParent().getParent().layout();
                            login_rg.getParent().getParent().getParent().layout();
                        }
                    }.start();
                }
            });

            /* avprenumerera */

            final ColumnGrid blacklist_rg = sender_cg.createControl(ColumnGrid.class, SWT.NONE, false);

            // Only Mail messages get this row; any other message leaves it empty. runTask reads
            // when this cup blacklisted the sender's email, and updateGUI shows the status with a
            // button that toggles it.
            onMessageSelected(new Runnable1<Message>() {
                @Override public void run(Message msg) {
                    blacklist_rg.clear();

                    if (msg == null) return;
                    if (!(msg instanceof Mail)) {
                        return;
                    }

                    final Mail mail = (Mail)msg;
                    new AsyncTask() {

                        Long blacklistedAt;
                        String email;

                        @Override
                        protected void runTask() {
                            email = mail.getSenderEmail();
                            blacklistedAt = Blacklisted.getBlacklistedTime(sh.getCup().getId(), email);
                        }

                        @Override
                        protected void updateGUI() {
                            if (blacklist_rg.isDisposed()) return;

                            blacklist_rg.clear();

                            Label label = blacklist_rg.createControl(Label.class, SWT.WRAP, true);
                            Button button = blacklist_rg.createControl(Button.class, SWT.NONE, false);
                            if (blacklistedAt != null) {
                                label.setText(T.T("X har avprenumererat från utskick (sedan Y)", email, T.date_12jul2015(blacklistedAt)));
                                button.setText(T.T("Återprenumerera"));
                                // Unblacklists the email, clears the cached time and calls
                                // updateGUI again. That call rebuilds the label and button in the
                                // other state without querying the blacklist again.
                                button.addSelectionListener(new SelectionAdapter() {
                                    @Override
                                    public void widgetSelected(SelectionEvent e) {
                                        Blacklisted.unblacklist(sh.getCup(), email);
                                        blacklistedAt = null;
                                        updateGUI();
                                    }
                                });
                            } else {
                                label.setText(T.T("X får utskick som görs", email));
                                button.setText(T.T("Avprenumerera"));
                                button.addSelectionListener(new SelectionAdapter() {
                                    @Override
                                    public void widgetSelected(SelectionEvent e) {
                                        Blacklisted.blacklist(sh.getCup(), email);
                                        // The current time is stored as the since-date, so the
                                        // rebuilt label can show it without another lookup.
                                        blacklistedAt  = System.currentTimeMillis();
                                        updateGUI();
                                    }
                                });
                            }
                            
                            blacklist_rg.layout();
                            
                            // Always refresh all parents.
                            blacklist_rg.getParent().layout();
                            blacklist_rg.getParent().getParent().layout();
                            blacklist_rg.getParent().getParent().getParent().layout();
                        }
                    }.start();

                }
            });

        }
    }

    /**
     * Listeners that run first in every refresh(); in this class only the unread-count update is
     * registered.
     */
    private List<Runnable> onRefreshListeners = new ArrayList<Runnable>();
    private void onRefresh(Runnable runnable) {
        onRefreshListeners.add(runnable);
    }

    /**
     * Listeners run with each newly selected message, or with currentMessage again on refresh();
     * they rebuild the mail and info columns.
     */
    private List<Runnable1<Message>> onMessageSelectedListeners = new ArrayList<Runnable1<Message>>();
    /**
     * Set by setMailPart and used for the counts in both filter combos and in the unread checkbox.
     */
    private MailPart mailPart;
    private void onMessageSelected(Runnable1<Message> runnable) {
        onMessageSelectedListeners.add(runnable);
    }
    /**
     * Runs the listeners in registration order, so the mail column updates before the info column;
     * a null message lets each one reset its widgets.
     */
    private void triggerMessageSelected(Message msg) {
        for (Runnable1<Message> r : onMessageSelectedListeners) {
            r.run(msg);
        }
    }

    /**
     * Order matters here. The unread count is updated first, then the table is reloaded with the
     * filtered messages and the filter combo labels are counted again. Finally the detail
     * listeners run again with currentMessage, so edits made through links and buttons show up
     * even if that message no longer appears in the new list.
     */
    public void refresh() {
        for (Runnable r : onRefreshListeners) r.run();
        inboxTable.setInput(fetchMessages(currentFilter));
        filterCombo.refresh();
        triggerMessageSelected(currentMessage);
    }

    /**
     * Returns an empty list until a selection handler is set. Otherwise it fills the query with
     * the handler's edition and the filter's where clause, giving received messages, newest first.
     */
    protected List<Message> fetchMessages(InboxFilter filter) {
        if (sh == null) return Collections.emptyList();
        return query_getReceivedMessages.getEntities(Message.class, sh.getEdition(), filter.generateSQLWhereClause());
    }

    /**
     * Besides storing the handler, installs a context menu built from it on the message table.
     */
    public void setSelectionHandler(SelectionHandler sh) {
        this.sh = sh;
        
        ViewerMenuManager vmm = new ViewerMenuManager(sh);
        inboxTable.getControl().setMenu(vmm.createContextMenu(inboxTable));
    }

    /**
     * Only re-renders the type labels, which makes their counts get queried again.
     */
    public void refreshFilterCombo() {
        filterCombo.refresh();
    }

    /**
     * mailPart is assigned before setInput because the label providers call mailPart.countMessages
     * while the combo renders its items. After that a type entry is selected automatically and the
     * category combo is given its concerns.
     */
    public void setMailPart(MailPart mailPart) {
        this.mailPart = mailPart;
        filterCombo.setInput(InboxFilterType.values());
        ViewerHandler.select(filterCombo);
        categoryCombo.setInput(InboxFilterConcern.values());
    }
}
