/*
 * Builds a dialog that edits a cup's site settings and per-language embedding settings, then
 * rebuilds the site. Host, wrapper and skin are single fields. Wrapper URL, X-path, method and doc
 * root are stored in maps keyed by the language chosen in a combo. Switching language through
 * setLanguage reloads the shared fields from those maps, and their modify listeners write edits
 * back under the current language. runTask removes any existing site for the cup, creates a new
 * one and adds one embedding for each language whose wrapper URL is non-empty.
 */
package renterio.dialog;

import common.ProgressListener;
import common.T;

import java.util.HashMap;
import java.util.Map;

import modules.EntityFactory;
import modules.common.iface.Language;
import modules.common.impl.LanguageImpl;
import modules.cup.iface.Cup;
import modules.web.core.iface.Site;
import modules.web.core.impl.SiteEmbedding;
import modules.web.core.impl.SiteImpl;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.InputGrid;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.NameableLabelProvider;

public class CreateSiteDialog extends ActionTitleAreaDialog
{
    private Text              hostField;
    private Text              wrapperField;
    private Text              skinField;
    private Text              wrapperURLField;
    private Text              xpathField;
    private Text              docRootField;
    /**
     * Defaults shown in the fields when they are created; the modify listeners keep these strings
     * in step with the text.
     */
    private String            host          = "http://";
    private String            wrapper       = "embed/lsp";
    private String            skin          = "skin";
    /**
     * Per-language values; each map is filled by its field's listener under the language selected
     * at the moment of the edit.
     */
    private Map<Language, String> wrapperURL = new HashMap<>();
    private Map<Language, String> xpath      = new HashMap<>();
    private Map<Language, String> method     = new HashMap<>();
    private Map<Language, String> docRoot    = new HashMap<>();
    private ComboViewer       methodCombo;

    /**
     * Currently selected language, the key that every per-language listener writes under.
     */
    private Language language;
    private Cup               cup;
    
    public CreateSiteDialog(Cup cup)
    {
        this.cup = cup;
    }
    
