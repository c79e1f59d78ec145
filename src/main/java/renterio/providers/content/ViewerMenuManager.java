/*
 * Builds the right-click menu for a JFace viewer, choosing entries from the runtime type of the
 * first selected element. The constructor registers a listener that clears the menu and rebuilds
 * it through generateMenu each time it is about to show, so entries always match the current
 * selection. createContextMenu(Viewer) must run before the menu is first shown, because
 * getSelected and several actions read the viewer field it sets. Post selections get their entries
 * from generatePostMenu, extra entries are gated on god rights or a developer context, and a few
 * entries run the static SQL queries declared at the end of the class.
 */
package renterio.providers.content;

import common.EntityWrapper;
import common.LocalTask;
import common.LotUtil;
import common.ProgressAdapter;
import common.ProgressListener;
import common.T;
import common.Tuple;
import common.Util;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Taint;
import common.cache.Taints;
import common.context.Context;
import common.context.DeveloperClientContext;
import common.events.HappeningManager;
import common.events.payloads.NewRegistrationPayload;
import common.log.Logga;
import common.mail.Blacklisted;
import common.privileges.HierarchyGuard;
import common.search.index.EditionSubcupIndexKey;
import common.search.lucene.EntityDocumentFactory;
import common.search.manager.SearchException;
import common.search.manager.SearchManager;
import common.solidtango.SolidTango;

import db.Query;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import modules.EntityFactory;
import modules.common.CommonAssociationRegister;
import modules.common.iface.Entity;
import modules.common.iface.Location;
import modules.common.iface.Sponsor;
import modules.common.iface.User;
import modules.common.iface.messages.Mail;
import modules.common.iface.messages.Message;
import modules.common.iface.messages.MessageTemplate;
import modules.common.impl.LanguageImpl;
import modules.common.impl.SponsoredEntityWrapper;
import modules.common.impl.UserImpl;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Category;
import modules.cup.iface.Conference;
import modules.cup.iface.Cup;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.LinkTeam;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Match;
import modules.cup.iface.MatchTeam;
import modules.cup.iface.Playoff;
import modules.cup.iface.PseudoStageTeam;
import modules.cup.iface.PseudoTeam;
import modules.cup.iface.Sport;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.iface.TeamSlot;
import modules.cup.impl.ConferenceMatch;
import modules.cup.impl.PseudoTeamImpl;
import modules.cup.impl.SportImpl;
import modules.cup.impl.StageImpl;
import modules.cup.impl.TournamentImpl;
import modules.cup.impl.Transitions;
import modules.cup.results.iface.Goal;
import modules.cup.wrap.MatchTimeWrapper;
import modules.cup.wrap.TeamTimeWrapper;
import modules.print.PrintReport;
import modules.referee.iface.Referee;
import modules.referee.impl.RefereePrintWrapper;
import modules.regman.EnterPlayersMail;
import modules.regman.iface.CupForm;
import modules.regman.iface.Form;
import modules.regman.iface.Post;
import modules.regman.iface.Revision;
import modules.regman.iface.StandardForm;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.impl.forms.club.StandardFormImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.LeaguePostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.club.StandardPostWrapper;
import modules.regman.wrap.economy.TeamMoneyWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.regman.wrap.team.RegClubTeamsWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.util.LeaguePostPrintWrapper;
import modules.regman.wrap.util.StandardPostPrintWrapper;
import modules.web.core.rest.NewCustomersResource;
import modules.web.service.SendRegMailService;
import modules.web.website.iface.Video;
import modules.web.website.impl.VideoImpl;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;

import renterio.SelectionHandler;
import renterio.action.ApproveLeagueTeamAction;
import renterio.action.ChangeCategoryAction;
import renterio.action.ChangeStageAction;
import renterio.action.ChangeStageNameAction;
import renterio.action.ChangeTeamRankAction;
import renterio.action.CreateSponsorAction;
import renterio.action.CreateTeamCloneAction;
import renterio.action.EditSponsorAction;
import renterio.action.HandleTeamCommentAction;
import renterio.action.HandleTeamMatchesAction;
import renterio.action.HandleTeamTimesAction;
import renterio.action.MarkAsReadAction;
import renterio.action.RefuseLocalRefereeAction;
import renterio.action.RemoveGoalAction;
import renterio.action.RemovePostAction;
import renterio.action.SendMessageAction;
import renterio.action.UndoRemovePostAction;
import renterio.cup.playoff.tree.TreeManager;
import renterio.dialog.ChangeMailInfoDialog;
import renterio.dialog.MessageDialog;
import renterio.dialog.PostExplorerDialog;
import renterio.dialog.ProgressDialog;
import renterio.dialog.QuestionDialog;
import renterio.location.dialog.RemoveLocationDialog;
import renterio.main.action.MarkAsSpamAction;
import renterio.main.action.MarkAsUnreadAction;
import renterio.main.action.RemoveMessageAction;
import renterio.main.action.ReplyAction;
import renterio.main.action.ResendAction;
import renterio.regman.manager.dialog.SetConferenceMatchTeamsDialog;
import renterio.wizard.WizardDialog;
import renterio.wizard.newedition.CreateEditionWizard;
import renterio.wizard.print.PrintWizard;

/**
 * This class is a table viewer context menu manager that is displayed by right-clicking in the viewer. It manages
 * several action types by checking the type of the selected entity and set the contents according to that.
 */
public class ViewerMenuManager extends MenuManager {

	/**
	 * Set only by createContextMenu(Viewer); until then it is null, so getSelected and every
	 * action that refreshes the viewer depend on that call having been made first.
	 */
	private Viewer viewer;

