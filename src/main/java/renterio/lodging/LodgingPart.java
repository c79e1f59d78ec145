/*
 * Builds a screen for placing the current edition's waiting club lodging entities into lodgings or
 * restaurants, and for showing how many teams, persons, dorms and beds remain. The lodging-type
 * combo drives it: each selection resets the stay combo, gives the clubs table a five-value input
 * for getLodgingEntities, fills controlCombo with lodgings or restaurants, and rebuilds the
 * summary grid and story panel. openLodgings and openRestaurants record which controls sit in
 * body; controlCombo's filter hides those entries, and each control's dispose listener takes its
 * entry back out. Counts and messages are fetched in AsyncTask subclasses and written to widgets
 * afterwards, so updateSummaryGrid must create the labels before refreshSummary fills them.
 * Context-menu actions change a club's lodging or meals and then call sh.refresh().
 */
package renterio.lodging;

import com.google.common.base.Function;

import common.HashListMap;
import common.LocalTask;
import common.ProgressAdapter;
import common.ProgressListener;
import common.T;
import common.Util;
import common.cache.Cached;
import common.cache.Taints;
import common.context.Context;
import common.name.Nameable;
import common.name.NameableComparator;
import common.privileges.HierarchyGuard;
import common.sort.CompositeScale;
import common.sort.ScalePart;
import common.sort.Weight;

import db.DataSet;
import db.Query;
import db.TransAction;

import java.awt.Image;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.messages.Mail;
import modules.common.iface.messages.Message;
import modules.common.impl.messages.MessageImpl;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.Team;
import modules.cup.impl.EditionLocationWrapper;
import modules.lodging.iface.Lodging;
import modules.lodging.iface.LodgingEntity;
import modules.lodging.iface.LodgingRegClub;
import modules.lodging.iface.LodgingType;
import modules.lodging.iface.Meal;
import modules.lodging.iface.Mealtime;
import modules.lodging.iface.Restaurant;
import modules.lodging.iface.Stay;
import modules.lodging.iface.TeamLodger;
import modules.lodging.impl.LodgingImpl;
import modules.lodging.impl.LodgingRegClubImpl;
import modules.lodging.impl.LodgingTypeImpl;
import modules.lodging.impl.MealImpl;
import modules.lodging.wrap.LodgingPrintWrapper;
import modules.lodging.wrap.RestaurantPrintWrapper;
import modules.print.PrintReport;
import modules.regman.iface.Form;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.Post;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import renterio.CheckboxCombo;
import renterio.ColumnGrid;
import renterio.ExpandableGroup;
import renterio.GradientComposite;
import renterio.Icon;
import renterio.ImageButton;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.ScrolledComposite;
import renterio.SelectionChangedListener;
import renterio.async.ASyncRunnable;
import renterio.async.AsyncFilter;
import renterio.async.AsyncSorter;
import renterio.async.AsyncTask;
import renterio.dialog.ProgressDialog;
import renterio.lodging.dnd.ChooseTeamsToDropDialog;
import renterio.lodging.dnd.LodgingDragSourceListener;
import renterio.lodging.dnd.LodgingDropTargetListener;
import renterio.main.SashedProgramPart;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.AsyncContentProvider;
import renterio.providers.content.EntityProvider;
import renterio.providers.content.ExtraItemProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.ColumnTableLabelProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.StayLabelProvider;
import renterio.regman.manager.column.BookedLodgingsColumn;
import renterio.regman.manager.column.Column;
import renterio.regman.manager.column.RegistrationAdminColumn;
import renterio.regman.manager.column.RegistrationDateColumn;
import renterio.regman.manager.filters.SearchFilter;
import renterio.util.GUI;
import renterio.wizard.WizardDialog;
import renterio.wizard.print.PrintWizard;

/**
 * Widget references and open-control state are instance fields. The static Query fields are shared
 * by all instances and take their arguments in the order of their %d placeholders, and that order
 * differs between queries: team and person counts take the edition first, while dorm and bed
 * counts take the lodging type first.
 */
public class LodgingPart extends SashedProgramPart
{
	/**
	 * Lodgings tied to the edition through cm.rel_editionLocations that have the given lodging
	 * type; the placeholders are edition, then type. Feeds controlCombo, openAll and the non-food
	 * print.
	 */
	@Cached(Taints.location)
	private final static Query getLodgings = new Query(LodgingPart.class,0,
		"SELECT l.* FROM lodging.entityView_lodgings AS l, cm.rel_editionLocations \n" +
		"\t\tWHERE editionId = %d AND\n" +
		"\t\t\tlocationId = l.id AND l.lodgingType = %d\n");

	/**
	 * Lodging entities of an edition that match one of three alternatives inside the parentheses,
	 * since AND binds tighter than OR. The first is the alternative has the given type and the
	 * entity has no rel_dormLodgings row; the second is the entity does not eat the given meal and
	 * that meal argument is non-zero; the third is the last argument equals 1. The clubs-table
	 * inputs match the five placeholders: {edition, type, 0, 0, 0} for a type, {edition, 0, meal,
	 * meal, 0} for a meal, {edition, 0, 0, 0, 1} for every entity.
	 */
	@Cached(Taints.lodging)
	private final static Query getLodgingEntities = new Query(LodgingPart.class,1,
		"SELECT DISTINCT le.* FROM lodging.entityView_lodgingEntities AS le, regman.lodgingAlternatives AS la\n" +
		"\t\tWHERE le.lodgingAlternativeId = la.id AND\n" +
		"\t\t\tla.editionId = %d AND\n" +
		"\t\t\t(la.lodgingTypeId = %d AND\n" +
		"\t\t\tle.id NOT IN( SELECT entityId FROM lodging.rel_dormLodgings WHERE entityid=le.id) OR\n" +
		"\t\t\t( le.id NOT IN ( SELECT entityId FROM lodging.rel_lodgingEntitiesEat WHERE mealId = %d AND entityId = le.id ) AND\n" +
		"\t\t\t  %d != 0 ) OR %d = 1)\n");

	/**
	 * Free non-referee dorms of a lodging type in an edition. For each dorm row of an
	 * edition-linked lodging it takes dorms minus the sum booked in rel_dormLodgings, floors the
	 * result at 0 with greatest, then sums. Example: a row of 5 with 2 booked and a row of 3 with
	 * 4 booked give 3 + 0 = 3, not 2. Placeholders: type, then edition.
	 */
	@Cached({Taints.lodging, Taints.location})
	private static final Query getFreeDorms = new Query(LodgingPart.class,3,
		"--H?mta antal lediga rum f?r den h?r lodgingtypen\n" +
		"SELECT   COALESCE(sum( greatest(0,dorms.dorms - (SELECT COALESCE(sum(dl.dorms),0) \n" +
		"\t\t\t\t\t\t\t\tFROM lodging.rel_dormLodgings AS dl \n" +
		"\t\t\t\t\t\t\t\tWHERE dl.dormId = dorms.id))),0)\n" +
		"\tFROM lodging.dorms, lodging.lodgings \n" +
		"\t\t\tWHERE COALESCE(dorms.refereeDorms,0) = 0 AND" +
		"\t\t\t\t  lodgings.lodgingType = %d AND\n" +
		"\t\t\t\t  dorms.lodgingId = lodgings.id AND \n" +
		"\t\t\t\t  dorms.editionId = %d\n" +
		"\t\t\t\t  AND EXISTS (SELECT 1 FROM cm.rel_editionLocations AS rel WHERE rel.editionid=dorms.editionid AND rel.locationid=lodgings.id)\t\t\n");

	/**
	 * Total of dorms.dorms over the same non-referee, edition-linked dorm rows as getFreeDorms,
	 * with nothing subtracted; placeholders are type, then edition. Shown as the denominator of
	 * the dorm summary.
	 */
	@Cached({Taints.location,Taints.lodging})
	private static final Query getAllDorms = new Query(LodgingPart.class,9,
		"--H?mta antal lediga rum f?r den h?r lodgingtypen\n" +
		"SELECT   COALESCE(sum(dorms.dorms),0) \n" +
		"\tFROM lodging.dorms, lodging.lodgings \n" +
		"\t\t\tWHERE COALESCE(dorms.refereeDorms,0) = 0 AND " +
		"\t\t\t\t  lodgings.lodgingType = %d AND\n" +
		"\t\t\t\t  dorms.lodgingId = lodgings.id AND\n" +
		"\t\t\t\t  dorms.editionId = %d\n" +
		"\t\t\t      AND EXISTS (SELECT 1 FROM cm.rel_editionLocations AS rel WHERE rel.editionid=dorms.editionid AND rel.locationid=lodgings.id)\t\t\n");

	/**
	 * Counts rows of rel_lodgingClubTeams whose entity has no rel_dormLodgings row, for
	 * alternatives of the edition and lodging type; placeholders are edition, then type.
	 */
	@Cached({Taints.lodging, Taints.location})
	private static final Query getFreeTeams = new Query(LodgingPart.class,4,
		"--H?mta antal lag utan rum f?r den h?r lodgingtypen\n" +
		"SELECT count(*) FROM lodging.rel_lodgingClubTeams AS t,\n" +
		"\t\t\t\t\t lodging.lodgingEntities AS c,\n" +
		"\t\t\t\t\t regman.lodgingAlternatives AS la\n" +
		"\t\tWHERE t.lodgingEntityId = c.id AND\n" +
		"\t\t\t  c.id NOT IN (SELECT entityId FROM lodging.rel_dormLodgings WHERE entityid=c.id) AND\n" +
		"\t\t\t  c.lodgingAlternativeId = la.id AND la.editionId = %d\n"+
		" AND\t\t\t  la.lodgingTypeId = %d"
	);

	/**
	 * Sum of persons over the same unlodged team rows as getFreeTeams; coalesce turns an empty
	 * match into 0 instead of NULL.
	 */
	@Cached({Taints.lodging, Taints.location})
	private static final Query getFreePersons = new Query(LodgingPart.class,7,
		"--H?mta antal lag utan rum f?r den h?r lodgingtypen\n" +
		"SELECT coalesce(sum(t.persons),0) FROM lodging.rel_lodgingClubTeams AS t,\n" +
		"\t\t\t\t\t lodging.lodgingEntities AS c,\n" +
		"\t\t\t\t\t regman.lodgingAlternatives AS la\n" +
		"\t\tWHERE t.lodgingEntityId = c.id AND\n" +
		"\t\t\t  c.id NOT IN (SELECT entityId FROM lodging.rel_dormLodgings WHERE entityid=c.id) AND\n" +
		"\t\t\t  c.lodgingAlternativeId = la.id AND la.editionId = %d\n"+
		" AND\t\t\t  la.lodgingTypeId = %d"
	);

	/**
	 * Counts every team row of the edition and type, lodged or not; this is the denominator for
	 * getFreeTeams in the summary.
	 */
	@Cached({Taints.lodging, Taints.location})
	private static final Query getAllTeams = new Query(LodgingPart.class,6,
		"--H?mta antal lag utan rum f?r den h?r lodgingtypen\n" +
		"SELECT count(*) FROM lodging.rel_lodgingClubTeams AS t,\n" +
		"\t\t\t\t\t lodging.lodgingEntities AS c,\n" +
		"\t\t\t\t\t regman.lodgingAlternatives AS la\n" +
		"\t\tWHERE t.lodgingEntityId = c.id AND\n" +
		"\t\t\t  c.lodgingAlternativeId = la.id AND la.editionId = %d\n"+
		" AND\t\t\t  la.lodgingTypeId = %d"
	);

	/**
	 * Sum of persons over all team rows of the edition and type, 0 when none match.
	 */
	@Cached({Taints.lodging, Taints.location})
	private static final Query getAllPersons = new Query(LodgingPart.class,8,
		"--H?mta antal lag utan rum f?r den h?r lodgingtypen\n" +
		"SELECT coalesce(sum(t.persons),0) FROM lodging.rel_lodgingClubTeams AS t,\n" +
		"\t\t\t\t\t lodging.lodgingEntities AS c,\n" +
		"\t\t\t\t\t regman.lodgingAlternatives AS la\n" +
		"\t\tWHERE t.lodgingEntityId = c.id AND\n" +
		"\t\t\t  c.lodgingAlternativeId = la.id AND la.editionId = %d\n"+
		" AND\t\t\t  la.lodgingTypeId = %d"
	);

	/**
	 * Restaurants tied to the edition through cm.rel_editionLocations; the single placeholder is
	 * the edition.
	 */
	@Cached(Taints.location)
	private final static Query getRestaurants = new Query(LodgingPart.class,5,
		"SELECT r.* FROM lodging.entityView_restaurants AS r,\n" +
		"\t\t\t\tcm.rel_editionLocations AS el\n" +
		"\t\tWHERE r.id = el.locationId AND\n" +
		"\t\t\t\tel.editionId = %d\n");

