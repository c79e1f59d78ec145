/*
 * A modal editor for one cup's site (hostname, wrapper, skin) and for that site's embedding in one
 * language (wrapper URL, XPath, method, docroot). Picking a cup loads every language into the
 * language combo and selects the cup's default language. That selection looks up the cup's site,
 * builds a SiteEmbedding when a site exists, and calls refreshUI to fill and enable the fields.
 * The listeners share selectedCup, selectedSite, selectedLanguage and currentEmbedding, so a cup
 * is chosen before a language. Each save writes the field values into the entities and clears
 * three cache taints, both locally and by broadcast.
 */
package renterio.dialog.embed;

import common.PasswordManager;
import common.T;
import common.Util;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Taints;
import common.context.Context;
import common.context.DeveloperClientContext;
import common.log.ConsoleLoggaHandler;
import common.log.Logga;
import common.sort.Weight;

import db.Database;
import db.Query;

import java.util.ArrayList;

import modules.EntityFactory;
import modules.common.iface.Language;
import modules.common.impl.LanguageImpl;
import modules.cup.iface.Cup;
import modules.cup.impl.CupImpl;
import modules.web.core.iface.Site;
import modules.web.core.impl.SiteEmbedding;
import modules.web.core.impl.SiteImpl;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.ExpandableGroup;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.SelectionChangedListener;
import renterio.async.AsyncSorter;
import renterio.dialog.QuestionDialog;
import renterio.main.dialog.LoginDialog;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.EntityProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.util.GUI;

public class FancyEmbeddingDialog extends TitleAreaDialog {

	/**
	 * Selects rows of the cup entity view whose id appears as a cupId in web.sites.
	 */
	private static final Query query_allCupsWithSite = new Query(FancyEmbeddingDialog.class, 0, "SELECT * FROM cm.entityView_cups WHERE id IN (SELECT cupId FROM web.sites)");

	private ComboViewer cupViewer;
	private Cup selectedCup;
	private Site selectedSite;
	/**
	 * Null when the selected cup has no site or after a removal; refreshUI then leaves the
	 * embedding fields empty and disabled.
	 */
	protected SiteEmbedding currentEmbedding;
	private ComboViewer languageViewer;
	private Language selectedLanguage;
	private Text wrapperUrlText;
	private Text xpathText;

	private ComboViewer methodCombo;

	private Text docrootText;

	private Text hostnameText;

	private Text wrapperText;

	private Text skinText;

	public FancyEmbeddingDialog(Shell parentShell) {
		super(parentShell);
		// With blocking on, open() returns only after the dialog closes, so main stays inside
		// syncExec until then.
		setBlockOnOpen(true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		ColumnGrid column = new ColumnGrid(parent, 0);
		column.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_CENTER));

		RowGrid row = column.createControl(RowGrid.class, 0, false);

		CLabel label = row.createControl(CLabel.class, 0, false);
		GUI.setMedium(label);
		label.setText(T.T("Välj cup och språk"));
		cupViewer = row.createViewer(ComboViewer.class, SWT.READ_ONLY, false);
		cupViewer.setLabelProvider(new NameableLabelProvider("<'name'>", cupViewer));
		cupViewer.setContentProvider(new EntityProvider<Cup>(Cup.class, CupImpl.SQLAll));
		// A viewer asks its content provider for elements only once it has an input, so a
		// placeholder object is set here.
		cupViewer.setInput(new Object());
		cupViewer.getCombo().setVisibleItemCount(30);
		cupViewer.addSelectionChangedListener(new SelectionChangedListener<Cup>() {
			@Override
			public void selectionChanged(Cup object) {
				// A null selection is ignored, so selectedCup keeps the previously chosen cup.
				if (object == null) return;
				selectedCup = object;
				languageViewer.setInput(LanguageImpl.getAll.getEntities(Language.class));
				// If the default language is among those loaded, selecting it runs the language
				// listener below, which builds the embedding and refreshes the fields.
				languageViewer.setSelection(new StructuredSelection(selectedCup.getDefaultLanguage()));
			}
		});
		cupViewer.setSorter(new AsyncSorter(){
			@Override
			public Weight getWeight(Object object) {
				// Cups are ordered by the value under the "name" key of their name map.
				return new Weight(((Cup)object).getName().get("name"));
			}
		});

		ColumnGrid grid = column.createControl(ColumnGrid.class, 0, true);
		grid.removeMargins();
		grid.setSpacing(24);

		ExpandableGroup siteGroup = grid.createControl(ExpandableGroup.class, 0, false);
		siteGroup.setText("Site");
		InputGrid ig = siteGroup.createBody(InputGrid.class, 0);
		ig.setSpacing(1);

