/*
 * Builds a single category box when the search gives a gender but no category. The box is titled
 * by gender and lists a link for every category returned by the search data.
 */
package common.search.assembly;

import common.cache.CacheSession;
import common.name.Format;
import common.search.SearchData;
import common.search.result.SearchBox;
import common.search.result.SearchResult;
import common.search.result.TitledLinksBody;

import java.util.List;

import modules.common.iface.Text;
import modules.common.impl.TextImpl;
import modules.cup.iface.Category;

public class CategoriesAssembly implements AssemblyPoint {

	public void assemble(SearchData data, SearchResult result, CacheSession cacheSession) {
		// Runs only when a gender is set and no category is chosen, and adds nothing otherwise.
		if(!data.hasGender() || data.hasCategory())
			return; 
		
		List<Category> categories = data.getCategories();
		
		
		// An empty category list returns before any box is created, so no empty box is added.
		if(categories.isEmpty()) {
			return; 
		}
		
		SearchBox box = new SearchBox(); 
		// The box is added to the result before it is filled, and the later setters change that
		// same box.
		result.add(SearchResult.SearchBoxGroups.category, box); 
		TitledLinksBody body = new TitledLinksBody(); 
		box.setBody(body); 
		
		Category category = categories.get(0);
		
		category.getName().format("Search.CategoryAssemble.Header", new Format()); 
		
		Text text_male_header	= TextImpl.getStatic("Search.CategoriesAssemble.MaleCategoriesHeader");
		Text text_male			= TextImpl.getStatic("Men"); 
		Text text_mixed_header	= TextImpl.getStatic("Search.CategoriesAssemble.MixedCategoriesHeader");
		Text text_mixed			= TextImpl.getStatic("Mixed");
		Text text_female_header	= TextImpl.getStatic("Search.CategoriesAssemble.FemaleCategoriesHeader");
		Text text_female		= TextImpl.getStatic("Female");
		
		
		
		// A gender outside these three cases leaves both the box title and the body header unset.
		switch(data.getGender()) {
		case men:
			box.setTitle(text_male); 
			body.setText(text_male_header); 
			break; 
		case mixed: 
			box.setTitle(text_mixed); 
			body.setText(text_mixed_header); 
			break; 
		case women: 
			box.setTitle(text_female); 
			body.setText(text_female_header); 
			break; 
		}
		
		// Every category gets a link built from its id and name.
		for(Category c : categories) {
			body.addLink(c.getName().format("<link='result/category/<'id'>' title='<'name'>'>", false)); 
		}
	}
}
