/*
 * Shows the public web links for the current cup and edition: website, registration forms, team
 * login, registered teams, schedule and results, and map. It also has a button that opens the
 * scrolling-results generator. The constructor builds every row once. It leaves out rows whose
 * module is off or whose website is missing, so those LinkText fields stay null and later code
 * checks for that. setSelectionHandler loads the edition and subcup in an AsyncTask. refreshGUI
 * then either feeds the language combo, whose selection listener calls refreshLinks, or calls
 * refreshLinks directly. Each URL comes from a fresh UrlGenerator set up with the cup, the subcup
 * if needed, and the language.
 */
package renterio.main.overview;

import static common.T.T;

import common.context.Context;

import java.util.List;

import modules.common.iface.Language;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.RegClubForm;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.impl.forms.referee.LocalRefereeFormImpl;
import modules.web.core.util.generator.RegFormPath;
import modules.web.core.util.generator.UrlGenerator;
import modules.web.core.util.generator.UrlGenerator.HostType;
import modules.web.website.iface.WebSite;
import modules.web.website.impl.WebSiteImpl;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.LinkText;
import renterio.SelectionHandler;
import renterio.async.AsyncTask;
import renterio.dialog.GenerateScrollingResultsDialog;
import renterio.main.HeaderComposite;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.util.GUI;

public class LinksOverviewControl extends HeaderComposite {

    private SelectionHandler    sh;
    private ColumnGrid          body;
	/**
	 * refresh sets edition, subCup and manySubcups, and makeUrlGenerator and refreshLinks read
	 * them, so links can only be built after refresh has run.
	 */
	private Edition             edition;
	private ComboViewer         languageCombo;
	/**
	 * Fixed in the constructor for a cup with one language, otherwise taken from the combo
	 * selection.
	 */
	private Language            currentLanguage;
	private LinkText            websiteLinkText;
    private LinkText registrationLinkText;
    private LinkText regRefereeLinkText;
    private LinkText editLinkText;
    private LinkText registeredTeamsLinkTest;
    private LinkText resultsLinkTest;
    private LinkText mapLinkTest;
	private SubCup              subCup;
	private boolean manySubcups;

