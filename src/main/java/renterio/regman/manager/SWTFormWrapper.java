/*
 * Wraps one registration form, or a list of forms, for an SWT management view and picks the view's
 * behaviour from the primary form's kind: StandardForm, LeagueForm or LocalRefereeForm. For that
 * kind it supplies the post viewer, filters, message situation and tags, table columns, sort
 * orders, row icons and the confirmation mail. Most methods look only at the primary form, which
 * is the first element when a list is given, while getFormPosts and the question columns merge
 * data across every form. Both constructors obtain a PostValueManager for the primary form and
 * register the selection handler with it, and getImage later asks that manager whether a post has
 * unsaved changes. Most dispatching methods throw a RuntimeException for any other form kind.
 */
package renterio.regman.manager;

import common.EntityWrapper;
import common.ProgressAdapter;
import common.Tuple;
import common.Util;
import common.context.Context;
import common.log.Logga;
import common.mail.MailBuilder;
import common.mail.Mailer;
import common.sort.NameComparable;
import common.sort.ScalePart;
import common.sort.Weight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.messages.Mail;
import modules.common.iface.messages.MessageTemplate;
import modules.common.impl.LanguageImpl;
import modules.common.impl.messages.MessageImpl;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.referee.iface.RefereeQuestion;
import modules.regman.collection.PostCollection;
import modules.regman.iface.CupForm;
import modules.regman.iface.Form;
import modules.regman.iface.LeagueForm;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.LodgingAlternativeExtra;
import modules.regman.iface.Post;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.RegistrationQuestion;
import modules.regman.iface.Revision;
import modules.regman.iface.StandardForm;
import modules.regman.iface.economy.Payment;
import modules.regman.iface.shop.ShopProduct;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.Receipt;
import modules.regman.impl.forms.team.TeamPlayerSubFormImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.club.StandardPostWrapper;
import modules.regman.wrap.economy.TransportMoneyWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.WebServiceCaller;
import modules.web.service.SendRefereeRegMailService;
import modules.web.service.SendRegMailService;
import modules.web.tools.WebTool;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import renterio.SelectionHandler;
import renterio.providers.content.posts.PostValueManager;
import renterio.regman.manager.column.Area1Column;
import renterio.regman.manager.column.Area2Column;
import renterio.regman.manager.column.ArrivalColumn;
import renterio.regman.manager.column.BookedLodgingsColumn;
import renterio.regman.manager.column.CategoriesColumn;
import renterio.regman.manager.column.CategoryColumn;
import renterio.regman.manager.column.CityColumn;
import renterio.regman.manager.column.ClubLodgingAlternativeColumn;
import renterio.regman.manager.column.ClubLodgingColumn;
import renterio.regman.manager.column.ClubTeamTypeColumn;
import renterio.regman.manager.column.Column;
import renterio.regman.manager.column.CostsColumn;
import renterio.regman.manager.column.DepartureColumn;
import renterio.regman.manager.column.DueDateColumn;
import renterio.regman.manager.column.GothiaInnebandyHandedInColumn;
import renterio.regman.manager.column.LastPaymentDateColumn;
import renterio.regman.manager.column.LeaderCountColumn;
import renterio.regman.manager.column.LodgingColumn;
import renterio.regman.manager.column.LodgingPersonsColumn;
import renterio.regman.manager.column.NationColumn;
import renterio.regman.manager.column.NotesColumn;
import renterio.regman.manager.column.PayedColumn;
import renterio.regman.manager.column.PaymentDateColumn;
import renterio.regman.manager.column.PlayerCountColumn;
import renterio.regman.manager.column.ProductColumn;
import renterio.regman.manager.column.RankingColumn;
import renterio.regman.manager.column.RefereeGroupColumn;
import renterio.regman.manager.column.RefereeNationColumn;
import renterio.regman.manager.column.RefereeNrColumn;
import renterio.regman.manager.column.RefereePersonNrColumn;
import renterio.regman.manager.column.RefereePostArrivalColumn;
import renterio.regman.manager.column.RefereePostCheckinColumn;
import renterio.regman.manager.column.RefereePostCheckoutColumn;
import renterio.regman.manager.column.RefereePostLicensesColumn;
import renterio.regman.manager.column.RefereePostPartners;
import renterio.regman.manager.column.RefereePostRoleColumn;
import renterio.regman.manager.column.RefereeQuestionColumn;
import renterio.regman.manager.column.RefereeRejectionDateColumn;
import renterio.regman.manager.column.RefereeStatusColumn;
import renterio.regman.manager.column.RegistrationDateColumn;
import renterio.regman.manager.column.RegistrationIDColumn;
import renterio.regman.manager.column.RegistrationQuestionColumn;
import renterio.regman.manager.column.RestCostColumn;
import renterio.regman.manager.column.TeamCountColumn;
import renterio.regman.manager.column.TeamDependencyColumn;
import renterio.regman.manager.column.UnansweredMessagesColumn;
import renterio.regman.manager.dialog.PayPostRestDialog;
import renterio.regman.manager.filters.FilterCollection;
import renterio.regman.manager.filters.LeagueFormFilterCollection;
import renterio.regman.manager.filters.RefereeFormFilterCollection;
import renterio.regman.manager.filters.StandardFormFilterCollection;
import renterio.regman.manager.scales.NewAndChangedScalePart;
import renterio.regman.manager.scales.NumberOfTeamsScalePart;
import renterio.regman.manager.scales.PaymentDateScalePart;
import renterio.regman.manager.scales.RefereeGroupScalePart;
import renterio.regman.manager.scales.RefereeNrScalePart;
import renterio.regman.manager.scales.RegistrationDateScalePart;
import renterio.regman.manager.viewers.ClubFormPostViewer;
import renterio.regman.manager.viewers.LeagueFormPostViewer;
import renterio.regman.manager.viewers.RefereeFormPostViewer;
import renterio.regman.manager.viewers.TabbedPostViewer;
import renterio.util.GUI;

