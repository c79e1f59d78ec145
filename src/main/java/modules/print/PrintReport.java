/*
 * Assembles a printable report from a TreeNode data tree rooted at "Report" and an ordered list of
 * XSLT PrintTemplates, one of them current. Both constructors add the current cup's print images
 * before callers attach data or attributes. build converts the tree to DOM, optionally through a
 * DomFilter and a limit, for the templates to transform. createFormReport picks the template set
 * for a registration form from its type, the cup's modules and the form's settings.
 */
package modules.print;

import common.Util;
import common.context.Context;
import common.tree.DomFilter;
import common.tree.SimpleLabeler;
import common.tree.TreeNode;

import java.awt.print.PrinterException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import modules.common.iface.Language;
import modules.cup.iface.Cup;
import modules.cup.impl.CupPrintSettingsImpl;
import modules.regman.iface.Form;
import modules.regman.iface.LeagueForm;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.StandardForm;
import modules.regman.impl.forms.team.TeamPlayerSubFormImpl;

import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import renterio.wizard.print.PrintWizard;

public class PrintReport {

	/**
	 * Root of all report data; addPrintData, both set methods and addCupPrintSettings attach here.
	 */
	private TreeNode dataRoot;
	/**
	 * Currently selected template. It stays null if the list constructor gets no loadable
	 * template.
	 */
	private PrintTemplate xslt;
	private List<PrintTemplate> xslts;
	private DomFilter filter;

