/*
 * Builds the settings page for advertiser push messages in the tournament app: a table of pushes,
 * and an editor form bound to fields of the selected AdvertiserPushesModelTemplate. The "linkTo"
 * combo decides which target control applies, because the offer, location, news, page and URL
 * controls are each registered with requireThat on their own LinkToChoice value. The offer and
 * location combos are filtered by the advertiser of the current selection, which a selection
 * listener stores in selectedAdvertiser before refreshing them. A second state listener toggles
 * the buttons: save is enabled while the push has unsaved edits or no push object, and send only
 * otherwise.
 */
package renterio.settings.dialog.holders.app;

import com.google.common.base.Function;

import common.ProgressAdapter;
import common.T;
import common.Util;
import common.context.Context;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import modules.common.iface.App;
import modules.common.impl.AppImpl;
import modules.cup.iface.Cup;
import modules.web.RssFeed;
import modules.web.website.MenuManager;
import modules.web.website.iface.MenuItem;
import modules.web.website.iface.NewsItem;
import modules.web.website.impl.NewsItemImpl;
import modules.web.website.impl.WebSiteImpl;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.LangTextArea;
import renterio.RowGrid;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.ExtraItemProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.EnumLabelProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.EmptySelectionStrategy;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.AdvertiserLocationsModel;
import renterio.settings.dialog.models.AdvertiserLocationsModel.AdvertiserLocationsModelTemplate;
import renterio.settings.dialog.models.AdvertiserOffersModel;
import renterio.settings.dialog.models.AdvertiserOffersModel.AdvertiserOffersModelTemplate;
import renterio.settings.dialog.models.AdvertiserPushesModel;
import renterio.settings.dialog.models.AdvertiserPushesModel.AdvertiserPushesModelTemplate;
import renterio.settings.dialog.models.AdvertisersModel;
import renterio.settings.dialog.models.AdvertisersModel.AdvertisersModelTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.dialog.viewer.TemplateContentProvider;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.settings.object.IObjectStateListener;
import renterio.util.GUI;

@AddRemove(value={"Nytt meddelande","Ta bort"})
@SettingsTitle("Push-meddelanden till app")
@SettingsPath("Cup/Turneringsapp/Annonsörer/Push")
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsPermission({Cup.Resources.regman,Cup.Resources.cupAdmin})
@SettingsRequireModule(Cup.Modules.advertisers)
public class AppAdvertiserPushesSettingsHolder extends ViewerSettingsHolder<AdvertiserPushesModelTemplate> {

    /** 'Ingen' */
    private static final String NOTHING=T.T("Ingen");

    // Advertiser of the first selected push, read by the offer and location filters. It stays null
    // until the first non-empty selection and keeps its old value when the selection becomes
    // empty.
    private AdvertisersModelTemplate selectedAdvertiser=null;
    
    public AppAdvertiserPushesSettingsHolder(SuperModel model) {
        // Hands the AdvertiserPushesModel sub-model of the shared SuperModel to the base holder as
        // the data shown in the table and form.
        super(model, model.model(AdvertiserPushesModel.class));
    }

    // Defines three table columns: name, send status and push id.
    @Override public void addColumns(TableColumnManager<AdvertiserPushesModelTemplate> t) {
        t.addColumn(T.T("Namn")).width(300);
        // Returns an empty cell both when the template has no push object yet and when the push is
        // not sent. Otherwise it returns the prefix plus the send date formatted as yyyy-MM-dd
        // HH:mm.
        t.addColumn(T.T("Skickat")).label(new Function<AdvertiserPushesModelTemplate, String>(){
            @Override public String apply(AdvertiserPushesModelTemplate x) {
                if(x.push!=null) {
                    if(x.push.isSent()) {
                        return T.T("Skickat ")+new SimpleDateFormat("yyyy-MM-dd HH:mm").format(x.push.getDate());
                    } else {
                        return "";
                    }
                } else {
                    return "";
                }
            }
        }).width(300);
        // Concatenates the push id into a string, and leaves the cell empty for templates that
        // have no push object.
        t.addColumn(T.T("id")).label(new Function<AdvertiserPushesModelTemplate, String>(){
            @Override public String apply(AdvertiserPushesModelTemplate x) {
                if(x.push!=null) {
                    return ""+x.push.getId();
                } else {
                    return "";
                }
            }
        }).width(100);
    }