public class SWTFormWrapper<T extends CupForm<? extends PostWrapper>> implements EntityWrapper<T> {
    /**
     * Lazily created singleton holding the icons. All images load once, through the field
     * initialisers, when the single instance is built. The synchronized get ensures that
     * concurrent first calls create only one instance.
     */
    public static class SWTFormWrapperImageManager {
        private static SWTFormWrapperImageManager instance;
        public static synchronized SWTFormWrapperImageManager get() {
            if (instance == null)
                instance = new SWTFormWrapperImageManager();
            return instance;
        }
        private SWTFormWrapperImageManager() {};
        /**
         * Protected fields that getImage reads directly through get(), so a new status icon is
         * added here and then returned from the matching branch of getImage.
         */
        protected Image
                neww			= GUI.loadImage("images/silk/new.png", false),
                email			= GUI.loadImage("images/silk/email_red.png", false),
                player			= GUI.loadImage("images/silk/user_orange.png", false),
                page_blue		= GUI.loadImage("images/silk/page.png", false),
                page_blue_add	= GUI.loadImage("images/silk/page_add.png", false),
                page_blue_delete= GUI.loadImage("images/silk/page_delete.png", false),
                page_blue_warning=GUI.loadImage("images/silk/page_error.png", false),
                page_blue_edit	= GUI.loadImage("images/silk/page_edit.png", false),
                page_white		= GUI.loadImage("images/silk/page_white.png", false),
                page_white_add	= GUI.loadImage("images/silk/page_white_add.png", false),
                page_white_delete=GUI.loadImage("images/silk/page_white_delete.png", false),
                page_white_warning=GUI.loadImage("images/silk/page_white_error.png", false),
                page_white_edit	= GUI.loadImage("images/silk/page_white_edit.png", false),
                cross           = GUI.loadImage("images/silk/cross.png", false),
                accept          = GUI.loadImage("images/silk/tick.png", false);
    }
    
    /**
     * Primary form, and the value every instanceof dispatch below tests. With the list constructor
     * it is forms.get(0), so it also appears inside forms.
     */
    private T form;
    /**
     * Null when the single-form constructor was used. getForms hides this by returning a
     * one-element list.
     */
    private List<T> forms;

    /**
     * Source of the cup, edition and sub-cup for filters, message tags, web-service calls and mail
     * building.
     */
    public SelectionHandler sh;

    /**
     * Change tracker for the primary form's posts. getImage uses it to pick the "edited" icons.
     */
    public PostValueManager pwm;

    public SWTFormWrapper(T form, SelectionHandler sh) {
        this.form = form;
        this.sh = sh;
        // Gets the manager for this form and adds the handler to it, so the manager is set up
        // before any icon is requested.
        this.pwm = PostValueManager.getPostValueManager(form);
        this.pwm.addSelectionHandler(sh);
    }

    /**
     * The list must not be empty, because get(0) throws IndexOutOfBoundsException on an empty
     * list. Only the first form gets a PostValueManager and the handler registration here.
     */
    public SWTFormWrapper(List<T> forms, SelectionHandler sh) {
        this.form = forms.get(0);
        this.forms = forms;
        this.sh = sh;
        // Overwritten on the next line by the manager for the primary form.
        pwm = null;
        this.pwm = PostValueManager.getPostValueManager(form);
        this.pwm.addSelectionHandler(sh);
    }

