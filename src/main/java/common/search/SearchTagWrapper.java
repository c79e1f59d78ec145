/*
 * Wraps one entity to read, add and remove its tags through database functions, and to add it to,
 * check it in or remove it from the search index under edition and subcup keys. Search failures
 * are logged, not thrown.
 */
package common.search;

import common.EntityWrapper;
import common.cache.Taint;
import common.log.Logga;
import common.search.index.EditionSubcupIndexKey;
import common.search.index.IndexKey;
import common.search.lucene.EntityDocumentFactory;
import common.search.manager.SearchException;
import common.search.manager.SearchManager;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.common.iface.Entity;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;

public class SearchTagWrapper implements EntityWrapper<Entity>
	{
		private static final Query getTags = new Query(SearchTagWrapper.class, 0, "SELECT * FROM entityTags WHERE entityId = %d");
		@Taint
		private static final Query addTag = new Query(SearchTagWrapper.class, 1, "SELECT addEntityTag(0,%d,'%s')");
		@Taint
		private static final Query removeTag = new Query(SearchTagWrapper.class, 2, "SELECT removeEntityTag(0,%d,'%s')");

		private Entity entity;

		public SearchTagWrapper(
								Entity e)
			{
				this.entity = e;
			}

		@Override
		public Entity getEntity()
			{
				return entity;
			}

		public List<String> getTags()
			{
				List<String> tags = new ArrayList<>();
				DataSet ds = getTags.runQuery(entity);
				while (ds.next())
					tags.add(ds.getString("value"));
				return tags;
			}

		public void addTag(
							String tag)
			{
				addTag.runQuery(entity, quoteLiteral(tag));
			}

		public void removeTag(
								String tag)
			{
				removeTag.runQuery(entity, quoteLiteral(tag));
			}

		/**
		 * Doubles single quotes so a tag cannot end the quoted SQL literal; "it's" becomes
		 * "it''s".
		 */
		private static String quoteLiteral(
											String value)
			{
				return value == null ? null : value.replace("'", "''");
			}

		/**
		 * Indexes the entity under each key created for the edition; a failure on one key is
		 * logged and the loop continues with the next.
		 */
		public void index(
							Edition edition)
			{
				for (IndexKey key : EditionSubcupIndexKey.create(edition))
					try
						{
							SearchManager.me().index(new EntityDocumentFactory(), key, entity);
						}
					catch (SearchException e)
						{
							Logga.Crash(e);
						}
			}

		/**
		 * A failed check is logged and reported as not indexed.
		 */
		public boolean isIndexed(
									Edition e,
									SubCup sc)
			{
				EditionSubcupIndexKey key = new EditionSubcupIndexKey(e, sc);
				try
					{
						return SearchManager.me().has(new EntityDocumentFactory(), key, this.entity);
					}
				catch (SearchException exc)
					{
						Logga.Crash(exc);
					}
				return false;
			}

		/**
		 * Reads the full tag list first, then removes each tag with its own call.
		 */
		public void clear()
			{
				for (String t : getTags())
					removeTag(t);
			}

		public void remove(
							Edition e,
							SubCup sc)
			{
				EditionSubcupIndexKey key = new EditionSubcupIndexKey(e, sc);
				try
					{
						SearchManager.me().remove(new EntityDocumentFactory(), key, entity);
					}
				catch (SearchException e1)
					{
						Logga.Crash(e1);
					}
			}

		public void index(
							Edition edition,
							SubCup sc)
			{
				try
					{
						SearchManager.me().index(new EntityDocumentFactory(), new EditionSubcupIndexKey(edition, sc), entity);
					}
				catch (SearchException e)
					{
						Logga.Crash(e);
					}
			}
	}