	/**
	 * Every lodging tied to the edition, of any type; print uses it only in food mode.
	 */
	@Cached(Taints.location)
	private final static Query getAllLodgings = new Query(LodgingPart.class,912351,
		"SELECT l.* FROM lodging.entityView_lodgings AS l, cm.rel_editionLocations \n" +
		"\t\tWHERE editionId = %d AND\n" +
		"\t\t\tlocationId = l.id\n");

	/**
	 * Free beds: works like getFreeDorms, but each row's floored free-dorm count is multiplied by
	 * dorms.size before summing. Example: 3 free dorms of size 4 and 1 free of size 10 give 12 +
	 * 10 = 22. Placeholders: type, then edition.
	 */
	@Cached({Taints.lodging, Taints.location})
	private static final Query getFreePlaces = new Query(LodgingPart.class,123876123,
		"--H?mta antal lediga rum f?r den h?r lodgingtypen\n" +
		"SELECT   COALESCE(sum( greatest(0,dorms.dorms - (SELECT COALESCE(sum(dl.dorms),0) \n" +
		"\t\t\t\t\t\t\t\tFROM lodging.rel_dormLodgings AS dl \n" +
		"\t\t\t\t\t\t\t\tWHERE dl.dormId = dorms.id))*dorms.size),0)\n" +
		"\tFROM lodging.dorms, lodging.lodgings \n" +
		"\t\t\tWHERE COALESCE(dorms.refereeDorms,0) = 0 AND" +
		"\t\t\t\t  lodgings.lodgingType = %d AND\n" +
		"\t\t\t\t  dorms.lodgingId = lodgings.id AND\n" +
		"\t\t\t\t  dorms.editionId = %d\n" +
		"\t\t\t      AND EXISTS (SELECT 1 FROM cm.rel_editionLocations AS rel WHERE rel.editionid=dorms.editionid AND rel.locationid=lodgings.id)\t\t\n");

	/**
	 * getFreeTeams narrowed to alternatives for which cm.isDaySameOrAfter and cm.isDaySameOrBefore
	 * hold against la.startDayIndex and la.endDayIndex. Placeholders are edition, type, then the
	 * stay's from and to days, the order in which refreshSummary passes them.
	 */
	@Cached({Taints.lodging, Taints.location})
	private static final Query getFreeTeamsByStay = new Query(LodgingPart.class,4876345,
		"--H?mta antal lag utan rum f?r den h?r lodgingtypen\n" +
		"SELECT count(*) FROM lodging.rel_lodgingClubTeams AS t,\n" +
		"\t\t\t\t\t lodging.lodgingEntities AS c,\n" +
		"\t\t\t\t\t regman.lodgingAlternatives AS la" +
		"\t\tWHERE t.lodgingEntityId = c.id AND\n" +
		"\t\t\t  c.id NOT IN (SELECT entityId FROM lodging.rel_dormLodgings WHERE entityid=c.id) AND\n" +
		"\t\t\t  c.lodgingAlternativeId = la.id AND la.editionId = %d\n"+
		" AND\t\t\t  la.lodgingTypeId = %d AND" +
		"\t\t\t  cm.isDaySameOrAfter(%d,la.startDayIndex) AND" +
		"\t\t\t  cm.isDaySameOrBefore(%d,la.endDayIndex)"
	);

	/**
	 * getAllTeams with the same day conditions as getFreeTeamsByStay; placeholders are edition,
	 * type, from day, to day.
	 */
	@Cached({Taints.lodging, Taints.location})
	private static final Query getAllTeamsByStay = new Query(LodgingPart.class,66541,
		"--H?mta antal lag utan rum f?r den h?r lodgingtypen\n" +
		"SELECT count(*) FROM lodging.rel_lodgingClubTeams AS t,\n" +
		"\t\t\t\t\t lodging.lodgingEntities AS c,\n" +
		"\t\t\t\t\t regman.lodgingAlternatives AS la\n" +
		"\t\tWHERE t.lodgingEntityId = c.id AND\n" +
		"\t\t\t  c.lodgingAlternativeId = la.id AND la.editionId = %d\n"+
		" AND\t\t\t  la.lodgingTypeId = %d AND" +
		"\t\t\t  cm.isDaySameOrAfter(%d,la.startDayIndex) AND" +
		"\t\t\t  cm.isDaySameOrBefore(%d,la.endDayIndex)"
	);

	/**
	 * Persons in unlodged team rows whose alternative passes the stay's day conditions; same
	 * placeholder order as getFreeTeamsByStay.
	 */
	@Cached({Taints.lodging, Taints.location})
	private static final Query getFreePersonsByStay = new Query(LodgingPart.class,77334,
		"--H?mta antal lag utan rum f?r den h?r lodgingtypen\n" +
		"SELECT coalesce(sum(t.persons),0) FROM lodging.rel_lodgingClubTeams AS t,\n" +
		"\t\t\t\t\t lodging.lodgingEntities AS c,\n" +
		"\t\t\t\t\t regman.lodgingAlternatives AS la\n" +
		"\t\tWHERE t.lodgingEntityId = c.id AND\n" +
		"\t\t\t  c.id NOT IN (SELECT entityId FROM lodging.rel_dormLodgings WHERE entityid=c.id) AND\n" +
		"\t\t\t  c.lodgingAlternativeId = la.id AND la.editionId = %d\n"+
		" AND\t\t\t  la.lodgingTypeId = %d AND" +
		"\t\t\t  cm.isDaySameOrAfter(%d,la.startDayIndex) AND" +
		"\t\t\t  cm.isDaySameOrBefore(%d,la.endDayIndex)"
	);

	/**
	 * Persons in all team rows of the edition and type whose alternative passes the stay's day
	 * conditions.
	 */
	@Cached({Taints.lodging, Taints.location})
	private static final Query getAllPersonsByStay = new Query(LodgingPart.class,882734,
		"--H?mta antal lag utan rum f?r den h?r lodgingtypen\n" +
		"SELECT coalesce(sum(t.persons),0) FROM lodging.rel_lodgingClubTeams AS t,\n" +
		"\t\t\t\t\t lodging.lodgingEntities AS c,\n" +
		"\t\t\t\t\t regman.lodgingAlternatives AS la\n" +
		"\t\tWHERE t.lodgingEntityId = c.id AND\n" +
		"\t\t\t  c.lodgingAlternativeId = la.id AND la.editionId = %d\n"+
		" AND\t\t\t  la.lodgingTypeId = %d AND "+
		"\t\t\t  cm.isDaySameOrAfter(%d,la.startDayIndex) AND" +
		"\t\t\t  cm.isDaySameOrBefore(%d,la.endDayIndex)"
	);

	/**
	 * Per-stay free dorms. Only dorm rows with a rel_dormsDays row for the given edition day
	 * count, and a row's bookings are subtracted only when the booking entity's alternative passes
	 * the day conditions; each row is floored at 0. The subquery placeholders come first, so the
	 * order is from day, to day, type, edition, edition day; refreshSummary passes (from, to, lt,
	 * edition, from).
	 */
	@Cached({Taints.lodging, Taints.location})
	private static final Query getFreeDormsByStay = new Query(LodgingPart.class,3234,
		"--H?mta antal lediga rum f?r den h?r lodgingtypen\n" +
		"SELECT   COALESCE(sum( greatest(0,dorms.dorms - (SELECT COALESCE(sum(dl.dorms),0) \n" +
		"\t\t\t\t\t\t\t\tFROM lodging.rel_dormLodgings AS dl, lodging.lodgingEntities AS le, regman.lodgingAlternatives AS la \n" +
		"\t\t\t\t\t\t\t\tWHERE le.lodgingAlternativeId = la.id AND le.id = dl.entityId AND dl.dormId = dorms.id AND " +
		"\t\t\t \t\t\t\t\t\t\t\t cm.isDaySameOrAfter(%d,la.startDayIndex) AND" +
		"\t\t\t  \t\t\t\t\t\t\t\t cm.isDaySameOrBefore(%d,la.endDayIndex)))),0)\n" +
		"\tFROM lodging.dorms, lodging.lodgings, lodging.rel_dormsDays AS dd \n" +
		"\t\t\tWHERE COALESCE(dorms.refereeDorms,0) = 0 AND" +
		"\t\t\t\t  lodgings.lodgingType = %d AND\n" +
		"\t\t\t\t  dorms.lodgingId = lodgings.id AND\n" +
		"\t\t\t\t  dorms.editionId = %d AND" +
		"\t\t\t\t  dd.dormsId = dorms.id AND" +
		"\t\t\t\t  dd.editionDayId = %d\n" +
		"\t\t\n");

	/**
	 * Total dorms of a type in an edition whose rows have a rel_dormsDays entry for the given day;
	 * placeholders are type, edition, edition day.
	 */
	@Cached({Taints.lodging, Taints.location})
	private static final Query getAllDormsByStay = new Query(LodgingPart.class,9234,
		"--H?mta antal lediga rum f?r den h?r lodgingtypen\n" +
		"SELECT   COALESCE(sum(dorms.dorms),0) \n" +
		"\tFROM lodging.dorms, lodging.lodgings , lodging.rel_dormsDays AS dd \n" +
		"\t\t\tWHERE lodgings.lodgingType = %d AND\n" +
		"\t\t\t\t  dorms.lodgingId = lodgings.id AND\n" +
		"\t\t\t\t  dorms.editionId = %d AND\n" +
		"\t\t\t\t  dd.dormsId = dorms.id AND" +
		"\t\t\t\t  dd.editionDayId = %d\n" +
		"\t\t\n");

	/**
	 * Per-stay free beds: each row's getFreeDormsByStay count times dorms.size, summed, with the
	 * same five-placeholder order.
	 */
	@Cached({Taints.lodging, Taints.location})
	private static final Query getFreePlacesByStay = new Query(LodgingPart.class,1876123,
		"--H?mta antal lediga rum f?r den h?r lodgingtypen\n" +
		"SELECT   COALESCE(sum( greatest(0,dorms.dorms - (SELECT COALESCE(sum(dl.dorms),0) \n" +
		"\t\t\t\t\t\t\t\tFROM lodging.rel_dormLodgings AS dl, lodging.lodgingEntities AS le, regman.lodgingAlternatives AS la \n" +
		"\t\t\t\t\t\t\t\tWHERE le.lodgingAlternativeId = la.id AND le.id = dl.entityId AND dl.dormId = dorms.id AND " +
		"\t\t\t \t\t\t\t\t\t\t\t cm.isDaySameOrAfter(%d,la.startDayIndex) AND" +
		"\t\t\t  \t\t\t\t\t\t\t\t cm.isDaySameOrBefore(%d,la.endDayIndex)))*dorms.size),0)\n" +
		"\tFROM lodging.dorms, lodging.lodgings , lodging.rel_dormsDays AS dd\n" +
		"\t\t\tWHERE lodgings.lodgingType = %d AND\n" +
		"\t\t\t\t  dorms.lodgingId = lodgings.id AND\n" +
		"\t\t\t\t  dorms.editionId = %d AND\n" +
		"\t\t\t\t  dd.dormsId = dorms.id AND" +
		"\t\t\t\t  dd.editionDayId = %d\n" +
		"\t\t\n");

	/**
	 * Column for the alternative's name; getObject returns the row entity unchanged for the format
	 * to read.
	 */
	private static class AlternativeColumn extends Column<Object>
	{
		@Override
		public String getFormat()
		{
			return "<'alternative.name'>";
		}

		@Override
		public Object getObject(Object object)
		{
			return object;
		}

		@Override
		public String getTitle()
		{
			return T.T("Alternativ");
		}
	}

	/**
	 * Shows the alternative's from and to dates of the row entity, both in day/month form.
	 */
	private static class DatesColumn extends Column<Object>
	{
		@Override
		public String getFormat()
		{
			return "<'alternative.from' format='date(d/M)'> - <'alternative.to' format='date(d/M)'>";
		}

		@Override
		public Object getObject(Object object)
		{
			return object;
		}

		@Override
		public String getTitle()
		{
			return T.T("Datum");
		}
	}

	/**
	 * Shows the row's persons and, through the second template part, its teams; getObject returns
	 * the row unchanged.
	 */
	private static class CountColumn extends Column<Object>
	{
		@Override
		public String getFormat()
		{
			return "<'persons'><pre=' i ' key='teams' post=' lag'>";
		}

		@Override
		public Object getObject(Object object)
		{
			return object;
		}

		@Override
		public String getTitle()
		{
			return T.T("Antal pers och lag");
		}
	}

	private static class CategoryColumn extends Column<Object>
	{
		@Override
		public String getFormat()
		{
			return "<'shortName'>";
		}