    public T getForm() {
        return form;
    }

    /**
     * Never returns null. The single-form case yields an immutable singleton list, so callers must
     * not add to the result.
     */
    public List<T> getForms() {
        if (forms == null)
            return Collections.singletonList(form);
        else
            return forms;
    }

    /**
     * Concatenates the posts of every form in list order, without removing duplicates, into a new
     * PostCollection. For a single form this equals that form's own posts.
     */
    public PostCollection<?> getFormPosts() {
        List<Post> posts = new ArrayList<Post>();
        for (Form<?> form : getForms())
            posts.addAll(form.getFormPosts().getList());
        return new PostCollection<PostWrapper>(posts);
    }

    /**
     * Tasks the primary form offers but does not use: available minus current. removeAll drops
     * every occurrence, so available [A, B, C] with used [B] gives [A, C]. The copy keeps the
     * form's own list untouched.
     */
    public List<Enum> getUnusedTasks() {
        List<Enum> list = new ArrayList<Enum>(form.getAvailiableFormTasks());
        list.removeAll(form.getFormTasks());
        return list;
    }

    /**
     * Same subtraction for form parts: the copy of the available parts minus the parts the primary
     * form already has.
     */
    public List<Enum> getUnusedParts() {
        List<Enum> list = new ArrayList<Enum>(form.getAvailiableFormParts());
        list.removeAll(form.getFormParts());
        return list;
    }

    /**
     * First matching instanceof wins, so a form that implements more than one of these interfaces
     * gets the earliest viewer in this chain.
     */
    public TabbedPostViewer createPostViewer(Composite bodyPanel) {
        if (form instanceof StandardForm) {
            return new ClubFormPostViewer(bodyPanel, SWT.NONE); 
        } else if (form instanceof LeagueForm) {
            return new LeagueFormPostViewer(bodyPanel, SWT.NONE);
        } else if (form instanceof LocalRefereeForm) {
            return new RefereeFormPostViewer(bodyPanel, SWT.NONE);
        } else {
            throw new RuntimeException("Unknown Main Form! " + form + form.getClass());
        }
    }
    
    /**
     * Standard and referee filters receive the form itself. The league filters are built from the
     * selection handler alone.
     */
    @SuppressWarnings("unchecked")
    public FilterCollection<?, ?> getFilters() {
        if (form instanceof StandardForm) {
            return new StandardFormFilterCollection((StandardForm) form, sh);
        } else if (form instanceof LeagueForm) {
            return new LeagueFormFilterCollection(sh);
        } else if (form instanceof LocalRefereeForm) {
            return new RefereeFormFilterCollection((LocalRefereeForm) form, sh);
        } else {
            throw new RuntimeException("Unknown Main Form! " + form + form.getClass());
        }
    }

    public MessageTemplate.MessageSituation getMessageSituation() {
        if (form instanceof StandardForm) {
            return MessageTemplate.MessageSituation.StandardForm;
        } else if (form instanceof LeagueForm) {
            return MessageTemplate.MessageSituation.LeagueForm;
        } else if (form instanceof LocalRefereeForm) {
            return MessageTemplate.MessageSituation.Referee;
        } else {
            throw new RuntimeException("Unknown Main Form! " + form + form.getClass());
        }    
    }

    /**
     * Entities attached to a message about a post. The cast assumes the post wrapper matches the
     * form kind; a mismatch throws ClassCastException. A referee post puts the referee first when
     * one is set, and otherwise returns the same two entries as the club branches.
     */
    public Entity[] getMessageTags(PostWrapper post) {
        if (form instanceof StandardForm) {
            RegClubPostWrapper cpw = (RegClubPostWrapper) post; 
            return new Entity[]{sh.getEdition().getCup(), cpw.getPost()}; 
        } else if (form instanceof LeagueForm) {
            RegClubPostWrapper cpw = (RegClubPostWrapper) post; 
            return new Entity[]{sh.getEdition().getCup(), cpw.getPost()}; 
        } else if (form instanceof LocalRefereeForm) {
            LocalRefereePostWrapper rpw = (LocalRefereePostWrapper) post;
            if(rpw.getReferee() != null)
                return new Entity[]{rpw.getReferee(), sh.getEdition().getCup(), rpw.getPost()};
            return new Entity[]{sh.getEdition().getCup(), rpw.getPost()}; 
        } else {
            throw new RuntimeException("Unknown Main Form! " + form + form.getClass());
        }
    }