	/**
	 * Templates that throw while loading are printed and skipped. For ["a","bad","c"] with "bad"
	 * failing, the list holds a and c, and a is current.
	 */
	public PrintReport(List<String> xslts) {
		this.dataRoot = new TreeNode("Report");
		this.xslts = new ArrayList<>();
		this.filter = null;
		for (String x : xslts) {
			try {
				PrintTemplate template = new PrintTemplate(this, x);
				if (this.xslt == null) this.xslt = template;
				this.xslts.add(template);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		addCupPrintSettings();
	}

	/**
	 * The first template is loaded unguarded, so its errors reach the caller. Null extras are
	 * skipped, which createFormReport relies on for conditional templates.
	 */
	public PrintReport(String xslt, String... xslts) {
		this.dataRoot = new TreeNode("Report");
		this.xslts = new ArrayList<>();
		this.filter = null;
		this.xslt = new PrintTemplate(this, xslt);
		this.xslts.add(this.xslt);
		for (String x : xslts) {
			if (x != null) {
				try {
					PrintTemplate template = new PrintTemplate(this, x);
					if (this.xslt == null) this.xslt = template;
					this.xslts.add(template);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		addCupPrintSettings();
		
	}
	
	/**
	 * Does nothing when the context has no cup. Each image path is wrapped in CSS url('...')
	 * syntax before it is stored.
	 */
	private void addCupPrintSettings() {
		Cup cup = Context.getContext().getCup();
		if (cup != null) {
			CupPrintSettingsImpl settings = CupPrintSettingsImpl.byCup(cup);
			
			TreeNode printSettings = dataRoot.addChild("CupPrintSettings");
			
			if (settings.hasBackgroundImage()) {
				printSettings.addChild("BackgroundImage").setContent("url('"+settings.getBackgroundImage()+"')");
			}
			if (settings.hasCornerImage()) {
				printSettings.addChild("CornerImage").setContent("url('"+settings.getCornerImage()+"')");
			}
			
		}
	}

	
	public void setFilter(DomFilter filter) {
		this.filter = filter;
	}

	/**
	 * Appends without catching load errors and leaves the current template unchanged.
	 */
	public void addTemplate(String xslt) {
		this.xslts.add(new PrintTemplate(this, xslt));
	}
	
	public List<PrintTemplate> getTemplates() {
		return this.xslts;
	}
	
	/**
	 * Ignored unless the template belongs to this report.
	 */
	public void select(PrintTemplate xslt) {
		if (this.xslts.contains(xslt)) this.xslt = xslt;
	}

	public void addPrintData(TreeNode node) {
		dataRoot.addChild(node);
	}

	public TreeNode build() {
		return dataRoot;
	}
	
	/**
	 * Returns the converted node without appending it; save shows the caller appending it to the
	 * document.
	 */
	public Node build(Document document) {
		if (this.filter != null) return dataRoot.toDOM(document, new SimpleLabeler(), this.filter);
		else return dataRoot.toDOM(document, new SimpleLabeler());
	}
	
	public Node build(Document document, int limit) {
		if (this.filter != null) return dataRoot.toDOM(document, new SimpleLabeler(), this.filter, limit);
		else return dataRoot.toDOM(document, new SimpleLabeler(), limit);
	}

	public PrintTemplate getTemplate() {
		return this.xslt;
	}

	public int getTemplateCount() {
		return this.xslts.size();
	}

	/**
	 * Writes the unfiltered tree to tmp.xml in the working directory and only prints a
	 * FileNotFoundException.
	 */
	public void save() {
		Document inputDoc = Util.newDocument();
		Node root = build().toDOM(inputDoc, new SimpleLabeler());
		inputDoc.appendChild(root);
		try {
			Util.transform(new DOMSource(inputDoc), new StreamResult(new FileOutputStream("tmp.xml")));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens an SWT display and a PrintWizard, loads data.xml into a child node, and prints the
	 * report to data.pdf, printing any exception.
	 */
	public static void main(String[] args) {
		new Display();
		PrintReport pr = new PrintReport("labels.xslt");
		new PrintWizard(pr);
		try {
			FileInputStream i;
			i = new FileInputStream("data.xml");
			Document d = Util.parse(i);
			TreeNode node = new TreeNode("data.xml");
			node.fromDOM(d.getDocumentElement());
			pr.addPrintData(node);
			ReportPDFPrinter pdf = new ReportPDFPrinter("data.pdf");
			pdf.print(pr);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (PrinterException e) {
			e.printStackTrace();
		}
		
	}

	public void set(String key, String value) {
		this.dataRoot.setAttribute(key, value);
	}

	public void setLanguage(Language lang) {
		this.dataRoot.setAttribute("lang", lang.getCode());
	}

	/**
	 * Reuses the first child named key or creates one, clears it, then adds one "value" child per
	 * entry. For key "teams" and ["A","B"], that node gets two value children holding A and B.
	 */
	public void set(String key, List<String> values) {
		if (dataRoot.getNodes(key).isEmpty()) {
			dataRoot.addChild(key);
		}
		TreeNode node = dataRoot.getNodes(key).get(0);
		node.clear();
		for (String value : values) {
			node.addChild("value").setContent(value);
		}
	}

	/**
	 * Dispatches on the form's type; any other form type throws a RuntimeException.
	 */
	public static PrintReport createFormReport(Form<?> form) {
		if (form instanceof StandardForm) {
			StandardForm sf = (StandardForm)form;
			boolean usesPlayers = sf.getEdition().getCup().uses(Cup.Modules.players);
			// The consent lineup applies to Australian cups except the one with the alpha name
			// checked here.
			boolean shouldHaveConsentLineup = sf.getEdition().getCup().getNation().isAustralia() && !sf.getEdition().getCup().getAlphaName().equals("ffvboysgirlsfc");
			// Argument order is template order, and the first is current. The ternaries yield null
			// when a module is off, so those templates are dropped.
			PrintReport pr = new PrintReport(
				"templates/clubForm_teams.xslt",
				"templates/clubForm_teams_category.xslt",
				"templates/clubForm_Tshirts.xslt",
				"templates/clubForm_products.xslt",
				"templates/clubForm_extras.xslt",
				"templates/clubForm_teams_lodging.xslt",
				// Players report
				usesPlayers? "templates/clubForm_teams_players.xslt" : null,
				usesPlayers? "templates/clubForm_players.xslt" : null,
				usesPlayers? "templates/clubForm_deposits.xslt" : null,
				usesPlayers? "templates/overageReceipt.xslt" : null,
				shouldHaveConsentLineup ? "templates/team_lineup_consent.xslt" : null,
				"templates/clubForm_payments.xslt",
				"templates/clubForm_reciept.xslt",
				"templates/checkin_reciept_team.xslt",
				"templates/clubForm_fees.xslt",
	
				// webGroupings
				"templates/clubForm_lodgingBookingGroups.xslt",
				"templates/clubForm_lodgingBookingGroupsLodgings.xslt",
	
				"templates/clubForm_bookings.xslt",
				"templates/clubForm_bookings_perteam.xslt",
				"templates/clubForm_labels.xslt",
				"templates/clubForm_labels_perteam.xslt",
				"templates/ClubForm_teams_persons.xslt",
				"templates/clubForm_contactPersons.xslt",
				"templates/clubForm_questions.xslt",
				"templates/ClubForm_regnr.xslt"
			);
			// Exactly one persons template is added, chosen by the match-number setting.
			if (((StandardForm)form).getTeamSubForm().getPlayerSubForm().getShowMatchnumberFieldInParticipantsList().isTrue()) {
				pr.addTemplate("templates/clubForm_persons_matchnumber.xslt");
			} else {
				pr.addTemplate("templates/clubForm_persons.xslt");
			}
			// The overage template is added for every strategy except Allow.
			if (((StandardForm)form).getTeamSubForm().getPlayerSubForm().getOverageStrategy().getEnum() != TeamPlayerSubFormImpl.OverageStrategy.Allow) {
				pr.addTemplate("templates/clubForm_overage.xslt");
			}
			if (!((StandardForm)form).getTeamSubForm().getSpecialFoodSubForm().getAvailableFoods().isEmpty()) {
				pr.addTemplate("templates/clubForm_specialFood.xslt");
			}
			if (((StandardForm)form).useIndividualSpecialFood().isTrue()) {
				pr.addTemplate("templates/clubForm_specialFoodPersons.xslt");
			}
			// Arrival templates come only with the arrival task: a per-team one, or the general
			// and club pair.
			if (((StandardForm)form).getFormTasks().contains(StandardForm.FormTasks.ArrivalTask)) {
				if (((StandardForm)form).arrivalInformationPerTeam().isTrue()) {
					pr.addTemplate("templates/clubForm_arrival_perteam.xslt");
				}
				else {
					pr.addTemplate("templates/clubForm_arrival.xslt");
					pr.addTemplate("templates/clubForm_arrival_club.xslt");
				}
			}

			// The transport and VAT checks read the context's current cup, not the form's edition
			// cup.
			if (Context.getContext().getCup().uses(Cup.Modules.transport)) {
				pr.addTemplate("templates/clubForm_transport.xslt");
			}

			if (Context.getContext().getCup().uses(Cup.Modules.vat)) {
				pr.addTemplate("templates/clubForm_vat.xslt");
				pr.addTemplate("templates/clubForm_vatOverview.xslt");
			}

			return pr;
		}
		else if (form instanceof LeagueForm) {
			return new PrintReport(
				"templates/leagueForm_1.xslt",
				"templates/leagueForm_rank_list.xslt",
				"templates/leagueForm_players.xslt"
			);
		}
		else if (form instanceof LocalRefereeForm) {
			// Referee forms always get the list and account templates, plus dorms when referee
			// check-in is used.
			PrintReport pr = new PrintReport(
				"templates/refereeForm_list.xslt",
				"templates/refereeForm_account.xslt"
			);
			if (Context.getContext().getCup().uses(Cup.Modules.refereeCheckin)) {
				pr.addTemplate("templates/refereeForm_dorms.xslt");
			}
			return pr;
		}
		else {
			throw new RuntimeException("Unknown Main Form! " + form + form.getClass());
		}
	}
}
