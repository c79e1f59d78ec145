/*
 * Builds the print data for one referee registration. getPrintData hands the wrapped
 * LocalRefereePostWrapper to a PostPrintTask, runs it through TaskManager and takes the TreeNode
 * out of the PrintDataResult. The task fills a "Referee" node with personal attributes, arrival
 * and departure, and lodging. It also adds child nodes for question answers, notes, the address
 * with its nation, an optional bank account, licenses, available times and partners. The
 * constructor passes the cup, edition and sub-cup from the post's form to PrintWrapper, and
 * getEntity returns the wrapped post.
 */
package modules.regman.wrap.util;

import common.Birthdate;
import common.EntityWrapper;
import common.Util;
import common.context.Context;
import common.task.LocalWhenDeveloping;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;
import common.translation.TranslationManager;
import common.tree.TreeNode;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.LanguageImpl;
import modules.cup.iface.Cup;
import modules.lodging.iface.Dorms;
import modules.print.PrintWrapper;
import modules.print.task.PrintDataResult;
import modules.referee.iface.License;
import modules.referee.iface.Referee;
import modules.referee.iface.RefereeQuestion;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.Post;
import modules.regman.iface.StandardForm;
import modules.regman.wrap.referee.LocalRefereeLicensePostWrapper;
import modules.regman.wrap.referee.LocalRefereePartnerPostWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.regman.wrap.referee.LocalRefereeTimePostWrapper;

import org.apache.commons.lang.StringUtils;

public class RefereePostPrintWrapper extends PrintWrapper<LocalRefereePostWrapper> implements EntityWrapper<Post> {

	/**
	 * Carries only the post wrapper; every read of referee data happens inside run.
	 */
	@LocalWhenDeveloping
	private static class PostPrintTask extends Task {

		private static final long serialVersionUID = 2252479058313L;

		private LocalRefereePostWrapper lrpw;

		public PostPrintTask(LocalRefereePostWrapper spw) {
			this.lrpw = spw;
		}
		
		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			TreeNode refereeNode = new TreeNode("Referee");
			
			refereeNode.setAttribute("name", lrpw.getNameString());
			refereeNode.setAttribute("firstName", lrpw.getFirstName());
			refereeNode.setAttribute("lastName", lrpw.getLastName());
			refereeNode.setAttribute("birthDate", lrpw.getBirthDate());
			// Age is derived from the same birth date value through Birthdate.
			refereeNode.setAttribute("age",new Birthdate(lrpw.getBirthDate()).getAge());
			refereeNode.setAttribute("personNrSuffix", lrpw.getPersonNrSuffix());
			refereeNode.setAttribute("personNr", lrpw.getPersonNr());
			refereeNode.setAttribute("email", lrpw.getEmail());
			refereeNode.setAttribute("phone", lrpw.getPhone());
			refereeNode.setAttribute("club", lrpw.getClub());
			refereeNode.setAttribute("refereeNr", lrpw.getName().get("refereeNr"));
			refereeNode.setAttribute("groupNr", lrpw.getName().get("groupNr"));
			// A missing shirt size prints as Unknown instead of null.
			refereeNode.setAttribute("shirtSize", ""+ Util.coalesce(lrpw.getShirtSize(), Referee.RefereeShirtSizes.Unknown));
			refereeNode.setAttribute("role", lrpw.getRefereeRole());
			
			// Arrival and departure are set only when present. They are formatted in the default
			// locale as weekday, day, month and clock time.
			Calendar arrivalCal = lrpw.getArrival();
			if(arrivalCal != null) {
				refereeNode.setAttribute("arrivalTime", new SimpleDateFormat("E dd MMM HH:mm").format(arrivalCal.getTime()));
			}
			
			Calendar departureCal = lrpw.getDeparture();
			if(departureCal != null) {
				refereeNode.setAttribute("departureTime", new SimpleDateFormat("E dd MMM HH:mm").format(departureCal.getTime()));
			}
			
			// The assigned dorm is printed only when the cup uses the referee check-in module and
			// a dorm is set; the dorm label comes from the dorm index.
			if(Context.getContext().getCup().uses(Cup.Modules.refereeCheckin)) {
				Dorms dorms = lrpw.getDorm();
				if(dorms != null) {
					refereeNode.setAttribute("assignedLodging", dorms.getLodging().getName().get("name"));
					refereeNode.setAttribute("assignedLodgingDorm", dorms.getLabel(lrpw.getDormIndex()));
				}
			}
			TreeNode questions = refereeNode.addChild("Questions");
			for(RefereeQuestion rq : lrpw.getForm().getAllQuestions()) {
				TreeNode question = questions.addChild("Question");
				// Question text is in the cup's admin language, while the choice options below use
				// the current translation language.
				question.setAttribute("q",rq.getQuestion(lrpw.getForm().getEdition().getCup().getAdminLanguage()));
				String answer = lrpw.getQuestionAnswer(rq);
				// A blank answer prints "-". A yes/no answer prints the translated Ja or Nej, and
				// a choice answer prints the option's name, or "-" when no option matches. Any
				// other answer prints as given.
				if(StringUtils.isBlank(answer)) {
					question.setContent("-");
				} else {
					if(rq.getQuestionType() == RefereeQuestion.RefereeQuestionType.yesno) {
						question.setContent(lrpw.getQuestionAnswerBoolean(rq) ? common.T.T("Ja"):common.T.T("Nej"));
					} else if (rq.getQuestionType() == RefereeQuestion.RefereeQuestionType.choice) {
						RefereeQuestion.RefereeQuestionOption rqo = lrpw.getQuestionAnswerOption(rq);
						if(rqo == null) {
							question.setContent("-");
						} else {
							question.setContent(rqo.getNameString(TranslationManager.getLanguage()));
						}
					} else {
						question.setContent(lrpw.getQuestionAnswer(rq));
					}
				}
			}
			
