/*
 * Runs site searches for the current request and maintains the search index they read. Queries go
 * to an edition/sub-cup index when the request has an edition, and to a cup-wide index otherwise.
 * plainSearch cleans the user's text, widens it into prefix and fuzzy variants, then merges and
 * ranks the hits. searchForReferees matches referees in memory with a loose regex built from the
 * rules table. The index methods write clubs and arenas under edition/sub-cup keys of the kind
 * plainSearch reads.
 */
package modules.web.tools;

import com.google.common.base.Predicate;

import common.Tuple;
import common.Util;
import common.log.Logga;
import common.search.Search;
import common.search.SearchData;
import common.search.assembly.AssemblyLine;
import common.search.index.CupmunityIndexKey;
import common.search.index.EditionSubcupIndexKey;
import common.search.index.IndexKey;
import common.search.lucene.EntityDocumentFactory;
import common.search.lucene.SearchHit;
import common.search.lucene.SearchHitEntityFactory;
import common.search.manager.SearchException;
import common.search.manager.SearchManager;
import common.search.result.SearchResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.iface.Capability;
import modules.common.iface.Entity;
import modules.common.iface.Location;
import modules.common.impl.LocationImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.NameClub;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.SubCup;
import modules.cup.impl.NameClubImpl;
import modules.cup.impl.RegistrationClubImpl;
import modules.referee.iface.Referee;
import modules.referee.impl.RefereeImpl;
import modules.web.core.WebRequest;
import modules.web.website.impl.Gallery;

public class SearchTool {
	private WebRequest wr;
	
	public SearchTool(WebRequest web2Request){
		this.wr = web2Request;
	}
	
	public SearchResult search(String q){
		return search(q,wr.getEdition(),wr.getSubCup());
	}
	/**
	 * A null edition switches to the cup-wide search, and sc is then ignored.
	 */
	public SearchResult search(String q, Edition ed, SubCup sc){
		if(ed == null){
			return Search.search(wr.getCup(),wr.getLanguage(),wr.getCacheSession(),q);
		}
		return Search.search(ed,sc,wr.getLanguage(),wr.getCacheSession(),q);
	}
	public SearchResult assemble(SearchResult result){
		AssemblyLine line = new AssemblyLine();
		return line.assemble(result.getData(),wr.getCacheSession());
	}
	/**
	 * Adds a marker after each word's last character: "foo bar" gives "foo* bar* " for prefix
	 * matching and "foo~ bar~ " for fuzzy matching. A word ending in a non-word character gets no
	 * marker.
	 */
	private String[] getQueries(String q) {
		return new String[]{
				// Match any word starting with q
				q.replaceAll("(\\w)( |$)","$1\\* "),
				// Match any word similar to q
				q.replaceAll("(\\w)( |$)","$1~ "),
				};
	}
	
	public List<SearchHit<Entity>> sortGalleryHits(Collection<SearchHit<Entity>> hits){
		ArrayList<SearchHit<Entity>> list = new ArrayList<SearchHit<Entity>>(hits);		
		
		// Orders by gallery size, largest first, because g2 is compared with g1. Hits with no
		// entity make the comparator return 1.
		Collections.sort(list, new Comparator<SearchHit<Entity>>() {
			@Override
			public int compare(SearchHit<Entity> o1, SearchHit<Entity> o2) {
				Entity e1 = o1.getObject();
				Entity e2 = o2.getObject();
				if(e1==null || e2==null)
					return 1;
				Gallery g1 = new Gallery(wr.getCup(),wr.getEdition(),e1);
				Gallery g2 = new Gallery(wr.getCup(),wr.getEdition(),e2);
				return new Integer(g2.getSize()).compareTo(g1.getSize());
			}
        });
		return list;
	}
	
	public SearchData advancedSearch(String q, Category category){
		SearchData data = Search.generateSearchData(wr.getEdition(),wr.getSubCup(),wr.getLanguage(),q);
		if(category != null) data.setCategory(category);
		return data;
	}
	
	public Collection<SearchHit<Entity>> plainSearch(String q) {
		//Sanitize query;
		q = q.replaceAll("\\*","");
		q = q.replaceAll("~","");
		q = q.replaceAll("\\?","*");
		q = q.trim();
		
		// Hits from both variants go into one set, so a hit found by both counts once, as far as
		// SearchHit equality allows.
		Set<SearchHit<Entity>> hits = new HashSet<SearchHit<Entity>>();
		
		SearchHitEntityFactory factory = new SearchHitEntityFactory();
		IndexKey key = null;
		if(wr.getEdition()!=null){
			key = new EditionSubcupIndexKey(wr.getEdition(), wr.getSubCup());
		}else{
			key = new CupmunityIndexKey(wr.getCup());
		}
		try {
			for(String query : getQueries(q)){
				hits.addAll(SearchManager.me().search(factory, key, query));
			}
			List<SearchHit<Entity>> hitList = new ArrayList<SearchHit<Entity>>();
			hitList.addAll(hits);
			// Negating the comparison puts the highest score first.
			Collections.sort(hitList, new Comparator<SearchHit<Entity>>() {
				@Override
				public int compare(SearchHit<Entity> o1, SearchHit<Entity> o2) {
					return 0-Float.compare(o1.score(),o2.score());
				}
				
			});
			return hitList;
		} catch (SearchException e) {
			Logga.Crash(e);
		}
		return new ArrayList<SearchHit<Entity>>();
	}