		hostnameText = ig.createInputControl("Hostname", Text.class, SWT.BORDER);
		wrapperText = ig.createInputControl("Wrapper", Text.class, SWT.BORDER);
		skinText = ig.createInputControl("Skin", Text.class, SWT.BORDER);

		Button saveSiteButton = new Button(ig, 0);
		saveSiteButton.setText("Save site");
		saveSiteButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Reuses the cup's existing site or constructs a new one for it; this needs a cup
				// to have been chosen first.
				Site site = SiteImpl.byCup(selectedCup);
				if (site == null)
						site = EntityFactory.construct(SiteImpl.class, selectedCup);
				site.setHostname(hostnameText.getText());
				site.setWrapper(wrapperText.getText());
				site.setSkin(skinText.getText());
				// Each of the three taints is cleared with a key scoped to this cup's id, first by
				// broadcast and then in the local cache manager.
				Taints taint = Taints.embeddingCache;
				CacheManager.me().broadcastClear(new CacheKey(selectedCup.getId(), taint));
				CacheManager.me().clear(new CacheKey(selectedCup.getId(), taint));
				taint = Taints.persistant;
				CacheManager.me().broadcastClear(new CacheKey(selectedCup.getId(), taint));
				CacheManager.me().clear(new CacheKey(selectedCup.getId(), taint));
				taint = Taints.web;
				CacheManager.me().broadcastClear(new CacheKey(selectedCup.getId(), taint));
				CacheManager.me().clear(new CacheKey(selectedCup.getId(), taint));
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		final ExpandableGroup group = grid.createControl(ExpandableGroup.class, 0, false);
		group.setText("Embedding");
		ig = group.createBody(InputGrid.class, 0);
		ig.setSpacing(1);
		languageViewer = ig.createInputViewer("Språk", ComboViewer.class, SWT.READ_ONLY);
		languageViewer.setLabelProvider(new NameableLabelProvider("<'name'>", languageViewer));
		languageViewer.setContentProvider(new ListContentProvider());
		// Empty list input keeps the language combo blank until a cup is picked.
		languageViewer.setInput(new ArrayList<Object>());
		languageViewer.getCombo().setVisibleItemCount(30);
		languageViewer.addSelectionChangedListener(new SelectionChangedListener<Language>() {
			@Override
			public void selectionChanged(Language object) {
				if (object == null) return;
				selectedLanguage = object;
				// For a cup named "Spring Cup" and the language "English", the group title becomes
				// "Embedding for Spring Cup (English)".
				group.setText("Embedding for " + selectedCup.getName().get("name") + " (" + selectedLanguage.getName().get("name") + ")");
				selectedSite = SiteImpl.byCup(selectedCup);
				// Reset before the lookup so that a cup without a site leaves no embedding from an
				// earlier selection.
				currentEmbedding = null;
				if (selectedSite != null)
					currentEmbedding = new SiteEmbedding(selectedSite, selectedLanguage);
				refreshUI();
			}
		});

		wrapperUrlText = ig.createInputControl("Wrapper URL", Text.class, SWT.BORDER);
		xpathText = ig.createInputControl("XPath", Text.class, SWT.BORDER);
		methodCombo = ig.createInputViewer("Method", ComboViewer.class, SWT.READ_ONLY);
		methodCombo.setContentProvider(new ArrayContentProvider());
		methodCombo.setInput(SiteEmbedding.Method.values());
		docrootText = ig.createInputControl("Docroot", Text.class, SWT.BORDER);