    /**
     * Fetches a rendered confirmation template without sending it. The web service is given the
     * send argument false and the post's id (the registration club id for clubs, the referee post
     * id for referees), and the reply is parsed as XML. League forms yield null, so callers must
     * check for it.
     */
    public Tuple<String, String> getConfirmationMessage(PostWrapper post) {
        if (form instanceof StandardForm) {
            WebServiceCaller caller = new WebServiceCaller(SendRegMailService.class, "send", "false", 
                    "regClubId", ""+ ((RegClubPostWrapper) post).getRegClub().getId());
            caller.setEdition(sh.getEdition());
            caller.setSubCup(sh.getSubCup());
            // Only the club branch sets a language, taken from the post. The referee branch leaves
            // the caller's default.
            caller.setLanguage(((RegClubPostWrapper) post).getLanguage());
            Document d = null;
            try {
                d = Util.parse(caller.callStream());
                // Takes the first Message element: the subject comes from its attribute and the
                // body from its text. If there is no such element, item(0) is null and the
                // resulting NullPointerException is handled below like any other failure.
                Element e = (Element) d.getElementsByTagName("Message").item(0);
                return Tuple.create(e.getAttribute("subject"), e.getTextContent());
            } catch (Exception e) {
                // Every failure is logged, then rethrown unchecked, so the caller never receives a
                // partial tuple.
                Logga.Crash(e);
                throw new RuntimeException(e);
            } 
        } else if (form instanceof LeagueForm) {
            return null; //TODO: Ligaanmälnignar kan inte skicka mail just nu!
        } else if (form instanceof LocalRefereeForm) {
            WebServiceCaller caller = new WebServiceCaller(SendRefereeRegMailService.class, "send", "false", 
                    "localRefereePostId", ""+post.getPost().getId());
            caller.setEdition(sh.getEdition());
            caller.setSubCup(sh.getSubCup());
            Document d = null;
            try {
                d = Util.parse(caller.callStream());
                Element e = (Element) d.getElementsByTagName("Message").item(0);
                return Tuple.create(e.getAttribute("subject"), e.getTextContent());
            } catch (Exception e) {
                Logga.Crash(e);
                throw new RuntimeException(e);
            } 
        } else {
            throw new RuntimeException("Unknown Main Form! " + form + form.getClass());
        } 
    }
    
    /**
     * Only the referee branch sends anything. Club and league posts return without effect, and
     * other form kinds throw.
     */
    public void sendConfirmationMessage(PostWrapper post) {
        if (form instanceof StandardForm) {
            return; //TODO: Klubbmeddelande kan inte skickas just nu!
        } else if (form instanceof LeagueForm) {
            return; //TODO: Ligaanmälnignar kan inte skicka mail just nu!
        } else if (form instanceof LocalRefereeForm) {
            LocalRefereePostWrapper lrpw = (LocalRefereePostWrapper) post;
            // Reuses getConfirmationMessage for the raw template, so any web-service failure
            // surfaces here as a RuntimeException before a mail is built.
            Tuple<String, String> content = getConfirmationMessage(post); 
            // Subject and body are rendered with the default language rather than a per-post
            // language, using the selection handler's cup, edition and sub-cup as context.
            String subject = WebTool.renderWiki(content.getFirst(), sh.getCup(), sh.getEdition(), sh.getSubCup(), LanguageImpl.getDefault(), false);
            String body = WebTool.renderWiki(content.getSecond(), sh.getCup(), sh.getEdition(), sh.getSubCup(), LanguageImpl.getDefault(), false);
            // The mail is tagged with the post, sent from the cup's actor to the post's contact
            // receiver, and handed to Mailer.
            Mail mail = new MailBuilder(sh.getCup(), sh.getEdition(), sh.getSubCup()).
                    tag(post.getPost()).
                    buildMail(MessageActor.make(sh.getCup(), false), lrpw.getContactReceiver(), subject, body);
            Mailer.mail(mail);
        } else {
            throw new RuntimeException("Unknown Main Form! " + form + form.getClass());
        } 
    }