			TreeNode notes = refereeNode.addChild("Notes");
			notes.setContent(lrpw.getPost().getValue(StandardForm.StandardFields.Notes).get());
			// Own accommodation takes precedence over a lodging alternative; with neither, lodging
			// is an empty string.
			String lodging = "";
			if(lrpw.hasOwnAccommodation()) {
				lodging = common.T.T("Har eget");
			} else {
				LodgingAlternative la = lrpw.getLodgingAlternative();
				if(la != null) {
					lodging = la.getCompleteNameString();
				}
			}
			refereeNode.setAttribute("lodging", lodging);
			refereeNode.setAttribute("rejected",lrpw.isRejected().isTrue()?"true":"false");
			refereeNode.setAttribute("manifested",lrpw.isManifested()?"true":"false");
			
			TreeNode addressNode = refereeNode.addChild("Address");
			addressNode.setAttribute("street", lrpw.getStreet());
			addressNode.setAttribute("city", lrpw.getCity());
			addressNode.setAttribute("code", lrpw.getPostal());
			TreeNode nationNode = addressNode.addChild("Nation");
			Nation nation = lrpw.getNation();
			// The nation name uses the context language, or LanguageImpl.svenska() when none is
			// set; a missing nation gives an empty name and code.
			nationNode.setAttribute("name",nation == null ? "" : nation.getNameString(Context.getContext().getLanguage().or(LanguageImpl.svenska())));
			nationNode.setAttribute("code",nation == null ? "" : nation.getCode());
			
			String personBank = lrpw.getBank();
			// The BankAccount node exists only when a bank name is given; its other fields are
			// copied as they are, even if blank.
			if(!StringUtils.isBlank(personBank)) {
				TreeNode account = refereeNode.addChild("BankAccount");
				account.setAttribute("bank", personBank);
				account.setAttribute("accountNr", lrpw.getBankAccount());
				account.setAttribute("clearingNr", lrpw.getBankClearing());
				account.setAttribute("BIC", lrpw.getBankBIC());
				account.setAttribute("IBAN", lrpw.getBankIBAN());
			}
			
			TreeNode licenses = refereeNode.addChild("Licenses");
			// Licenses, times and partners all skip entries tagged "removed".
			for(LocalRefereeLicensePostWrapper lrlpw : lrpw.getLicensePosts().without("removed")) {
				License l = lrlpw.getLicense();
				
				TreeNode licenseNode = licenses.addChild("License");
				String name = EntityDescriptionWrapper.describe(l, EntityDescriptionWrapper.EntityDescriptionContext.RefereeLicenseName).get();
				licenseNode.setAttribute("name", name);
			}
			
			TreeNode times = refereeNode.addChild("Times");
			for(LocalRefereeTimePostWrapper times_it : lrpw.getTimePosts().without("removed")) {
				// Times with the interval none are left out. The others print day, month, weekday,
				// and from/to clock times in the default locale.
				if(times_it.getInterval() != LocalRefereeTimePostWrapper.Intervals.none) {
					TreeNode time = times.addChild("Time");
				
					Calendar c = Util.createFromMillis(times_it.getFrom());
					time.setAttribute("day", new SimpleDateFormat("dd").format(c.getTime()));
					time.setAttribute("month", new SimpleDateFormat("MM").format(c.getTime()));
					time.setAttribute("dayName", new SimpleDateFormat("EEEE").format(c.getTime()));
					time.setAttribute("from", new SimpleDateFormat("HH:mm").format(c.getTime()));
					time.setAttribute("to",new SimpleDateFormat("HH:mm").format(Util.createFromMillis(times_it.getTo()).getTime()));
					time.setAttribute("interval", times_it.getInterval().toString());
					
				}
			}
			
			TreeNode partners = refereeNode.addChild("Partners");
			for(LocalRefereePartnerPostWrapper lrppw : lrpw.getPartners().without("removed")) {
				TreeNode partner = partners.addChild("Partner");
				
				String name = lrppw.getPartnerPost().getNameString();
				partner.setAttribute("name",name);
			}
			
			return new PrintDataResult(refereeNode);
		}
		
	}
	
	private static final long serialVersionUID = 893562534949181L;

	public RefereePostPrintWrapper(LocalRefereePostWrapper spw) {
		// Cup, edition and sub-cup are all read from the post's form, so the form must have an
		// edition.
		super(spw,spw.getForm().getEdition().getCup(),spw.getForm().getEdition(),spw.getForm().getSubCup());
	}

	@Override
	public Post getEntity() {
		return item.getEntity();
	}

	@Override
	public TreeNode getPrintData() {
		// The task returns a PrintDataResult, and the tree is taken back out of it.
		PrintDataResult result = (PrintDataResult) TaskManager.me().run(new PostPrintTask(item));
		return result.getTreeNode();
	}

}