		Button saveButton = new Button(ig, 0);
		saveButton.setText("Save embedding");
		Button removeButton = new Button(ig, 0);
		removeButton.setText("Remove embedidng");
		Button setRegEmbedButton = new Button(ig, 0);
		setRegEmbedButton.setText("Gör anmälningsinbäddning");
		setRegEmbedButton.addSelectionListener( new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				// Only fills the fields with a registration preset built from the cup's alpha name
				// and the language code; nothing is stored until Save embedding is pressed.
				if (selectedSite != null) {
					Cup cup = selectedSite.getCup();
					Language lang = selectedLanguage;
					wrapperUrlText.setText("http://reg.tournament.example/wrap=false," + cup.getAlphaName() + "," + lang.getCode() + "/j/public/reg");
					xpathText.setText("//div[@class=\"content\"]");
					methodCombo.setSelection(new StructuredSelection(SiteEmbedding.Method.Insert));
					docrootText.setText("http://reg.tournament.example/");
				}
			}
		});
		saveButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Does nothing when there is no embedding; the method is read from the first
				// element of the combo selection.
				if (currentEmbedding != null) {
					currentEmbedding.setMethod((SiteEmbedding.Method) GUI.getFirstElement(methodCombo.getSelection()));
					currentEmbedding.setWrapperURL(wrapperUrlText.getText());
					currentEmbedding.setXpath(xpathText.getText());
					currentEmbedding.setDocroot(docrootText.getText());
					Taints taint = Taints.embeddingCache;
					// Unlike the site save, these keys carry only the taint and no cup id.
					CacheManager.me().broadcastClear(new CacheKey(taint));
					CacheManager.me().clear(new CacheKey(taint));
					taint = Taints.persistant;
					CacheManager.me().broadcastClear(new CacheKey(taint));
					CacheManager.me().clear(new CacheKey(taint));
					taint = Taints.web;
					CacheManager.me().broadcastClear(new CacheKey(taint));
					CacheManager.me().clear(new CacheKey(taint));
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		removeButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				@SuppressWarnings("static-access")
				int result = QuestionDialog.openQuestion(T.T("Ta bort embedding"), T.T("Vill du verkligen ta bort embeddingen?"), T.T("Ja"), T.T("Nej"));
				// A result of 0 is taken as confirmation.
				if (result == 0 && currentEmbedding != null) {
					// The reference is then dropped and refreshUI disables and empties the
					// embedding fields.
					currentEmbedding.removeForAllLanguages();
					currentEmbedding = null;
					refreshUI();
				}
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		getShell().setText("Embedding editor");


		column.layout();

		return column;
	}

	/**
	 * Every one of the seven fields is first emptied and disabled, then only the groups that have
	 * data are enabled and filled again. Leftover values from a previous cup or language therefore
	 * never stay visible.
	 */
	private void refreshUI() {
		wrapperUrlText.setEnabled(false);
		xpathText.setEnabled(false);
		methodCombo.getCombo().setEnabled(false);
		docrootText.setEnabled(false);

		hostnameText.setEnabled(false);
		wrapperText.setEnabled(false);
		skinText.setEnabled(false);

		wrapperUrlText.setText("");
		xpathText.setText("");
		methodCombo.setSelection(new StructuredSelection());
		docrootText.setText("");
		hostnameText.setText("");
		wrapperText.setText("");
		skinText.setText("");

		if (currentEmbedding != null) {
			wrapperUrlText.setEnabled(true);
			xpathText.setEnabled(true);
			methodCombo.getCombo().setEnabled(true);
			docrootText.setEnabled(true);

			// Null values from the embedding are shown as empty text.
			wrapperUrlText.setText(Util.coalesce(currentEmbedding.getWrapperURL(), ""));
			xpathText.setText(Util.coalesce(currentEmbedding.getXpath(), ""));
			// An embedding with no stored method shows Replace; for example, a newly built
			// embedding whose getMethod returns null is displayed with Replace selected.
			methodCombo.setSelection(new StructuredSelection(Util.coalesce(currentEmbedding.getMethod(), SiteEmbedding.Method.Replace)));
			docrootText.setText(Util.coalesce(currentEmbedding.getDocroot(), ""));
		}

		// The site is looked up again here rather than taken from selectedSite, so the site fields
		// also reflect a site created by Save site.
		if (selectedCup != null) {
			Site site = SiteImpl.byCup(selectedCup);
			if (site != null) {
				hostnameText.setEnabled(true);
				wrapperText.setEnabled(true);
				skinText.setEnabled(true);

				hostnameText.setText(site.getHostname());
				wrapperText.setText(site.getWrapper());
				skinText.setText(site.getSkin());
			}
		}
	}

	/**
	 * Left empty so the button bar gets no OK or Cancel buttons; the dialog is closed through its
	 * window.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
	}

	/**
	 * Starts the dialog for development: logging to the console, a system password domain, a
	 * developer client context on a fixed host and port, then the database.
	 */
	public static void main(String[] args) {
		Logga.get().addHandler(new ConsoleLoggaHandler());
		PasswordManager.get(PasswordManager.PasswordDomain.system);
		DeveloperClientContext context = new DeveloperClientContext();
		context.open("dev.tournament.example", 9001);
		Context.setContext(context);
		// Creates the default display on this thread, so the syncExec call below runs its runnable
		// on this same thread.
		Display.getDefault();
		Database.open();
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				LoginDialog ld = new LoginDialog(Display.getDefault().getActiveShell());
				ld.open();
				// The user is logged in before the dialog is built, since building it loads
				// entities from the database.
				ld.loginUser();
				// A null parent shell gives the dialog a top-level window of its own.
				new FancyEmbeddingDialog(null).open();
			}
		});
	}
}