    // Creates the form controls in display order and registers each one against a field of the
    // selected template. Controls bound to a link target only apply when "linkTo" holds the
    // matching LinkToChoice.
    @SuppressWarnings("unchecked")
    @Override protected void doBuildUI(final SuperModel model,InputGrid grid) {
        
        // länka till
        ComboViewer choice=grid.createInputViewer(T.T("Länka till:"), ComboViewer.class,SWT.DROP_DOWN | SWT.READ_ONLY);
        // A visible item count of 100 lets long option lists drop down without scrolling.
        choice.getCombo().setVisibleItemCount(100);
        choice.setContentProvider(new ArrayContentProvider());
        choice.setInput(LinkToChoice.values());
        // Five labels are supplied for the enum values. The requireThat calls below use offer,
        // location, news, page and url, in the same order as these labels.
        choice.setLabelProvider(new EnumLabelProvider(
                T.T("Erbjudande"),T.T("Plats"),T.T("Nyhet"),T.T("Sida"),T.T("Extern sida")));
        register(ControlRegistrationBuilder.combo(choice).bindTo("linkTo"));
        
        // länka till erbjudande
        final ComboViewer offerCombo=grid.createInputViewer(T.T("Erbjudande:"), ComboViewer.class,SWT.DROP_DOWN | SWT.READ_ONLY);
        offerCombo.getCombo().setVisibleItemCount(100);
        // The NOTHING sentinel is matched by identity, so it must be the same constant instance
        // that getFirst returns. Every other element is cast to an offer template and kept only if
        // its advertiser equals selectedAdvertiser.
        offerCombo.addFilter(new ViewerFilter(){
            @Override public boolean select(Viewer viewer,Object parentElement,Object element) {
                if(element==NOTHING) return true;
                AdvertiserOffersModelTemplate thisOffer=(AdvertiserOffersModelTemplate)element;
                return Util.equals(selectedAdvertiser,thisOffer.advertiser);
            }
        });
        // Wraps the template provider so the NOTHING entry is offered through getFirst alongside
        // the offer templates.
        offerCombo.setContentProvider(new ExtraItemProvider<Object>(new TemplateContentProvider()){
            @Override public Object[] getFirst() {
                return new Object[]{NOTHING};
            }
        });
        offerCombo.setInput(model.model(AdvertiserOffersModel.class));
        
        // länka till plats
        final ComboViewer locationCombo=grid.createInputViewer(T.T("Plats:"), ComboViewer.class,SWT.DROP_DOWN | SWT.READ_ONLY);
        locationCombo.getCombo().setVisibleItemCount(100);
        locationCombo.addFilter(new ViewerFilter(){
            @Override public boolean select(Viewer viewer,Object parentElement,Object element) {
                if(element==NOTHING) return true;
                AdvertiserLocationsModelTemplate thisLocation=(AdvertiserLocationsModelTemplate)element;
                return Util.equals(selectedAdvertiser,thisLocation.advertiser);
            }
        });
        locationCombo.setContentProvider(new ExtraItemProvider<Object>(new TemplateContentProvider()){
            @Override public Object[] getFirst() {
                return new Object[]{NOTHING};
            }
        });
        locationCombo.setInput(model.model(AdvertiserLocationsModel.class));
        
        // Only selection changes matter here. The first selected push's advertiser is stored, and
        // both combos are refreshed so their filters run again against it.
        registerStateListener(new IObjectStateListener<AdvertiserPushesModelTemplate>() {
            @Override public void stateChanged(String key,Map<? extends AdvertiserPushesModelTemplate,? extends Object> value) {}
            @Override public void selectionChanged(Collection<? extends AdvertiserPushesModelTemplate> selection) {
                if(!selection.isEmpty()) {
                    selectedAdvertiser=selection.iterator().next().advertiser;
                    offerCombo.refresh();
                    locationCombo.refresh();
                }
            }
        });
        // valueMeansNull maps the NOTHING entry to a null field value. requireThat ties each combo
        // to its own "linkTo" choice.
        register(ControlRegistrationBuilder.combo(locationCombo).bindTo("location").valueMeansNull(NOTHING).requireThat("linkTo",LinkToChoice.location));
        register(ControlRegistrationBuilder.combo(offerCombo).bindTo("offer").valueMeansNull(NOTHING).requireThat("linkTo",LinkToChoice.offer));
        
        final ComboViewer newsCombo=grid.createInputViewer(T.T("Nyhet:"),ComboViewer.class,SWT.DROP_DOWN | SWT.READ_ONLY);
        newsCombo.getCombo().setVisibleItemCount(100);
        // This filter accepts every element, so all news items stay listed regardless of the
        // advertiser.
        newsCombo.addFilter(new ViewerFilter(){
            @Override public boolean select(Viewer viewer,Object parentElement,Object element) {
                return true;
            }
        });
        newsCombo.setContentProvider(new ExtraItemProvider<Object>(new ListContentProvider()){
            @Override public Object[] getFirst() {
                return new Object[]{NOTHING};
            }
        });
        // The input is every news item of the website belonging to the model's cup.
        newsCombo.setInput(NewsItemImpl.getAllItems(WebSiteImpl.byCup(model.getCup())));
        newsCombo.setLabelProvider(new StandardLabelProvider(){
            @Override public String getText(Object element) {
                // The label of the NOTHING entry depends on whether the current context's cup has
                // RSS feeds. With feeds, the entry explains that news cannot be picked because
                // news come from an external page. Without feeds, it shows the plain NOTHING text.
                if(element==NOTHING) {
                    App app=AppImpl.byCup(Context.getContext().getCup());
                    List<RssFeed> feeds=RssFeed.getRssFeeds(app.getCup());
                    if(feeds.isEmpty()) {
                        return NOTHING;
                    } else {
                        return T.T("Går inte eftersom ni har nyheter via en extern sida.");
                    }
                } else {
                    NewsItem item=(NewsItem)element;
                    // Each label is the creation time, formatted with a trailing colon and space,
                    // followed by the title in the cup's default language.
                    return new SimpleDateFormat("yyyy-MM-dd HH:mm: ").format(item.getCreation())+item.getTitle(Context.getContext().getCup().getDefaultLanguage());
                }
            }
        });
        
        final ComboViewer pageCombo=grid.createInputViewer(T.T("Sida:"),ComboViewer.class,SWT.DROP_DOWN | SWT.READ_ONLY);
        pageCombo.getCombo().setVisibleItemCount(100);
        pageCombo.addFilter(new ViewerFilter(){
            @Override public boolean select(Viewer viewer,Object parentElement,Object element) {
                if(element==NOTHING) return true;
                MenuItem item=(MenuItem)element;
                // Keeps only menu items that have no type, do have a page and have no children.
                // Menu nodes without a page and items with sub-items are therefore excluded.
                return item.getType()==null && item.getPage()!=null && item.getChildren().isEmpty();
            }
        });
        pageCombo.setLabelProvider(new StandardLabelProvider(){
            @Override public String getText(Object element) {
                if(element==NOTHING) return NOTHING;
                MenuItem item=(MenuItem)element;
                // Only one level of parent is shown, as "parent - item". Top-level items show just
                // their own title.
                MenuItem parent=item.getParent();
                
                if(parent!=null) {
                    return parent.getTitle(Context.getContext().getCup().getDefaultLanguage())+" - "+item.getTitle(Context.getContext().getCup().getDefaultLanguage());
                } else {
                    return item.getTitle(Context.getContext().getCup().getDefaultLanguage());
                }
            }
        });
        pageCombo.setContentProvider(new ExtraItemProvider<Object>(new ListContentProvider()){
            @Override public Object[] getFirst() {
                return new Object[]{NOTHING};
            }
        });
        // The input is every menu item of the website belonging to the model's cup, narrowed by
        // the filter above.
        pageCombo.setInput(MenuManager.getAll(WebSiteImpl.byCup(model.getCup())));
        
        register(ControlRegistrationBuilder.combo(newsCombo).bindTo("newsItem").valueMeansNull(NOTHING).requireThat("linkTo",LinkToChoice.news));
        register(ControlRegistrationBuilder.combo(pageCombo).bindTo("page").valueMeansNull(NOTHING).requireThat("linkTo",LinkToChoice.page));
        
        // URL
        Text url=grid.createInputControl(T.T("Extern sida:"),Text.class,SWT.BORDER);
        // The URL text field is only required when "linkTo" is url.
        register(ControlRegistrationBuilder.text(url).bindTo("url").requireThat("linkTo",LinkToChoice.url));
        
        // Meddelande
        LangTextArea text=grid.createVerticalInputControl(T.T("Meddelande:"),LangTextArea.class,0,false);
        ((GridData)text.getLayoutData()).heightHint=250;
        // The message is bound as multi-language text in a 250-pixel-high area.
        register(ControlRegistrationBuilder.langText(text).bindTo("message"));
        
        RowGrid rg=grid.createInputControl("",RowGrid.class,0);
        final Button save=rg.createControl(Button.class,0,false);
        save.setText(T.T("Spara ändringar"));
        save.setImage(GUI.loadImage("images/silk/disk.png", false));
        // The button starts disabled, and only the state listener at the end of this method
        // enables it.
        save.setEnabled(false);
        save.addSelectionListener(new SelectionAdapter(){
            @Override public void widgetSelected(SelectionEvent e) {
                // For each selected push whose advertiser template has a null advertiser object,
                // the advertiser is manifested through AdvertisersModel first. The push template
                // is manifested afterwards.
                for(AdvertiserPushesModelTemplate template:getSelectedTemplates()) {
                    if(template.advertiser.advertiser==null) {
                        model.model(AdvertisersModel.class).manifestInDialog(template.advertiser);
                    }
                    manifestInDialog(template);
                }
            }
        });
        final Button send=rg.createControl(Button.class,0,false);
        send.setText(T.T("Skicka push till alla användare"));
        send.setImage(GUI.loadImage("images/silk/email.png",false));
        send.setEnabled(false);
        send.addSelectionListener(new SelectionAdapter(){
            @Override public void widgetSelected(SelectionEvent e) {
                // Each selected push is sent to all users. The holder is then refreshed and the
                // model is told of the change, so the send-status column updates. This button is
                // enabled only when the push object exists and has no unsaved edits.
                for(AdvertiserPushesModelTemplate template:getSelectedTemplates()) {
                    template.push.sendPush(new ProgressAdapter());
                    refresh();
                    getModel().handleChange(Collections.singleton(template));
                }
            }
        });
        
        // Skicka testmeddelande :)
        if(Context.getContext().isDeveloperContext()) {
        
            // This test section is built only in a developer context and sends the selected pushes
            // to the address typed into the field.
            CLabel testHeader=grid.createInputControl("NO LABEL",CLabel.class,0);
            GUI.setBold(testHeader);
            testHeader.setText("[DEV] Testa");
            final Text addrText=grid.createInputControl("Adress",Text.class,SWT.BORDER);
            Button sendTest=grid.createInputControl("",Button.class,0);
            sendTest.setText(T.T("Skicka testpush"));
            sendTest.setImage(GUI.loadImage("images/silk/email.png",false));
            sendTest.addSelectionListener(new SelectionAdapter(){
                @Override public void widgetSelected(SelectionEvent e) {
                    for(AdvertiserPushesModelTemplate template:getSelectedTemplates()) {
                        // Uses the overload that takes the typed address, then refreshes exactly
                        // like the normal send button.
                        template.push.sendPush(addrText.getText(),new ProgressAdapter());
                        refresh();
                        getModel().handleChange(Collections.singleton(template));
                    }
                }
            });
        }
        
        // enable, disable
        registerStateListener(new IObjectStateListener<AdvertiserPushesModelTemplate>(){
            // Takes the first key of the changed map as the template that drives both buttons.
            @Override public void stateChanged(String key,Map<? extends AdvertiserPushesModelTemplate,? extends Object> value) {
                AdvertiserPushesModelTemplate template=value.keySet().iterator().next();
                save.setEnabled(isChanged(template));
                send.setEnabled(!isChanged(template));
            }
            // Save and send are always opposite for a selected push. An empty selection disables
            // both buttons.
            @Override public void selectionChanged(Collection<? extends AdvertiserPushesModelTemplate> objects) {
                if(!objects.isEmpty()) {
                    AdvertiserPushesModelTemplate template=objects.iterator().next();
                    save.setEnabled(isChanged(template));
                    send.setEnabled(!isChanged(template));
                } else {
                    save.setEnabled(false);
                    send.setEnabled(false);
                }
            }
        });
        
    }
    
    /** true om pushen inte är sparad */
    private boolean isChanged(AdvertiserPushesModelTemplate template) {
        // Returns true for unsaved edits in the model or a missing push object. A newly added
        // template without a push therefore enables save and disables send.
        return getModel().isChanged(template) || template.push==null;
    }

}