		@Override
		public Object getObject(Object object)
		{
			// Only LodgingRegClub rows have categories; any other entity yields the empty string
			// instead.
			if (object instanceof LodgingRegClub)
			{
				LodgingRegClub lrc = (LodgingRegClub) object;

				return lrc.getCategories();
			}

			return "";
		}

		@Override
		public String getTitle()
		{
			return T.T("Klasser");
		}
	}

	/**
	 * Lists the lodgings a club had in another edition, via getOldLodgings; without an explicit
	 * name, the title is built from that edition's name.
	 */
	private static class RecurringColumn extends Column<Object>
	{
		private Edition edition;
		private String name;

		public RecurringColumn(Edition edition)
		{
			this.edition = edition;
		}

		public RecurringColumn(Edition edition, String name)
		{
			this.edition = edition;
			this.name = name;
		}

		@Override
		public String getFormat()
		{
			return "<'name'>";
		}

		@Override
		public Object getObject(Object object)
		{
			// Casts every row to LodgingRegClub, so the table must hold only that type; a club
			// with no lodging in the edition shows "-".
			LodgingRegClub lrc = (LodgingRegClub) object;
			List<Lodging> lodgings = lrc.getOldLodgings(edition);

			if (lodgings.isEmpty())
			{
				return "-";
			}
			return lodgings;
		}

		@Override
		public String getTitle()
		{
			if (name == null)
			{
				return T.T("Boende X", edition.getName().get("name"));
			}
			return name;
		}
	}

	/**
	 * Shows the club's current lodging, or "-" when it has none; getColumn uses it in place of
	 * RecurringColumn for the current edition.
	 */
	private static class CurrentLodgingColumn extends Column<Object>
	{
		@Override
		public String getFormat()
		{
			return "<'name'>";
		}

		@Override
		public Object getObject(Object object)
		{
			LodgingRegClub lrc = (LodgingRegClub) object;
			Lodging lodging = lrc.getLodging();

			if (lodging == null)
			{
				return "-";
			}
			return lodging;
		}

		@Override
		public String getTitle()
		{
			return common.T.T("Boende nu");
		}
	}

	/**
	 * Lists the restaurants getOldRestaurants returns for the given edition, or "-" when there are
	 * none; getColumn gives it a fixed title for the current edition.
	 */
	private static class RecurringColumnRestaurant extends Column<Object>
	{
		private Edition edition;
		private String name;

		public RecurringColumnRestaurant(Edition edition)
		{
			this.edition = edition;
		}

		public RecurringColumnRestaurant(Edition edition, String name)
		{
			this.edition = edition;
			this.name = name;
		}

		@Override
		public String getFormat()
		{
			return "<'name'>";
		}

		@Override
		public Object getObject(Object object)
		{
			LodgingRegClub lrc = (LodgingRegClub) object;
			List<Restaurant> restaurants = lrc.getOldRestaurants(edition);

			if (restaurants.isEmpty())
			{
				return "-";
			}
			return restaurants;
		}

		@Override
		public String getTitle()
		{
			if (name == null)
			{
				return T.T("Mat X", edition.getName().get("name"));
			}
			return name;
		}
	}

	/**
	 * Same as RecurringColumnRestaurant but reads getCurrentRestaurants; this gives the second
	 * restaurant column for the current edition.
	 */
	private static class CurrentColumnRestaurant extends Column<Object>
	{
		private Edition edition;
		private String name;

		public CurrentColumnRestaurant(Edition edition)
		{
			this.edition = edition;
		}

		public CurrentColumnRestaurant(Edition edition, String name)
		{
			this.edition = edition;
			this.name = name;
		}

		@Override
		public String getFormat()
		{
			return "<'name'>";
		}

		@Override
		public Object getObject(Object object)
		{
			LodgingRegClub lrc = (LodgingRegClub) object;
			List<Restaurant> restaurants = lrc.getCurrentRestaurants(edition);

			if (restaurants.isEmpty())
			{
				return "-";
			}
			return restaurants;
		}

		@Override
		public String getTitle()
		{
			if (name == null)
			{
				return T.T("Mat X", edition.getName().get("name"));
			}
			return name;
		}
	}

	/**
	 * Shows the earliest payment date computed by RegPaymentDateSorter; Long.MAX_VALUE, its marker
	 * for no fully paid team, is rendered as "-".
	 */
	private static class FirstRegPaymentDateColumn extends Column<Object>
	{
		@Override
		public String getFormat()
		{
			return "<'name'>";
		}

		@Override
		public Object getObject(Object object)
		{
			long timestamp = RegPaymentDateSorter.getFirstPaymentDate((LodgingEntity) object);

			if (timestamp == Long.MAX_VALUE)
			{
				return "-";
			}

			return T.date_12jul2015_1245(timestamp);
		}

		@Override
		public String getTitle()
		{
			return T.T("Betalningsdatum (anm.avgift)");
		}
	}

	/**
	 * Body container whose preferred width ignores the hint and follows the parent instead, at the
	 * parent's width minus 60. With a parent 800 pixels wide, the controls are laid out in 740.
	 */
	public static class LodgingComposite extends Composite
	{
		public LodgingComposite(Composite parent, int style)
		{
			super(parent, style);
		}

		@Override
		public Point computeSize(int hint, int hint2)
		{
			Point p = super.computeSize(getParent().getSize().x - 60, hint2);
			return p;
		}

		@Override
		public Point computeSize(int hint, int hint2, boolean clear)
		{
			Point p = super.computeSize(getParent().getSize().x - 60, hint2, clear);
			return p;
		}
	}

	/**
	 * Registered through sh.addAnonymousViewer in createBodyPanel; its control is body, and its
	 * refresh only updates the summary counts.
	 */
	public class SimpleViewer extends renterio.providers.label.SimpleViewer
	{
		@Override
		public Control getControl()
		{
			return body;
		}

		@Override
		public void refresh()
		{
			System.err.println("Refresh");

			// The summary needs a real LodgingType, so counts are not recomputed in food mode or
			// for the show-all item.
			if (!isFoodSelected() && !isShowAllSelected())
			{
				LodgingType lt = (LodgingType) GUI.getSelection(lodgingType);
				refreshSummary(lt);
			}
		}
	}

	/**
	 * Sorts by the entity's name.
	 */
	public static class AlphaSorter implements ScalePart<LodgingEntity>
	{
		@Override
		public Comparable getComparable(LodgingEntity o)
		{
			return o.getName().get("name");
		}

		@Override
		public String toString()
		{
			return T.T("Alfabetisk ordning");
		}
	}

	/**
	 * Sorts by the earliest payment date of any fully paid team of the club; clubs with no such
	 * team get Long.MAX_VALUE, the largest possible key.
	 */
	public static class RegPaymentDateSorter implements ScalePart<LodgingEntity>
	{
		@Override
		public Comparable getComparable(LodgingEntity o)
		{
			long firstPayment = getFirstPaymentDate(o);

			return firstPayment;
		}

		/**
		 * Casts to LodgingRegClub, so only such entities can be weighed. For each team it takes
		 * the team's receipt, groups it by Form and keeps the child for the registration form's
		 * team sub-form. Example: team A fully paid with payments at 200 and 100 and team B unpaid
		 * give 100; if no team is fully paid, the result stays Long.MAX_VALUE.
		 */
		public static long getFirstPaymentDate(LodgingEntity o)
		{
			LodgingRegClub lrc = (LodgingRegClub) o;
			List<TeamLodger> teamLodgers = lrc.getTeams();
			RegistrationClub r = lrc.getEntity();
			RegClubPostWrapper rcpw = r.getPostWrapped();
			long firstPayment = Long.MAX_VALUE;

			for (TeamLodger tl : teamLodgers)
			{
				Team team = (Team) tl.getEntity();
				TeamSubPostWrapper tspw = rcpw.getTeamPost(team);
				FormattedReceipt fr = new FormattedReceipt(tspw.getMoneyWrapper().getReceipt());

				fr.groupBy(Form.class);
				fr = fr.getChild(rcpw.getForm().getTeamSubForm());

				// A team counts only when its sub-form receipt exists and payed() reaches
				// amount(); partly paid teams add no dates.
				boolean hasPaid = (fr != null && fr.getReceipt().payed() >= fr.getReceipt().amount() ? true : false);
				if (hasPaid)
				{
					List<Payment> payments = fr.getReceipt().getPayments();

					for (Payment p : payments)
					{
						long t = p.getDate().getTime();

						if (t < firstPayment)
						{
							firstPayment = t;
						}
					}
				}
			}

			return firstPayment;
		}

		@Override
		public String toString()
		{
			return T.T("Betaldatum (anm.avgift)");
		}
	}


	/**
	 * The extra item in the lodging type combo which shows all lodging entities, lodged ones included
	 */
	private static final String SHOW_LODGED = T.T("(Visa alla inkl. tillsatta)");


	/**
	 * The area for custom controls ( Composite but need layout on)
	 */
	private Composite body;

	/**
	 * The combo for meal choosing (enabled only in food mode)
	 */
	private ComboViewer mealCombo;

	/**
	 * The combo which lists the lodgings or restaurants that are not open yet.
	 */
	private ComboViewer controlCombo;

	/**
	 * The combo used to specify which type of lodging we are working at
	 */
	private ComboViewer lodgingType;

	/**
	 * The table shown, displays all clubs waiting for lodging.
	 */
	private TableViewer clubs;

	/**
	 * Total-value labels of the summary; updateSummaryGrid replaces them on each rebuild of
	 * summaryGrid, and refreshSummary writes them.
	 */
	private CLabel teams;
	private CLabel persons;
	private CLabel dorms;
	private CLabel places;

	/**
	 * Per-stay summary labels; filled only when the type has more than one stay, and cleared on
	 * each rebuild.
	 */
	private Map<Stay,CLabel> teamsMap = new HashMap<Stay,CLabel>();
	private Map<Stay,CLabel> personsMap = new HashMap<Stay,CLabel>();
	private Map<Stay,CLabel> dormsMap = new HashMap<Stay,CLabel>();
	private Map<Stay,CLabel> placesMap = new HashMap<Stay,CLabel>();

	/**
	 * Set used for efficient lookup to know if a Lodging is open or not.
	 */
	private Map<LodgingType,Set<Lodging>> openLodgings = new  HashMap<LodgingType,Set<Lodging>>();
	/**
	 * Restaurants with a control in body, held in one set rather than per type. Their dispose
	 * listener removes an entry only while food mode is selected, so restaurants left open survive
	 * a switch to another type and showRestaurants recreates them.
	 */
	private Set<Restaurant> openRestaurants= new HashSet<Restaurant>();

	/**
	 * The filter used for searching the clubs table
	 */
	private SearchFilter filter = new SearchFilter();

	/**
	 * Buttons used for opening and closing all open lodgings / restaurants
	 */
	private Button openAll;
	private Button closeAll;

	/**
	 * The print button
	 */
	private ImageButton print;


	private MenuManager menuManager = new MenuManager();

	/**
	 * Checkbox combo of the selected type's stays; its checked items are copied into
	 * selectedStays.
	 */
	private CheckboxCombo stayCombo;

	private StayLabelProvider stayLabelProvider;

	/**
	 * Stays whose days the clubs-table filter accepts; kept across type changes and reset to all
	 * stays only when empty.
	 */
	private List<Stay> selectedStays = new ArrayList<Stay>();

	private Composite summaryGrid;

	/**
	 * Created only when some lodging alternative of the edition allows choosing a lodging;
	 * otherwise it stays null, and every use checks for null.
	 */
	private Button autoByChosenLodging;

	/**
	 * Sort key of the clubs table, replaced from the sort combo; the sorter reads it on every
	 * weighing.
	 */
	private ScalePart<LodgingEntity> scalePart = new AlphaSorter();

	/**
	 * Story panel grid that createStoryPanel creates and updateStoryPanel fills with
	 * lodging-related messages.
	 */
	private ColumnGrid requests;

	public LodgingPart()
	{
		super(SWT.NONE,SWT.V_SCROLL);
	}