    /**
     * Returns column classes, not instances, in a new mutable list on each call. Clubs get team
     * count plus registration date; league and referee forms get the registration date alone.
     */
    public List<Class<? extends Column<?>>> getDefaultColumns() {
        if (form instanceof StandardForm) {
            List<Class<? extends Column<?>>> columns = new ArrayList<Class<? extends Column<?>>>();
            columns.add(TeamCountColumn.class);
            columns.add(RegistrationDateColumn.class);
            return columns;
        } else if (form instanceof LeagueForm) {
            List<Class<? extends Column<?>>> columns = new ArrayList<Class<? extends Column<?>>>();
            columns.add(RegistrationDateColumn.class);
            return columns;
        } else if (form instanceof LocalRefereeForm) {
            List<Class<? extends Column<?>>> columns = new ArrayList<Class<? extends Column<?>>>();
            columns.add(RegistrationDateColumn.class);
            return columns;
        } else {
            throw new RuntimeException("Unknown Main Form! " + form + form.getClass());
        }      
    }
    
    /**
     * Builds a fresh, ordered list of column instances for the primary form's kind. In the club
     * branch, null entries are inserted between groups of columns, and the club and referee
     * branches can include nulls, so any consumer of this list must tolerate null elements.
     */
    @SuppressWarnings("unchecked")
    public List<Column> getColumns() {
        if (form instanceof StandardForm) {
            StandardForm sform = (StandardForm) form;
            // Cup module flags that switch whole column groups on and off further down: lodging
            // adds the lodging group, and simple suppresses arrival and departure.
            boolean lodging = sh.getCup().uses(Cup.Modules.lodging),
                    simple = sh.getCup().uses(Cup.Modules.simple);
            
            List<Column> columns = new ArrayList<Column>();

            columns.add(new RegistrationDateColumn());
            
            columns.add(new UnansweredMessagesColumn());

            columns.add(new RegistrationIDColumn());
            
            columns.add(null);
            
            columns.add(new CostsColumn());
            columns.add(new PayedColumn());
            columns.add(new RestCostColumn());
            
            columns.add(new PaymentDateColumn());
            
            columns.add(new LastPaymentDateColumn());

            // Due-date columns appear only when the invoices module is off and the form has that
            // due date set. The argument true selects the registration-fee date and false the
            // other-fee date, so zero, one or two columns can result.
            if (!sh.getCup().uses(Cup.Modules.invoices) && ((StandardForm) form
                    ).hasSetRegistrationFeeDueDate(null))
                columns.add(new DueDateColumn(true));
            if (!sh.getCup().uses(Cup.Modules.invoices) && ((StandardForm) form
                    ).hasSetOtherFeeDueDate(null))
                columns.add(new DueDateColumn(false));
            
            // Extra column added only for the cup whose alpha name equals this fixed value.
            if(sh.getEdition().getCup().getAlphaName().equals("gothiaib")) {
                columns.add(new GothiaInnebandyHandedInColumn());
            }

            
            columns.add(null);

            // Both conditions are needed: a simple cup never shows arrival and departure, even
            // when the form uses ArrivalTask.
            if(!simple && form.getFormTasks().contains(StandardForm.FormTasks.ArrivalTask)) {
                columns.add(new ArrivalColumn());
                columns.add(new DepartureColumn());
            }
                               
            // Lodging columns form their own group followed by a null. The booked-lodgings column
            // further down depends on the same flag.
            if (lodging) {
                columns.add(new ClubLodgingAlternativeColumn());
                columns.add(new ClubLodgingColumn());
                columns.add(new ClubTeamTypeColumn());
                columns.add(null);
            }
            
            columns.add(new CategoriesColumn());
            if (lodging) 
                columns.add(new BookedLodgingsColumn());
            
            columns.add(new TeamCountColumn());
            columns.add(new TeamDependencyColumn());
            columns.add(new PlayerCountColumn());
            columns.add(new LeaderCountColumn());

            columns.add(null);
            
            if (sh.getCup().uses(Cup.Modules.lodgingPersons))
                columns.add(new LodgingPersonsColumn());
            
            // One ProductColumn per shop product. The trailing null is added only when there is at
            // least one product, so a shop with no products adds nothing.
            if(form.containsAll(StandardForm.FormTasks.ShoppingTask)) {
                List<ShopProduct> products = sform.getTeamSubForm().getShoppingSubForm().getProducts();
                if (products.size() > 0) {
                    for (ShopProduct p : products)
                        columns.add(new ProductColumn(p)); 
                    columns.add(null);
                }
            }
            
            columns.add(null);
            columns.add(new NotesColumn());
            
            columns.add(new CityColumn());
            columns.add(new Area1Column());
            columns.add(new Area2Column());
            columns.add(new NationColumn());

            // Question columns come from the merged, de-duplicated questions of all forms. The
            // question texts come from a HashSet, so their order across calls is not specified.
            List<String> questions = getQuestions();
            if(questions.size() > 0) {
                columns.add(null);
                for (String question :questions)
                    columns.add(new RegistrationQuestionColumn(question));
            }

            return columns;
        } else if (form instanceof LeagueForm) {
            List<Column> columns = new ArrayList<Column>();
            columns.add(new RegistrationDateColumn());
            columns.add(new UnansweredMessagesColumn());
            columns.add(new PaymentDateColumn());
            columns.add(new CategoryColumn());
            columns.add(new RankingColumn());
            return columns;
        } else if (form instanceof LocalRefereeForm) {
            // Referee columns depend on the form itself: licences, the ArrivalTask and the role
            // question each add a column only when present.
            LocalRefereeForm rform = (LocalRefereeForm) form;
            List<Column> columns = new ArrayList<Column>();
            columns.add(new RegistrationDateColumn());
            columns.add(new RefereeNrColumn());
            columns.add(new RefereeGroupColumn());       
            columns.add(new RefereePostPartners());
            if(rform.getLicenses().size() > 0)
                columns.add(new RefereePostLicensesColumn());
            if(rform.getFormTasks().contains(LocalRefereeForm.RefereeFormTasks.ArrivalTask))
                columns.add(new RefereePostArrivalColumn());
            // The check-in module is read from the global Context rather than from the selection
            // handler used elsewhere here.
            if(Context.getContext().getCup().uses(Cup.Modules.refereeCheckin)) {
                columns.add(new RefereePostCheckinColumn());
                columns.add(new RefereePostCheckoutColumn());                
            }
            columns.add(new RefereeStatusColumn());
            columns.add(new RefereeRejectionDateColumn());
            columns.add(new UnansweredMessagesColumn());
            columns.add(new LodgingColumn());
            columns.add(new RefereeNationColumn());
            columns.add(new RefereePersonNrColumn());
            if(rform.shouldAskForRefereeRole().isTrue())
                columns.add(new RefereePostRoleColumn());
            // Every referee question gets its own column, preceded by a null when at least one
            // question exists.
            List<RefereeQuestion> questions = rform.getAllQuestions();
            if(questions.size() > 0) {
                columns.add(null);
                for (RefereeQuestion question : questions)
                    columns.add(new RefereeQuestionColumn(question));
            }
            columns.add(new NotesColumn());
            
            return columns;
        } else {
            throw new RuntimeException("Unknown Main Form! " + form + form.getClass());
        }     
        
    }

