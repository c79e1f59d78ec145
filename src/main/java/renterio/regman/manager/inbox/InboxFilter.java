/*
 * Describes which inbox messages to show and turns that choice into an SQL WHERE fragment. Each
 * with* method copies the current filter through the copy constructor and changes one field, so
 * the caller gets a new filter while the old one stays as it was. generateSQLWhereClause joins
 * four conditions with AND: message type, concern, unread state and free-text search. A criterion
 * that is not set becomes 1=1, so the combined clause stays valid whatever is chosen.
 */
package renterio.regman.manager.inbox;

import common.T;
import common.Util;

import modules.common.iface.messages.Message.Concerns;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class InboxFilter {
	/**
	 * Source choices for the inbox. Each constant carries a label passed through T.T, which
	 * description() returns, and generateSQLWhere_type turns the constant into SQL.
	 */
	public enum InboxFilterType {
		All ( T.T ( "Alla mail" ) ),
		UnknownSender ( T.T ( "Okänd avsändare" ) ),
		FromTeam ( T.T ( "Från lag" ) ),
		FromReferee ( T.T ( "Från domare" ) ),
		Spam ( T.T ( "Skräppost" ) );
		
		private String descr;
		private InboxFilterType ( String descr ) {
			this.descr = descr;
		};
		public String description () {
			return descr;
		}
	};
	
	/**
	 * Topic choices. Each constant lists the Concerns values it covers, so Competition matches
	 * Overage, Lot or Scheduling, and LodgingAndFood matches Lodging or Food.
	 */
	public enum InboxFilterConcern {
		Competition ( T.T ( "Tävling (Dispenser,Lottning,Schemaläggning)" ), Concerns.Overage, Concerns.Lot, Concerns.Scheduling ),
		LodgingAndFood ( T.T ( "Boende & Mat" ), Concerns.Lodging, Concerns.Food ),
		Lodging ( T.T ( "Boende" ), Concerns.Lodging ),
		Food ( T.T ( "Mat" ), Concerns.Food ),
		Lot ( T.T ( "Lottning" ), Concerns.Lot ),
		Scheduling ( T.T ( "Schemaläggning" ), Concerns.Scheduling ),
		Economy ( T.T ( "Ekonomi" ), Concerns.Economy ),
		Referees ( T.T ( "Domare" ), Concerns.Referees ),
		Overage ( T.T ( "Dispensansökan" ), Concerns.Overage ),
		Other ( T.T ( "Annat" ), Concerns.Other );
		
		private String descr;
		private Concerns[] concerns;
		private InboxFilterConcern ( String descr, Concerns ...concerns ) {
			this.descr = descr;
			this.concerns = concerns;
		};
		public String description () {
			return descr;
		}
		
		public Concerns[] concerns () {
			return concerns;
		}
	}
	
	/**
	 * The defaults are all non-spam mail, no concern limit, read and unread alike, and no text
	 * search.
	 */
	private InboxFilterType type = InboxFilterType.All;
	/**
	 * Null means no concern restriction, and generateSQLWhere_concern then returns 1=1.
	 */
	private InboxFilterConcern concern = null;
	private boolean onlyUnread = false;
	private String filter = "";
	
	public InboxFilter () {
	}
	
	/**
	 * Copies every field from the template. A template whose type is null is rejected with
	 * NullPointerException, which keeps type non-null for the switch in generateSQLWhere_type.
	 */
	public InboxFilter ( InboxFilter template ) {
		type = template.type;
		if ( type == null ) {
			throw new NullPointerException();
		}
		onlyUnread = template.onlyUnread;
		filter = template.filter;
		concern = template.concern;
	}
	
	public InboxFilter withType ( InboxFilterType type ) {
		if ( type == null ) {
			throw new NullPointerException();
		}
		InboxFilter ifi = new InboxFilter ( this );
		ifi.type = type;
		return ifi;
	}
	
	/**
	 * A null or blank filter adds no text condition, because generateSQLWhereClause tests it with
	 * isBlank.
	 */
	public InboxFilter withFilter ( String filter ) {
		InboxFilter ifi = new InboxFilter ( this );
		ifi.filter = filter;
		return ifi;
	}
	
	public InboxFilter withConcern ( InboxFilterConcern concern ) {
		InboxFilter ifi = new InboxFilter ( this );
		ifi.concern = concern;
		return ifi;
	}

	public InboxFilter withOnlyUnread ( boolean b ) {
		InboxFilter ifi = new InboxFilter ( this );
		ifi.onlyUnread = b;
		return ifi;
	}
	
	/**
	 * Spam keeps rows with isSpam = 1. Every other type uses IS DISTINCT FROM 1, which, unlike <>,
	 * also keeps rows where isSpam is NULL. FromReferee and FromTeam differ only in the
	 * forms.class value of the post tagged on the message. UnknownSender keeps messages with no
	 * tag pointing at any post. A type without a case falls through to 1=0, which matches nothing.
	 */
	private static String generateSQLWhere_type ( InboxFilterType type ) {
		switch ( type ) {
		case Spam:
			return "isSpam = 1";
		case All:
			return "isSpam IS DISTINCT FROM 1";
		case FromReferee:
			return "isSpam IS DISTINCT FROM 1 AND messages.id IN (SELECT messageId FROM rel_messagestags AS mt, regman.posts, regman.forms WHERE mt.messageId = messages.id AND mt.entityId = posts.id AND posts.formId = forms.id AND forms.class = 106)";
		case FromTeam:
			return "isSpam IS DISTINCT FROM 1 AND messages.id IN (SELECT messageId FROM rel_messagestags AS mt, regman.posts, regman.forms WHERE mt.messageId = messages.id AND mt.entityId = posts.id AND posts.formId = forms.id AND forms.class = 35)";
		case UnknownSender:
			return "isSpam IS DISTINCT FROM 1 AND messages.id NOT IN (SELECT messageId FROM rel_messagestags AS mt, regman.posts WHERE mt.messageId = messages.id AND mt.entityId = posts.id)";
		}
		return "1=0";
	}
	
	private static String generateSQLWhere_concern ( InboxFilterConcern concern ) {
		if ( concern == null )
			return "1=1";

		// matches rows whose concerns text contains any of the concern values, using SQL dollar-quoting
		return "(concerns::text LIKE $$%" + Util.join ( concern.concerns, "%$$ OR concerns::text LIKE $$%" ) + "%$$)";
	}
	
	/**
	 * Each part is built separately, with 1=1 for an unused one, so the final string always has
	 * the same four-way AND shape.
	 */
	public String generateSQLWhereClause () {
		String where_type = generateSQLWhere_type ( type );
		String where_read = "1=1";
		if ( onlyUnread )
			where_read = "isReadByReceiver IS DISTINCT FROM 1";
		String where_filter = "1=1";
		if ( !StringUtils.isBlank ( filter ) ) {
			// The search text is trimmed, and escapeSql doubles its single quotes before it goes
			// inside the quoted LIKE patterns. %% in the format string is a literal %, so
			// searching for ab yields receivername LIKE '%ab%' plus the same test on four other
			// columns, any one of which may match.
			String f = StringEscapeUtils.escapeSql ( filter.trim() );
			where_filter = String.format ( "(receivername LIKE '%%%s%%' OR sendername LIKE '%%%s%%' OR subject LIKE '%%%s%%' OR senderemail LIKE '%%%s%%' OR receiveremail LIKE '%%%s%%')", f, f, f, f, f );
		}
		
		String where_concerns = generateSQLWhere_concern ( concern );

		// The outer parentheses let callers combine this clause with other conditions without
		// operator-precedence surprises.
		return "(" + where_type + " AND " + where_concerns + " AND " + where_read + " AND " + where_filter + ")";
	}
	
	@Override
	public String toString () {
		return "InboxFilter[type:" + type + ", onlyUnread: " + onlyUnread + ", filter: " +  filter +"]";
	}
	
}
