/*
 * Builds photo galleries from web files tagged with a context entity within a cup and optional
 * edition. Static queries fetch tagged images, per-context counts, uploader lists and paged latest
 * or most-liked images, with -1 standing in for "no edition" where a query allows it. A Gallery
 * instance loads its images lazily on first use: `keys` stays null until `init` fills the ordered
 * image map and key list from `getImagesWithTags`. The filter methods (`with`, `without`,
 * `withoutOnlyTag`, `withoutClass`, `split`) each return new, already-loaded galleries built from
 * this one's in-memory map, and `getPage` and `getStackImagePath` read the key order.
 */
package modules.web.website.impl;

import common.Util;
import common.cache.Cached;
import common.cache.Taints;
import common.name.Name;
import common.name.NameCache;
import common.name.SmartNameImpl;
import common.name.composite.CompositeName;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.User;
import modules.common.impl.EntityImpl;
import modules.common.impl.LanguageImpl;
import modules.common.impl.messages.MailImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Match;
import modules.cup.iface.Team;
import modules.cup.impl.MatchImpl;
import modules.cup.impl.TeamImpl;
import modules.cup.wrap.CachedMatch;
import modules.web.tools.WebTool;
import modules.web.website.iface.Page;
import modules.web.website.iface.PageContent;
import modules.web.website.iface.WebAlbum;
import modules.web.website.iface.WebFile;
import modules.web.website.iface.WebFileTag;
import modules.web.website.iface.WebSite;

public class Gallery {

	/**
	 * Returns one row per (image, tag) pair: `t_key` keeps only images tagged with the context,
	 * while `t` joins every tag of those images. Passing -1 for the second edition placeholder
	 * disables the edition filter.
	 */
	@Cached({Taints.webFile, Taints.webFileTag})
	private static final Query getImagesWithTags = new Query(Gallery.class, 0, "SELECT f.*, f.id AS imageId, t.contextId, e.class AS contextClass FROM web.webFiles AS f,"+
			"								  web.rel_fileTags AS t,"+
			"								  web.rel_fileTags AS t_key,"+
			"								  entities AS e"+
			"	WHERE t_key.contextId = %d AND"+  // CONTEXT
			"		  t_key.fileId = f.id AND"+
			"		  f.id = t.fileId AND"+
			"		  f.cupId = %d AND"+ // CUP
			"		  (f.editionId = %d OR f.editionId IS NULL OR %d = -1) AND"+ // EDITION
			"		  f.class = %d AND"+ // CLASS 
			"		  f.id NOT IN (SELECT badwebfileid FROM web.view_badwebfileids WHERE badwebfileid=f.id) AND"+
			"		  f.id NOT IN (SELECT fileid FROM web.view_albumhiddenfiles WHERE fileid=f.id) AND"+
			"		  t.contextId = e.id AND"+
			"		  approved = 1 AND"+
			"		  hidden = 0");
	
	/**
	 * Counts tagged files per context entity of one class. The placeholders are filled in the
	 * order class, cup, edition.
	 */
	@Cached({Taints.webFile, Taints.webFileTag})
	private static final Query getGalleries = new Query(Gallery.class, 1, "SELECT contextId,  count(*) AS size FROM  "+
			"	(SELECT fileId, contextId "+
			"	FROM web.rel_filetags AS tags "+ 
			"	WHERE tags.contextId IN (SELECT id FROM public.entities WHERE class = %d) "+  // CONTEXTCLASS
				/* WEBFILE CONDITIONS */ 
			"	AND tags.fileId IN (SELECT id FROM web.webFiles WHERE cupId = %d AND (editionId = %d OR editionId IS NULL)) "+ // DATASET IDS
			"	) AS myTags GROUP BY contextId");
	