	public LinksOverviewControl( Composite parent, int style ) {
		super(parent, style);

		setHeaderText(T("Länkar till hemsidan"));
		setHeaderImage("images/silk/world.png");

		body = createBody(ColumnGrid.class, 0);

		InputGrid ig = body.createControl(InputGrid.class, 0, false);

        Cup cup = Context.getContext().getCup();

		// An empty list makes langs.get(0) throw, so the cup must have at least one language.
		List<Language> langs = cup.getLanguages();
        if (langs.size() > 1) {
            languageCombo = ig.createInputViewer(T("Välj språk:"), ComboViewer.class, SWT.READ_ONLY);
            languageCombo.setContentProvider(new ListContentProvider());
            languageCombo.setLabelProvider(new NameableLabelProvider("<'name'>", languageCombo));
            languageCombo.addSelectionChangedListener(new ISelectionChangedListener() {
                @Override
                public void selectionChanged( SelectionChangedEvent event ) {

                    Language lang = (Language) GUI.getSelection(languageCombo);
                    LinksOverviewControl.this.currentLanguage = lang;

                    refreshLinks();
                }
            });
        } else {
            currentLanguage = langs.get(0);
        }

	    // The website row exists only if a website was found at construction time. refreshLinks
	    // repeats the lookup and checks both the website and this field.
	    final WebSite website = WebSiteImpl.byCup(Context.getContext().getCup());
	    if (website != null) {
    	    websiteLinkText = ig.createInputControl(T("Hemsida"), LinkText.class, SWT.BORDER);
	    }

	    final boolean superinvite = Context.getContext().getCup().uses(Cup.Modules.superinvite);
	    // With the superinvite module on, no registration, referee or login rows are created, and
	    // refreshLinks skips them under the same test.
	    if (!superinvite) {
    	    registrationLinkText = ig.createInputControl(T("Anmälan:"), LinkText.class, SWT.BORDER);

            // The referee row requires the referee module. refreshGUI later enables it only when
            // the edition has a local referee form.
            if (cup.uses( Cup.Modules.referee )) {

                regRefereeLinkText = ig.createInputControl(T("Anmälan (domare):"), LinkText.class,
                        SWT.BORDER);
            }

    	    // With the referee module on, the label gets "&&" and the translated referee suffix.
    	    // SWT shows "&&" as a literal ampersand.
    	    editLinkText = ig.createInputControl(T("Inloggning för lag")
                    + (cup.uses(Cup.Modules.referee) ? "&&" + T("domare:") : ""),
                    LinkText.class, SWT.BORDER);
	    }

        registeredTeamsLinkTest = ig.createInputControl(T("Anmälda lag:"), LinkText.class,
                SWT.BORDER);
        resultsLinkTest = ig.createInputControl(T("Spelschema && resultat:"), LinkText.class,
                SWT.BORDER);

        mapLinkTest = ig.createInputControl(T("Karta:"), LinkText.class, SWT.BORDER);

        {
            Button scrollingBtn = ig.createInputControl(T("Rullande resultat:"), Button.class,
                    SWT.PUSH);
            scrollingBtn.setText(T("Generera..."));
            scrollingBtn.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected( SelectionEvent e ) {
                    // The dialog receives the handler's edition and subcup at click time, so sh
                    // must already be set.
                    GenerateScrollingResultsDialog gsrd = new GenerateScrollingResultsDialog(sh.getEdition(), sh.getSubCup());
                    gsrd.open();
                }
            });
        }
    }

    /**
     * The subcup id is added only when the edition has more than one subcup. The cup id and the
     * language are always added.
     */
    private UrlGenerator makeUrlGenerator() {
        UrlGenerator urlGen = new UrlGenerator();
        urlGen.getIdsGenerator().cup(edition.getCup().getId());
        if (manySubcups) {
            urlGen.getIdsGenerator().subCup(subCup.getId());
        }
        urlGen.getIdsGenerator().lang(currentLanguage);
        return urlGen;
    }

	protected void refreshLinks() {
		// The form is fetched before the superinvite test but is used only inside that branch.
		RegClubForm<?> regform = RegClubFormImpl.getForm(sh.getEdition(), sh.getSubCup());

		final WebSite website = WebSiteImpl.byCup(Context.getContext().getCup());
		if (website != null && websiteLinkText != null) {
		    websiteLinkText.setText(website.getUrl());
		}

        boolean superinvite = Context.getContext().getCup().uses(Cup.Modules.superinvite);
        if (!superinvite) {

            // Each link starts from a fresh generator, because host type and path are set on the
            // generator instance.
            UrlGenerator urlGen = makeUrlGenerator();
    		urlGen.setHostType(HostType.Registration);
            urlGen.setPath(new RegFormPath(regform));
            registrationLinkText.setText(urlGen.getUrl());

            LocalRefereeForm refereeForm = LocalRefereeFormImpl.getForm(sh.getEdition(),
                    sh.getSubCup());
            // Without a referee form the referee row keeps its previous text. refreshGUI disables
            // the row instead of clearing it.
            if (refereeForm != null) {

                urlGen = makeUrlGenerator();
                urlGen.setHostType(HostType.Registration);
                urlGen.setPath(new RegFormPath(refereeForm));
                if (regRefereeLinkText != null) {
                    regRefereeLinkText.setText(urlGen.getUrl());
                }
            }

            urlGen = makeUrlGenerator();
            urlGen.setHostType(HostType.Registration);
            urlGen.setPath("/profile");
            editLinkText.setText(urlGen.getUrl());

            urlGen = makeUrlGenerator();
            urlGen.setHostType(HostType.Registration);
            urlGen.setPath("/profile");
            editLinkText.setText(urlGen.getUrl());
        }

        UrlGenerator urlGen = makeUrlGenerator();
        // Results-host links also carry the edition id through editionName, which the registration
        // links do not.
        urlGen.getIdsGenerator().editionName(edition.getId());
        urlGen.setHostType(HostType.Results);
        urlGen.setPath("/clubs");
        registeredTeamsLinkTest.setText(urlGen.getUrl());

        urlGen = makeUrlGenerator();
        urlGen.getIdsGenerator().editionName(edition.getId());
        urlGen.setHostType(HostType.Results);
        // Path "/" is used for the schedule and results link, next to "/clubs" and "/map" for the
        // other results-host links.
        urlGen.setPath("/");
        resultsLinkTest.setText(urlGen.getUrl());

        urlGen = makeUrlGenerator();
        urlGen.getIdsGenerator().editionName(edition.getId());
        urlGen.setHostType(HostType.Results);
        urlGen.setPath("/map");
        mapLinkTest.setText(urlGen.getUrl());
    }

	public void setSelectionHandler(SelectionHandler sh) {
		this.sh = sh;

		new AsyncTask() {
		    @Override
		    protected void updateGUI() {
		        refreshGUI();
		    }

		    @Override
		    protected void runTask() {
		        refresh();
		    }
		}.start();
	}

	private void refresh() {
		edition = sh.getEdition();
		subCup = sh.getSubCup();
		manySubcups = (edition.getSubCups().size() > 1);
	}

	private void refreshGUI() {

		// The referee form is looked up again here so the referee row's enabled state matches the
		// current edition and subcup.
		LocalRefereeForm form = LocalRefereeFormImpl.getForm(sh.getEdition(), sh.getSubCup());

		if (regRefereeLinkText != null) {
		    regRefereeLinkText.setEnabled(form != null);
		}

		if (languageCombo != null) {
            // With several languages, links are not refreshed directly here. refreshLinks runs
            // from the combo's selection listener.
            languageCombo.setInput( sh.getCup().getLanguages() );
            ViewerHandler.select(languageCombo);
		} else {
	        refreshLinks();
		}

		// The body and two ancestor levels are laid out again so that changed link texts can
		// resize the overview around them.
		body.pack();
        body.layout();
        body.getParent().layout();
        body.getParent().getParent().layout();
	}
}