	public List<Referee> searchForReferees(String name) {
		// Three cases are tried in order: an exact referee number match wins, a yyyy-MM-dd shaped
		// name filters by arrival day, and anything else is matched as a loose name pattern.
		name = name.toLowerCase();
		Referee r = RefereeImpl.getRefereeByNr(wr.getEdition(),wr.getSubCup(),name);
		if(r != null){
			return Collections.singletonList(r);
		}
		List<Referee> allReferees = RefereeImpl.byEdition(wr.getEdition());
		if(name.matches("\\d\\d\\d\\d-\\d\\d-\\d\\d")){
			try {
				final Date day = new SimpleDateFormat("yyyy-MM-dd").parse(name);				
				return Util.filter(allReferees, new Predicate<Referee>(){
					@Override
					public boolean apply(Referee input) {
						return input.getLocalRefereePostWrapper().arrivesOn(day);
					}
				});
			} catch (ParseException e) {
				return Collections.emptyList();
			}
		}
		
		// Whitespace runs collapse to one space, and each character that is not a letter, digit or
		// whitespace is backslash-escaped so it matches literally. The rules then turn letters
		// into alternation groups, so "karl" also matches a name containing "carl".
		name = name.replaceAll("\\s+", " ");
		name = name.replaceAll("([^\\p{L}\\p{N}\\s])", "\\\\$1");
		for(String[] rule : rules){
			name = name.replaceAll(rule[0], rule[1]);
		}
		// With .* on both sides, the pattern matches anywhere in the lower-cased full name.
		final String compiled = ".*"+name+".*";
		return Util.filter(allReferees, new Predicate<Referee>(){
			@Override
			public boolean apply(Referee input) {
				return input.getNameString().toLowerCase().matches(compiled);
			}
		});
	}
	
	/**
	 * Each pair is a regex and its replacement, applied in this order, and later rules see the
	 * output of earlier ones. Whitespace becomes \s*, and a letter followed by a digit gets
	 * optional whitespace between them.
	 */
	public static final String[][] rules = new String[][]{
		{"(sch|ch|sh|s|ss|c|z|ck|k|kk)","(sch|ch|sh|s|ss|c|z|ck|k|kk)"},
		{"(ü|u)","(ü|u)"},
		{"(ö|ø|o)","(ö|ø|o)"},
		{"(ä|a|æ|å|aa|ae)","(ä|a|æ|å|aa|ae)"},
		{"(w|v)","(w|v)"},
		{"\\s","\\\\s*"},
		{"([a-zåäö])(\\d)","$1\\\\s*$2"},
		{"(d|b|t)","(d|b|t)"},
		{"(ht|th)","(ht|th)"}
	};

	/**
	 * Indexes every name club, grouped by its edition and sub-cup, with one index call per group.
	 * A failing group is logged and the remaining groups still run.
	 */
	public void indexNameClubs(){
		List<NameClub> nameClubs = NameClubImpl.SQLAll.getEntities(NameClub.class);
		Map<Tuple<Edition, SubCup>, List<NameClub>> mapped = new HashMap<Tuple<Edition,SubCup>,List<NameClub>>();
		for(NameClub c : nameClubs){
			Tuple<Edition,SubCup> key = Tuple.create(c.getEdition(),c.getSubCup());
			if(!mapped.containsKey(key)){
				mapped.put(key, new ArrayList<NameClub>());
			}
			mapped.get(key).add(c);			
		}
		for(Tuple<Edition,SubCup> key : mapped.keySet()){
			List<NameClub> clubs = mapped.get(key);
			EditionSubcupIndexKey indexkey = new EditionSubcupIndexKey(key.getFirst(),key.getSecond());		
			try {
				SearchManager.me().index(new EntityDocumentFactory(), indexkey, clubs.toArray(new Entity[]{}));
			} catch (SearchException e) {
				Logga.Crash(e);
			}
		}
	}

	public void indexArenas() {
		// Only arena locations of the current edition are indexed, under the current edition and
		// sub-cup key.
		List<Location> locations = LocationImpl.getLocationsByEditionFeature(wr.getEdition(), Capability.Feature.Arena);
		EditionSubcupIndexKey key = new EditionSubcupIndexKey(wr.getEdition(),wr.getSubCup());
		try {
			SearchManager.me().index(new EntityDocumentFactory(), key,locations.toArray(new Entity[]{}));
		} catch (SearchException e) {
			Logga.Crash(e);
		}
	}
	
	public void indexRegistrationClubs(){
		List<RegistrationClub> regClubs = RegistrationClubImpl.byEditionSubCup(wr.getEdition(), wr.getSubCup());
		EditionSubcupIndexKey key = new EditionSubcupIndexKey(wr.getEdition(),wr.getSubCup());
		try {
			// The key is cleared before the clubs are added. indexArenas writes under the same
			// edition and sub-cup key, so the order of the two calls matters.
			SearchManager.me().clear(key);
			SearchManager.me().index(new EntityDocumentFactory(), key,regClubs.toArray(new Entity[]{}));
		} catch (SearchException e) {
			Logga.Crash(e);
		}
	}
}