	/**
	 * Sets up a new {@code ViewerMenuManager}.
	 * 
	 * @param sh
	 *            the selection handler used by the generated actions
	 */
	public ViewerMenuManager(final SelectionHandler sh) {
		// Rejects a missing handler at construction rather than when the menu opens, since every
		// generated action and many conditions call methods on it.
		if (sh == null) {
			throw new RuntimeException("SelectionHandler is null i ViewerMenuManager!");
		}
		// With remove-all-when-shown set, JFace empties the menu before each showing, so the
		// listener below rebuilds it from scratch and entries from an earlier selection never
		// remain.
		setRemoveAllWhenShown(true);
		addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager man) {
				// The selection is read at show time, not at construction, so a single manager
				// serves every selection the viewer later gets.
				generateMenu(sh, getSelected(), man);
			}
		});
	}

	/**
	 * Returns only the first element of the viewer's selection, so with several rows selected the
	 * menu is built for the first one alone; an empty selection yields null, which makes
	 * generateMenu add nothing.
	 */
	public Object getSelected() {
		return ((IStructuredSelection) viewer.getSelection()).getFirstElement();
	}

	/**
	 * Adds entries to man by testing the selection against many independent instanceof checks, so
	 * an object implementing several interfaces collects the entries of each matching branch in
	 * the order the checks appear. A null selection leaves the menu empty.
	 */
	public void generateMenu(final SelectionHandler sh, Object selection, IMenuManager man) {
		if (selection == null)
			return;

		EntityWrapper<?> selectionWrapper = null;
		// A wrapper that is not itself an Entity first gets format actions for the wrapper, then
		// is replaced by its entity so the type checks below see the underlying object; the
		// wrapper is kept for the TeamSlot check further down.
		if (selection instanceof EntityWrapper && !(selection instanceof Entity)) {
			FormatManager.createFormatActions((EntityWrapper<?>) selection, man, sh);
			selectionWrapper = ((EntityWrapper<?>) selection);
			selection = ((EntityWrapper<?>) selection).getEntity();
		}

		// Extra entries only shown to god users.
		if (HierarchyGuard.isGod(Context.getContext().getUserId())) {
			// The god-only block sits outside the try further down, so an exception raised while
			// building these entries leaves menuAboutToShow, while errors in later entries are
			// caught and printed.
			if (selection instanceof Match) {
				final Match match = (Match) selection;
				Action postAction = new Action("[GUD] " + T.T("Uppdatera")) {
					@Override
					public void run() {
						updateMatch.runQuery(match);
					}
				};
				man.add(postAction);
			}

			if (selection instanceof Category) {
				final Category cat = (Category) selection;
				Action postAction = new Action("[GUD] Skapa 40 lag till") {
					@Override
					public void run() {
						StandardFormImpl form = (StandardFormImpl) RegClubFormImpl.getForm(sh.getEdition(), sh.getSubCup());
						new NewCustomersResource().autoGenerateTeams(sh.getEdition(), sh.getSubCup(), form, cat, 40);
					}
				};
				man.add(postAction);

				postAction = new Action("[GUD] Skapa 10-15 lag till") {
					@Override
					public void run() {
						StandardFormImpl form = (StandardFormImpl) RegClubFormImpl.getForm(sh.getEdition(), sh.getSubCup());
						// Math.random() lies in [0, 1), so the count is cast from a value in [10,
						// 16) and ends between 10 and 15; for example 0.99 gives 15.94, which
						// truncates to 15.
						new NewCustomersResource().autoGenerateTeams(sh.getEdition(), sh.getSubCup(), form, cat,
								(int) (10 + Math.random() * 6));
					}
				};
				man.add(postAction);
			}

			if (selection instanceof Entity && sh.getEdition() != null) {
				// The id text is captured when the menu is built, so the clipboard action copies
				// the id of the entity selected at that moment even if the selection changes
				// before the entry is clicked.
				final String id = "" + ((Entity) selection).getId();

				Action idAction = new Action("[GUD] ID: " + ((Entity) selection).getId() + " (kopiera)") {
					@Override
					public void run() {
						Clipboard clipboard = new Clipboard(Display.getCurrent());
						TextTransfer textTransfer = TextTransfer.getInstance();
						// The clipboard is disposed right after its contents are set, so each
						// click opens and releases its own clipboard handle.
						clipboard.setContents(new String[] { id }, new Transfer[] { textTransfer });
						clipboard.dispose();
					}
				};
				man.add(idAction);

				if (selection instanceof Post) {
					// The post is wrapped once while the menu is built, and every god action below
					// shares that single wrapper.
					final PostWrapper post = ((Post) selection).wrap();
					
					man.add(new Action("[DEVELOPER] " + T.T("Beräkna downpayment")) {
						@Override 
						public void run() {
						}
					});
					
					Action postAction = new Action("[GUD] " + T.T("Visa struktur")) {
						@Override
						public void run() {
							PostExplorerDialog dialog = new PostExplorerDialog(post);
							dialog.open();
						}
					};
					man.add(postAction);

					Action updateMoneyAction = new Action("[GUD] " + T.T("Uppdatera pengar")) {
						@Override
						public void run() {
							if (post instanceof RegClubPostWrapper) {
								((RegClubPostWrapper) post).getMoneyWrapper().update();
							}
						}
					};
					man.add(updateMoneyAction);

					Action frontAdd = new Action("[GUD] " + T.T("Återställ som oläst")) {
						@Override
						public void run() {
							// Sets the front action to ADD and then the status to PENDING, so the
							// post is treated as a newly added, unread entry again.
							post.front(Revision.Action.ADD);
							post.setStatus(Revision.Status.PENDING);
						}
					};
					man.add(frontAdd);
					
					if (post instanceof StandardPostWrapper) {
						man.add(new Action(T.T("[GUD] Rätta till suffix")) {
							@Override
							public void run() {
								// Recomputes the suffix of every team that is not marked removed
								// and approves only the teams whose suffix calcAndSetSuffix
								// reports as changed.
								for (TeamSubPostWrapper tspw : ((StandardPostWrapper) post).getTeams().without("removed")) {
									if (RegClubTeamsWrapper.calcAndSetSuffix(tspw)) {
										tspw.setStatus(Revision.Status.APPROVED);
									}
								}
							}
						});
						man.add(new Action(T.T("[GUD] Testa regmail")) {
							@Override
							public void run() {
								final StandardPostWrapper rcpw = (StandardPostWrapper) post;
								User user = UserImpl.getUser(rcpw.getContactEmail());
								// Builds the registration mail body for the contact's user account
								// in Swedish and prints it to standard output; nothing is sent.
								Tuple<String, String> content = SendRegMailService.getContent(
										rcpw, rcpw.getContactReceiver(),
										user, user.getPassword(), LanguageImpl.svenska());
								System.out.println(content.getSecond());
							}
						});
						man.add(new Action(T.T("[GUD] Öppna spelarreg.länk")) {
							@Override
							public void run() {
								final StandardPostWrapper rcpw = (StandardPostWrapper) post;
								final StandardForm form = rcpw.getForm();
								final Edition edition = form.getEdition();
								final Cup cup = edition.getCup();
								SubCup subCup = form.getSubCup();
								String email = rcpw.getContactEmail();
								// Builds the player-entry URL from the form's cup language,
								// edition, subcup and contact email, then opens it in the desktop
								// browser; an IOException from the browser call is only logged.
								String url = EnterPlayersMail.url(cup.getDefaultLanguage(), 
											edition, subCup, email, form);
								try {
									Desktop.getDesktop().browse(URI.create(url));
								} catch (IOException e1) {
									Logga.Crash(e1);
								}
							}
						});
						man.add(new Action(T.T("[GUD] Lägg till happening!")) {
							@Override
							public void run() {
								final StandardPostWrapper rcpw = (StandardPostWrapper) post;
								HappeningManager.me().publishSafe(new NewRegistrationPayload(rcpw));
							}
						});
						man.add(new Action(T.T("[GUD] Sätt till föreningslag!")) {
							@Override
							public void run() {
								final StandardPostWrapper rcpw = (StandardPostWrapper) post;
								rcpw.setClaimsAssociation(true);
								// The post is always flagged as claiming association, and it is
								// marked as a confirmed association only when the register finds
								// an entry for the tournament, nation and name.
								CommonAssociationRegister.CommonAssociationEntry association = CommonAssociationRegister.find(rcpw.getForm().getTournament(), 
										rcpw.getNation(), rcpw.getNameString());
								if (association != null) {
									rcpw.setIsConfirmedAssociation(true);
								}
							}
						});
					}
					if (post instanceof LeaguePostWrapper) {
						final LeaguePostWrapper lpw = (LeaguePostWrapper) post;
						// Offered only when the league post holds more than one team that is not
						// removed, since the action keeps exactly one.
						if (lpw.getTeams().without("removed").size() > 1 ) {
							postAction = new Action(T.T("[GUD] Ta bort lag...")) {
								@Override
								public void run() {
									int count = 0;
									// Every team's name is blanked; the first team is kept and
									// approved, each later one is removed, approved and has its
									// manifestation removed. With three teams, the first survives
									// with an empty name and the other two are deleted.
									for (TeamSubPostWrapper tspw : lpw.getTeams().without("removed")) {
										tspw.setTeamName("");
										if (count > 0) {
											tspw.remove();
											tspw.setStatus(Revision.Status.APPROVED);
											tspw.removeManifestation();
										}
										else {
											tspw.setStatus(Revision.Status.APPROVED);
										}
										count++;
									}
								}
							};
							man.add(postAction);
						}
					}
				}
				// The separator is added after the god entries of any entity while an edition is
				// selected, keeping them apart from the ordinary entries that follow.
				man.add(new Separator());
			}
		}

		// Any exception while adding the remaining entries is printed and stops further entries,
		// but the entries already added are still shown.
		try {
			if (selection instanceof Entity && sh.getEdition() != null) {
				// When the selection came from a wrapper, format actions may appear twice: once
				// for the wrapper above and once here for its entity.
				FormatManager.createFormatActions((Entity) selection, man, sh);
			}

			if (selection instanceof Location) {
				final Location location = (Location) selection;
				man.add(new Action(T.T("Ta bort...")) {
					@Override
					public void run() {
						RemoveLocationDialog dialog = new RemoveLocationDialog(sh, location);
						// Dialog result 0 means the user confirmed; only then does the removal
						// task run synchronously with a no-op progress listener before the handler
						// refreshes.
						if (dialog.open() == 0) {
							dialog.getTask().run(new ProgressAdapter());
							sh.refresh();
						}
					}
				});
			}

			if (selection instanceof Form && HierarchyGuard.isGod(Context.getContext().getUserId())) {
				// The form is assumed to hold PostWrapper posts; several actions below also cast
				// each post to RegClubPostWrapper.
				final Form<PostWrapper> form = (Form) selection;

				man.add(new Action("[GUD] updateManifestation på TSPWs") {
					@Override
					public void run() {
						ProgressDialog.run(new LocalTask() {
							@Override
							public void run(ProgressListener pl) {
								List<PostWrapper> pws = form.getFormPosts().getWrappedList();
								// Progress advances one unit per post, not per team, so the total
								// given to begin equals the number of posts.
								pl.begin("Uppdaterar manifestations på alla lag", "", pws.size());
								for (PostWrapper pw : pws) {
									RegClubPostWrapper rcpw = (RegClubPostWrapper) pw;
									for (TeamSubPostWrapper tspw : rcpw.getTeams().without("removed")) {
										tspw.updateManifestation();
									}
									pl.work(1);
								}
								pl.end(null);
							}
						});

					}
				});
				man.add(new Action("[GUD] Räkna om suffix på alla lag") {
					@Override
					public void run() {
						ProgressDialog.run(new LocalTask() {
							
							@Override
							public void run(ProgressListener pl) {
								List<PostWrapper> pws = form.getFormPosts().getWrappedList();
								pl.begin("Räknar om suffix på alla lag", "", pws.size());
								for (PostWrapper pw : pws) {
									RegClubPostWrapper rcpw = (RegClubPostWrapper) pw;
									for (TeamSubPostWrapper tspw : rcpw.getTeams().without("removed")) {
										if (RegClubTeamsWrapper.calcAndSetSuffix(tspw)) {
											tspw.setStatus(Revision.Status.APPROVED);
										}
									}
									pl.work(1);
								}
								pl.end(null);
							}
						});
					}
				});
				man.add(new Action("[GUD] Rensa anmälningar...") {
					@Override
					public void run() {
						ProgressDialog.run(new LocalTask() {
							@Override
							public void run(ProgressListener pl) {
								try {
									// The task waits five seconds before it starts removing posts.
									Thread.sleep(5000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								List<PostWrapper> pws = form.getFormPosts().getWrappedList();
								pl.begin("Tar bort alla anmälningar", "", pws.size());
								for (PostWrapper pw : pws) {
									PostWrapper.clearAndRemovePost(pw);
									pl.work(1);
								}
								pl.end(null);
								// After all posts are removed, the general, post, regman and
								// persistant caches for the current cup are cleared locally and
								// broadcast for clearing.
								CacheManager.me().clear(
										new CacheKey(Context.getContext().getCupId(), Taints.general));
								CacheManager.me().broadcastClear(
										new CacheKey(Context.getContext().getCupId(), Taints.general));
								CacheManager.me().clear(
										new CacheKey(Context.getContext().getCupId(), Taints.post));
								CacheManager.me().broadcastClear(
										new CacheKey(Context.getContext().getCupId(), Taints.post));
								CacheManager.me().clear(
										new CacheKey(Context.getContext().getCupId(), Taints.regman));
								CacheManager.me().broadcastClear(
										new CacheKey(Context.getContext().getCupId(), Taints.regman));
								CacheManager.me().clear(
										new CacheKey(Context.getContext().getCupId(), Taints.persistant));
								CacheManager.me().broadcastClear(
										new CacheKey(Context.getContext().getCupId(), Taints.persistant));
							}
						});
					}
				});
				man.add(new Action(T.T("Kontrollera overage...")) {
					@Override
					public void run() {
						ProgressDialog.run(new LocalTask() {
							@Override
							public void run(ProgressListener pl) {
								// Prints each post that has a player who counts as overage with no
								// overage request; it changes no data and reports no progress to
								// the listener.
								List<PostWrapper> pws = form.getFormPosts().getWrappedList();
								for (PostWrapper pw : pws) {
									RegClubPostWrapper rcpw = (RegClubPostWrapper) pw;
									for (TeamSubPostWrapper tspw : rcpw.getTeams().without("removed")) {
										for (TeamPlayerSubPostWrapper tpspw : 
											tspw.getPlayers().without("removed")) {
											TeamPlayerSubPostWrapper.OverageWrapper 
												ow = tpspw.getOverageWrapper();
											boolean isOverage = ow.isOverage();
											TeamPlayerSubPostWrapper.OverageRequestStatus status = ow.getStatus();
											if (isOverage && status == TeamPlayerSubPostWrapper.OverageRequestStatus.None) {
												System.out.println("BAD overage " + rcpw.getNameString());
											}
										}
									}
								}
							}
						});
					}
				});
				man.add(new Action(T.T("Sätt mayPayByBank till false på alla")) {
					@Override
					public void run() {
						ProgressDialog.run(new LocalTask() {
							@Override
							public void run(ProgressListener pl) {
								List<PostWrapper> pws = form.getFormPosts().getWrappedList();

								pl.begin("working", "working", pws.size());
								for (PostWrapper pw : pws) {
									RegClubPostWrapper rcpw = (RegClubPostWrapper) pw;
									// The status is read before mayPayByBank is changed and
									// written back afterwards, so each post ends with its earlier
									// status, except that EDITING becomes PENDING.
									Revision.Status status = rcpw.getStatus();
									rcpw.setMayPayByBank(false);
									if (status == Revision.Status.EDITING) {
										status = Revision.Status.PENDING;
									}
									rcpw.setStatus(status);
									pl.work(1);
								}
								pl.end(null);
							}
						});
					}
				});

				man.add(new Action(T.T("[GUD] Ta bort formuläret...")) {
					@Override
					public void run() {
						// Removal is offered only on an empty form: a form that still has posts
						// shows a message instead, and removal needs answer 0, which is the "Ja,
						// ta bort!" button.
						if (form.getFormPosts().isEmpty()) {
							if (QuestionDialog.openQuestion("Verkligen ta bort?",
									"Är du helt säker på att ta bort formuläret?", "Ja, ta bort!", "Nej") == 0) {
								form.remove();
								sh.refresh();
							}
						} else {
							MessageDialog
									.openMessage(
											"Inte tomt",
											"Om du verkligen vill ta bort formuläret måste du rensa det först.");
						}
					}
				});

				man.add(new Action(T.T("Indexera om anmälningar...")) {
					@Override
					public void run() {
						ProgressDialog.run(new LocalTask() {
							@Override
							public void run(ProgressListener pl) {
								// The index key is built from the form's edition and subcup, which
								// requires the form to be a CupForm; the whole index for that key
								// is cleared before posts are indexed again.
								EditionSubcupIndexKey key = new EditionSubcupIndexKey(((CupForm) form).getEdition(),
										((CupForm) form).getSubCup());
								try {
									SearchManager.me().clear(key);
								} catch (SearchException e1) {
									Logga.Crash(e1);
								}
								List<PostWrapper> pws = form.getFormPosts().getWrappedList();
								pl.begin("Tar bort alla anmälningar", "", pws.size());
								for (PostWrapper pw : pws) {
									// Only RegClubPostWrapper posts with a registered club are
									// indexed, yet every post advances the progress by one, so the
									// bar still reaches its total.
									if (pw instanceof RegClubPostWrapper) {
										RegClubPostWrapper rcpw = (RegClubPostWrapper) pw;
										if (rcpw.getRegClub() != null) {
											try {
												SearchManager.me().index(new EntityDocumentFactory(), key,
														rcpw.getRegClub());
											} catch (SearchException e) {
												Logga.Crash(e);
											}
										}
									}
									pl.work(1);
								}
								pl.end(null);

								// Only the general and post caches of the current cup are cleared
								// here, locally and by broadcast.
								CacheManager.me().clear(
										new CacheKey(Context.getContext().getCupId(), Taints.general));
								CacheManager.me().broadcastClear(
										new CacheKey(Context.getContext().getCupId(), Taints.general));
								CacheManager.me().clear(
										new CacheKey(Context.getContext().getCupId(), Taints.post));
								CacheManager.me().broadcastClear(
										new CacheKey(Context.getContext().getCupId(), Taints.post));
							}
						});
					}
				});

			}
			
			if (selection instanceof Conference && Context.getContext().isDeveloperContext()) {
				final Conference c = (Conference) selection;
				man.add(new Action(T.T("Uppdatera efterföljande pseudolag [GUD]")) {
					@Override
					public void run() {
						updatePseudoTeams.runQuery(c);
					}
				});
			}

			// Uses the wrapper kept from before the unwrap, because TeamSlot is checked on the
			// wrapper, not on its entity.
			if (selectionWrapper != null && selectionWrapper instanceof TeamSlot) {
				final TeamSlot ts = (TeamSlot) selectionWrapper;
				man.add(new CreateTeamCloneAction(ts, sh));
			}

			if (selection instanceof BaseTeam) {
				final BaseTeam bt = (BaseTeam) selection;
				man.add(new ChangeTeamRankAction(sh, bt)); 

				man.add(new Separator());

				// Each new TeamTimeWrapper is built only to test for times or a comment; the time
				// and comment actions appear only when there is something to handle.
				if (!new TeamTimeWrapper(bt).getTimes().isEmpty()) {
					man.add(new HandleTeamTimesAction(sh, bt));
				}

				if (bt.getDivision() != null && bt.getDivision() instanceof Conference) {
					man.add(new HandleTeamMatchesAction(sh, bt, (Conference) bt.getDivision()));
				}

				if (new TeamTimeWrapper(bt).hasComment()) {
					man.add(new Separator());
					man.add(new HandleTeamCommentAction(sh, bt));
				}

				if (bt instanceof Team) {
					Team t = (Team) bt;

					// Offers every stage reachable from the edition's initial stage plus the
					// initial stage itself, minus the team's current stage; with initial stage A
					// leading to B and C and the team in B, the submenu lists A and C.
					Set<Stage> stages = new Transitions(t.getEdition().getInitialStage()).getAllTargets();
					stages.add(t.getEdition().getInitialStage());
					// When nothing remains after removing the current stage, the move submenu and
					// its separator are skipped.
					stages.remove(t.getStage());

					if (!stages.isEmpty()) {
						man.add(new Separator());
						MenuManager menu = new MenuManager(T.T("Flytta till"));

						for (Stage s : stages) {
							menu.add(new ChangeStageAction(sh, t, s));
						}

						man.add(menu);
					}

					man.add(new Separator());

					SendMessageAction sma = new SendMessageAction(sh);
					sma.tag(t.getDivision(), sh.getCup());
					sma.setSituation(MessageTemplate.MessageSituation.Team);
					// The message action is tagged with the team's division and the cup and is
					// addressed to the wrapped post of the team's registered club.
					sma.setReceiver(t.getRegClub().getPostWrapped());
					man.add(sma.getSelectionAction());
				}

				if (bt instanceof LinkTeam) {
					final LinkTeam t = (LinkTeam) bt;

					Set<Stage> stages = new Transitions(t.getEdition().getInitialStage()).getAllTargets();
					stages.add(t.getEdition().getInitialStage());
					stages.remove(t.getStage());

					if (!stages.isEmpty()) {
						man.add(new Separator());
						MenuManager menu = new MenuManager(T.T("Flytta till"));

						for (Stage s : stages) {
							menu.add(new ChangeStageAction(sh, t, s));
						}

						man.add(menu);
					}

					List<LocalCategory> categories = TournamentImpl.get(t.getEdition(), t.getSubCup())
							.getLotCategories();
					// The team's own category is removed from the list of lot categories, so the
					// class submenu offers only categories the team is not already in.
					categories.remove(t.getLocalCategory().getCategory());

					if (!categories.isEmpty()) {
						man.add(new Separator());
						MenuManager menu = new MenuManager(T.T("Flytta till klass"));
						for (Category c : categories) {
							menu.add(new ChangeCategoryAction(sh, t, c));
						}
						man.add(menu);
					}

					man.add(new Action(T.T("Ta bort kopia")) {
						@Override
						public void run() {
							// Answer 0 is the "Ja, ta bort" button; only then is the link team
							// removed and the handler refreshed.
							int result = QuestionDialog.openQuestion(T.T("Ta bort kopia"),
									T.T("Vill du ta bort lagkopian?"), T.T("Ja, ta bort"), T.T("Nej, avbryt"));
							if (result == 0) {
								t.remove();
								sh.refresh();
							}
						}
					});
				}

				if (bt instanceof MatchTeam) {
					final MatchTeam t = (MatchTeam) bt;

					Set<Stage> stages = new Transitions(t.getEdition().getInitialStage()).getAllTargets();
					stages.add(t.getEdition().getInitialStage());
					stages.remove(t.getStage());

					if (!stages.isEmpty()) {
						man.add(new Separator());
						MenuManager menu = new MenuManager(T.T("Flytta till stadie"));

						for (Stage s : stages) {
							menu.add(new ChangeStageAction(sh, t, s));
						}

						man.add(menu);
					}

					List<LocalCategory> categories = TournamentImpl.get(t.getEdition(), t.getSubCup())
							.getLotCategories();
					categories.remove(t.getLocalCategory().getCategory());

					if (!categories.isEmpty()) {
						man.add(new Separator());
						MenuManager menu = new MenuManager(T.T("Flytta till klass"));
						for (Category c : categories) {
							menu.add(new ChangeCategoryAction(sh, t, c));
						}
						man.add(menu);
					}

				}

				if (bt instanceof PseudoTeam) {
					final PseudoTeam t = (PseudoTeam) bt;

					// Unlike the other team kinds, the candidate stages start from the pseudo
					// division's stage, and that stage is not added to the set before the current
					// stage is removed.
					Set<Stage> stages = new Transitions(t.getPseudoDivision().getStage()).getAllTargets();
					stages.remove(t.getStage());

					if (!stages.isEmpty()) {
						man.add(new Separator());
						MenuManager menu = new MenuManager(T.T("Flytta till stadie"));
						
						for (Stage s : stages) {
							menu.add(new ChangeStageAction(sh, t, s));
						}

						man.add(menu);
					}

					List<LocalCategory> categories = TournamentImpl.get(t.getEdition(), t.getSubCup())
							.getLotCategories();
					categories.remove(t.getLocalCategory().getCategory());

					if (!categories.isEmpty()) {
						man.add(new Separator());
						MenuManager menu = new MenuManager(T.T("Flytta till klass"));
						for (Category c : categories) {
							menu.add(new ChangeCategoryAction(sh, t, c));
						}
						man.add(menu);
					}

					// Both placeholders of the label are filled with the pseudo place; the action
					// replaces teams of that rank in the local category placed at the pseudo
					// division's stage.
					man.add(new Action(T.T("Byt alla X:an i... mot bästa Y:an osv.", t.getPseudoPlace(), t.getPseudoPlace())) {
						@Override
						public void run() {
							int rank = t.getPseudoPlace();
							LotUtil.changeToPseudoStageTeams(
									t.getLocalCategory().withStage(t.getPseudoDivision().getStage()),
									rank);
							sh.refresh();
						}
					});

					man.add(new Separator());

					// Removing a pseudo team is offered only while it has clones.
					if (t.hasClones()) {
						man.add(new Action(T.T("Ta bort lag")) {
							@Override
							public void run() {
								t.remove();
								sh.refresh();
							}
						});
					}

					man.add(new Action(T.T("Lägg till kopia")) {
						@Override
						public void run() {
							// The new copy takes the pseudo division id, the pseudo place and the
							// local category, edition and subcup of this team, and is then placed
							// in the local category's stage.
							PseudoTeam pteam = EntityFactory.construct(PseudoTeamImpl.class, t.getPseudoDivisionId(),
									t.getPseudoPlace(), t.getLocalCategory(), t.getLocalCategory().getEdition(),
									t.getLocalCategory().getSubCup());
							pteam.setStage(t.getLocalCategory().getStage());
							sh.refresh();
						}
					});
				}

				if (bt instanceof PseudoStageTeam) {
					final PseudoStageTeam t = (PseudoStageTeam) bt;

					// Candidate stages start from the conference stage and exclude the team's
					// current stage.
					Set<Stage> stages = new Transitions(t.getConferenceStage()).getAllTargets();
					stages.remove(t.getStage());

					if (!stages.isEmpty()) {
						man.add(new Separator());
						MenuManager menu = new MenuManager(T.T("Flytta till"));

						for (Stage s : stages) {
							menu.add(new ChangeStageAction(sh, t, s));
						}

						man.add(menu);
					}

					man.add(new Action(T.T("Byt alla bästa X:an osv. mot Y:an i...", t.getConferenceRank(), t.getConferenceRank())) {
						@Override
						public void run() {
							int rank = t.getConferenceRank();
							// Uses the conference rank for the label and the action, working on
							// the local category placed at the conference stage.
							LotUtil.changeToPseudoTeams(
									t.getLocalCategory().withStage(t.getConferenceStage()),
									rank);
							sh.refresh();
						}
					});

					man.add(new Separator());

				}

			}

			if (selection instanceof Message) {

				final Message m = (Message) selection;

				// Reply and spam marking are offered only for received messages; the spam action
				// gets the flag opposite to the mail's current spam state, so it toggles.
				if (m.getMessageState() == Message.MessageState.RECEIVED) {
					man.add(new ReplyAction(sh, m));

					if (m instanceof Mail) {
						man.add(new MarkAsSpamAction(sh, (Mail) m, viewer, !((Mail) m).isSpam()));
					}
				}

				// Resend is offered for mails in every state except RECEIVED and QUEUED. The message is
				// cast to Mail.
				if (m instanceof Mail && m.getMessageState() != Message.MessageState.RECEIVED && m.getMessageState() != Message.MessageState.QUEUED) {
					man.add(new ResendAction(sh, (Mail) m, viewer));
				}

				// Removing a message and setting a mail's sender are limited to god users; the
				// sender task runs only when the dialog returns 0.
				if (HierarchyGuard.isGod(Context.getContext().getUserId())) {
					man.add(new RemoveMessageAction(sh, m));
					if (m instanceof Mail) {
						man.add(new Action("[GUD] Sätt avsändare") {
							@Override
							public void run() {
								ChangeMailInfoDialog dialog = new ChangeMailInfoDialog((Mail) m);
								if (dialog.open() == 0) {
									dialog.getTask().run(new ProgressAdapter());
								}
							}
						});
					}
				}

				// Marking as unread applies only to received messages the receiver has already
				// read.
				if (m.getMessageState() == Message.MessageState.RECEIVED && m.isReadByReceiver()) {
					man.add(new MarkAsUnreadAction(sh, m, viewer));
				}

				if (m instanceof Mail) {
					final Mail mail = (Mail) m;
					// The blacklist entry appears only when the receiver address is blacklisted
					// for the current cup, and the address is removed only when the first button,
					// index 0, is chosen.
					if (Blacklisted.isBlacklisted(Context.getContext().getCup(), mail.getReceiverEmail())) {
						man.add(new Action(T.T("Remove from blacklist")) {
							@Override 
							public void run() {
								int answer = QuestionDialog.openQuestion(
										T.T("Remove X from blacklist?", mail.getReceiverEmail()),
										T.T("You are only allowed to remove users from your blacklist after having their consent"),
										T.T("OK, remove from blacklist"),
										T.T("Cancel"));
								
								if (answer == 0) {
									Blacklisted.unblacklist(Context.getContext().getCup(), mail.getReceiverEmail());
								}
							}
						});
					}
				}
			}

			// Post entries are built by generatePostMenu, which may add a remove or undo entry for
			// the post.
			if (selection instanceof Post) {
				generatePostMenu((Post) selection, sh, man);
			}

			if (selection instanceof Goal) {
				man.add(new RemoveGoalAction(sh, (Goal) selection));
			}

			// Sponsor creation and editing.
			if (selection instanceof Stage || selection instanceof Match || selection instanceof Edition) {
				// With no sponsors a single create entry is added directly; otherwise a Sponsorer
				// submenu holds the create entry, a separator and one edit entry per sponsor.
				SponsoredEntityWrapper esw = new SponsoredEntityWrapper((Entity) selection);
				List<Sponsor> sponsors = esw.getSponsors();
				if (sponsors.size() == 0) {
					man.add(new CreateSponsorAction(sh, (Entity) selection).getSelectionAction());
				} else {
					MenuManager menu = new MenuManager(T.T("Sponsorer"));
					man.add(menu);
					menu.add(new CreateSponsorAction(sh, (Entity) selection));
					menu.add(new Separator());
					for (Sponsor s : sponsors) {
						menu.add(new EditSponsorAction(sh, s, (Entity) selection));
					}
				}
			}

			if (selection instanceof Edition && Context.getContext().isDeveloperContext()) {
				final Edition e = (Edition) selection;
				man.add(new Action(T.T("[DEV] Uppdatera matchnummer")) {
					@Override
					public void run() {
						// Runs the match-number query for the selected edition.
						updateMatchNumbers.executeQuery(e);
					}
				});
				// The initial-stage entry is offered only while the edition has none, and the
				// action checks again before setting it to the first stage found for the cup.
				if (e.getInitialStage() == null) {
					man.add(new Action(T.T("[DEV] Sätt initial stage")) {
						@Override
						public void run() {
							if (e.getInitialStage() == null) {
								List<Stage> stages = StageImpl.byCup.getEntities(Stage.class, e.getCup());
								e.setInitialStage(Util.first(stages));
							}
						}
					});
				}
			}

			if (selection instanceof SubCup) {
				final SubCup subcup = (SubCup) selection;
				IMenuManager manager = new MenuManager(T.T("Byt Sport"));
				// One entry per sport known to the database; choosing one sets the subcup's sport
				// and refreshes the viewer, which relies on createContextMenu having set it.
				for (final Sport sport : SportImpl.SQLAll.getEntities(Sport.class)) {
					manager.add(new Action(sport.getName().get("name")) {
						@Override
						public void run() {
							subcup.setSport(sport);
							viewer.refresh();
						}
					});
				}
				// The cast holds because the submenu was created as a MenuManager just above.
				man.add((MenuManager) manager);
				if (HierarchyGuard.isGod() && Context.getContext().isDeveloperContext()) {
					man.add(new Action(T.T("Ta bort SubCup helt")) {
						@Override
						public void run() {
							subcup.remove();
							viewer.refresh();
						}
					});
					// Detaching uses the handler's current edition, not an edition derived from
					// the subcup.
					man.add(new Action(T.T("Ta bort SubCup från utgåvan")) {
						@Override
						public void run() {
							final Edition e = sh.getEdition();
							e.unrelateSubCup(subcup);
							viewer.refresh();
						}
					});
				}
			}

			if (selection instanceof Playoff && HierarchyGuard.isGod()) {
				final Playoff p = (Playoff) selection;
				man.add(new Action(T.T("Uppdatera [GUD]")) {
					@Override
					public void run() {
						refreshPlayoff.runQuery(p);
					}
				});
			}

			if (selection instanceof Match) {
				final Match m = (Match) selection;

				man.add(new Action(T.T("Byt hemma-borta lag")) {
					@Override
					public void run() {
						// In a conference the home and away positions are swapped through a
						// ConferenceMatch; in a playoff the match's children in the tree are
						// turned; other division kinds change nothing but still refresh.
						Division division = m.getRound().getDivision();
						if (division instanceof Conference) {
							ConferenceMatch match = new ConferenceMatch(m);
							int home = match.getHomeTeamPosition();
							int away = match.getAwayTeamPosition();
							match.setAwayTeam(home);
							match.setHomeTeam(away);
						} else if (division instanceof Playoff) {
							TreeManager.turnChildren(m);
						}

						sh.refresh();
						viewer.refresh();
					}
				});

				man.add(new Action(T.T("Sätt lag i matchen...")) {
					@Override
					public void run() {
						Division division = m.getRound().getDivision();
						if (division instanceof Conference) {
							// Only conference matches can get teams assigned; the task runs only
							// when the dialog returns 0, and playoff matches show a message
							// instead.
							SetConferenceMatchTeamsDialog scmtd = new SetConferenceMatchTeamsDialog(sh, m);
							if (scmtd.open() == 0) {
								scmtd.getTask().run(new ProgressAdapter());
								sh.refresh();
								viewer.refresh();
							}
						} else if (division instanceof Playoff) {
							MessageDialog.openMessage(T.T("Går inte på slutspel"),
									T.T("Det går inte att göra detta på slutspelsmatcher"));
						}
					}
				});

				MatchTimeWrapper mtw = new MatchTimeWrapper(m);
				// Deleting is offered only for conference matches that are not scheduled, and
				// needs answer 0, the "Ja" button.
				if (!mtw.isScheduled() && m.getRound().getDivision() instanceof Conference) {
					man.add(new Action(T.T("Ta bort matchen")) {
						public void run() {
							int result = QuestionDialog.openQuestion(T.T("Ta bort matchen?"),
									T.T("Vill du verkligen ta bort matchen helt och hållet.\nDet går inte att ångra!"),
									T.T("Ja"), T.T("Nej"));
							if (result == 0) {
								m.remove();
								viewer.refresh();
								sh.refresh();
							}
						}
					});
				}

				if (Context.getContext().isDeveloperContext()) {
					man.add(new Action(T.T("Ta bort matchActors [GUD]")) {
						@Override
						public void run() {
							int result = QuestionDialog.openQuestion(T.T("Ta bort matchen?"),
									T.T("Vill du verkligen ta bort matchens matchactors?"),
									T.T("Ja"), T.T("Nej"));
							if (result == 0) {
								removeMatchActors.runQuery(m);
							}
						}
					});

				}
				
				if (SolidTango.isActiveFor(Context.getContext().getCup())) {
					// Live streams are counted when the menu is built: a video counts if its
					// livestream setting is true, and the remove entry is enabled only when at
					// least one exists.
					final List<Video> streams = new ArrayList<Video>();
					List<Video> videos = VideoImpl.getVideosByMatchId(m.getId());
					for (Video v : videos) {
						if (v.getSetting(Video.Settings.IS_LIVESTREAM).isTrue()) {
							streams.add(v);
						}
					}
					Action removeStream = new Action(T.T("Ta bort livestreams")) {
						@Override
						public void run() {
							Cup cup = Context.getContext().getCup();
							try {
								SolidTango.removeLivestream(cup, m);
								MessageDialog.openMessage(
										T.T("Ta bort livestreams"),
										T.T("Tog bort livestreams"));
							} catch (Exception e) {
								MessageDialog.openMessage(
										T.T("Ta bort livestreams"),
										T.T("Lyckades inte ta bort streamen från SolidTango"));
							}
						}
					};
					removeStream.setEnabled(streams.size() > 0);
					man.add(removeStream);
					
					man.add(new Action(T.T("Lägg till livestream i SolidTango")) {
						@Override
						public void run() {
							 // Existence is checked again at click time, so a stream already on
							 // the match gives a message instead of a second stream.
							 if(!SolidTango.matchHasLivestream(m)) {
								 Cup cup = Context.getContext().getCup();
									try {
										SolidTango.SolidTangoLivestreamResponse stream = SolidTango.createLivestream(cup, m);
										MessageDialog.openMessage(
												T.T("Lägga till livestream"),
												T.T("Livestream tillagd! Video ID: X", stream.id));
									} catch (Exception e) {
										MessageDialog.openMessage(
												T.T("Lägga till livestream"),
												T.T("Det gick inte att lägga till livestreamen. " +
														"Skicka gärna loggen till Alex!"));
										Logga.Crash(e);
										e.printStackTrace();
									}
							 } else {
								 MessageDialog.openMessage(
											T.T("Lägga till livestream"),
											T.T("Livestreamen finns redan på denna matchen"));
							 }
						}
					});
				}
			}

			if (selection instanceof Stage) {
				man.add(new ChangeStageNameAction(sh, (Stage) selection));
			}

			// Adding a sport opens the edition wizard for this edition in a dialog with no parent
			// shell and refreshes the handler when it closes.
			if (selection instanceof Edition && Context.getContext() instanceof DeveloperClientContext) {
				final Edition edition = (Edition) selection;
				man.add(new Action(T.T("Lägg till sport...")) {
					@Override
					public void run() {
						CreateEditionWizard cew = new CreateEditionWizard(edition);
						WizardDialog dialog = new WizardDialog(null);
						dialog.setWizard(cew);
						dialog.open();
						sh.refresh();
					}
				});
			}
			
			if (selection instanceof Edition && Context.getContext() instanceof DeveloperClientContext) {
				final Edition edition = (Edition) selection;
				man.add(new Action(T.T("!!!! Ta bort edition...")) {
					@Override
					public void run() {
						// The buttons are ordered "Nej", "Ja", so 1 means yes; the edition is
						// removed only after the user says yes in two dialogs in a row.
						if (QuestionDialog.openQuestion(
									T.T("Verkligen?"), 
									T.T("Vill du verkligen ta bort X Y",
											edition.getCup().getNameString(),
											edition.getNameString()),
									T.T("Nej"), T.T("Ja")) == 1) {
							if (QuestionDialog.openQuestion(
										T.T("Verkligen?"), 
										T.T("Vill du verkligen ta bort X Y",
												edition.getCup().getNameString(),
												edition.getNameString()),
												T.T("Nej"), T.T("Ja")) == 1) {
								edition.remove();
								sh.refresh();
							}
						}
					}
				});
			}
			
			if (selection instanceof Cup && Context.getContext() instanceof DeveloperClientContext) {
				final Cup cup = (Cup) selection;
				man.add(new Action(T.T("!!!! Ta bort cup...")) {
					@Override
					public void run() {
						if (QuestionDialog.openQuestion(
									T.T("Verkligen?"), 
									T.T("Vill du verkligen ta bort X",
											cup.getNameString()),
									T.T("Nej"), T.T("Ja")) == 1) {
							if (QuestionDialog.openQuestion(
										T.T("Verkligen?"), 
										T.T("Vill du verkligen ta bort X",
												cup.getNameString()),
												T.T("Nej"), T.T("Ja")) == 1) {
								cup.remove();
								// After a cup is removed the general and persistant caches are
								// cleared without a cup id, locally and by broadcast.
								CacheManager.me().clear(new CacheKey(Taints.general));
								CacheManager.me().broadcastClear(new CacheKey(Taints.general));
								CacheManager.me().clear(new CacheKey(Taints.persistant));
								CacheManager.me().broadcastClear(new CacheKey(Taints.persistant));
								sh.refresh();
							}
						}
					}
				});
			}

			// The referee print-export
			if (selection instanceof Referee) {
				final Referee referee = (Referee) selection;
				man.add(new Action(T.T("Skriv ut...")) {
					@Override
					public void run() {
						// The print report uses the receipt and match templates and is filled with
						// the referee's print data before the print wizard opens.
						PrintReport pr = new PrintReport("templates/referee_receipt.xslt", "templates/referee_matches.xslt");
						pr.addPrintData(new RefereePrintWrapper(referee).getPrintData());

						PrintWizard wizard = new PrintWizard(pr);
						WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell());
						dialog.setWizard(wizard);
						dialog.open();
					}
				});
				man.add(new Action(T.T("Öppna domarschema på nätet...")) {
					@Override
					public void run() {
						// The referee's schedule URL is opened in the desktop browser; an
						// IOException is only logged.
						String url = referee.getRefereeScheduleURL();
						try {
							Desktop.getDesktop().browse(URI.create(url));
						} catch (IOException e1) {
							Logga.Crash(e1);
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Creates a context menu for the given viewer and remembers the viewer for the generated actions.
	 * 
	 * @param viewer
	 *            the viewer which will have a context menu
	 * @return the context menu for the viewer's control
	 */
	public Menu createContextMenu(Viewer viewer) {
		// Storing the viewer here is what lets getSelected and the actions reach it, so this
		// overload must be used rather than the one taking a control.
		this.viewer = viewer; // this is how the menu gets the viewer
		return createContextMenu(viewer.getControl());
	}

	/**
	 * Adds the entries for a single post. A post that is not manifested and whose last action is
	 * REMOVE gets only the undo entry; every other post gets entries for its wrapper type and
	 * always ends with a remove entry.
	 */
	private static void generatePostMenu(final Post post, final SelectionHandler sh, IMenuManager man) {
		PostWrapper pw = post.wrap();

		if (!pw.isManifested() && pw.actionMatches(Revision.Action.REMOVE)) {
			man.add(new UndoRemovePostAction(sh, post));
		} else {
			// Mark-as-read is offered when the post is pending or has been revised.
			if (pw.statusMatches(Revision.Status.PENDING) || pw.isRevised()) {
				man.add(new MarkAsReadAction(sh, post));
			}

			if (pw instanceof LocalRefereePostWrapper) {
				final LocalRefereePostWrapper spw = (LocalRefereePostWrapper) pw;

				man.add(new Separator());

				SendMessageAction sma = new SendMessageAction(sh);
				// Without a linked referee the message is tagged with the cup and post only; with
				// one, the referee is added as a tag.
				if (spw.getReferee() == null) {
					sma.tag(sh.getEdition().getCup(), spw.getPost());
				}
				else {
					sma.tag(spw.getReferee(), sh.getEdition().getCup(), spw.getPost());
				}
				sma.setSituation(MessageTemplate.MessageSituation.Referee);
				sma.setReceiver((LocalRefereePostWrapper) pw);
				man.add(sma);

				man.add(new RefuseLocalRefereeAction(sh, post));
			}

			if (pw instanceof LeaguePostWrapper) {
				final LeaguePostWrapper spw = (LeaguePostWrapper) pw;

				man.add(new Separator());

				if (Context.getContext() instanceof DeveloperClientContext) {
					man.add(new Action(T.T("Uppdatera kostnader")) {
						@Override
						public void run() {
							// Recomputes money for every team of the post, including teams marked
							// removed, since no filter is applied here.
							for (TeamSubPostWrapper tspw : spw.getTeams()) {
								TeamMoneyWrapper tmw = new TeamMoneyWrapper(tspw);
								tmw.update();
							}
						}
					});
				}
			}

			if (pw instanceof StandardPostWrapper) {
				final StandardPostWrapper spw = (StandardPostWrapper) pw;

				man.add(new Separator());
				
				if (Context.getContext() instanceof DeveloperClientContext) {
					man.add(new Action(T.T("Uppdatera kostnader")) {
						@Override
						public void run() {
							for (TeamSubPostWrapper tspw : spw.getTeams()) {
								TeamMoneyWrapper tmw = new TeamMoneyWrapper(tspw);
								tmw.update();
							}
						}
					});
				}

				SendMessageAction sma = new SendMessageAction(sh);
				sma.tag(sh.getEdition().getCup(), spw.getPost());
				sma.setSituation(MessageTemplate.MessageSituation.StandardForm);
				sma.setReceiver((StandardPostWrapper) pw);
				man.add(sma);

				man.add(new Action(T.T("Skriv ut...")) {
					@Override
					public void run() {
						PrintReport pr = new PrintReport("templates/clubForm_reciept.xslt", "templates/checkin_reciept_team.xslt");
						// The persons template is chosen by the player subform's show-match-number
						// setting: true adds the match-number variant, otherwise the plain one.
						if (spw.getForm().getTeamSubForm().getPlayerSubForm().getShowMatchnumberFieldInParticipantsList().isTrue())
							pr.addTemplate("templates/clubForm_persons_matchnumber.xslt");
						else
							pr.addTemplate("templates/clubForm_persons.xslt");

						pr.addPrintData(StandardPostPrintWrapper.make(spw).getPrintData());

						PrintWizard wizard = new PrintWizard(pr);
						WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell());
						dialog.setWizard(wizard);
						dialog.open();
					}
				});

				man.add(new Action(T.T("Skicka mail för spelarinmatning")) {
					@Override
					public void run() {
						ProgressDialog pd = new ProgressDialog(new LocalTask() {
							@Override
							public void run(ProgressListener pl) {
								// The player-entry mail goes to this post's contact email for the
								// handler's edition and subcup; the dialog is opened before the
								// task is run.
								EnterPlayersMail.send(sh.getEdition(), sh.getSubCup(), 0, pl,
										spw.getContactEmail());
							}
						});
						pd.open();
						pd.run();
					}
				});
			}

			if (pw instanceof LeaguePostWrapper) {
				final LeaguePostWrapper lpw = (LeaguePostWrapper) pw;

				man.add(new Separator());

				// Messaging, approval, printing and class change all need the post's single team;
				// without one only the separator is added.
				if (lpw.getOnlyTeam() != null) {
					SendMessageAction sma = new SendMessageAction(sh);
					sma.tag(lpw.getRegClub(), sh.getEdition().getCup(), lpw.getPost());
					sma.setSituation(MessageTemplate.MessageSituation.LeagueForm);
					sma.setReceiver((LeaguePostWrapper) pw);
					man.add(sma);

					if (lpw.getOnlyTeam().statusMatches(Revision.Status.PENDING)) {
						man.add(new Separator());
						man.add(new ApproveLeagueTeamAction(sh, lpw.getOnlyTeam()));
					}

					man.add(new Action(T.T("Skriv ut...")) {
						@Override
						public void run() {
							PrintReport pr = new PrintReport("templates/leagueForm_1.xslt");
							pr.addPrintData(new LeaguePostPrintWrapper(lpw, sh.getCup(), sh.getEdition(),
									sh.getSubCup()).getPrintData());

							PrintWizard wizard = new PrintWizard(pr);
							WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell());
							dialog.setWizard(wizard);
							dialog.open();
						}
					});

					MenuManager manager = new MenuManager(T.T("Byt klass till"));
					for (final Category category : TournamentImpl.get(sh.getEdition(), sh.getSubCup())
							.getRegistrationCategories()) {
						// The class submenu skips the team's current category, and choosing a
						// category sets the post to one team of that category with the team's
						// existing name.
						if (!lpw.getOnlyTeam().getCategory().equals(category)) {
							manager.add(new Action(category.getName().get("name")) {
								@Override
								public void run() {
									lpw.setTeamCount(category, lpw.getOnlyTeam().getTeamName(), 1);
								}
							});
						}
					}
					man.add(manager);

					man.add(new Separator());

				}
			}

			// Added for every post that did not take the undo branch above.
			man.add(new RemovePostAction(sh, post));
		}
	}

	/**
	 * Each query is registered with this class and its own index from 0 to 4, and its SQL takes a
	 * number through %d; this one calls the update function for the match it is run with.
	 */
	@Taint
	private static final Query updateMatch = new Query(ViewerMenuManager.class, 0,
			"SELECT cash.update_match(%d)");

	@Taint
	private static final Query refreshPlayoff = new Query(ViewerMenuManager.class, 1,
			"SELECT cash.refresh_playoff(%d)");

	@Taint
	private static final Query removeMatchActors = new Query(ViewerMenuManager.class, 2,
			"DELETE FROM cash.matchActors WHERE matchId = %d");

	/**
	 * Writes each matchNumber back with its own value for all matches whose round belongs to a
	 * division of the given edition, so no value changes but every such row is updated.
	 */
	@Taint
	private static final Query updateMatchNumbers = new Query(ViewerMenuManager.class, 3,
			"UPDATE cm.matchNumbers SET matchNumber = matchNumber "
			+ "FROM cm.matches, cm.rounds, " +
			"\tcm.divisions WHERE matchNumbers.matchId = matches.id AND matches.roundId = rounds.id AND" +
			"\trounds.divisionId = divisions.id AND divisions.editionId = %d ");

	@Taint
	private static final Query updatePseudoTeams = new Query(ViewerMenuManager.class, 4,
			"SELECT cash.on_hidden_updatePseudoTeams(%d)");
}