	/**
	 * The LEFT JOIN lets images without a like counter still be picked, but ordering puts the
	 * highest like count first and only one row is returned.
	 */
	@Cached({Taints.web})
	private static final Query getFrontImage = new Query(Gallery.class, 2, "SELECT webfiles.*, likecounters.count FROM web.webfiles "+
			"	LEFT JOIN web.likecounters ON likecounters.contextId = webfiles.id AND likecounters.cupId = %d"+
			" WHERE webfiles.cupId = %d AND webFiles.approved = 1 AND webFiles.hidden = 0 AND EXISTS (SELECT 1 FROM web.rel_fileTags AS tags WHERE tags.fileId = webFiles.id AND tags.contextId = %d) ORDER BY likecounters.count DESC LIMIT 1");
	
	@Cached({Taints.webFile, Taints.webFileTag})
	@Filter("contextId=%d")
	private static final Query getImagesWithTags_count = new Query(Gallery.class, 2562546, "SELECT count(DISTINCT f.id), t_key.contextId FROM web.webFiles AS f,"+
			"								  web.rel_fileTags AS t,"+
			"								  web.rel_fileTags AS t_key,"+
			"								  entities AS e"+
			"	WHERE approved = 1 AND "+
			"		  hidden = 0 AND "+
			"		  t_key.fileId = f.id AND"+
			"		  f.id = t.fileId AND"+
			"		  f.id NOT IN (SELECT badwebfileid FROM web.view_badwebfileids WHERE badwebfileid=f.id) AND"+
			"		  f.id NOT IN (SELECT fileid FROM web.view_albumhiddenfiles WHERE fileid=f.id) AND "+
			"		  f.cupId = %d AND"+ // CUP
			"		  (f.editionId = %d OR f.editionId IS NULL OR %d = -1) AND"+ // EDITION
			"		  f.class = %d AND"+ // CLASS 
			"		  t.contextId = e.id"+
			"	GROUP BY t_key.contextId");
	
	/**
	 * Both uploader queries return only approved, non-hidden files in creation order.
	 */
	@Cached(Taints.webFile)
	private static final Query getImagesByUploaderAndEdition = new Query(Gallery.class, 4, "SELECT * FROM web.webFiles WHERE approved = 1 AND hidden = 0 AND  uploaderUserId = %d AND cupId = %d AND editionId = %d ORDER BY creation");
	@Cached(Taints.webFile)
	private static final Query getImagesByUploader = new Query(Gallery.class, 5, "SELECT * FROM web.webFiles WHERE approved = 1 AND hidden = 0 AND uploaderUserId = %d AND cupId = %d AND editionId IS NULL ORDER BY creation");
	
	/**
	 * The inner query applies LIMIT and OFFSET to images before the tag join, so a page holds a
	 * fixed number of images however many tags each one has.
	 */
	@Cached({Taints.webFile, Taints.webFileTag})
	public static final Query getLatestImagesWithTagsByContext = new Query(Gallery.class, 6, "SELECT f.*, f.id AS imageId, t.contextId, e.class AS contextClass FROM (SELECT * FROM web.webFiles AS f "+
			"		WHERE f.cupId = %d "+ // CUP
			"			AND (f.editionId = %d OR f.editionId IS NULL OR %d = -1) "+ // EDITION
			"			AND %d IN (SELECT contextId FROM web.rel_fileTags WHERE fileId = f.id) "+ // CONTEXT
			"			AND f.class = %d"+ // CLASS 
			"			AND f.approved = 1 "+
			"		    AND f.id NOT IN (SELECT badwebfileid FROM web.view_badwebfileids WHERE badwebfileid=f.id)"+
			"			AND f.id NOT IN (SELECT fileid FROM web.view_albumhiddenfiles WHERE fileid=f.id) "+
			"			AND f.hidden = 0 "+
			"		ORDER BY creation DESC "+
			"		LIMIT %d OFFSET %d " + //  Fetch the first 10  -> page_size = 10, page=0 ,or the second 10 -> page_size=10, page = 1
			"   ) AS f, "+
			"	web.rel_fileTags AS t, "+
			"	entities AS e WHERE f.id = t.fileId AND "+
			"	t.contextId = e.id");
	
	
	/**
	 * Unlike the context query, this edition filter does not accept files with a null edition
	 * unless -1 is passed.
	 */
	@Cached({Taints.webFile, Taints.webFileTag})
	public static final Query getLatestImagesWithTags = new Query(Gallery.class, 7, "SELECT f.*, f.id AS imageId, t.contextId, e.class AS contextClass FROM (SELECT * FROM web.webFiles AS f "+
			"		WHERE f.cupId = %d "+ // CUP
			"			AND (f.editionId = %d OR %d = -1) "+ // EDITION
			"			AND f.class = %d "+ // CLASS 
			"		    AND f.id NOT IN (SELECT badwebfileid FROM web.view_badwebfileids WHERE badwebfileid=f.id)"+
			"			AND f.id NOT IN (SELECT fileid FROM web.view_albumhiddenfiles WHERE fileid=f.id) "+
			"			AND f.approved = 1"+
			"			AND f.hidden = 0"+
			"		ORDER BY creation DESC "+
			"		LIMIT %d OFFSET %d " + //  Fetch the first 10 -> page_size = 10, page=0 ,or the second 10 -> page_size=10, page = 1
			"   ) AS f, "+
			"	web.rel_fileTags AS t, "+
			"	entities AS e WHERE f.id = t.fileId AND "+
			"	t.contextId = e.id ORDER BY creation DESC");
	
