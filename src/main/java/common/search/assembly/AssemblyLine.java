/*
 * Runs a fixed, ordered list of assembly steps over one search. Each step appends boxes to the
 * same SearchResult, and the elapsed time is logged after each step and at the end.
 */
package common.search.assembly;

import common.cache.CacheSession;
import common.log.Logga;
import common.search.SearchData;
import common.search.result.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class AssemblyLine {

	private List<AssemblyPoint> points = new ArrayList<AssemblyPoint>(); 
	
	/**
	 * The order of the steps here is the order they run in, and so the order in which each adds
	 * its boxes to the result.
	 */
	public AssemblyLine() {
		points.add(new ClubAssembly());
		points.add(new CategoryAssembly()); 
		points.add(new ArenaAssembly()); 
		points.add(new CategoriesAssembly()); 
		points.add(new FinalsAssembly());
		points.add(new PageAssembly()); 
		points.add(new NationAssembly()); 
	}
	
	public SearchResult assemble(SearchData data, CacheSession cacheSession) {
		long now = System.currentTimeMillis();
		long time = 0; 
		SearchResult results = new SearchResult(data);
		for(AssemblyPoint point : points) {
			point.assemble(data, results, cacheSession); 
			// The times are measured from the start of the whole run, so each logged time includes
			// all earlier steps.
			time = System.currentTimeMillis() - now;
			Logga.Debug("Search", "AssemblyPoint '"+point.getClass().getName()+"' passed after "+time+"ms"); 
		}
		time = System.currentTimeMillis() - now;
		Logga.Debug("Search", "AssemblyLine done in "+time+"ms"); 
		return results; 
	}
}