    @Override
    protected Control createDialogArea(Composite parent)
    {
        createTopSeparator(parent);

        ColumnGrid cg = new ColumnGrid(parent, SWT.NONE);
        cg.setLayoutData(getBodyGridData());
        
        Group group = cg.createControl(Group.class, SWT.NONE, false);
        group.setText(T.T("Site-inställningar:"));
        
        InputGrid grid = group.createBody(InputGrid.class, SWT.NONE);
        
        this.hostField = grid.createInputControl("Hostname:", Text.class, SWT.BORDER);
        this.hostField.setText(this.host);
        this.hostField.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event)
            {
                host = hostField.getText();
                validate();
            }
        });
        this.wrapperField = grid.createInputControl("Wrapper:", Text.class, SWT.BORDER);
        this.wrapperField.setText(this.wrapper);
        this.wrapperField.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event)
            {
                wrapper = wrapperField.getText();
                validate();
            }
        });
        this.skinField = grid.createInputControl("Skin:", Text.class, SWT.BORDER);
        this.skinField.setText(this.skin);
        this.skinField.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event)
            {
                skin = skinField.getText();
                validate();
            }
        });
        
        group = cg.createControl(Group.class, SWT.NONE, false);
        group.setText(T.T("Embedded:"));
        grid = group.createBody(InputGrid.class, SWT.NONE);
        
        final ComboViewer langViewer = grid.createInputViewer(T.T("Språk:"), ComboViewer.class, SWT.BORDER | SWT.READ_ONLY);
        langViewer.setContentProvider(new EntityProvider<>(Language.class, LanguageImpl.getAll));
        langViewer.setLabelProvider(new NameableLabelProvider("<'name'> (<'code'>)", langViewer));
        langViewer.setInput(new Object());
        langViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            
            @Override
            public void selectionChanged(SelectionChangedEvent event)
            {
                setLanguage((Language) ((StructuredSelection) langViewer.getSelection()).getFirstElement());
            }
        });
        
        this.wrapperURLField = grid.createInputControl("wrapper URL:", Text.class, SWT.BORDER);
        this.wrapperURLField.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent event)
            {
                // Keyed by the current language, so each language keeps its own URL while the one
                // text field is shared between them.
                wrapperURL.put(language, wrapperURLField.getText());
                validate();
            }
        });
        this.xpathField = grid.createInputControl("X-path:", Text.class, SWT.BORDER);
        this.xpathField.addModifyListener(new ModifyListener() {
            
            @Override
            public void modifyText(ModifyEvent event)
            {
                xpath.put(language, xpathField.getText());
                validate();
            }
        });
        methodCombo = grid.createInputViewer("Method:", ComboViewer.class, SWT.BORDER | SWT.READ_ONLY);
        methodCombo.setContentProvider(new ArrayContentProvider());
        // These strings double as enum constant names, since runTask passes them to
        // SiteEmbedding.Method.valueOf.
        methodCombo.setInput(new String [] {"Replace", "Insert"});
        methodCombo.addSelectionChangedListener(new ISelectionChangedListener() {
            
            @Override
            public void selectionChanged(SelectionChangedEvent event)
            {
                String s = (String) ((StructuredSelection) methodCombo.getSelection()).getFirstElement();
                method.put(language, s);
            }
        });
        this.docRootField = grid.createInputControl("Doc-root:", Text.class, SWT.BORDER);
        this.docRootField.addModifyListener(new ModifyListener() {
            
            @Override
            public void modifyText(ModifyEvent event)
            {
                docRoot.put(language, docRootField.getText());
                validate();
            }
        });
        
        // Placed after every field and the method combo exist, since a language selection reaches
        // setLanguage, which writes into all of them.
        ViewerHandler.select(langViewer);
        
        getShell().setText(T.T("Skapa cup"));
        setTitle(T.T("Skapa cup"));
        setMessage(T.T("Skapa en ny cup"));
        
        return null;
    }
    
    /**
     * Records the language before filling the fields: setText fires the modify listeners, which
     * then store the shown values under the new language rather than the old one. A language with
     * nothing stored is shown empty strings, so merely visiting it leaves empty entries in the
     * wrapper URL, X-path and doc-root maps.
     */
    private void setLanguage(Language language)
    {
        this.language = language;
        this.xpathField.setText(xpath.get(language) == null ? "" : xpath.get(language));
        this.wrapperURLField.setText(wrapperURL.get(language) == null ? "" : wrapperURL.get(language));
        this.docRootField.setText(docRoot.get(language) == null ? "" : docRoot.get(language));
        // An empty string is not among the combo's entries, so a language without a stored method
        // ends up with no method selected.
        this.methodCombo.setSelection(new StructuredSelection(method.get(language) == null ? "" : method.get(language)));
    }
    
    public void validate()
    {
    }

    @Override
    protected boolean doPrepare(int step)
    {
        // Single step: only step 0 is prepared.
        if (step == 0)
            return true;
        return false;
    }

    @Override
    protected void init()
    {
    }

    @Override
    protected void runTask(ProgressListener pl, int step)
    {
        // Any site already found for the cup is removed before a fresh one is built, so running
        // the dialog replaces the site instead of editing it.
        Site site = SiteImpl.byCup(cup);
        if (site != null)
            site.remove();
        
        site = EntityFactory.construct(SiteImpl.class, cup);
        site.setHostname(host);
        site.setWrapper(wrapper);
        site.setSkin(skin);
        
        // Iterates only the languages that have a wrapper URL entry; a language given just an
        // X-path, method or doc root is not visited.
        for (Language language : this.wrapperURL.keySet())
        {
            String URL = wrapperURL.get(language);
            // A language with no chosen method falls back to Replace.
            String meth = method.get(language) == null ? "Replace" : method.get(language);
            String dr = docRoot.get(language);
            String xp = xpath.get(language);
            
            // Skips languages whose URL is empty, which includes languages only visited in the
            // combo, because setLanguage stores an empty string for them.
            if (!URL.isEmpty())
            {
                SiteEmbedding embed = new SiteEmbedding(site, language);
                // valueOf needs the exact constant name, which the combo's two strings supply.
                embed.setMethod(SiteEmbedding.Method.valueOf(meth));
                embed.setWrapperURL(URL);
                embed.setDocroot(dr);
                embed.setXpath(xp);
            }
        }
    }

}