    /**
     * Distinct registration question texts across all forms, in the cup's admin language. Only
     * RegClubForm is handled; other kinds give an empty list. The set absorbs both the primary
     * form appearing again inside forms and identical wording shared across forms: two forms that
     * both ask the same question yield one entry. Every form in the list is cast to RegClubForm.
     */
    @SuppressWarnings("unchecked")
    private List<String> getQuestions() {
        Set<String> questions = new HashSet<String>();
        if (form instanceof RegClubForm) {
            Language l = form.getEdition().getCup().getAdminLanguage();
            for (RegistrationQuestion rc : (List<RegistrationQuestion>) ((RegClubForm)form).getQuestions())
                questions.add(rc.getQuestion(l));
            if (forms != null)
                for (Form<?> f : forms)
                    for (RegistrationQuestion rc : (List<RegistrationQuestion>) ((RegClubForm)f).getQuestions())
                        questions.add(rc.getQuestion(l));
        }
        return new ArrayList<String>(questions);
    }

    /**
     * Picks the row icon for a post. Each branch checks in priority order, and the first match
     * returns, so reordering the checks changes which state is shown.
     */
    public Image getImage(Post post) {
        if (form == null)
            return null;
        if (form instanceof StandardForm) {
            if(form == null || pwm == null || post == null)
                return null;
            // Posts that belong to another form get no icon, so in a multi-form view only the
            // primary form's posts are decorated.
            if (form.getId() != post.getFormId())
                return null;
            StandardPostWrapper spw = new StandardPostWrapper(post);
            if (!spw.isValidType())
                return null;
            // Removal outranks everything, then a pending add, then unsaved edits, which show the
            // pencil before any feature icon is considered.
            if(spw.actionMatches(Revision.Action.REMOVE))
                return SWTFormWrapperImageManager.get().cross;
            if(spw.statusMatches(Revision.Status.PENDING, Revision.Action.ADD))
                return SWTFormWrapperImageManager.get().neww;
            
            boolean revised = false;
            if(pwm.isChanged(spw))
                return GUI.loadImage("images/silk/pencil.png", false);

            Map<String, Boolean> features = new HashMap<String, Boolean>();
            
            features.put("user", false);
            // The player-warning feature is raised only when the overage strategy is not Allow and
            // at least one overage request is Pending or Invalid.
            if (spw.getForm().getTeamSubForm().getPlayerSubForm().getOverageStrategy().getEnum() != TeamPlayerSubFormImpl.OverageStrategy.Allow)
                if (spw.getOverageWrapper().getCount(
                        TeamPlayerSubPostWrapper.OverageRequestStatus.Pending, 
                        TeamPlayerSubPostWrapper.OverageRequestStatus.Invalid) > 0)
                    features.put("user", true);
            
            features.put("email", hasNewUnansweredMessages(post));
            features.put("delete", spw.hasRemovedManifestTeams());
            features.put("add", spw.hasAddedUnmanifestTeams());
            
            // The file name is built from the feature flags. Example: unread mail with an added
            // team and a player warning gives images/silk/email_red_add_user.png. Without mail, a
            // removed team alone gives small_remove.png. With mail, add takes precedence over
            // delete, but without mail both can appear.
            List<String> filenameParts = new ArrayList<String>();
            if (features.get("email")) {
                filenameParts.add("email_red");
                if (features.get("add")) 
                    filenameParts.add("add");
                else if (features.get("delete"))
                    filenameParts.add("delete");
                if (features.get("user"))
                    filenameParts.add("user");
            } else {
                filenameParts.add("small");
                if (features.get("add"))
                    filenameParts.add("add");
                if (features.get("delete"))
                    filenameParts.add("remove");
                if (features.get("user"))
                    filenameParts.add("user");
                // Only "small" was added, meaning no feature is set, so the blank icon is used
                // instead of small.png.
                if (filenameParts.size() == 1)
                    return GUI.loadImage("images/silk/empty.png", false);
            }
            while (filenameParts.remove(""));

            String filename = "images/silk/" + Util.join(filenameParts, "_") + ".png";
            return GUI.loadImage(filename, false);
        } else if (form instanceof LeagueForm) {
            if(post.wrap().actionMatches(Revision.Action.REMOVE))
                return SWTFormWrapperImageManager.get().cross;
            if(post.wrap().statusMatches(Revision.Status.PENDING, Revision.Action.ADD))
                return SWTFormWrapperImageManager.get().neww;
            if (hasNewUnansweredMessages(post))
                return SWTFormWrapperImageManager.get().email;
            boolean revised = post.wrap().isRevised(true);
            if (pwm.isChanged(post.getForm().wrap(post))) {
                return revised ? SWTFormWrapperImageManager.get().page_blue_edit   : 
                    SWTFormWrapperImageManager.get().page_white_edit;
            } else  {
                return revised ? SWTFormWrapperImageManager.get().page_blue      : 
                    SWTFormWrapperImageManager.get().page_white;
            }
        } else if (form instanceof LocalRefereeForm) {
            // Posts that are not referee posts get no icon.
            LocalRefereePostWrapper lrpw = new LocalRefereePostWrapper(post);
            if (!lrpw.isValidType())
                return null;
            LocalRefereePostWrapper.LocalRefereeStatus status = lrpw.getRefereeStatus();
            if(lrpw.actionMatches(Revision.Action.REMOVE))
                return SWTFormWrapperImageManager.get().cross;
            if (hasNewUnansweredMessages(post))
                return SWTFormWrapperImageManager.get().email;
            // Manifest, New and Rejected each have a dedicated icon. Any other status falls
            // through to the edit and revision icons below.
            switch (status) {
            case Manifest: return SWTFormWrapperImageManager.get().accept; 
            case New:      return SWTFormWrapperImageManager.get().neww;
            case Rejected: return SWTFormWrapperImageManager.get().page_white_delete;
            }
            boolean revised = lrpw.isRevised(true);
            if (pwm.isChanged(lrpw)) // the rest is caught by above test 
                return revised ? SWTFormWrapperImageManager.get().page_blue_edit   : 
                                 SWTFormWrapperImageManager.get().page_white_edit;
            return revised ?     SWTFormWrapperImageManager.get().page_blue      : 
                                 SWTFormWrapperImageManager.get().page_white;                                
        } else {
            throw new RuntimeException("Unknown Main Form! " + form + form.getClass());
        } 
    }

