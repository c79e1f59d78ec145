/*
 * Declares the tables of the regman schema as data. The constructor hands the name "regman" and
 * the SchemaManager to Schema, and create() calls newTable once per table, giving each result a
 * TablePart array of columns followed by key entries. The tables cover forms and revisions, posts
 * and their values, lodging, transport and meal alternatives, moneys, orders, payments, invoices
 * and their rendered copies, discounts, issues, question sets and per-cup or per-organizer Stripe,
 * invoice and bookkeeping settings. Tables of other schemas are named as "cm.", "lodging." or
 * "public." strings, while tables declared here appear both bare ("forms") and qualified
 * ("regman.forms").
 */
package db.construction.schemas;

import db.construction.table.SchemaManager;
import db.construction.table.TablePart;

/**
 * Schema subclass bound to the fixed name "regman"; all of its content comes from create().
 */
public class RegMan extends Schema{

	/**
	 * Only passes the fixed name and the given manager up to Schema; no table is declared here,
	 * that happens in create().
	 */
	public RegMan(SchemaManager manager) {
		super("regman", manager);
	}
	
	/**
	 * Declares every table in one pass. The call order is not the order of the names they use:
	 * orders names regman.payments, and rel_invoicePayments and rel_invoicePosts name invoices,
	 * all of which are declared further down.
	 */
	@Override
	void create() {
		// parentId and ancestorId are both paired with regman.forms.id, this table's own column,
		// so a form can name two other forms of the same table. Both pass true to integer.
		newTable("forms").cols = new TablePart[]{ id
				,text("name")
				
				,integer("parentId", true)
				,integer("ancestorId", true)
				,eK("id")
				,fK("parentId", "regman.forms", "id")
				,fK("ancestorId", "regman.forms", "id")
		};
	
		// Shared by formRevisions and postRevisions, which pair their own id with revisions.id.
		// The text given for status carries its own single quotes, as the SQL literal 'EDITING',
		// unlike the column name before it.
		newTable("revisions").cols = new TablePart[]{ id
				,text("status", "'EDITING'")
				,param(text("action"))
				,bigintTime("creationDate")
				,integer("revisionNr")
				,eK("id")
		};
		
		// Has no eK entry. Instead its id appears in an fK entry with revisions and id, the same
		// pattern postRevisions uses. status, creationDate and revisionNr exist only in revisions,
		// not here.
		newTable("formRevisions").cols = new TablePart[]{ id
				,param(integer("formId"))
				,param(longText("xml"))
				,fK("id", "revisions", "id")
				,fK("formId", "forms", "id")
		};
		
		// formRevisionId is paired with the qualified "regman.formRevisions", while formRevisions
		// itself uses bare names such as "revisions". Both spellings occur in this method for
		// tables declared in this schema.
		newTable("formParts").cols = new TablePart[]{ id
				,integer("formRevisionId")
				,integer("rank")
				,text("className")
				,eK("id")
				,fK("formRevisionId", "regman.formRevisions", "id")
		};
		
		// Uses the same id pattern as formRevisions, with forms as the paired table. The edition
		// and sub-cup columns are paired with cm.editions and cm.subCups.
		newTable("cupForms").cols = new TablePart[]{ id
				,param(integer("editionId"))
				,param(integer("subCupid"))
				,bool("testMode")
				,fK("id", "forms", "id")
				,fK("editionId", "cm.editions", "id")
				,fK("subCupId", "cm.subCups", "id")
		};
		// Both its id and parentFormId are paired with forms.id, one for the row's own forms entry
		// and one for a second form. This is apart from the parentId column that forms already
		// has.
		newTable("subForms").cols = new TablePart[]{ id
				,param(integer("parentFormId"))
				,fK("id", "forms", "id")
				,fK("parentFormId", "forms", "id")
		};
		
		// Like forms, parentId and ancestorId pair with this table itself. The revision pointers
		// name regman.revisions, not postRevisions. The two custom columns use the PostgreSQL
		// key/value type hstore, with the text "NULL" as third argument and true as fourth.
		newTable("posts").cols = new TablePart[]{ id
				,param(integer("formId"))
				,integer("parentId", true)
				,integer("ancestorId", true)
				,integer("rank", true)
				,integer("lastRevisionId", true)
				,integer("lastApprovedRevisionId", true)
				,custom("lastvalues", "hstore", "NULL", true)
				,custom("lastapprovedvalues", "hstore", "NULL", true)
				,eK("id")
				,fK("formId", "forms", "id")
				,fK("parentId", "regman.posts", "id")
				,fK("ancestorId", "regman.posts", "id")
				,fK("lastRevisionId", "regman.revisions", "id")
				,fK("lastApprovedRevisionId", "regman.revisions", "id")
		};

		// Link table with no column of its own beyond the pair. The pK entry lists entityId and
		// postId together. name sits on the pair, and data passes true to text while name does
		// not.
		newTable("rel_entityPosts").cols = new TablePart[]{
				integer("entityId")
				,integer("postId")
				,text("name")
				,text("data", true)
				,pK("entityId", "postId")
				,fK("entityId", "public.entities", "id")
				,fK("postId", "posts", "id")
		};


		// Uses the same id pattern with revisions as formRevisions. userId is an integer("userId",
		// true) wrapped in param, and motivation is plain text.
		newTable("postRevisions").cols = new TablePart[]{ id
				,param(integer("postId"))
				,text("motivation")
				,param(integer("userId", true))
				,fK("id", "revisions", "id")
				,fK("postId", "posts", "id")
				,fK("userId", "public.users", "id")
		};
		
		// Holds name and value rows per revision, with pK listing revisionId and name. revisionId
		// is paired with postRevisions rather than revisions, and value uses longText where name
		// uses text.
		newTable("values").cols = new TablePart[]{
				integer("revisionId")
				,text("name")
				,longText("value")
				,pK("revisionId", "name")
				,fK("revisionId", "postRevisions", "id")
		};
		
		// startDayIndex and endDayIndex name edition days of the row's own edition.
		newTable("lodgingAlternatives").cols = new TablePart[]{ id
				,param(text("name"))
				,param(integer("lodgingTypeId"))
				,param(integer("editionId"))
				,decimal("price") 
				,decimal("noVatLimit")
				,integer("vatPercentage")
				,integer("startDayIndex", true) // the id of an edition day, none until one is set (not a time)
				,integer("endDayIndex", true)
				,integer("categoryId", true)
				,integer("maxResidents")
				,bool("isFull")
				,bool("mustApply")
				,decimal("deposit")
				,text("details")
				,integer("persons")
				,bool("isForReferees")
				,bool("fixedPrice", false, false)
				,integer("roomSize")
				,bool("mayChooseLodging", false, true)
				,integer("rank")
				,integer("minBookings")
				,integer("maxBookingsPerTeam")
				,integer("maxTeams")
				,text("bookkeepingAccount", true)
				,integer("forLodgingId", true)
				,bool("isPlayerAlternative")
				,bool("isLeaderAlternative")
				,bool("shouldCollectLodgingPersons")
				,decimal("downPayment", true)
				,eK("id")
				,fK("lodgingTypeId", "lodging.lodgingTypes", "id")
				,fK("editionId", "cm.editions", "id")
				,fK("categoryId", "cm.categories", "id")
		};
		
		// lodgingAlternatives also has its own categoryId column, so this link table is a second
		// way to place an alternative against cm.categories, one row per pair listed in pK.
		newTable("rel_lodgingAlternativeCategories").cols = new TablePart[]{
			 integer("lodgingAlternativeId")
			,integer("categoryId")
			,pK("lodgingAlternativeId", "categoryId")
			,fK("categoryId", "cm.categories", "id")
			,fK("lodgingAlternativeId", "regman.lodgingAlternatives", "id")
			
		};
		// Pairs lodging alternatives with lodging.lodgings rows. lodgingAlternatives also has
		// forLodgingId, a single integer that is not passed to fK.
		newTable("rel_lodgingAlternativeChoosableLodgings").cols = new TablePart[]{
				 integer("lodgingAlternativeId")
				,integer("lodgingId")
				,pK("lodgingAlternativeId", "lodgingId")
				,fK("lodgingAlternativeId", "regman.lodgingAlternatives", "id")
				,fK("lodgingId", "lodging.lodgings", "id")

			};
		
		// price is an integer here, while lodgingAlternatives uses decimal for price. The literal
		// given for limitation carries its own quotes, 'Unlimited', like status on revisions.
		newTable("lodgingAlternativeExtras").cols = new TablePart[]{ id
				,param(integer("lodgingAlternativeId"))
				,text("name")
				,integer("price")
				,decimal("noVatLimit")
				,integer("vatPercentage")
				,text("limitation", "'Unlimited'")
				,text("bookkeepingAccount", true)
				,eK("id")
				,fK("lodgingAlternativeId", "lodgingAlternatives", "id")
				
		};
		
		// amount is kept once per post and lodging alternative pair as listed in pK, so a count
		// for the same alternative is held in amount rather than in extra rows.
		newTable("rel_postLodgings").cols = new TablePart[]{
				 integer("postId")
				,integer("lodgingAlternativeId")
				,integer("amount")
				,pK("postId", "lodgingAlternativeId")
				,fK("postId", "posts", "id")
				,fK("lodgingAlternativeId", "lodgingAlternatives", "id")
		};
		
		// Money lines per post. Their ids are paired from rel_moneyOrders, rel_moneyPayments,
		// rel_invoicePayments and rel_invoicePosts, so the same money can be matched against
		// orders, payments and invoices.
		newTable("moneys").cols = new TablePart[]{ id
				,param(integer("postId"))
				,decimal("amount")
				,integer("count")
				,decimal("noVatLimit")
				,integer("vatPercentage")
				,text("context")
				,bigintTime("lastChangedTime")
				,eK("id")
				,fK("postId", "regman.posts", "id")
		};
		
		// The block comments split the columns into what to charge, charge details, automatic
		// payment details and what to invoice. All columns but payername, payeremail, amount,
		// creationDate and onlyInvoiceRest pass true as their last argument. Only paymentId and
		// currencyId go to fK with a fourth argument true, and invoiceIds, an intarray, is not
		// passed to fK.
		newTable("orders").cols = new TablePart[]{ id
				,text("payername")
				,text("payeremail")
				,decimal("amount")
				,bigintTime("creationDate")
				/*what to charge*/
				,text("gateway", true)
				
				,text("method", true)
				
				,param(integer("postId", true))
				,integer("currencyId", true)
				,text("context", true)
				//what is being paid for, e.g. registration, shopping
				
				,text("livemode", true)
				//"live", "test"
				
				/*charge details*/
				,text("managedAccount", true)
				
				,bigint("requestStartDate", true)
				,text("requestPayload", true)
				
				,text("requestKey", true)
				//Idempotency key
				
				,bigint("responseDate", true)
				,text("responseCode", true)
				,text("response", true)
				,text("chargeId", true)
				//stripe charge id
				
				/*automatic payment details*/
				,integer("paymentId", true)
				,bigint("completionDate", true)
				,text("error", true)
				
				//what to invoice
				,decimal("registrationAmount", true)
				,decimal("otherAmount", true)
				,integer("registrationFee", true)
				,integer("otherFee", true)
				,bool("onlyInvoiceRest")
				,intarray("invoiceIds", true)
				
				,eK("id")
				,fK("paymentId", "regman.payments", "id", true)
				,fK("currencyId", "public.currencies", "id", true)
		};
		
		// Pairs an order with a payment, both in regman, and adds refundTransactionFee and
		// externalRefundId per pair.
		newTable("rel_orderRefundPayments").cols = new TablePart[]{
				 integer("orderId")
				,integer("paymentId")
				,bool("refundTransactionFee")
				,text("externalRefundId")
				,fK("orderId", "regman.orders", "id")
				,fK("paymentId", "regman.payments", "id")
		};
		
		/*
		 * in case a customer pays to much, i.e. for both other and registration costs,
		 * or because the expected amount changed
		 */
		newTable("rel_moneyOrders").cols = new TablePart[]{
				 integer("moneyId")
				,integer("orderId")
				,decimal("amount")
				,pK("moneyId", "orderId")
				,fK("moneyId", "regman.moneys", "id")
				,fK("orderId", "regman.orders", "id")
		};
		
		// cupId is a plain integer not passed to fK, while organizerId is paired with
		// cm.organizers. stripeId, stripeTransferContent, date and organizerId are wrapped in
		// param.
		newTable("stripeTransfers").cols = new TablePart[]{ id
				,integer("cupId")
				,param(text("stripeId"))
				,param(text("stripeTransferContent"))
				,param(bigint("date"))
				,param(integer("organizerId"))
				
				,eK("id")
				,fK("organizerId", "cm.organizers", "id")
		};
		
		// Pairs transfers with orders, with both columns listed together in pK. Here pK comes
		// after the fK entries.
		newTable("rel_stripeTransferOrders").cols = new TablePart[]{
				 integer("stripeTransferId")
				,integer("orderId")
				,fK("stripeTransferId", "regman.stripeTransfers", "id")
				,fK("orderId", "regman.orders", "id")
				,pK("stripeTransferId", "orderId")
		};
		
		
		// Holds payDate, an optional registrator user, bgReference, notes and testMode. There is
		// no order column here; orders reach payments through orders.paymentId and
		// rel_orderRefundPayments.
		newTable("payments").cols = new TablePart[]{ id
				,text("payername")
				,text("payeremail")
				,decimal("amount")
				,bigintTime("payDate")
				
				,integer("registratorUserId", true)
				,text("method")
				,param(integer("postId", true))
				,integer("currencyId", true)
				,text("context", true)
				//what is being paid for, e.g. registration, shopping
				,text("bgReference", true)
				,text("notes")
				,param(bool("testMode"))
				,eK("id")
				,fK("registratorUserId", "public.users", "id")
				,fK("currencyId", "public.currencies", "id")
		};
		
		// amount is kept per money and payment pair, so one payment can be spread over several
		// moneys, each pair listed once in pK.
		newTable("rel_moneyPayments").cols = new TablePart[]{
				integer("moneyId")
				,integer("paymentId")
				,decimal("amount")
				,pK("moneyId", "paymentId")
				,fK("moneyId", "moneys", "id")
				,fK("paymentId", "payments", "id")
		};
		
		// pK lists all three ids, so one money and payment pair can appear under several invoices,
		// each with its own amount. invoiceId names bare invoices, declared further down.
		newTable("rel_invoicePayments").cols = new TablePart[]{
				//links a money and a payment to an invoice
				integer("moneyId")
				,integer("paymentId")
				,integer("invoiceId")
				
				,decimal("amount")
				
				,pK("moneyId", "paymentId", "invoiceId")
				,fK("moneyId", "moneys", "id")
				,fK("paymentId", "payments", "id")
				,fK("invoiceId", "invoices", "id")

		};
		
		// Shared by formDiscounts and postDiscounts, which pair their own id with discounts.id.
		// count passes true, while amount and reason do not.
		newTable("discounts").cols = new TablePart[]{ id
				,decimal("amount")
				,text("reason")
				,integer("count", true)
				,eK("id")
		};
		
		// Uses the discounts id pattern and adds formId. rel_discountEntities pairs discounts with
		// public.entities separately.
		newTable("formDiscounts").cols = new TablePart[]{ id
				,param(integer("formId"))
				,fK("id", "discounts", "id")
				,fK("formId", "forms", "id")
		};
		
		// discountId and entityId together form the pK list. entityId names public.entities, as
		// rel_entityPosts does.
		newTable("rel_discountEntities").cols = new TablePart[]{
				 integer("discountId")
				,integer("entityId")
				,pK("discountId", "entityId")
				,fK("discountId", "discounts", "id")
				,fK("entityId", "public.entities", "id")
		};
		
		// Uses the same id pattern with discounts as formDiscounts, but with postId paired with
		// posts instead of a form.
		newTable("postDiscounts").cols = new TablePart[]{ id
				,param(integer("postId"))
				,fK("id", "discounts", "id")
				,fK("postId", "posts", "id")
		};
		
		// One price per category, edition and sub-cup triple, as listed in pK. Team types get
		// their per-category prices separately in rel_teamType_category.
		newTable("categoryPrices").cols = new TablePart[]{
				 integer("categoryId")
				,integer("editionId")
				,integer("subcupId")
				,decimal("price")
				,pK("categoryId", "editionId", "subcupId")
				,fK("categoryId", "cm.categories", "id")
				,fK("editionId", "cm.editions", "id")
				,fK("subcupId", "cm.subcups", "id")
		};
	
		// Pairs posts with public.mails rows, with both columns listed in pK.
		newTable("rel_postMails").cols = new TablePart[]{
				 integer("postId")
				,integer("mailId")
				,pK("postId", "mailId")
				,fK("postId", "posts", "id")
				,fK("mailId", "public.mails", "id")
		};
		
		// A product belongs to a form through formId. Its prices live on shopProductVariants,
		// which point back through shopProductId, so one product can have several variants.
		newTable("shopProducts").cols = new TablePart[]{ id
				,param(integer("formId"))
				,text("productType")
				,text("name")
				,text("bookkeepingAccount", true)
				,eK("id")
				,fK("formId", "regman.forms", "id")
		};
		
		// The literal given for gender carries its own quotes, 'none'. price, the VAT pair,
		// countlimit and minperteam are given without true.
		newTable("shopProductVariants").cols = new TablePart[]{ id
				,text("gender", "'none'")
				,text("name")
				,param(integer("shopProductId"))
				,decimal("price")
				,decimal("noVatLimit")
				,integer("vatPercentage")
				,integer("countlimit")
				,integer("minperteam")
				,eK("id")
				,fK("shopProductId", "regman.shopProducts", "id")
		};
		
		// Tied to a post through clubPostId. The players, leaders and others flags sit on this
		// row, while the posts and teams involved are listed in the two rel_teamDependence tables
		// below.
		newTable("teamDependences").cols = new TablePart[]{ id
				,param(integer("clubPostId"))
				,text("description", true)
				,bool("players")
				,bool("leaders")
				,bool("others")
				,eK("id")
				,fK("clubPostId", "regman.posts", "id")
		};
		
		// One row per dependence and post pair, as listed in pK.
		newTable("rel_teamDependencePosts").cols = new TablePart[]{ 
				 integer("dependenceId")
				,integer("postId")
				,pK("dependenceId", "postId")
				,fK("dependenceId", "regman.teamDependences", "id")
				,fK("postId", "regman.posts", "id")
		};
		
		// One row per dependence and cm.teams pair, as listed in pK.
		newTable("rel_teamDependenceTeams").cols = new TablePart[]{ 
				 integer("dependenceId")
				,integer("teamId")
				,pK("dependenceId", "teamId")
				,fK("dependenceId", "regman.teamDependences", "id")
				,fK("teamId", "cm.teams", "id")
		};
		
		// direction and status carry the literal texts 'IN' and 'NEW'. reporterId and assignedToId
		// both name public.persons. createdTime uses bigintTime, while closedTime and assignedTime
		// use bigint with true.
		newTable("issues").cols = new TablePart[]{ id
				,param(text("direction", "'IN'"))
				,integer("postId", true)
				,integer("assignedToId", true)
				,integer("initialMessageId", true)
				
				,text("status", "'NEW'")
				,longText("actions")
				
				,param(text("title"))
				,param(integer("reporterId", true))
				
				,bigintTime("createdTime")
				,bigint("closedTime", true)
				,bigint("assignedTime", true)
				
				,eK("id")
				,fK("reporterId", "public.persons", "id")
				,fK("postId", "regman.posts", "id")
				,fK("assignedToId", "public.persons", "id")
				,fK("initialMessageId", "public.messages", "id")
		};
		
		// primaryLodgingTypeId is paired with lodging.lodgingTypes, but
		// primaryLodgingAlternativeId is an integer not passed to fK. requireLodgingAlternatives
		// and autobook both pass false, false to bool.
		newTable("teamTypes").cols = new TablePart[]{ id
				,param(integer("editionId"))
				,param(text("name"))
				,integer("primaryLodgingTypeId", true)
				,bool("requireLodgingAlternatives", false, false)
				,integer("primaryLodgingAlternativeId", true)
				,integer("rank")
				,bool("autobook", false, false)
				,integer("maxTeams")
				,eK("id")
				,fK("editionId", "cm.editions", "id")
				,fK("primaryLodgingTypeId", "lodging.lodgingTypes", "id")
		};
		
		// pK lists categoryId first although teamTypeId is the first column. Each type and
		// category pair carries its own price.
		newTable("rel_teamType_category").cols = new TablePart[]{
				 integer("teamTypeId")
				,integer("categoryId")
				,decimal("price")
				
				,pK("categoryId", "teamTypeId")
				,fK("categoryId", "cm.categories", "id")
				,fK("teamTypeId", "teamTypes", "id")
		};
		
		// Pairs lodging alternatives with team types, with one bool per pair alongside the
		// requireLodgingAlternatives flag on teamTypes.
		newTable("rel_lodgingAlternative_teamType").cols = new TablePart[]{
				 integer("lodgingAlternativeId")
				,integer("teamTypeId")
				,bool("validForRequireLodgingAlternatives")
				
				,pK("lodgingAlternativeId", "teamTypeId")
				,fK("lodgingAlternativeId", "lodgingAlternatives", "id")
				,fK("teamTypeId", "teamTypes", "id")
		};
		
		// Shares its column layout with refereeQuestions, playerQuestions and
		// lodgingPersonQuestions; only refereeQuestions adds checkin. A layout change to one table
		// needs the same change in the other three to keep them aligned. questionType carries the
		// literal 'text', and required passes false, true.
		newTable("registrationQuestions").cols = new TablePart[]{ id
				,param(integer("editionId"))
				,param(integer("subCupId"))
				,text("questionType", "'text'")
				,integer("rank")
				
				,bool("required", false, true)
				
				,text("options")
				,bool("needsConsent")
				,bool("eraseAfterEdition")
				
				,eK("id")
				,fK("editionId", "cm.editions", "id")
				,fK("subCupId", "cm.subcups", "id")
		};
		
		// Same layout as registrationQuestions, plus the checkin bool.
		newTable("refereeQuestions").cols = new TablePart[]{ id
				,param(integer("editionId"))
				,param(integer("subCupId"))
				,text("questionType", "'text'")
				,integer("rank")
				
				,bool("required", false, true)
				
				,text("options")
				,bool("needsConsent")
				,bool("eraseAfterEdition")
				,bool("checkin")
				
				,eK("id")
				,fK("editionId", "cm.editions", "id")
				,fK("subCupId", "cm.subcups", "id")
		};

		// Same layout as registrationQuestions, scoped by edition and sub-cup.
		newTable("playerQuestions").cols = new TablePart[]{ id
				,param(integer("editionId"))
				,param(integer("subCupId"))
				,text("questionType", "'text'")
				,integer("rank")
				
				,bool("required", false, true)
				
				,text("options")
				,bool("needsConsent")
				,bool("eraseAfterEdition")
				
				,eK("id")
				,fK("editionId", "cm.editions", "id")
				,fK("subCupId", "cm.subcups", "id")
		};
		
		// Same layout as registrationQuestions, scoped by edition and sub-cup.
		newTable("lodgingPersonQuestions").cols = new TablePart[]{ id
				,param(integer("editionId"))
				,param(integer("subCupId"))
				,text("questionType", "'text'")
				,integer("rank")
				
				,bool("required", false, true)
				
				,text("options")
				,bool("needsConsent")
				,bool("eraseAfterEdition")
				
				,eK("id")
				,fK("editionId", "cm.editions", "id")
				,fK("subCupId", "cm.subcups", "id")
		};
		
		//one money per invoice row
		newTable("rel_invoicePosts").cols = new TablePart[]{
				 integer("invoiceId")
				,integer("postId")
				,integer("moneyId")
				,integer("tagId", true)
				,text("moneyType")
				
				,integer("newCount")
				,decimal("newSingleAmount")
				,integer("oldCount")
				,decimal("oldSingleAmount")
				
				,decimal("discounts")
				,integer("vatPercentage")
				,decimal("noVatLimit")
				,pK("invoiceId", "moneyId")
				,fK("invoiceId", "regman.invoices", "id")
				,fKRestrict("postId", "regman.posts", "id")
				,fKRestrict("moneyId", "regman.moneys", "id")
		};
		
		// dueDate gets 30L * 24 * 60 * 60 * 1000 = 2,592,000,000, the milliseconds in 30 days. The
		// L makes the product a long; as an int it would pass Integer.MAX_VALUE (2,147,483,647)
		// and wrap. rel_invoicePosts, declared above, uses fK for invoiceId but fKRestrict for
		// postId and moneyId.
		newTable("invoices").cols = new TablePart[]{ id
				,bigintTime("date")
				,integer("invoiceNr")
				,text("status", "'ACTIVE'")
				,text("reference")
				,integer("dueDays") //how many days until due date from date
				,bigintTime("dueDate", 30L * 24 * 60 * 60 * 1000) //create date+dueDays, or custom
				,text("VAT")
				
				,decimal("toPay")
				
				,param(integer("currencyId"))
				,param(integer("languageId"))
				,param(integer("rootPostId")) //information to create customer information
				,param(integer("cupId"))
				,param(integer("editionId"))
				,param(integer("subCupId"))

				,integer("usesOCR")

				,text("recipientName", true)
				,text("recipientEmail", true)
				,param(bool("testMode"))
				
				,eK("id")
				,fK("currencyId", "public.currencies", "id")
				,fK("languageId", "public.languages", "id")
				,fK("rootPostId", "regman.posts", "id")
				,fK("cupId", "cm.cups", "id")
				,fK("editionId", "cm.editions", "id")
				,fK("subCupId", "cm.subCups", "id")
				
		};
		
		
		// Stores one logo per row as base64 text with its MIME type. renderedInvoices.logoId and
		// cupInvoiceSettings.logoId are integers not passed to fK.
		newTable("renderedInvoiceLogos").cols = new TablePart[]{ id
				,param(integer("cupId"))
				,text("base64content")
				,text("mimeType")
				
				,eK("id")
				,fK("cupId", "cm.cups", "id")
		};
		
		// Repeats date, invoiceNr, reference, usesOCR, dueDays and dueDate from invoices, and the
		// org fields of cupInvoiceSettings, as its own columns. toPay is text here against decimal
		// on invoices, and orgIsRegisteredForCompanyTax is a bool here against an integer in
		// cupInvoiceSettings.
		newTable("renderedInvoices").cols = new TablePart[]{ id
				,param(integer("invoiceId"))

				//top information
				,bigintTime("date")
				,integer("invoiceNr")
				,text("reference")
				,integer("usesOCR")
				,integer("logoId", true)
				
				//customer information
				,text("customerOrgName")
				,text("customerName")
				,text("customerStreet")
				,text("customerPostal")
				,text("customerCity")
				,text("customerCountry")

				//rows
				,text("rows")
				
				//bottom information
				,integer("dueDays")
				,bigintTime("dueDate")
				,text("dueNotice")
				,text("vat")
				,text("toPay")
				,text("orgName")
				,text("orgStreet")
				,text("orgPostal")
				,text("orgCity")
				,text("orgCountry")
				,text("orgPhone")
				,text("orgEmail")
				,text("orgNumber")
				,text("orgBankgiro")
				,text("orgPostgiro")
				,text("orgIBAN")
				,text("orgBIC")
				,text("orgVatRegNumber")
				,bool("orgIsRegisteredForCompanyTax")
				
				,param(integer("currencyId"))
				,param(integer("languageId"))
				
				,eK("id")
				,fK("currencyId", "public.currencies", "id")
				,fK("languageId", "public.languages", "id")
				,fK("invoiceId", "regman.invoices", "id")
		};
		
		// unique is called on cupId here and nowhere else in create(). dueDays is an integer,
		// while dueDate is a bigint with true. The three ocr columns hold the control method,
		// length and prefix.
		newTable("cupInvoiceSettings").cols = new TablePart[]{ id
				,integer("logoId", true)
				,param(integer("cupId"))
				,integer("invoiceNrStart")
				
				,text("orgNumber")
				,text("orgBankgiro")
				,text("orgPostgiro")
				,text("orgIBAN")
				,text("orgBIC")
				,text("orgVatRegNumber")
				,integer("orgIsRegisteredForCompanyTax")
				
				,integer("dueDays") //how many days until due date from date
				,bigint("dueDate", true)
				
				//OCR stuff
				,text("ocrControlMethod")
				,integer("ocrLength")
				,text("ocrPrefix")
				
				,bool("autoInvoiceOnRegistration")
				
				,text("orgName")
				,integer("useOCR")
				
				,bool("shouldSendPreminders", true)
				,bool("includeDueNoticeInPreminder", true)
				
				,eK("id")
				,unique("cupId")
				,fK("cupId", "cm.cups", "id")
		};
		
		// Carries three price triples, each made of a decimal price, a decimal no-VAT limit and an
		// integer VAT percentage. lodgingAlternatives, lodgingAlternativeExtras, moneys,
		// shopProductVariants and rel_invoicePosts carry the same no-VAT limit and VAT percentage
		// pair. The two has-price flags pass false, true.
		newTable("transportAlternatives").cols = new TablePart[]{ id
				,param(text("name"))
				,param(integer("editionId"))
				
				/*
				 * return journey price covers the complete round trip;
				 * homeward and arrival prices are for single journeys.
				 */
				
				,decimal("returnJourneyPrice")
				,decimal("returnJourneyNoVatLimit")
				,integer("returnJourneyVatPercentage")
				
				,decimal("homewardJourneyPrice")
				,decimal("homewardJourneyNoVatLimit")
				,integer("homewardJourneyVatPercentage")
				
				,decimal("arrivalJourneyPrice")
				,decimal("arrivalJourneyNoVatLimit")
				,integer("arrivalJourneyVatPercentage")
				
				,bool("hasReturnJourneyPrice", false, true)
				,bool("hasSingleJourneyPrice", false, true)
				
				,integer("rank", true)
								
				,eK("id")
				,fK("editionId", "cm.editions", "id")


			};
		
		// Uses the id pattern with public.locations, so a row adds arrivalMethods to a location's
		// id.
		newTable("travelCenters").cols = new TablePart[]{
				 id
				,text("arrivalMethods", true)
				,fK("id", "public.locations", "id")
		};
			
		// One row per transport alternative and travel center pair, as listed in pK.
		newTable("rel_transportAlternativeTravelCenters").cols = new TablePart[]{
				integer("transportAlternativeId")
				,integer("travelCenterId")
				
				,pK("transportAlternativeId", "travelCenterId")
				,fK("travelCenterId", "regman.travelCenters", "id")
				,fK("transportAlternativeId", "regman.transportAlternatives", "id")
		};
		// direction is part of pK, so the same edition day can be listed for one alternative once
		// per direction value.
		newTable("rel_transportAlternativeEditionDays").cols = new TablePart[]{
				 integer("transportAlternativeId")
				,integer("editionDayId")
				,text("direction")
				
				,pK("transportAlternativeId", "editionDayId", "direction")
				,fK("editionDayId", "cm.editionDays", "id")
				,fK("transportAlternativeId", "regman.transportAlternatives", "id")

		};
		
		// pK lists edition, nation and the refereeNr text. districtId is the only optional column
		// passed to fK, with cm.districts. birthDate is stored as text.
		newTable("referee_register").cols = new TablePart[]{
			integer("editionId")
			,integer("nationId")
			,text("refereeNr")
			,text("firstName")
			,text("lastName")
			,integer("districtId", true)
			,text("club", true)
			,text("birthDate", true)
			,text("street", true)
			,text("postal", true)
			,text("city", true)
			,text("phone", true)
			,text("email", true)
			
			,pK("editionId", "nationId", "refereeNr")
			,fK("editionId", "cm.editions", "id")
			,fK("districtId", "cm.districts", "id")
			,fK("nationId", "public.nations", "id")
		};
		
		// Both columns name regman.posts, so one post is listed against another, each pair once as
		// listed in pK.
		newTable("referrals").cols = new TablePart[]{
			integer("referrerId")
			,integer("referredId")
			
			,pK("referrerId", "referredId")
			
			,fK("referrerId", "regman.posts", "id")
			,fK("referredId", "regman.posts", "id")
		};
		
		// isStandardMeal is wrapped in param, while isStopped and rank are plain columns.
		newTable("mealAlternatives").cols = new TablePart[]{
			id
			,param(integer("editionId"))
			,param(text("internalName"))
			,param(bool("isStandardMeal"))
			,bool("isStopped")
			,integer("rank")
			
			,eK("id")
		};
		

		// Both transaction fee columns get 3*13 as second argument, which is 39 as an int. Many
		// account detail names also appear in organizerStripeSettings, where email and
		// managedAccountId are instead param-wrapped without true.
		newTable("cupStripeSettings").cols = new TablePart[] {
			id
			,param(integer("cupId"))
			,integer("registrationTransactionFee", 3*13)
			,integer("otherTransactionFee", 3*13)
			,text("statementDescriptor", true)
			// the details of the cup's Stripe account that CupStripeSettingsImpl keeps
			,text("managedAccountId", true), text("businessName", true), text("businessTaxId", true), text("businessType", true)
			,text("firstName", true), text("lastName", true), text("email", true)
			,integer("dob_day", true), integer("dob_month", true), integer("dob_year", true)
			,text("address_street", true), text("address_postal", true), text("address_city", true), integer("address_nationId", true)
			,text("personal_street", true), text("personal_postal", true), text("personal_city", true), integer("personal_nationId", true)
			,bigint("tos_accept_date", true), text("tos_accept_ip", true), bigint("uploaded_verification_date", true)
			,eK("id")
			
		};
		
		// The organizer and three nation columns each pair with another schema's table; all three
		// nation columns name public.nations. isexternal is the only bool.
		newTable("organizerStripeSettings").cols = new TablePart[] {
			id
			,param(integer("organizerId"))
			,param(text("stripeMode"))
			,param(text("stripeOwner"))
			,param(integer("nationId"))
			,param(text("email"))
			,param(text("managedAccountId"))
			,text("firstName", true)
			,text("lastName", true)
			,integer("dob_year", true)
			,integer("dob_month", true)
			,integer("dob_day", true)
			,text("businessType", true)
			,text("businessName", true)
			,text("businessTaxId", true)
			,text("address_street", true)
			,text("address_city", true)
			,text("address_postal", true)
			,integer("address_nationId", true)
			,text("personal_street", true)
			,text("personal_city", true)
			,text("personal_postal", true)
			,integer("personal_nationId", true)
			,bigint("uploaded_verification_date", true)
			,bigint("tos_accept_date", true)
			,text("tos_accept_ip", true)
			,bool("isexternal")
			
			,eK("id")
			,fK("organizerId", "cm.organizers", "id")
			,fK("nationId", "public.nations", "id")
			,fK("address_nationId", "public.nations", "id")
			,fK("personal_nationId", "public.nations", "id")
			
		};
		
		// Holds settings per edition. Both due dates are bigint with true, and the card and coupon
		// options are text rather than bool. international passes true to bool.
		newTable("paymentSettings").cols = new TablePart[] {
			id
			,param(integer("editionId"))
			,bigint("registrationPaymentDueDate", true)
			,bigint("otherPaymentDueDate", true)
			,text("payAllAtOnceWithCard", true)
			,text("payRegistrationCostsWithCard", true)
			,text("payOtherCostsWithCard", true)
			,text("allowInvoiceCouponCode", true)
			,text("requireForAssociationTypes", true)
			,bool("refundTransactionFee")
			,bool("international", true)
			,text("payInternationalRegistrationCostsWithCard", true)
			,text("payInternationalOtherCostsWithCard", true)
			
			,eK("id")
			,fK("editionId", "cm.editions", "id")
			
		};
		
		// invoiceId, paymentId and stripeTransferId match the three kinds that
		// cupBookkeepingSettings has verification series for. created and exportedAt are bigint
		// without true.
		newTable("verifications").cols = new TablePart[] {
			id
			,param(integer("cupId", true))
			,param(integer("organizerId"))
			
			,integer("invoiceId", true)
			,integer("paymentId", true)
			,integer("stripeTransferId", true)

			,bigint("created")
			,bigint("exportedAt")
			,text("description")
			,text("rows")
			
			,eK("id")
			
		};
		
		// All nine text columns after cupId pass true. fK is listed before eK, as in
		// organizerBookkeepingSettings.
		newTable("cupBookkeepingSettings").cols = new TablePart[] {
			id
			,param(integer("cupId"))
			
			/* Verksamhetsnummer */
			,text("bookkeepingNumber", true)
			
			/* Verksamhetsnamn */
			,text("bookkeepingName", true)
			
			/* account for registration fees */
			,text("bookkeepingAccountRegistrationFee", true)
			
			/* account for withdrawal fees */
			,text("bookkeepingAccountWithdrawalFee", true)
			
			/* account for team cost fees */
			,text("bookkeepingAccountTeamCostFee", true)
			
			/* account for lodging deposits */
			,text("bookkeepingAccountLodgingDeposit", true)
			
			/* verification series, invoices */
			,text("verificationSeriesInvoices", true)
			
			/* verification series, payments */
			,text("verificationSeriesPayments", true)
			
			/* verification series, stripeTransfers */
			,text("verificationSeriesStripeTransfers", true)
			
			
			,fK("cupId", "cm.cups", "id")
			,eK("id")
		};
		
		// Holds the organizer's accounts alongside the per-cup ones in cupBookkeepingSettings. The
		// dimension number and name, and all five account texts, pass true; two of the account
		// names are plural, bookkeepingAccountsPayment and bookkeepingAccountsVAT.
		newTable("organizerBookkeepingSettings").cols = new TablePart[] {
			id
			,param(integer("organizerId"))
			
			,integer("cupDimensionNumber", true)
			
			,text("cupDimensionName", true)
			
			//accounting account for the card fee
			,text("bookkeepingAccountCardFee", true)
			
			//accounting account for money received from stripe
			,text("bookkeepingAccountStripeAccount", true)
			
			//accounting account for invoices
			,text("bookkeepingAccountReskontra", true)
			
			//accounting accounts for payments
			,text("bookkeepingAccountsPayment", true)
			
			//accounting accounts for vat
			,text("bookkeepingAccountsVAT", true)
			
			,fK("organizerId", "cm.organizers", "id")
			,eK("id")
		};
	}
}