	/**
	 * The inner join on `likecounters`, together with count > 0, keeps only images with at least
	 * one like, ordered by most likes.
	 */
	@Cached({Taints.webFile, Taints.webFileTag})
	public static final Query getBestImagesWithTags = new Query(Gallery.class, 8, "SELECT f.*, f.id AS imageId, t.contextId, e.class AS contextClass FROM (SELECT f.* FROM web.webFiles AS f "+
			"		JOIN web.likecounters ON likecounters.contextId = f.id AND likecounters.cupId = f.cupid "+ 
			"		WHERE f.cupId = %d "+ // CUP
			"			AND (f.editionId = %d OR %d = -1) "+ // EDITION
			"			AND f.class = %d "+ // CLASS 
			"		    AND f.id NOT IN (SELECT badwebfileid FROM web.view_badwebfileids WHERE badwebfileid=f.id)"+
			"			AND f.id NOT IN (SELECT fileid FROM web.view_albumhiddenfiles WHERE fileid=f.id) "+
			"			AND likecounters.count > 0"+
			"			AND f.approved = 1"+
			"			AND f.hidden = 0 "+
			"		ORDER BY likecounters.count DESC "+ 
			"		LIMIT %d OFFSET %d " + //  Fetch the first 10 -> page_size = 10, page=0 ,or the second 10 -> page_size=10, page = 1
			"   ) AS f, "+
			"	web.rel_fileTags AS t, "+
			"	entities AS e WHERE f.id = t.fileId AND "+
			"	t.contextId = e.id");
	
	public static List<Gallery> getGalleries(Cup cup, Edition edition, Class<? extends EntityImpl> c) {
		// Each grouped row yields one lazily loaded Gallery for its context id; the count column
		// is not used here.
		DataSet ds = getGalleries.runQuery(c, cup, edition==null?-1:edition);
		List<Gallery> galleries = new ArrayList<Gallery>();
		
		while(ds.next()) {
			int contextId = ds.getInt("contextId");
			Gallery g = new Gallery(cup, edition, contextId);
			galleries.add(g);
		}
		
		return galleries;
	}
	
	
	public static List<WebImageImpl> byUploader(User user, Cup cup, Edition edition) {
		// A null edition selects only files whose edition is null, not files from every edition.
		if(edition==null)
			return getImagesByUploader.getEntities(WebImageImpl.class, user, cup);
		else
			return getImagesByUploaderAndEdition.getEntities(WebImageImpl.class, user, cup, edition);
	}
	
	
	public static WebAlbum createAlbum(Cup cup, User author, Edition edition, String title, String menuTitle, String text) {
		// The page is attached to the cup's website when the cup has one, otherwise it is created
		// without it.
		WebSite webSite = WebSiteImpl.byCup(cup);
		Page page = null;
		if(webSite==null) 
			page = EntityFactory.construct(PageImpl.class);
		else
			page = EntityFactory.construct(PageImpl.class, webSite); 
		
		PageContent pc = page.getContent(cup.getDefaultLanguage(), true);
		pc.setTitle(title);
		pc.setMenuTitle(menuTitle);
		pc.setText(text);
		pc.setAuthorUser(author);
		pc.setLastEdited();
		
		WebAlbum album = EntityFactory.construct(WebAlbumImpl.class, cup, edition, page);
		
		return album;
	}
	
