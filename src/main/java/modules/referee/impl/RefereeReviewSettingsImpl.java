/*
 * Loads and edits the review settings of an edition: which referee positions and division
 * categories are reviewed, the point scale, the review titles, a display name and whether cards
 * are recorded. Positions and category ids are stored as comma-separated text, the form the review
 * row queries split with string_to_array. Titles are stored as a JSON array and parsed again on
 * each read. The constructor turns the stored text into lists, so getters return those lists
 * without reading the table again.
 */
package modules.referee.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.impl.CategoryImpl;
import modules.cup.impl.EditionImpl;
import modules.referee.iface.Referee;
import modules.referee.iface.RefereeReview;
import modules.referee.iface.RefereeReviewSettings;

@EntityTable (value = "cm.refereeReviewSettings")
@Taint(Taints.referee_review)
@Cached(value = Taints.referee_review)
public class RefereeReviewSettingsImpl extends EntityImpl implements RefereeReviewSettings {
	
	@Cached(value = Taints.referee_review)
	public final static Query getSettings = new Query (RefereeReviewSettingsImpl.class, 0, "SELECT * FROM cm.refereeReviewSettings WHERE editionId = %d");
	
	public static List<RefereeReviewSettings> getSettings (Edition e) {
		return getSettings.getEntities(RefereeReviewSettings.class, e);
	}
	
	private List<Referee.RefereePositions> positions;
	private List<Category> categories;
	private RefereeReview.RefereeReviewScale pointScale;
	private boolean registerCards;
	private String reviewTitles;
	private int editionId;
	private String name;
	
	public RefereeReviewSettingsImpl (DataSet ds) {
		super (ds);
		// Passes oneToTen as the fallback point scale for this column.
		pointScale = ds.getEnum("pointScale", RefereeReview.RefereeReviewScale.oneToTen);
		reviewTitles = ds.getString ("reviewTitles");
		positions = Util.toEnumList(ds.getString("positions"), Referee.RefereePositions.None);
		// A null categoryids column is read as empty text before being split on commas.
		String[] ids = Util.coalesce(ds.getString("categoryids"),"").split(",");
		// Turns each id string into a Category through EntityFactory, in the order the ids are
		// stored.
		categories = Util.filterList(Arrays.asList(ids), new Util.Converter<String, Category>() {
			@Override
			public Category convert(String s) {
				return EntityFactory.get(Util.toInt (s), CategoryImpl.class);
			}
		});
		editionId = ds.getInt("editionId");
		name = ds.getString("name");
		registerCards = ds.isTrue("registerCards");
	}

	@Override
	public List<Category> getCategories() {
		return categories;
	}

	@Override
	public List<Referee.RefereePositions> getPositions() {
		return positions;
	}

	@Override
	public void setPositions(List<Referee.RefereePositions> positions) {
		this.positions = positions;
		// Keeps the given list as the field, then stores the positions joined by commas, the form
		// the constructor and the SQL lists read back.
		set ("cm.refereeReviewSettings", "positions", Util.join(positions, ","));
	}

	@Override
	public void setCategories(List<Category> categories) {
		// Copies the given list into the field, then stores only the category ids, joined by
		// commas.
		this.categories = new ArrayList<>(categories);
		List<Integer> ids = Util.filterList(categories, new Util.Converter<Category, Integer>() {
			@Override
			public Integer convert(Category s) {
				return s.getId();
			}
			
		});
		set ("cm.refereeReviewSettings", "categoryids", Util.join(ids, ","));
	}

	@Override
	public RefereeReview.RefereeReviewScale getPointScale() {
		return pointScale;
	}

	@Override
	public List<RefereeReview.RefereeReviewTitle> getTitles() {
		// Parses the stored JSON on every call. A null result, for example from a null column,
		// becomes an empty list, so callers never get null.
		List<RefereeReview.RefereeReviewTitle> titles = new Gson().fromJson(reviewTitles, new TypeToken<List<RefereeReview.RefereeReviewTitle>>() {}.getType());
		if (titles == null) return new ArrayList<>();
		return titles;
	}

	@Override
	public void setTitles(List<RefereeReview.RefereeReviewTitle> titles) {
		// Writes the list as a JSON array, the form getTitles parses.
		String _titles = new Gson().toJson(titles);
		easySet ("reviewTitles", _titles);
	}

	@Override
	public void setPointScale(RefereeReview.RefereeReviewScale pointScale) {
		easySet("pointScale", pointScale);
	}

	@Override
	public Edition getEdition() {
		return EntityFactory.get(editionId, EditionImpl.class);
	}

	@Override
	public void setName(String name) {
		easySet("name", name);
	}

	@Override
	public String getNameString() {
		return name;
	}

	@Override
	public void setRegisterCards(boolean registerCards) {
		easySet("registerCards", registerCards);
	}

	@Override
	public boolean shouldRegisterCards() {
		return registerCards;
	}

}
