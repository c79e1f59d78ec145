/*
 * Records consent events through a fluent builder. build() fixes the type, action and terms.
 * post(), user(), admin() and consentAt() then fill in the context. log() finally sends everything
 * as one call to the log_consent database function. post() derives the root post, last revision
 * and edition from the given post, and fields from successive post() calls accumulate in one list.
 * Anything left unset reaches the query as null.
 */
package common.consent;

import com.google.gson.Gson;

import common.cache.Taint;
import common.cache.Taints;
import common.context.Context;
import common.log.Logga;

import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.common.iface.User;
import modules.cup.iface.Cup;
import modules.cup.iface.CupAdmin;
import modules.cup.iface.Edition;
import modules.regman.iface.CupForm;
import modules.regman.iface.Post;
import modules.regman.iface.Revision;
import modules.regman.impl.forms.club.RegClubFormImpl;

public class Consents {
	@Taint(Taints.consent)
	private static final Query log = new Query(Consents.class, 0, "SELECT log_consent(0, %s, %s, %s, %s, %s, %s, %s, '%s', '%s', '%s', %d, '%s')");

	public static class ConsentBuilder {
		private Consent.ConsentType type;
		private Consent.ConsentAction action;
		private String terms;

		private Post post;
		private Post rootPost;
		private Revision revision;
		private List<String> fields = new ArrayList<String>();
		private Edition edition;
		private CupAdmin cupAdmin;
		private User user;
		private long consentAt = 0L;

		private ConsentBuilder(Consent.ConsentType type, Consent.ConsentAction action, String terms) {
			this.type = type;
			this.action = action;
			this.terms = terms;
		}

		public ConsentBuilder post(Post post, List<? extends Object> fields) {
			// The edition is taken from the root post's form, which is cast to CupForm. A post
			// whose ancestor form is not a CupForm throws ClassCastException here, before any
			// builder field is set.
			this.rootPost = post.getAncestor();
			this.revision = post.getLastRevision();
			this.edition = ((CupForm) this.rootPost.getForm()).getEdition();
			this.post = post;

			// Fields are appended, not replaced, so a second post() call adds to the names already
			// collected. Each element is stored as its toString().
			for (Object o : fields) {
				this.fields.add(o.toString());
			}

			return this;
		}

		public ConsentBuilder post(Post post, Enum<?>... fields) {
			this.rootPost = post.getAncestor();
			this.revision = post.getLastRevision();
			this.edition = ((CupForm) this.rootPost.getForm()).getEdition();
			this.post = post;

			for (Object o : fields) {
				this.fields.add(o.toString());
			}

			return this;
		}

		public ConsentBuilder consentAt(long time) {
			this.consentAt = time;
			return this;
		}

		public ConsentBuilder admin(CupAdmin admin) {
			this.cupAdmin = admin;
			return this;
		}

		public ConsentBuilder user(User user) {
			this.user = user;

			return this;
		}

		public void log() {
			Cup cup = Context.getContext().getCup();
			// The cup comes from the current Context at log time, not from the post. A consentAt
			// of 0 (the default) is replaced by the current time. The field list is serialized as
			// a JSON array, so no fields gives "[]".
			log.runQuery(cupAdmin == null ? null : cupAdmin.getUser(), user, post, revision, rootPost, edition, cup, type.name(), action.name(), terms, consentAt == 0L ? System.currentTimeMillis() : consentAt, new Gson().toJson(fields));
		}

		public ConsentBuilder user(boolean isAdmin, User user, Cup cup) {
			if (isAdmin) {
				// An admin consent without a logged-in user is reported through Logga.Crash. The
				// builder is returned with neither admin nor user set, so a later log() records
				// both as null.
				if (user == null) {
					Logga.Crash(new RuntimeException("ConsentBuilder, tried to be admin but not logged in as user (probably through Cup Manager)"));
					return this;
				}

				return admin(CupAdmin.getCupAdmin(cup, user.getEmail()));
			} else {
				return user(user);
			}
		}
	}

	public static ConsentBuilder build(Consent.ConsentType type, Consent.ConsentAction action, String terms) {
		return new ConsentBuilder(type, action, terms);
	}

	public static void test() {
		Post post = null;
		build(Consent.ConsentType.AdminRegistration, Consent.ConsentAction.Consent, "Jag gödkänner...").admin(CupAdmin.getCurrent()).user(Context.getContext().getUser()).post(post, RegClubFormImpl.RegClubFields.ContactEmail, RegClubFormImpl.RegClubFields.ContactName, RegClubFormImpl.RegClubFields.ContactPhone).log();
	}
}