	public static String getPhotoMatchInfo(WebFile webFile, int matchId, Language lang) {
		String homeFormat =  "<*'matchActor_short' format='source(home)'*>";
		String awayFormat =  "<*'matchActor_short' format='source(away)'*>";
			
		// Team colours are added only for teams tagged on the photo, and only when the club has a
		// first colour. If both teams are tagged, the category comes from the away team, because
		// `_team` is overwritten last.
		Match match = (Match)MatchImpl.SQL.getEntity(matchId); 
		CachedMatch cm = match.getCachedMatch();
		
		String homeName = NameCache.me().getName(match, lang, homeFormat);
		String awayName = NameCache.me().getName(match, lang, awayFormat);
		
		WebFileTagSet tags = new WebFileTagSet(webFile.getTags());
				
		boolean homeInPic = tags.has(cm.getHomeId());
		boolean awayInPic = tags.has(cm.getAwayId());
		
		CompositeName name = new CompositeName();
		
		name.add("homeName", homeName);
		name.add("awayName", awayName);
		
		Team _team = null;
		
		if(homeInPic) {
			_team = (Team)TeamImpl.SQL.getEntity(cm.getHomeId());
			if(_team.getRegClub().getColor1() != null) {
				name.add("homeColor", _team.getRegClub().getColor1().getName().get("name"));
			}
		}
		
		if(awayInPic) {
			_team = (Team)TeamImpl.SQL.getEntity(cm.getAwayId());
			if(_team.getRegClub().getColor1() != null) {
				name.add("awayColor", _team.getRegClub().getColor1().getName().get("name"));
			}
		}
		
		if(_team!=null)
			name.add("category", _team.getLocalCategory().getName());
		
		name.add("match", match.getName());
		
		return name.formatText("Web.Gallery.Photo.MatchInfo").get(lang);
	}
	
	
	/**
	 * Image to tags, in the order rows were first seen. `keys` mirrors that order, and null in
	 * `keys` means "not loaded yet".
	 */
	private Map<WebImageImpl,Set<WebFileTag>> images = new LinkedHashMap();
	private List<WebImageImpl> keys = null;
	private Cup cup;
	private Edition edition;
	private int contextId;
	
	// Creational gallery methods
	public Gallery(Cup cup, Edition edition, Entity context) {
		this(cup, edition, context.getId());
	}
	
	public Gallery(Cup cup, Edition edition, int contextId) {
		this.cup = cup;
		this.edition = edition;
		this.contextId = contextId;
	}
	
	public Gallery(WebAlbum album) {
		this(album.getCup(), album.getEdition(), album.getId());
	}
	
	public Gallery(Cup cup, Edition edition, int contextId, List<WebImageImpl> imgs) {
		this(cup, edition, contextId);
		setImages(imgs);
	}
	
	public Gallery(Cup cup, Edition edition, int contextId, DataSet ds) {
		this(cup, edition, contextId);
		setDataset(ds);
	}
	
	public Gallery(List<WebImageImpl> imgs) {
		setImages(imgs);
	}
	
	public Gallery(DataSet ds) {
		setDataset(ds);
	}
	
	// Private pieces
	
	private Gallery(Gallery gallery, int contextId) {
		this(gallery.cup, gallery.edition, contextId);
		keys = new ArrayList<WebImageImpl>();
	}
	