    /**
     * Sort options for the post list, each given its label through common.T.T. Every kind starts
     * with an alphabetical order built from the name template. Referee forms add a last-name order
     * and referee number and group orders, clubs add team count and new-or-changed orders, and
     * league forms only add the date orders.
     */
    public List<ScalePart<Post>> getScaleParts() {
        if (form instanceof StandardForm) {
            List<ScalePart<Post>> scaleParts = new ArrayList<ScalePart<Post>>();
            scaleParts.add(new ScalePart<Post>() {
                public Comparable getComparable(Post o) {
                    return new NameComparable(o, "<'name'>");
                }
                public String toString() {
                    return common.T.T("Alfabetisk ordning");
                }               
            });
            scaleParts.add(new RegistrationDateScalePart());
            scaleParts.add(new NumberOfTeamsScalePart());
            scaleParts.add(new PaymentDateScalePart());
            scaleParts.add(new NewAndChangedScalePart());
            return scaleParts;
        } else if (form instanceof LeagueForm) {
            List<ScalePart<Post>> scaleParts = new ArrayList<ScalePart<Post>>();
            scaleParts.add(new ScalePart<Post>() {
                public Comparable getComparable(Post o) {
                    return new NameComparable(o, "<'name'>");
                }
                public String toString() {
                    return common.T.T("Alfabetisk ordning");
                }               
            });
            scaleParts.add(new RegistrationDateScalePart());
            scaleParts.add(new PaymentDateScalePart());
            return scaleParts;
        } else if (form instanceof LocalRefereeForm) {
            List<ScalePart<Post>> scaleParts = new ArrayList<ScalePart<Post>>();
            scaleParts.add(new ScalePart<Post>() {
                public Comparable getComparable(Post o) {
                    return new NameComparable(o, "<'name'>");
                }
                public String toString() {
                    return common.T.T("Alfabetisk ordning");
                }            
            });
            scaleParts.add(new ScalePart<Post>() {
                public Comparable getComparable(Post o) {
                    return new NameComparable(o, "<'lastName'>");
                }
                public String toString() {
                    return common.T.T("Efternamn");
                }            
            });
            scaleParts.add(new RegistrationDateScalePart());
            scaleParts.add(new RefereeNrScalePart());
            scaleParts.add(new RefereeGroupScalePart());
            return scaleParts;
        } else {
            throw new RuntimeException("Unknown Main Form! " + form + form.getClass());
        } 
    }

