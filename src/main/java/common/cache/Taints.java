/*
 * Defines the cache taint categories as a tree in which each constant names its parent, or null
 * for a root. Each constant works out its chain of ancestors once, in the constructor, ordered
 * from root down to itself. contains tests membership in that chain, so a key for a specific taint
 * can be matched against any broader taint above it. Because a constant's arguments can only refer
 * to constants declared earlier, every parent must be listed before its children.
 */
package common.cache;

import java.util.ArrayList;
import java.util.List;

public enum Taints {
	all(null),

	association(null),
	refereeRegister(null),

	address(null), address_entityId(address),
	directions(address),

	/**
	 * lodging_lodgingEntityId has the chain lodging, lodging_lodgingEntity,
	 * lodging_lodgingEntityId.
	 */
	general(null), user(null), user_id(user), lodging(null), lodging_lodgingEntity(lodging), lodging_lodgingEntityId(lodging_lodgingEntity), lodging_entityId(lodging), schedule(
			null), schedule_entityId(schedule), scheduleBlock(null), ruleTemplate(null), player(null),

	teamleader(null),

	nameClub(null), registrationClub(nameClub), regman(null), discounts(regman),

	invoice(regman), invoice_postId(invoice), invoice_rendered_invoiceId(invoice), invoice_logo(invoice),

	order(regman), order_postId(order),

	money(regman), money_postId(money),

	payment(regman), payment_postId(payment),

	form(regman), form_id(form),

	post(regman), post_ancestorId(post), post_formId(post), post_id(post), post_entity(post), post_entity_postId(post_entity),

	post_teamDependence(regman),

	bookkeeping(null), verification(bookkeeping), bookkeeping_settings(bookkeeping),

	pulse(null), text(null), entity_description(null),

	message_base(null), message_read(message_base), message_tag(message_base), message(message_base),

	match(null), match_id(match), match_finished(null), match_finished_matchId(match_finished), results(null), division(null), division_id(division), playoff(null), playoff_id(
			playoff),

	backup(null), backup_cup(backup),

	webserver(null), persistant(null), web(null), comment(web), comment_id(comment), likeCounter(web), likeCounter_id(likeCounter), webFile(web), webPage(web), webFileTag(
			web), webFileTag_id(webFileTag), video(web), embeddingCache(web),

	log(null),

	location(null),
	
	openinghours(null),
	
	checklist(null),

	subscription(null),
	
	settings(null), settings_entityId(settings),
	
	editionSettings(null),
	
	transit(null),
	
	station(transit),
	
	departure(transit),
	
	referee(null),
	
	referee_refereeId(referee),
	
	referee_review(null),

	referee_change(null),

	app(null),
	
	advertiser(null),

	qrcodes(null),

	client(null),
	
	happening(null),

	sportway(null),
	payex(null), api(null),

	consent(null),
	
	organizer(null);

	private final Taints parent;
	/**
	 * Filled once per constant, and getAll hands back this stored list itself rather than a copy.
	 */
	private List<Taints> allParents;

	Taints(Taints parent) {
		this.parent = parent;
		allParents = _getAll();
	}

	public List<Taints> getAll() {
		return allParents;
	}

	/**
	 * True when t is this taint or any of its ancestors, e.g. invoice_postId contains invoice and
	 * regman but not post.
	 */
	public boolean contains(Taints t) {
		return getAll().contains(t);
	}

	private List<Taints> _getAll() {
		if (parent == null) {
			List<Taints> taints = new ArrayList<Taints>();
			taints.add(this);
			return taints;
		} else {
			// Recursion up the parent chain adds each ancestor before its child, giving root-first
			// order.
			List<Taints> taints = parent._getAll();
			taints.add(this);
			return taints;
		}
	}
}