	private void setImages(List<WebImageImpl> imgs) {
		keys = new ArrayList<WebImageImpl>();
		for(WebImageImpl image : imgs) {
			images.put(image, new HashSet<WebFileTag>());
			keys.add(image);
			images.get(image).addAll(image.getTags());
		}
	}
	
	/**
	 * Rows arrive one per image-tag pair. The first row of an image adds it to the map and `keys`,
	 * and every row adds its tag to that image's set.
	 */
	private void setDataset(DataSet ds) {
		keys = new ArrayList<WebImageImpl>();
		if(ds!=null) {
			while(ds.next()) {
				WebImageImpl image = (WebImageImpl)ds.getEntity();
				
				if(!images.containsKey(image)) {
					images.put(image, new HashSet());
					keys.add(image);
				}
				
				images.get(image).add(new WebFileTagImpl(ds));		
				}
		}
	}
	
	private void init() {
		if(keys != null) 
			return;
		// The edition is passed twice because the query checks it against both `editionId` and -1.
		DataSet ds = getImagesWithTags.runQuery(contextId, cup, edition==null?-1:edition, edition==null?-1:edition, WebImageImpl.class);
		setDataset(ds);
	}
	
	/**
	 * The result's context is the tag, and an image enters once per tag on it that matches, each
	 * time with a copy of its tag set.
	 */
	public Gallery with(Entity tag) {
		if(keys==null) 
			init();

		Gallery gallery = new Gallery(this, tag.getId());
			
		for(WebImageImpl image : images.keySet()) {
			Set<WebFileTag> tags = images.get(image);
			
			for(WebFileTag t : tags) {
				if(t.hasContext(tag)) {
					gallery.keys.add(image);
					gallery.images.put(image, new HashSet<WebFileTag>(tags));				
				}
			}
		}
		return gallery;
	}
	
	/**
	 * Return a new gallery that does not have any tags for that context id
	 */
	public Gallery without(Entity e) {
		if(keys==null) 
			init();
				
		Gallery gallery = new Gallery(this, contextId);
				
		for(WebImageImpl image : images.keySet()) {
			WebFileTagSet tags = new WebFileTagSet(images.get(image));
			if(!tags.has(e)) {
				gallery.keys.add(image);
				gallery.images.put(image, new HashSet<WebFileTag>(tags));				
			}
		}
		return gallery;
	}
	
	/**
	 * Drops only images whose sole tag is `e`. For example, tags {e} are dropped, while {e, x} and
	 * {} are kept.
	 */
	public Gallery withoutOnlyTag(Entity e) {
		if(keys==null) 
			init();
				
		Gallery gallery = new Gallery(this, contextId);
				
		for(WebImageImpl image : images.keySet()) {
			WebFileTagSet tags = new WebFileTagSet(images.get(image));
			
			if(tags.size() <= 1 && tags.has(e))
				continue;
			
			gallery.keys.add(image);
			gallery.images.put(image, new HashSet<WebFileTag>(tags));
		}
		return gallery;
	}
	
	public Gallery withoutAttachments() {
		return withoutClass(MailImpl.class);
	}
	
	/**
	 * Keeps images that have no tag whose context is of `tagClass`.
	 */
	public Gallery withoutClass(Class<? extends Entity> tagClass) {
		if(keys==null) 
			init();
				
		Gallery gallery = new Gallery(this, contextId);
		for(WebImageImpl image : images.keySet()) {
			Set<WebFileTag> tags = images.get(image);
			
			boolean found = false;
			for(WebFileTag t : tags) {
				if(t.hasContextClass(tagClass)) { 
					found = true;
					break;
				}
			}
			
			if(!found) {
				gallery.keys.add(image);
				gallery.images.put(image, new HashSet<WebFileTag>(tags));
			}
		}		
		
		return gallery;
		
	}
	