	/**
	 * The listener which handles changes in lodgingType selection
	 */
	private class SelectionHandlerImpl extends SelectionChangedListener<Object>
	{
		/**
		 * Handles a lodging-type change by reloading the stays, the clubs-table input, the context
		 * menu and the control area, then rebuilding the summary grid and story panel. Null
		 * selections are ignored.
		 */
		@Override
		public void selectionChanged(Object selection)
		{
			if (selection == null)
			{
				return;
			}

			// The identity check works because ExtraItemProvider's getLast returns this exact
			// static String.
			if (selection==SHOW_LODGED)
			{
				List<Stay> stays = LodgingImpl.getAllStays(sh.getEdition());
				stayLabelProvider.setAllObjects(stays);
				stayCombo.setInput(stays);

				// Stays checked earlier are kept when coming from another type; only the first
				// selection checks every stay. The type branch below follows the same rule.
				if (selectedStays.isEmpty())
				{
					stayCombo.setCheckedElements(stays.toArray());
					selectedStays = stays;
				}
				else
				{
					stayCombo.setCheckedElements(selectedStays.toArray());
				}

				// A last input value of 1 makes getLodgingEntities list every entity of the
				// edition, lodged ones included.
				clubs.setInput(new Object[]{ sh.getEdition(), 0, 0, 0, 1 });
				// The context menu is recreated each time the table input changes; showMenu fills
				// it when it opens.
				clubs.getControl().setMenu(menuManager.createContextMenu(clubs.getControl()));

				print.setEnabled(false);
				controlCombo.setInput(new ArrayList<Restaurant>());

				openAll.setEnabled(false);

				if (autoByChosenLodging!=null)
				{
					autoByChosenLodging.setEnabled(false);
				}

				// Show-all mode has no control area, so every open lodging or restaurant control
				// is disposed and its dispose listener runs.
				for (Control c : body.getChildren())
				{
					c.dispose();
				}

				body.getParent().layout();
				body.getParent().getParent().layout();

				updateSummaryGrid();
				updateStoryPanel();
			}
			else
			{
				print.setEnabled(true);

				LodgingType lt = (LodgingType)selection;

				List<Stay> stays = LodgingImpl.getAllStays(sh.getEdition(),lt);
				stayLabelProvider.setAllObjects(stays);
				stayCombo.setInput(stays);

				if (selectedStays.isEmpty())
				{
					stayCombo.setCheckedElements(stays.toArray());
					selectedStays = stays;
				}
				else
				{
					stayCombo.setCheckedElements(selectedStays.toArray());
				}

				// The type, with zero meal and flag values, lists this type's entities that have
				// no dorm booking.
				clubs.setInput(new Object[]{ sh.getEdition(), lt, 0, 0, 0 });
				clubs.getControl().setMenu(menuManager.createContextMenu(clubs.getControl()));

				if (autoByChosenLodging!=null)
				{
					autoByChosenLodging.setEnabled(true);
				}

				// The type named "Mat" switches to restaurant mode; any other type shows lodgings.
				if (lt.getName().get("name").equals("Mat"))
				{
					showRestaurants();
				}
				else
				{
					showLodgings(lt);
				}

				updateSummaryGrid();
				updateStoryPanel();
			}

			// Refreshing reapplies the open-set filter; the combo and openAll stay enabled only if
			// something is left to open.
			controlCombo.refresh();
			boolean enable = controlCombo.getCombo().getItems().length > 0;
			controlCombo.getCombo().setEnabled(enable);
			openAll.setEnabled(enable);
		}
	}

	/**
	 * Collects the registration clubs behind the unlodged entities of the selected type, loads
	 * their lodging-related messages in the background, and shows them in the story panel, hiding
	 * it when there are none. Does nothing unless a LodgingType is selected, for example when
	 * SHOW_LODGED is chosen.
	 */
	public void updateStoryPanel()
	{
		Object sel = ((StructuredSelection)lodgingType.getSelection()).getFirstElement();

		if (!(sel instanceof LodgingType))
		{
			return;
		}

		LodgingType lt = (LodgingType)sel;

		// Uses the same five arguments the clubs table uses for a type; entities whose getEntity
		// is not a RegistrationClub are skipped.
		List<LodgingEntity> les = getLodgingEntities.getEntities(LodgingEntity.class,sh.getEdition(),lt,0,0,0);
		final List<RegistrationClub> regclubs = new ArrayList<RegistrationClub>();

		for (LodgingEntity le : les)
		{
			Entity e = le.getEntity();

			if (e instanceof RegistrationClub)
			{
				RegistrationClub rc = (RegistrationClub)e;
				regclubs.add(rc);
			}
		}

		// runTask gathers messages into a per-club map, and updateGUI turns that map into widgets.
		new AsyncTask(GUI.PRIORITY_NOT_IMPORTANT)
		{
			private HashListMap<RegistrationClub, Message> messages = new HashListMap<RegistrationClub, Message>();

			@Override
			protected void updateGUI()
			{
				// Redraw is suspended while old groups are disposed and new ones built, and
				// resumed at the end.
				requests.setRedraw(false);

				Control[] controls = requests.getChildren();

				for (int i=0; i<controls.length; i++)
				{
					controls[i].dispose();
				}

				// One expandable group per club with messages, headed by the club name. Each
				// message becomes a title label (a bullet, the mail subject when it is a Mail, and
				// the sender) followed by its wrapped plain text.
				for (RegistrationClub rc : messages.keySet())
				{
					ExpandableGroup group = requests.createControl(ExpandableGroup.class, SWT.NONE, false);
					group.setHeaderText(rc.getName().get("name"));
					ColumnGrid cg = group.createBody(ColumnGrid.class, SWT.NONE);

					for (Message m : messages.get(rc))
					{
						CLabel label = cg.createControl(CLabel.class, SWT.NONE, false);
						String title = "• ";

						if (m instanceof Mail)
						{
							title+=((Mail)m).getSubject().trim();
						}

						title+=" Från "+m.getSenderName();

						label.setText(title+":");

						Label body = cg.createControl(Label.class, SWT.WRAP, false);
						body.setText(m.getMessageBody().getStrippedPlain().trim());
					}

					GUI.highlight(cg);
				}

				GUI.highlight(requests);

				// Panel visibility depends on whether any club had a lodging message.
				if (!messages.isEmpty())
				{
					showStoryPanel();

					requests.getParent().layout();
				}
				else
				{
					hideStoryPanel();
				}

				requests.setRedraw(true);
			}

			@Override
			protected void runTask()
			{
				for (RegistrationClub rc : regclubs)
				{
					List<Message> messages = MessageImpl.getMessagesByPost(rc.getPost());

					for (Message m : messages)
					{
						// Keeps only messages whose concerns check matches Lodging, each reloaded
						// through EntityFactory before it is stored.
						if (m.concerns(Message.Concerns.Lodging))
						{
							this.messages.add(rc,EntityFactory.reload(m));
						}
					}
				}
			}
		}.start();
	}