    /**
     * The post's sort key from the chosen scale part, wrapped as a Weight.
     */
    @SuppressWarnings("unchecked")
    public Weight getWeight(Post post, ScalePart scalePart) {
        return new Weight( scalePart.getComparable(post));
    }

    /**
     * True when at least one message about the post is unread, whether or not it is answered.
     */
    protected boolean hasNewUnansweredMessages(Post post) {
        return MessageImpl.getMessagesCount(post).unread > 0;
    }

    /**
     * Same value as getForm, supplied for the EntityWrapper interface.
     */
    public T getEntity() {
        return form; 
    }

    /**
     * Acts only for club posts on standard forms. When team costs still have an unpaid rest, it
     * offers to cover it from payments that have unused money. Example: costs 1000 with 600 paid
     * leave 400; a payment of 500 with 300 used has 200 free and qualifies.
     */
    public void handleMarkAsRead(PostWrapper pw) {
        if (form instanceof StandardForm) {
            final RegClubPostWrapper rcpw = (RegClubPostWrapper) pw;
            Receipt r = rcpw.getMoneyWrapper().getTeamCosts();

            if(r.amount() - r.payed() > 0) {
                List<Payment> payments = rcpw.getMoneyWrapper().getPayments();
              
                // Only payments whose amount exceeds what is already used can contribute. If none
                // qualifies, no dialog opens.
                final List<Payment> paymentsWithRest = new ArrayList<Payment>();
                for (Payment p : payments)
                    if (p.amount() > p.used())
                        paymentsWithRest.add(p);
                
                // The receipt is grouped by form, lodging, category, team, transport direction and
                // player before being shown. The variables captured by the Runnable are final so
                // that it can read them.
                final FormattedReceipt fr = new FormattedReceipt(r);
                fr.groupBy(
                        Form.class, 
                        LodgingAlternative.class, LodgingAlternativeExtra.class,
                        Category.class, 
                        TeamSubPostWrapper.class,
                        TransportMoneyWrapper.TransportDirections.class,
                        TeamPlayerSubPostWrapper.class);
                
                if (paymentsWithRest.size() > 0)
                    Display.getDefault().syncExec(new Runnable() {
                        public void run() {
                            PayPostRestDialog dialog = new PayPostRestDialog(fr, rcpw, paymentsWithRest);
                            if (dialog.open() == Window.OK)
                                dialog.getTask().run(new ProgressAdapter()); //TODO: Lyssna
                        }
                    });
                
            }
        }       
    }
}