	/**
	 * An image tagged with several entities of `tagClass` lands in several sub-galleries. Its tag
	 * set is shared with them, not copied.
	 */
	public <T extends Entity> Map<T,Gallery> split(Class<T> tagClass) {
		if(keys==null) 
			init();
				
		Map<T,Gallery> galleries = new HashMap<T,Gallery>();
		
		for(WebImageImpl image : images.keySet()) {
			Set<WebFileTag> tags = images.get(image);
			
			boolean found = false;
			for(WebFileTag t : tags) {
				if(t.hasContextClass(tagClass)) { 
					T tag = t.getContext();
					if(!galleries.containsKey(tag)) {
						galleries.put(tag, new Gallery(this, tag.getId()));
					}
					Gallery gallery = galleries.get(tag);
					gallery.images.put(image, tags);
					gallery.keys.add(image);
				}
			}
		}

		return galleries;
		
	}
	
	/**
	 * Returns the size of the gallery in number of images
	 */
	public int getSize() {
		// Without a cup, as for galleries built only from a list or DataSet, the in-memory count
		// is used. Otherwise the count comes from the database for `contextId`, not from any
		// in-memory filtering; it is the first column of the first row, or 0 if there are no rows.
		if(cup == null) {
			return images.size();
		}
		DataSet ds = getImagesWithTags_count.runQuery(contextId, cup, edition==null?-1:edition, edition==null?-1:edition, WebImageImpl.class);
		if(ds.next()) { 
			return ds.getInt();		
		}
		return 0;
	}
	
	public Name getName() {
		SmartNameImpl s = new SmartNameImpl() {
			// "size" runs `getSize` on each call. A key like "title_en" looks up the language by
			// the code after the first "_", while "title" alone gives "Unknown". Any other key
			// yields null.
			public String generate(String key) {				
				if(key.equals("size")) {
					return ""+Gallery.this.getSize();
				} else if(key.startsWith("title")) {
					String[] keyParts = key.split("_");
					if(keyParts.length > 1) {
						String langCode = keyParts[1];
						Language l = (Language)LanguageImpl.getByCode.getEntity(langCode);
						
						return WebTool.getTitleForId(contextId, l);
					} else {
						return "Unknown";
					}
				} 
				return null;
			}
		};	
		return s;
	}
	
	/**
	 * Takes at most the first 10 images and sorts them by id, so the same set always gives the
	 * same URL. For example, ids encoded as a and b with size 200x150 give
	 * "/uploads/photostack,a,b,200x150.jpg".
	 */
	public String getStackImagePath(int width, int height) {
		if(keys==null) 
			init();

		String url = "/uploads/photostack";
						
		// Only get the first 10 photos
		List<WebImageImpl> _keys = new ArrayList<WebImageImpl>(keys.subList(0,Math.max(Math.min(keys.size(),10), 0)));
		
		// Sort by id  (Same ordering all the time)
		Collections.sort(_keys, new Comparator<WebImageImpl>() {
			public int compare(WebImageImpl o1, WebImageImpl o2) {
				return new Integer(o1.getId()).compareTo(o2.getId());
			}
		});
		
		for(WebImageImpl wii : _keys) {
			 url+=","+Util.to64Radix(wii.getId());
		}

		url += ","+width+"x"+height+".jpg";
		
		return url;
	}

	public Entity getContext() {
		return EntityFactory.get(contextId);
	}
	
	public int getPageCount(int size) {
		// For example, 25 images at size 10 give ceil(2.5) = 3 pages.
		return (int) Math.ceil(getSize() / (double)size);
	}
	
	public GalleryPage getPage(int page, int size) {
		if(keys==null) 
			init();
		
		// For example, page 2 with size 10 and 25 images gives start 20 and end 25. A page at or
		// past the end throws instead of returning an empty page.
		int start = page*size;
		int end = Math.min(page*size+size, getSize());
		
		if(start >= end) 
			throw new IndexOutOfBoundsException("Index out of bounds");
		
		return new GalleryPage(this, keys.subList(start,end));
	}
	
	public List<WebImageImpl> getImages() {
		if(keys==null) 
			init();
		
		return keys;
	}
	
	public WebFileTagSet getTags(WebImageImpl image) {
		
		if(keys==null) 
			return new WebFileTagSet(image.getTags());
		else
			return new WebFileTagSet(images.get(image));
	}
	
	
}