	/**
	 * Builds the control area: a top row with controlCombo and the open-all and close-all buttons
	 * between two empty labels, a gradient divider, and body, which holds one control per open
	 * lodging or restaurant.
	 */
	@Override
	protected Composite createBodyPanel(Composite parent)
	{
		ColumnGrid grid = new ColumnGrid(parent,SWT.NONE);
		grid.removeSpacing();
		RowGrid rg = grid.createControl(RowGrid.class,SWT.NONE,false);

		rg.createControl(Label.class,SWT.NONE,true);
		rg.createControl(CLabel.class,SWT.NONE,false).setText(T.T("Visa:"));
		controlCombo = rg.createViewer(ComboViewer.class,SWT.READ_ONLY,false,250);
		controlCombo.setContentProvider(new ListContentProvider());
		controlCombo.setLabelProvider(new NameableLabelProvider("<'name'>",controlCombo));
		controlCombo.getCombo().setVisibleItemCount(25);
		// Combo items are ordered by name.
		controlCombo.setSorter(new AsyncSorter()
		{
			@Override
			public Weight getWeight(Object object)
			{
				Entity e = (Entity)object;
				return new Weight(new Nameable(e).getName().get("name"));
			}
		});

		// Hides any lodging in any type's open set and any open restaurant, so the combo offers
		// only what can still be opened.
		controlCombo.addFilter(new ViewerFilter()
		{
			@Override
			public boolean select(Viewer viewer, Object parent, Object element)
			{
				for (Set<Lodging> set : openLodgings.values())
				{
					if (set.contains(element))
					{
						return false;
					}
				}

				if (openRestaurants.contains(element))
				{
					return false;
				}

				return true;
			}
		});

		// Two listeners share the combo, one typed for Lodging and one for Restaurant. Each acts
		// only on a non-null object, opening the matching control and laying out body's two
		// ancestors with redraw suspended.
		controlCombo.addSelectionChangedListener(new SelectionChangedListener<Lodging>()
		{
			@Override
			public void selectionChanged(Lodging object)
			{
				if (object != null)
				{
					body.setRedraw(false);
					createLodgingControl(object);
					body.getParent().layout();
					body.getParent().getParent().layout();
					body.setRedraw(true);
				}
			}
		});

		controlCombo.addSelectionChangedListener(new SelectionChangedListener<Restaurant>()
		{
			@Override
			public void selectionChanged(Restaurant object)
			{
				if (object != null)
				{
					body.setRedraw(false);
					createRestaurantControl(object);
					body.getParent().layout();
					body.getParent().getParent().layout();
					body.setRedraw(true);
				}
			}
		});

		openAll = rg.createControl(Button.class,SWT.NONE,false);
		openAll.setText(T.T("Öppna alla"));
		openAll.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				LodgingType lt = (LodgingType)GUI.getSelection(lodgingType);

				if (lt.getName().get("name").equals("Mat"))
				{
					List<Restaurant> restaurants = getRestaurants.getEntities(Restaurant.class,sh.getEdition());
					// Opens every restaurant of the edition that is not yet open, in name order.
					restaurants.removeAll(openRestaurants);
					Collections.sort(restaurants, new NameableComparator("<'name'>"));

					for (Restaurant r : restaurants)
					{
						createRestaurantControl(r);
					}
				}
				else
				{
					List<Lodging> lodgings = getLodgings.getEntities(Lodging.class, sh.getEdition(), lt);
					// openLodgings must already hold a set for this type, which showLodgings
					// ensures when the type is selected; removeAll with null would throw.
					lodgings.removeAll(openLodgings.get(lt));
					Collections.sort(lodgings, new NameableComparator("<'name'>"));

					for (Lodging l : lodgings)
					{
						createLodgingControl(l);
					}
				}

				body.getParent().layout();
				body.getParent().getParent().layout();
			}
		});

		closeAll = rg.createControl(Button.class,SWT.NONE,false);
		closeAll.setText(T.T("Stäng alla"));
		// Disposes every control in body; each dispose listener removes its entry from the open
		// sets, and afterwards the combo is re-enabled if it has items.
		closeAll.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				for (Control c : body.getChildren())
				{
					c.dispose();
				}

				body.getParent().layout();
				body.getParent().getParent().layout();

				boolean enable = controlCombo.getCombo().getItems().length > 0;
				controlCombo.getCombo().setEnabled(enable);
				openAll.setEnabled(enable);
			}
		});

		rg.createControl(Label.class,SWT.NONE,true);

		grid.createControl(GradientComposite.class,SWT.NONE,false,2);

		// body lays its children out in one column with no vertical gap.
		body = (Composite) grid.createControl(LodgingComposite.class,SWT.NONE,false);
		GridLayout rl = new GridLayout(1,false);
		rl.verticalSpacing = 0;
		body.setLayout(rl);

		// clubs is assigned only in createButtonPanel; this registration relies on that panel
		// being built first, otherwise null is passed.
		sh.addAnonymousViewer(clubs);
		sh.addAnonymousViewer(new SimpleViewer());

		return grid;
	}

	/**
	 * Builds the side panel: the lodging-type, stay and meal selectors; the summary group with
	 * print and auto-lodge buttons; the sort combo; the clubs table with its filters, menu and
	 * drag-and-drop; and a search row.
	 */
	@Override
	protected Composite createButtonPanel(Composite parent)
	{
		ColumnGrid grid = new ColumnGrid(parent,SWT.DOUBLE_BUFFERED);

		ExpandableGroup group = grid.createControl(ExpandableGroup.class,SWT.NONE,false);
		group.setText(T.T("Välj boendetyp"));
		InputGrid ig = group.createBody(InputGrid.class,SWT.NONE);

		lodgingType = ig.createInputViewer(T.T("Boendetyp:"),ComboViewer.class,SWT.READ_ONLY);
		// Lists every LodgingType from LodgingTypeImpl.SQLAll and appends SHOW_LODGED as the last
		// item.
		lodgingType.setContentProvider(new AsyncContentProvider(
			new ExtraItemProvider(
				new EntityProvider<LodgingType>(LodgingType.class,LodgingTypeImpl.SQLAll,sh)
			)
			{
				@Override
				public Object[] getLast()
				{
					return new Object[]{SHOW_LODGED};
				}
			}
		));
		lodgingType.setLabelProvider(new NameableLabelProvider("<'name'>",lodgingType));
		lodgingType.setInput(new Object());
		lodgingType.addSelectionChangedListener(new SelectionHandlerImpl());
		// Hides the type named "extra" in any letter case; SHOW_LODGED is tested first and always
		// passes, since it cannot be cast to LodgingType.
		lodgingType.addFilter(new ViewerFilter()
		{
			@Override
			public boolean select(Viewer viewer, Object parent, Object element)
			{
				return (
					element == SHOW_LODGED ?
						true :
						!((LodgingType)element).getName().get("name").equalsIgnoreCase("extra")
				);
			}
		});

		stayCombo = ig.createInputViewer(T.T("Datum:"),CheckboxCombo.class,SWT.NONE);
		stayCombo.setContentProvider(new ListContentProvider());
		stayLabelProvider = new StayLabelProvider(T.T("Alla dagar"),T.T("Inga dagar valda"));
		stayCombo.setLabelProvider(stayLabelProvider);
		stayCombo.addCheckStateListener(new ICheckStateListener()
		{
			@Override
			public void checkStateChanged(CheckStateChangedEvent event)
			{
				// Copies the checked stays, then refreshes the clubs table, whose day filter reads
				// them, and controlCombo.
				selectedStays = Util.convertList(Arrays.asList(stayCombo.getCheckedElements()));

				clubs.refresh();
				controlCombo.refresh();
			}
		});

		mealCombo = ig.createInputViewer(T.T("Måltid:"),ComboViewer.class,SWT.READ_ONLY);
		mealCombo.setContentProvider(new EntityProvider<Meal>(Meal.class,MealImpl.SQLAll));
		mealCombo.setLabelProvider(new NameableLabelProvider("<'name'>",mealCombo));
		mealCombo.setInput(new Object());
		mealCombo.getCombo().setVisibleItemCount(100);

		mealCombo.addSelectionChangedListener(new ISelectionChangedListener()
		{
			@Override
			public void selectionChanged(SelectionChangedEvent event)
			{
				Meal m = (Meal)((IStructuredSelection)event.getSelection()).getFirstElement();

				if (m != null)
				{
					// A meal in the third and fourth input slots lists the entities that do not
					// eat that meal.
					clubs.setInput(new Object[]{ sh.getEdition(), 0, m, m, 0 });
					clubs.getControl().setMenu(menuManager.createContextMenu(clubs.getControl()));
				}
			}
		});

		group = grid.createControl(ExpandableGroup.class,SWT.NONE,true);
		group.setText(T.T("Anmälningar:"));
		ColumnGrid cg = group.createBody(ColumnGrid.class,SWT.NONE);

		summaryGrid = cg.createControl(Composite.class,SWT.NONE,false);

		RowGrid rg = cg.createControl(RowGrid.class,SWT.NONE,false);

		print = rg.createControl(ImageButton.class,SWT.NONE,false);
		print.setToolTipText(T.T("Skriv ut..."));
		print.setImage("images/silk/printer.png");
		print.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				print();
			}
		});

		/*
		When at least one lodging alternative allows for list controlled lodging, this should be enabled
		*/
		boolean mayChooseLodging = LodgingAlternativeImpl.anyMayChooseLodging(sh.getEdition());
		// Checked once, when the panel is built. The button's action runs inside TransAction, and
		// fire returns true.
		if (mayChooseLodging)
		{
			autoByChosenLodging = rg.createControl(Button.class,SWT.NONE,false);
			autoByChosenLodging.setText(T.T("Tillsätt enligt vald boendeplats"));
			autoByChosenLodging.addSelectionListener(new TransAction(sh)
			{
				@Override
				protected boolean fire()
				{
					autoLodgeByChosenLodging();

					return true;
				}
			}.getSelectionAction());
		}

		ig = cg.createControl(InputGrid.class,SWT.NONE,false);

		ComboViewer sortViewer = ig.createInputViewer(T.T("Sortera efter:"),ComboViewer.class,SWT.READ_ONLY);
		sortViewer.getCombo().setVisibleItemCount(20);
		sortViewer.setContentProvider(new ArrayContentProvider());
		// A sort choice replaces scalePart. clubs can still be null here because setSelection
		// below fires this listener before the table exists, hence the check.
		sortViewer.addSelectionChangedListener(new SelectionChangedListener<ScalePart<LodgingEntity>>()
		{
			@Override
			public void selectionChanged(ScalePart<LodgingEntity> part)
			{
				if (part != null)
				{
					scalePart  = part;
					if (clubs != null)
					{
						clubs.refresh(false);
					}
				}
			}
		});

		AlphaSorter as = new AlphaSorter();
		sortViewer.setInput(new ScalePart[]{ as, new RegPaymentDateSorter() });
		sortViewer.setSelection(new StructuredSelection(as));

		clubs = cg.createViewer(TableViewer.class,SWT.BORDER | SWT.FULL_SELECTION,true);
		// Rows come from getLodgingEntities, using the five-value input set by the type and meal
		// listeners.
		clubs.setContentProvider(new EntityProvider<LodgingEntity>(LodgingEntity.class,getLodgingEntities));
		clubs.addFilter(filter);
		// Keeps an entity only when every edition day from its start day to its end day falls
		// within the selected stays. Example: an entity spanning three days, with stays covering
		// only the first two, keeps one day after removal and is hidden. With no stay checked,
		// every entity with days is hidden.
		clubs.addFilter(
			new AsyncFilter(
				new ViewerFilter()
				{
					@Override
					public boolean select(Viewer viewer, Object parentElement, Object element)
					{
						LodgingEntity<?> le = (LodgingEntity<?>)element;
						List<EditionDay> days = le.getStartDay().to(le.getEndDay());

						for (Object item : selectedStays)
						{
							Stay stay = (Stay)item;

							days.removeAll(stay.getDays());
						}

						return days.isEmpty();
					}
				}
			)
		);


		clubs.addFilter(new AsyncFilter(new ViewerFilter()
		{
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element)
			{
				return true;
			}
		}));

		ColumnTableLabelProvider labelProvider = new ColumnTableLabelProvider(T.T("Klubbnamn"),"<'name'> <'post.registrationNumber'>",clubs,sh);
		clubs.setLabelProvider(labelProvider);

		// A double-click opens the selected club's lodging, if it has one, and expands its
		// control.
		clubs.getTable().addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseDoubleClick(MouseEvent e)
			{
				LodgingRegClub lrc = (LodgingRegClub)GUI.getSelection(clubs);
				Lodging l = lrc.getLodging();

				if (l != null)
				{
					// Null when the lodging is already open
					LodgingControl lc = createLodgingControl(l);

					if (lc != null)
					{
						lc.setExpanded(true);
					}
				}
			}
		});

		// Each weighing wraps the current scalePart in a fresh CompositeScale, so a sort change
		// takes effect on the next refresh.
		clubs.setSorter(new AsyncSorter()
		{
			@Override
			public Weight getWeight(Object object)
			{
				CompositeScale<LodgingEntity> scale = new CompositeScale<LodgingEntity>();
				scale.addScalePart(scalePart);

				return scale.weigh((LodgingEntity)object);
			}
		});

		// getColumn's list backs the table columns; setColumn receives columns.get(1), the
		// DatesColumn, and 3.
		List<Column> columns = getColumn();
		labelProvider.setColumns(columns);
		labelProvider.addColumn();
		labelProvider.setColumn(columns.get(1),3);

		// Menu items are cleared before each showing and rebuilt by showMenu for the current
		// selection.
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(new IMenuListener()
		{
			public void menuAboutToShow(IMenuManager menuManager)
			{
				showMenu(menuManager);
			}
		});

		// Rows can be dragged from and dropped onto the table as moves over TextTransfer; the
		// listeners receive this part and the combos they read.
		clubs.addDragSupport(DND.DROP_MOVE,new Transfer[]{TextTransfer.getInstance()},new LodgingDragSourceListener(this,clubs,lodgingType));
		clubs.addDropSupport(DND.DROP_MOVE,new Transfer[]{TextTransfer.getInstance()},new LodgingDropTargetListener(this,clubs,mealCombo,lodgingType));

		rg = cg.createControl(RowGrid.class,SWT.NONE,false);

		Icon i = rg.createControl(Icon.class,SWT.NONE,false);
		GUI.setImage(i,"images/silk/magnifier.png");

		final Text t = rg.createControl(Text.class,SWT.BORDER,true);
		final ImageButton ib = rg.createControl(ImageButton.class,SWT.NONE,false);

		// The clear button is enabled only while the field has text; the search string is applied
		// and the table refreshed inside an ASyncRunnable.
		t.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent event)
			{
				if (t.getText().length()>0)
				{
					ib.setEnabled(true);
				}
				else
				{
					ib.setEnabled(false);
				}

				new ASyncRunnable()
				{
					@Override
					public void run()
					{
						filter.setSearchString(t.getText());
						clubs.refresh(false);
					}
				};
			}
		});

		ib.setImage("images/silk/delete.png");
		ib.setToolTipText(T.T("Sudda"));
		ib.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				t.setText("");
			}
		});
		ib.setEnabled(false);

		return grid;
	}

	/**
	 * Rebuilds summaryGrid from scratch for the stays of the selected type, or of the whole
	 * edition for SHOW_LODGED, and recreates the labels that refreshSummary writes into.
	 */
	private void updateSummaryGrid()
	{
		List<Stay> stays = LodgingImpl.getAllStays(sh.getEdition());

		Object sel = ((StructuredSelection)lodgingType.getSelection()).getFirstElement();

		if (sel instanceof LodgingType)
		{
			stays = LodgingImpl.getAllStays(sh.getEdition(),(LodgingType)sel);
		}

		// Old labels are disposed and the per-stay maps cleared, so no entry points to a disposed
		// label.
		for (Control c : summaryGrid.getChildren())
		{
			c.dispose();
		}

		teamsMap.clear();
		placesMap.clear();
		personsMap.clear();
		dormsMap.clear();

		// Om det är fler än ett dygn... lite care extra
		if (stays.size()>1)
		{
			CLabel label;
			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			// The grid has one caption column, one column per stay, and a total column, so three
			// stays give five columns. The first row holds a blank cell, the stay names and "Tot";
			// each following row has a caption, one label per stay and a total label.
			summaryGrid.setLayout(new GridLayout(stays.size()+2,false));

			new CLabel(summaryGrid,SWT.NONE);

			for (Stay stay : stays)
			{
				label = new CLabel(summaryGrid,SWT.RIGHT);
				label.setLayoutData(data);
				label.setText(StayLabelProvider.getLabel(stay));
			}

			label = new CLabel(summaryGrid,SWT.RIGHT);
			label.setLayoutData(data);
			label.setText(T.T("Tot"));

			new CLabel(summaryGrid,SWT.NONE).setText(T.T("Antal lag kvar:"));

			for (Stay stay : stays)
			{
				label = new CLabel(summaryGrid,SWT.RIGHT);
				label.setLayoutData(data);
				teamsMap.put(stay,label);
			}

			teams = new CLabel(summaryGrid,SWT.RIGHT);
			teams.setLayoutData(data);

			new CLabel(summaryGrid,SWT.NONE).setText(T.T("Antal personer kvar:"));
			for (Stay stay : stays)
			{
				label = new CLabel(summaryGrid,SWT.RIGHT);
				label.setLayoutData(data);
				personsMap.put(stay,label);
			}

			persons = new CLabel(summaryGrid,SWT.RIGHT);
			persons.setLayoutData(data);

			new CLabel(summaryGrid,SWT.NONE).setText(T.T("Lediga salar (inkl hallar):"));
			for (Stay stay : stays)
			{
				label = new CLabel(summaryGrid,SWT.RIGHT);
				label.setLayoutData(data);
				dormsMap.put(stay,label);
			}

			dorms = new CLabel(summaryGrid,SWT.RIGHT);
			dorms.setLayoutData(data);

			new CLabel(summaryGrid,SWT.NONE).setText(T.T("Lediga bäddar:"));
			for (Stay stay : stays)
			{
				label = new CLabel(summaryGrid,SWT.RIGHT);
				label.setLayoutData(data);
				placesMap.put(stay,label);
			}

			places = new CLabel(summaryGrid,SWT.RIGHT);
			places.setLayoutData(data);
		}
		else
		{
			// One stay, or none, needs no per-stay columns: each row is a caption and its value
			// label, and the maps stay empty.
			summaryGrid.setLayout(new GridLayout(2,false));

			new CLabel(summaryGrid,SWT.NONE).setText(T.T("Antal lag kvar:"));
			teams = new CLabel(summaryGrid,SWT.NONE);

			new CLabel(summaryGrid,SWT.NONE).setText(T.T("Antal personer kvar:"));
			persons = new CLabel(summaryGrid,SWT.NONE);

			new CLabel(summaryGrid,SWT.NONE).setText(T.T("Lediga salar (inkl hallar):"));
			dorms = new CLabel(summaryGrid,SWT.NONE);

			new CLabel(summaryGrid,SWT.NONE).setText(T.T("Lediga bäddar:"));
			places = new CLabel(summaryGrid,SWT.NONE);
		}

		summaryGrid.getParent().layout();
	}

	/**
	 * Column order is alternative, dates, counts, registration date and admin, booked lodgings,
	 * categories, then one column per cup edition, then two restaurant columns and the payment
	 * date. Editions follow getEditions order, past ones as RecurringColumn and the current one as
	 * CurrentLodgingColumn. With three editions, the last being current, that gives two
	 * RecurringColumn and one CurrentLodgingColumn.
	 */
	private List<Column> getColumn()
	{
		List<Column> columns = new ArrayList<Column>();

		columns.add(new AlternativeColumn());
		columns.add(new DatesColumn());
		columns.add(new CountColumn());
		columns.add(new RegistrationDateColumn("entity.post."));
		columns.add(new RegistrationAdminColumn("entity.post."));
		// The booked-lodgings column reaches the club's post by casting the entity to
		// LodgingRegClub.
		columns.add(new BookedLodgingsColumn(new Function<LodgingEntity,Post>()
		{
			@Override
			public Post apply(LodgingEntity e)
			{
				return ((LodgingRegClub)e).getEntity().getPost();
			}
		}));
		columns.add(new CategoryColumn());

		for (Edition e : sh.getCup().getEditions())
		{
			if (!e.equals(sh.getEdition()))
			{
				columns.add(new RecurringColumn(e));
			}
			else
			{
				columns.add(new CurrentLodgingColumn());
			}
		}

		// Both restaurant columns are fixed to the current edition and carry explicit titles.
		columns.add(new RecurringColumnRestaurant(sh.getEdition(), T.T("Matsal nu (förening)")));
		columns.add(new CurrentColumnRestaurant(sh.getEdition(), T.T("Matsal nu (rad)")));
		columns.add(new FirstRegPaymentDateColumn());

		return columns;
	}

	@Override
	public boolean dispose()
	{
		return true;
	}

	@Override
	protected void doRefresh()
	{

	}

	@Override
	public Color getButtonColor()
	{
		return GUI.getSystemTriade()[2];
	}

	@Override
	public String getButtonLabel()
	{
		return T.T("Boende");
	}

	@Override
	protected Image loadImage()
	{
		return GUI.getImage("images/boende.png");
	}

	/**
	 * Rebuilds the summary grid each time the part is shown. With no type selected it only calls
	 * ViewerHandler.select on the type combo. Otherwise it refreshes the story panel, passes the
	 * current edition to every open control, and refreshes both combos, the table and, for a
	 * LodgingType, the summary.
	 */
	@Override
	public void show()
	{
		updateSummaryGrid();

		Object o = GUI.getSelection(lodgingType);

		if (o == null)
		{
			ViewerHandler.select(lodgingType);
		}
		else
		{
			updateStoryPanel();

			for (Control c : body.getChildren())
			{
				// Lodging controls sit inside the ScrolledComposite that createLodgingControl
				// creates, so the wrapper is unwrapped first; restaurant controls are direct
				// children of body.
				if (c instanceof ScrolledComposite)
				{
					c = ((ScrolledComposite)c).getContent();
				}

				if (c instanceof LodgingControl)
				{
					((LodgingControl)c).setEdition(sh.getEdition());
					((LodgingControl)c).refresh();
				}

				if (c instanceof RestaurantControl)
				{
					((RestaurantControl)c).setEdition(sh.getEdition());
					((RestaurantControl)c).refresh();
				}
			}

			controlCombo.refresh();
			clubs.refresh();

			if (o instanceof LodgingType)
			{
				refreshSummary((LodgingType)o);
			}
		}
	}


	/**
	 * Switches to lodging mode for a type: meals are disabled, the type gets an open set if it has
	 * none, body is cleared, and controlCombo is loaded with that type's lodgings before the
	 * summary is requested.
	 */
	private void showLodgings(LodgingType lt)
	{
		mealCombo.getControl().setEnabled(false);

		if (!openLodgings.containsKey(lt))
		{
			openLodgings.put(lt, new HashSet<Lodging>());
		}

		// Disposing fires each control's dispose listener, which removes the lodging from its
		// type's open set.
		for (Control c : body.getChildren())
		{
			c.dispose();
		}

		List<Lodging> lodgings = getLodgings.getEntities(Lodging.class, sh.getEdition(), lt);
		controlCombo.setInput(lodgings);

		refreshSummary(lt);

		new ASyncRunnable()
		{
			@Override
			public void run()
			{
				for (Lodging l : openLodgings.get(lt))
				{
					createLodgingControl(l);
				}

				body.getParent().layout();
			}
		};
	}

	/**
	 * runTask executes every count query, and updateGUI then writes left and all pairs into the
	 * labels updateSummaryGrid built; for example, 4 of 10 teams unlodged shows "4 / 10", while
	 * beds show only the free count. Per-stay values are queried and shown only when the type has
	 * more than one stay, matching the per-stay labels.
	 */
	public void refreshSummary(final LodgingType lt)
	{
		new AsyncTask()
		{
			private int persons_all;
			private int persons_left;
			private int teams_all;
			private int teams_left;
			private int dorms_all;
			private int dorms_left;
			private int places_left;

			private Map<Stay,Integer> teamsMap_all = new HashMap<Stay,Integer>();
			private Map<Stay,Integer> personsMap_all = new HashMap<Stay,Integer>();
			private Map<Stay,Integer> dormsMap_all = new HashMap<Stay,Integer>();
			private Map<Stay,Integer> teamsMap_left = new HashMap<Stay,Integer>();
			private Map<Stay,Integer> personsMap_left = new HashMap<Stay,Integer>();
			private Map<Stay,Integer> dormsMap_left = new HashMap<Stay,Integer>();
			private Map<Stay,Integer> placesMap_left = new HashMap<Stay,Integer>();

			private List<Stay> stays;

			@Override
			protected void updateGUI()
			{
				// Relies on updateSummaryGrid having created these labels; with more than one
				// stay, the maps must also hold a label for each stay in this list.
				teams.setText(teams_left+" / "+teams_all);
				persons.setText(persons_left+" / "+persons_all);
				dorms.setText(dorms_left+" / "+dorms_all);
				places.setText(""+places_left);

				teams.getParent().layout();

				if (stays.size()>1)
				for (Stay stay : stays)
				{
					(teamsMap.get(stay)).setText(teamsMap_left.get(stay)+" / "+teamsMap_all.get(stay));
					(dormsMap.get(stay)).setText(dormsMap_left.get(stay)+" / "+dormsMap_all.get(stay));
					(personsMap.get(stay)).setText(personsMap_left.get(stay)+" / "+personsMap_all.get(stay));
					(placesMap.get(stay)).setText(""+placesMap_left.get(stay));
				}
			}

			@Override
			protected void runTask()
			{
					persons_all = getAllPersons.getIntValue(sh.getEdition(),lt);
					persons_left = getFreePersons.getIntValue(sh.getEdition(),lt);
					teams_all = getAllTeams.getIntValue(sh.getEdition(),lt);
					teams_left = getFreeTeams.getIntValue(sh.getEdition(),lt);
					// Dorm and bed queries take the type before the edition, unlike the team and
					// person queries above.
					dorms_all =  getAllDorms.getIntValue(lt,sh.getEdition());
					dorms_left = getFreeDorms.getIntValue(lt,sh.getEdition());
					places_left = getFreePlaces.getIntValue(lt,sh.getEdition());

					// Stays are read again here, so the per-stay loop and updateGUI use the same
					// list.
					stays = LodgingImpl.getAllStays(sh.getEdition(),lt);

					if (stays.size()>1)
					{
						for (Stay stay : stays)
						{
							teamsMap_all.put(stay, getAllTeamsByStay.getIntValue(sh.getEdition(),lt,stay.getFromDay(),stay.getToDay()));
							teamsMap_left.put(stay,getFreeTeamsByStay.getIntValue(sh.getEdition(),lt,stay.getFromDay(),stay.getToDay()));

							personsMap_all.put(stay,getAllPersonsByStay.getIntValue(sh.getEdition(),lt,stay.getFromDay(),stay.getToDay()));
							personsMap_left.put(stay,getFreePersonsByStay.getIntValue(sh.getEdition(),lt,stay.getFromDay(),stay.getToDay()));

							// The all-dorms query checks rel_dormsDays only for the stay's from
							// day.
							dormsMap_all.put(stay,getAllDormsByStay.getIntValue(lt,sh.getEdition(),stay.getFromDay()));
							// Arguments follow the placeholders: from and to day for the booking
							// subquery, then type, edition, and the from day for rel_dormsDays.
							dormsMap_left.put(stay,getFreeDormsByStay.getIntValue(stay.getFromDay(),stay.getToDay(),lt,sh.getEdition(),stay.getFromDay()));
							placesMap_left.put(stay,getFreePlacesByStay.getIntValue(stay.getFromDay(),stay.getToDay(),lt,sh.getEdition(),stay.getFromDay()));
						}
					}
				}
		}.start();
	}

	/**
	 * Opens a control for a lodging and returns it, or returns null when the lodging is already
	 * open. The lodging's type must already have a set in openLodgings, otherwise the first lookup
	 * throws. The control is wrapped in a horizontally scrolling ScrolledComposite inside body.
	 */
	private LodgingControl createLodgingControl(final Lodging lodging)
	{
		if (openLodgings.get(lodging.getLodgingType()).contains(lodging))
		{
			return null;
		}

		ScrolledComposite sc = new ScrolledComposite(body,SWT.H_SCROLL);
		LodgingControl lc = new LodgingControl(sc,SWT.NONE);
		sc.setContent(lc);

		GridData data = new GridData(GridData.FILL_HORIZONTAL);

		lc.setEdition(sh.getEdition());
		lc.setSelectionHandler(sh);
		lc.addDisposeListener(new DisposeListener()
		{
			@Override
			public void widgetDisposed(DisposeEvent arg0)
			{
				// Nothing is done once the lodgingType control is disposed, since the code below
				// reads its selection.
				if (lodgingType.getControl().isDisposed())
				{
					return;
				}

				openLodgings.get(lodging.getLodgingType()).remove(lodging);

				// The combo is re-enabled only when the disposed lodging belongs to the type now
				// selected, because it lists only that type's lodgings.
				if (GUI.getSelection(lodgingType).equals(lodging.getLodgingType()))
				{
					controlCombo.refresh();
					controlCombo.getCombo().setEnabled(true);
					openAll.setEnabled(true);
				}
			}
		});

		// Registered before the refresh, so the combo's filter already hides this lodging; when
		// nothing is left, the combo and openAll are disabled.
		openLodgings.get(lodging.getLodgingType()).add(lodging);
		controlCombo.refresh();

		if (controlCombo.getCombo().getItemCount() == 0)
		{
			controlCombo.getCombo().setEnabled(false);
			openAll.setEnabled(false);
		}

		lc.setLodging(lodging);
		lc.setLayoutData(data);
		sc.setLayoutData(data);

		return lc;
	}

	/**
	 * Opens a restaurant control directly in body, with no scroll wrapper and no check for an
	 * existing one, hands it mealCombo, and adds the restaurant to openRestaurants.
	 */
	private RestaurantControl createRestaurantControl(final Restaurant restaurant)
	{
		RestaurantControl lc = new RestaurantControl(body,SWT.NONE);

		GridData data = new GridData(GridData.FILL_HORIZONTAL);

		lc.setEdition(sh.getEdition());
		lc.setSelectionHandler(sh);
		lc.setMealCombo(mealCombo);
		lc.addDisposeListener(new DisposeListener()
		{
			@Override
			public void widgetDisposed(DisposeEvent arg0)
			{
				if (lodgingType.getControl().isDisposed())
				{
					return;
				}

				// Removal happens only in food mode; controls disposed after switching away leave
				// their restaurant in the set, so showRestaurants reopens it later.
				if (isFoodSelected())
				{
					openRestaurants.remove(restaurant);
					controlCombo.refresh();
					controlCombo.getCombo().setEnabled(true);
					openAll.setEnabled(true);
				}
			}
		});

		openRestaurants.add(restaurant);
		controlCombo.refresh();

		if (controlCombo.getCombo().getItemCount() == 0)
		{
			controlCombo.getCombo().setEnabled(false);
			openAll.setEnabled(false);
		}

		lc.setSelectionHandler(sh);
		lc.setRestaurant(restaurant);
		lc.setLayoutData(data);

		return lc;
	}

	/**
	 * Switches to restaurant mode: meals are enabled, body is cleared, controlCombo is loaded with
	 * the edition's restaurants, the remembered open restaurants are recreated, and
	 * ViewerHandler.select is called on mealCombo.
	 */
	private void showRestaurants()
	{
		mealCombo.getControl().setEnabled(true);
		for (Control c : body.getChildren())
		{
			c.dispose();
		}

		List<Restaurant> restaurants = getRestaurants.getEntities(Restaurant.class,sh.getEdition());
		controlCombo.setInput(restaurants);

		new ASyncRunnable()
		{
			@Override
			public void run()
			{
				for (Restaurant r : openRestaurants)
				{
					createRestaurantControl(r);
				}

				body.getParent().layout();
			}
		};

		ViewerHandler.select(mealCombo);
	}

	/**
	 * SHOW_LODGED is excluded first because it cannot be cast; the name match on "Mat" ignores
	 * case.
	 */
	private boolean isFoodSelected()
	{
		return GUI.getSelection(lodgingType)!=SHOW_LODGED && ((LodgingType)GUI.getSelection(lodgingType)).getName().get("name").equalsIgnoreCase("Mat");
	}

	private boolean isShowAllSelected()
	{
		return GUI.getSelection(lodgingType)==SHOW_LODGED;
	}

	/**
	 * Collects print data in a ProgressDialog task and opens a PrintWizard with the result. In
	 * food mode it prints every restaurant and every edition lodging that has dorms, using five
	 * restaurant templates; otherwise it prints the selected type's lodgings that have dorms,
	 * using seven lodging templates.
	 */
	private void print()
	{
		final LodgingType lt = (LodgingType)GUI.getSelection(lodgingType);

		ProgressDialog pd = new ProgressDialog(
			new LocalTask()
			{
				@Override
				public void run(final ProgressListener pl)
				{
					PrintReport report = null;

					if (isFoodSelected() == true)
					{
						List<Lodging> lodgings = getAllLodgings.getEntities(Lodging.class,sh.getEdition());
						List<Restaurant> restaurants = getRestaurants.getEntities(Restaurant.class,sh.getEdition());
						report = new PrintReport("templates/restaurant_table.xslt","templates/restaurant_eaters.xslt","templates/restaurant_per_club.xslt","templates/restaurant_specialFood.xslt","templates/restaurant_teams.xslt");
						// The progress total counts restaurants plus all lodgings, and each
						// lodging advances one step even when skipped for having no dorms; for
						// example, 3 restaurants and 10 lodgings give 13 steps.
						pl.begin(T.T("Hämtar utskriftsdata"),T.T("Hämtar utskriftsdata..."),lodgings.size()+restaurants.size());

						for (Restaurant r : restaurants)
						{
							report.addPrintData(new RestaurantPrintWrapper(r, sh.getEdition()).getPrintData());
							pl.work(1);
						}

						for (Lodging l : lodgings)
						{
							if (!l.getDorms(sh.getEdition()).isEmpty())
							{
								report.addPrintData(new LodgingPrintWrapper(l,sh.getEdition()).getPrintData());
							}

							pl.work(1);
						}

						pl.end(null);
					}
					else
					{
						report = new PrintReport("templates/lodging.xslt","templates/lodging_per_club.xslt","templates/lodging_per_dorm.xslt","templates/lodging_admins.xslt","templates/lodging_lodging_admins.xslt","templates/lodging_specialFood.xslt","templates/lodging_persons.xslt");
						List<Lodging> lodgings = getLodgings.getEntities(Lodging.class,sh.getEdition(),lt);
						pl.begin(T.T("Hämtar utskriftsdata"),T.T("Hämtar utskriftsdata till boendena..."),lodgings.size());

						for (Lodging l : lodgings)
						{
							if (!l.getDorms(sh.getEdition()).isEmpty())
							{
								report.addPrintData(new LodgingPrintWrapper(l,sh.getEdition()).getPrintData());
							}

							pl.work(1);
						}

						pl.end(null);
					}

					// Copied to a final variable so the anonymous runnable can read it.
					final PrintReport pr = report;

					// The wizard is opened through ASyncRunnable, with the active shell of
					// Display.getCurrent() as its parent.
					new ASyncRunnable()
					{
						@Override
						public void run()
						{
							PrintWizard wizard = new PrintWizard(pr);
							WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell());
							dialog.setWizard(wizard);
							dialog.open();
						}
					};
				}
	 		}
		);

		// The dialog is opened before its task is run.
		pd.open();
		pd.run();
	}

	/**
	 * Places each waiting club in the lodgings its teams chose. The visible table rows are
	 * captured first, body is cleared, and the work runs in a ProgressDialog; afterwards every
	 * lodging that received a club is opened expanded.
	 */
	private void autoLodgeByChosenLodging()
	{
		final List<LodgingRegClub> lrcs = new ArrayList<LodgingRegClub>();
		final Set<Lodging> open = new HashSet<Lodging>();

		// Clearing body removes the disposed lodgings from the open sets through their dispose
		// listeners, so they can be opened again afterwards.
		for (Control c : body.getChildren())
		{
			c.dispose();
		}

		// getElementAt follows the table's filtered and sorted order, so only the clubs currently
		// shown are processed.
		for (int i=0;i<clubs.getTable().getItemCount();i++)
		{
			lrcs.add((LodgingRegClub) clubs.getElementAt(i));
		}

		ProgressDialog dialog = new ProgressDialog(
			new LocalTask()
			{
				@Override
				public void run(ProgressListener pl)
				{
					pl.begin(T.T("Går igenom klubbar"),T.T("Går igenom alla klubbar utan boende"),lrcs.size());

					EditionLocationWrapper elw = new EditionLocationWrapper(sh.getEdition());

					for (LodgingRegClub lrc : lrcs)
					{
						pl.begin(T.T("Kontrollerar X",lrc.getName().get("name")),"",0);

						// Only entities whose alternative has the currently selected type are
						// handled; others are skipped without a progress step.
						LodgingType type = (LodgingType)GUI.getSelection(lodgingType);

						// First and foremost, this requires that the LodgingType of the LodgingAlternative matches the LodgingType that we are filling

						if (!type.equals(lrc.getLodgingAlternative().getLodgingType()))
						{
							continue;
						}

						// Clubs that already have a lodging are left alone; for the rest, each
						// team with a chosen lodging causes a lodge call placing the whole club in
						// that lodging.
						if (lrc.getLodging() == null)
						{
							RegClubPostWrapper rcpw = lrc.getEntity().getPostWrapped();

							for (TeamLodger tl : lrc.getTeams())
							{
								TeamSubPostWrapper tspw = rcpw.getTeamPost((Team) tl.getEntity());

								Lodging chosen = tspw.getChosenLodging();

								if (chosen != null)
								{
									System.out.println("lägger " + lrc.getEntity().getName().format("<'name'>") + " på " + chosen.getName().get("name"));
									open.add(chosen);
									chosen.lodge(sh.getEdition(), lrc);
								}
								else
								{
									System.out.println("null");
								}
							}

						}

						pl.end("");
						pl.work(1);
					}

					pl.end("");
				}
			}
		);
		dialog.open();
		dialog.run();

		for (Lodging lodging : open)
		{
			LodgingControl lc = createLodgingControl(lodging);
			lc.setExpanded(true);
		}

		body.getParent().layout();
		body.getParent().getParent().layout();
	}

	/**
	 * Places each unlodged, visible club of the selected type into the first lodging
	 * getOldLodgings returns for the cup, when that lodging has dorms in the current edition, then
	 * opens the used lodgings expanded. Uses the same snapshot and progress pattern as
	 * autoLodgeByChosenLodging.
	 */
	private void autoLodge()
	{
		final List<LodgingRegClub> lrcs = new ArrayList<LodgingRegClub>();
		final Set<Lodging> open = new HashSet<Lodging>();

		for (Control c : body.getChildren())
		{
			c.dispose();
		}

		for (int i=0;i<clubs.getTable().getItemCount();i++)
		{
			lrcs.add((LodgingRegClub) clubs.getElementAt(i));
		}

		ProgressDialog dialog = new ProgressDialog(
			new LocalTask()
			{
				@Override
				public void run(ProgressListener pl)
				{
					pl.begin(T.T("Går igenom klubbar"),T.T("Går igenom alla klubbar utan boende"),lrcs.size());

					EditionLocationWrapper elw = new EditionLocationWrapper(sh.getEdition());

					for (LodgingRegClub lrc : lrcs)
					{
						pl.begin(T.T("Kontrollerar X",lrc.getName().get("name")),"",0);

						LodgingType type = (LodgingType)GUI.getSelection(lodgingType);

						// First and foremost, this requires that the LodgingType of the LodgingAlternative matches the LodgingType that we are filling

						if (!type.equals(lrc.getLodgingAlternative().getLodgingType()))
						{
							continue;
						}

						if (lrc.getLodging() == null)
						{
							List<Lodging> lodgings = lrc.getOldLodgings(sh.getCup());

							Iterator<Lodging> lodgingIterator = lodgings.iterator();

							if (lodgingIterator.hasNext())
							{
								Lodging lodging = lodgingIterator.next();

								if (lodging.getLodgingType() == lrc.getLodgingAlternative().getLodgingType() && elw.hasLocation(lodging))
								{

								}

								// Only a lodging with dorms in the current edition receives the
								// club.
								if (!lodging.getDorms(sh.getEdition()).isEmpty())
								{
									open.add(lodging);
									lodging.lodge(sh.getEdition(),lrc);
								}
							}
						}

						pl.end("");
						pl.work(1);
					}

					pl.end("");
				}
			}
		);
		dialog.open();
		dialog.run();

		for (Lodging lodging : open)
		{
			LodgingControl lc = createLodgingControl(lodging);
			lc.setExpanded(true);
		}

		body.getParent().layout();
		body.getParent().getParent().layout();
	}

	/**
	 * For each visible club, copies meal times from the first related club whose alternative spans
	 * at least the club's days and has meal times. It fills only days within the club's span where
	 * the club has no restaurant for that meal and day, and opens the restaurants used, expanded,
	 * afterwards. The meal from mealCombo appears only in the progress text.
	 */
	private void autoFood()
	{
		final Meal meal = (Meal)GUI.getSelection(mealCombo);

		final List<LodgingRegClub> lrcs = new ArrayList<LodgingRegClub>();
		final Set<Restaurant> open = new HashSet<Restaurant>();

		for (Control c : body.getChildren())
		{
			c.dispose();
		}

		for (int i=0;i<clubs.getTable().getItemCount();i++)
		{
			lrcs.add((LodgingRegClub) clubs.getElementAt(i));
		}

		ProgressDialog dialog = new ProgressDialog(
			new LocalTask()
			{
				@Override
				public void run(ProgressListener pl)
				{
					pl.begin(T.T("Går igenom klubbar"),T.T("Går igenom alla klubbar som inte äter X",meal.getName().format("<'name'>")),lrcs.size());

					EditionLocationWrapper elw = new EditionLocationWrapper(sh.getEdition());

					for (LodgingRegClub lrc : lrcs)
					{
						pl.begin(T.T("Kontrollerar X",lrc.getName().get("name")),"",0);

						LodgingAlternative lrcla =  lrc.getLodgingAlternative();
						EditionDay lrcstart = lrcla.getStartDay();
						EditionDay lrcend = lrcla.getEndDay();

						List<EditionDay> days = lrcstart.to(lrcend);

						List<LodgingRegClub> siblings = lrc.getRelatedClubs(sh.getEdition());

						for (LodgingRegClub sibling : siblings)
						{
							LodgingAlternative sla = sibling.getLodgingAlternative();

							EditionDay sstart = sla.getStartDay();
							EditionDay send = sla.getEndDay();

							// The sibling must start on or before the club's start and end on or
							// after its end. Example: for a club running Fri to Sat, a sibling
							// running Thu to Sun qualifies; one running Sat to Sun does not.
							if ((sstart.equals(lrcstart) || sstart.before(lrcstart)) && (send.equals(lrcend) || send.after(lrcend)))
							{
								List<Mealtime> meals = sibling.getMealTimes();

								if (meals.isEmpty())
								{
									continue;
								}

								for (Mealtime mealTime : meals)
								{
									// A meal time is copied only for a day inside the club's span,
									// and only when getRestaurant reports no restaurant for that
									// meal and day, so existing bookings are kept.
									if (days.contains(mealTime.getDay()) && (lrc.getRestaurant(null,mealTime.getMeal(),mealTime.getDay()) == null))
									{
										lrc.shouldEatAt(mealTime.getRestaurant(),mealTime.getMeal(),new Date(mealTime.getDinnerTime()),new Date(mealTime.getDinnerEndTime()),mealTime.getDay());
										open.add(mealTime.getRestaurant());
									}
								}

									// After the first covering sibling with meal times, the
									// remaining siblings are not examined.
									break;
							}
						}

						pl.end("");
						pl.work(1);
					}

					pl.end("");
				}
			}
		);
		dialog.open();
		dialog.run();

		for (Restaurant restaurant : open)
		{
			RestaurantControl lc = createRestaurantControl(restaurant);
			lc.setExpanded(true);
		}

		body.getParent().layout();
		body.getParent().getParent().layout();
	}

	/**
	 * Builds the context menu for the selected club. God users get a disabled ID item and overlap
	 * removal, developer contexts can delete a club without teams, and clubs with more than one
	 * group can be split. The rest depends on the mode: show-all offers unlodge or lodge-as-before
	 * plus meal actions, food mode offers meal actions, and a lodging type offers lodge-as-before
	 * items.
	 */
	private void showMenu(IMenuManager menuManager)
	{
		final LodgingRegClub club = (LodgingRegClub)GUI.getSelection(clubs);
		LodgingAlternative la = club.getLodgingAlternative();

		if (HierarchyGuard.isGod(Context.getContext().getUserId()))
		{
			Action idAction = new Action("ID: "+club.getId()){};

			idAction.setEnabled(false);
			menuManager.add(idAction);
		}

		if (Context.getContext().isDeveloperContext() && club.getTeams().isEmpty())
		{
	        Action postAction = new Action("[GUD] "+T.T("Ta bort tom LodgingRegClub"))
	        {
				@Override
				public void run()
				{
					club.remove();
				}

	        };

	        menuManager.add(postAction);
		}

		if (club.getGroups() > 1)
	    {
	    	menuManager.add(new SplitLodgingEntityAction(club));
	    }

		if (HierarchyGuard.isGod(Context.getContext().getUserId()))
		{
			menuManager.add(new RemoveOverlappingLodgingRegClubs(club));
		}


		if (isShowAllSelected())
		{
			if (club.getLodging() != null)
			{
				menuManager.add(new UnlodgeAction(club));
			}
			else
			{
				// For each edition, only the club's lodgings there that match the alternative's
				// type are kept. One match gives a direct item naming the edition; several give a
				// submenu named after the edition, whose items omit it.
				for (Edition e : sh.getCup().getEditions())
				{
					List<Lodging> lodgings = club.getOldLodgings(e);

					// Iterates over a copy, so items can be removed from lodgings during the loop.
					for (Lodging l : new ArrayList<Lodging>(lodgings))
					{
						if (!l.getLodgingType().equals(la.getLodgingType()))
						{
							lodgings.remove(l);
						}
					}

					if (lodgings.size() ==1)
					{
						menuManager.add(new AutoLodgeAction(club,e,lodgings.get(0)));
					}
					else if (lodgings.size() > 1)
					{
						MenuManager menu = new MenuManager(e.getName().get("name"));

						menuManager.add(menu);

						for (Lodging l : lodgings)
						{
							menu.add(new AutoLodgeAction(club,null,l));
						}
					}
				}
			}

			menuManager.add(new Separator());


			// With more than one booked meal, a cancel-all item is followed by one cancel item per
			// meal; with a single meal, only one item appears, and its text names that meal.
			if (!club.getMeals().isEmpty())
			{
				Set<Meal> meals = club.getMeals();

				menuManager.add(new UneatAction(club,meals));

				if (meals.size() > 1)
				{
					for (Meal m : meals)
					{
						menuManager.add(new UneatAction(club,m));
					}
				}

				menuManager.add(new Separator());
			}

			// One auto-eat item per meal of the edition, then one for all of them.
			List<Meal> meals = MealImpl.getMealsByEdition(sh.getEdition());

			for (final Meal meal : meals)
			{
				menuManager.add(new AutoEatAction(club,meal));
			}

			menuManager.add(new AutoEatAction(club,meals));

			return;
		}

		if (isFoodSelected())
		{
			if (!club.getMeals().isEmpty())
			{
				Set<Meal> meals = club.getMeals();

				menuManager.add(new UneatAction(club,meals));

				if (meals.size() > 1)
				{
					for (Meal m : meals)
					{
						menuManager.add(new UneatAction(club,m));
					}
				}

				menuManager.add(new Separator());
			}

			// Food mode offers auto-eat for all meals and for the meal chosen in mealCombo.
			menuManager.add(new AutoEatAction(club,MealImpl.getMealsByEdition(sh.getEdition())));
			menuManager.add(new AutoEatAction(club,(Meal)GUI.getSelection(mealCombo)));

			return;
		}

		// Lodging-type mode gets the same per-edition lodge items as the show-all branch.
		for (Edition e : sh.getCup().getEditions())
		{
			List<Lodging> lodgings = club.getOldLodgings(e);

			for (Lodging l : new ArrayList<Lodging>(lodgings))
			{
				if (!l.getLodgingType().equals(la.getLodgingType()))
				{
					lodgings.remove(l);
				}
			}

			if (lodgings.size() ==1)
			{
				menuManager.add(new AutoLodgeAction(club,e,lodgings.get(0)));
			}
			else if (lodgings.size() > 1)
			{
				MenuManager menu = new MenuManager(e.getName().get("name"));

				menuManager.add(menu);

				for (Lodging l : lodgings)
				{
					menu.add(new AutoLodgeAction(club,null,l));
				}
			}
		}
	}

	/**
	 * Removes the club's lodging. The text names that lodging at construction, so the action is
	 * built only for clubs that have one.
	 */
	private class UnlodgeAction extends Action
	{
		private LodgingRegClub club;

		public UnlodgeAction(LodgingRegClub club)
		{
			this.club = club;
			setText(T.T("Ta bort boende (X)",club.getLodging().getName().format("<'name'>")));
		}

		@Override
		public void run()
		{
			club.unlodge();
			sh.refresh();
		}
	}

	/**
	 * Cancels one or more meals for a club. The single-meal constructor wraps the meal in a
	 * one-element set, and the text names the meal only when the set has one element.
	 */
	private class UneatAction extends Action
	{
		private LodgingRegClub club;
		private Set<Meal> meals;

		public UneatAction(LodgingRegClub club, Meal meal)
		{
			this(club,new HashSet<Meal>(Arrays.asList(meal)));
		}

		public UneatAction(LodgingRegClub club, Set<Meal> meals)
		{
			this.club = club;
			this.meals = meals;

			if (meals.size() == 1)
			{
				Meal m = new ArrayList<Meal>(meals).get(0);

				setText(T.T("Avboka X",m.getName().format("<'name'>")));
			}
			else
			{
				setText(T.T("Avboka all mat"));
			}
		}

		@Override
		public void run()
		{
			for (Meal meal : meals)
			{
				club.shouldNotEat(meal);
			}

			sh.refresh();
		}
	}

	/**
	 * Splits a club's booking into one per team via splitPerTeam, then refreshes.
	 */
	private class SplitLodgingEntityAction extends Action
    {
	    private LodgingRegClub club;

	    public SplitLodgingEntityAction(LodgingRegClub club)
        {
	    	this.club = club;

	    	setText(T.T("Dela upp bokningen per lag"));
        }

	    @Override
	    public void run()
	    {
	    	club.splitPerTeam();
	    	sh.refresh();
	    }
    }

	/**
	 * Ids of other entities with the same lodging alternative that share at least one team with
	 * the given entity; without DISTINCT, an id appears once per shared team.
	 */
	@Cached({Taints.lodging, Taints.location})
	private static final Query query_findOverlappingLodgingRegClubs = new Query(LodgingPart.class,1879124,
		"SELECT other.id FROM lodging.lodgingentities AS original, " +
			"lodging.rel_lodgingClubTeams AS r, " +
			" lodging.lodgingentities AS other," +
			" lodging.rel_lodgingClubTeams AS r2 " +
			" WHERE original.id = %d " +
			" AND r.lodgingEntityId = original.id " +
			" AND other.lodgingAlternativeId = original.lodgingAlternativeId " +
			" AND other.id = r2.lodgingEntityId  " +
			" AND r.teamid=r2.teamid " +
			" AND other.id != original.id"
	);

	/**
	 * Removes every entity that query_findOverlappingLodgingRegClubs returns for this club,
	 * skipping ids for which EntityFactory.get returns null, then refreshes.
	 */
	private class RemoveOverlappingLodgingRegClubs extends Action
	{
		private LodgingRegClub club;

		public RemoveOverlappingLodgingRegClubs(LodgingRegClub club)
		{
			this.club = club;

			setText(T.T("[GUD] Ta bort överlappande lodgingregclubs"));
		}

		@Override
		public void run()
		{
			DataSet ds = query_findOverlappingLodgingRegClubs.runQuery(club);
            while(ds.next())
            {
                int id = ds.getInt();

                Entity e = EntityFactory.get(id, LodgingRegClubImpl.class);
                if (e!=null)
                {
	                e.remove();
                }
            }

            sh.refresh();
		}
	}

	/**
	 * Puts the club into a given lodging; the edition is used only in the item text, and appears
	 * there only when non-null.
	 */
	private class AutoLodgeAction extends Action
	{
		private LodgingRegClub club;
		private Lodging lodging;

		public AutoLodgeAction(LodgingRegClub club,Edition edition, Lodging lodging)
		{
			this.club = club;
			this.lodging = lodging;

			if (edition == null)
			{
				setText(T.T("Tillsätt i X",lodging.getName().format("<'name'>")));
			}
			else
			{
				setText(T.T("Tillsätt i X \\(Y)",lodging.getName().format("<'name'>"),edition.getName().format("<'name'>")));
			}
		}

		@Override
		public void run()
		{
			ChooseTeamsToDropDialog dialog = new ChooseTeamsToDropDialog(club,lodging,sh);

			// Only a return of 0 proceeds: the dialog's task then runs with a ProgressAdapter, and
			// the lodging club it yields is lodged.
			if (dialog.open() == 0)
			{
				dialog.getTask().run(new ProgressAdapter());
				lodging.lodge(sh.getEdition(),dialog.getLodgingClub());

				// The type's open set is created if missing, because createLodgingControl requires
				// it; a lodging that is already open is not reopened.
				if (!openLodgings.containsKey(lodging.getLodgingType()))
				{
					openLodgings.put(lodging.getLodgingType(), new HashSet<Lodging>());
				}

				if (!openLodgings.get(lodging.getLodgingType()).contains(lodging))
				{
					LodgingControl lc = createLodgingControl(lodging);
					lc.setExpanded(true);
				}

				sh.refresh();
			}
		}
	}

	/**
	 * Fills a club's meal times from the first related club whose alternative spans the club's
	 * days and has meal times. Only the chosen meals are copied, only on days within the club's
	 * span, and only for meal and day pairs that still have no restaurant.
	 */
	public class AutoEatAction extends Action
	{
		private Collection<Meal> meals;
		private LodgingRegClub club;

		public AutoEatAction(LodgingRegClub club,Collection<Meal> meals)
		{
			this.meals = meals;
			this.club = club;

			setText(T.T("Tillsätt alla mattider automatiskt"));
		}

		public AutoEatAction(LodgingRegClub club,Meal meal)
		{
			meals = new HashSet<Meal>();
			meals.add(meal);

			this.club = club;

			setText(T.T("Tillsätt X",meal.getName().format("<'name'>")));
		}

		@Override
		public void run()
		{
			LodgingAlternative lrcla =  club.getLodgingAlternative();
			EditionDay lrcstart = lrcla.getStartDay();
			EditionDay lrcend = lrcla.getEndDay();

			List<EditionDay> days = lrcstart.to(lrcend);

			List<LodgingRegClub> siblings = club.getRelatedClubs(sh.getEdition());

			for (LodgingRegClub sibling : siblings)
			{
				LodgingAlternative sla = sibling.getLodgingAlternative();

				EditionDay sstart = sla.getStartDay();
				EditionDay send = sla.getEndDay();

				// Same span rule as autoFood: the sibling must start no later and end no earlier
				// than the club.
				if (!((sstart.equals(lrcstart) || sstart.before(lrcstart)) && (send.equals(lrcend) || send.after(lrcend))))
				{
					continue;
				}

				List<Mealtime> meals = sibling.getMealTimes();

				if (meals.isEmpty())
				{
					continue;
				}

				for (Mealtime mealTime : meals)
				{
					// this.meals holds the action's chosen meals; the local meals holds the
					// sibling's meal times.
					if (this.meals.contains(mealTime.getMeal()) && days.contains(mealTime.getDay()) && (club.getRestaurant(null,mealTime.getMeal(),mealTime.getDay()) == null))
					{
						club.shouldEatAt(mealTime.getRestaurant(),mealTime.getMeal(),new Date(mealTime.getDinnerTime()),new Date(mealTime.getDinnerEndTime()),mealTime.getDay());
					}
				}

				break;
			}

			sh.refresh();
		}
	}

	/**
	 * Story panel: a bordered white ColumnGrid kept in requests for updateStoryPanel to fill.
	 */
	@Override
	public Composite createStoryPanel(Composite parent)
    {
		requests = new ColumnGrid(parent,SWT.BORDER);
		GUI.setBackground(requests, GUI.SWTColor(SWT.COLOR_WHITE));
		return requests;
    }
}
