/*
 * Lists, edits and deletes the website's news items, and sets where news shows and for how long it
 * stays on the front page. Single items are loaded by id through NewsItemImpl.SQL. An edit changes
 * only the creation date and the article flag, then clears the cup's webPage cache key.
 */
package modules.web.core.rest.website;

import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Taints;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.web.core.WebRequest;
import modules.web.core.rest.model.website.ExternalNews;
import modules.web.website.iface.NewsItem;
import modules.web.website.iface.WebSite;
import modules.web.website.impl.NewsItemImpl;

public class NewsResource {
	@Context
	WebRequest wr;

	@Context
	Edition edition;

	@Context
	Cup cup;

	@GET
	@Path("{newsItemId}")
	public ExternalNews getSponsor(@PathParam("newsItemId") int newsItemId)
	{
		// An id with no news item gives 404 Not Found.
		NewsItem news = (NewsItem) NewsItemImpl.SQL.getEntity( newsItemId );

		if (news != null)
		{
			return new ExternalNews( news, wr );
		}
		throw new WebApplicationException( Response.Status.NOT_FOUND);
	}

	@GET
	public List<ExternalNews> getNews()
	{

		if ( edition == null )
		{
			edition = cup.getLatestEdition();
		}

		List<ExternalNews> list = ExternalNews.list( NewsItemImpl.getAllItems( wr.getWebSite() ), wr);

		return list;
	}

	@PUT
	@Path("{id}")
	public ExternalNews edit( @PathParam("id") int id, ExternalNews externalNews )
	{
		NewsItem news = (NewsItem) NewsItemImpl.SQL.getEntity( id );
		try
		{
			// dateString must match "yyyy/MM/dd HH:mm"; a mismatch is rethrown as RuntimeException
			// before setIsArticle runs, so the item is left unchanged.
			Date date = new SimpleDateFormat( "yyyy/MM/dd HH:mm" ).parse( externalNews.dateString );
			news.setCreation( date );
		} catch ( ParseException e )
		{
			throw new RuntimeException( e );
		}
		news.setIsArticle( externalNews.isArticle );

		// Broadcasts a clear of the webPage cache key for this cup's id, with no further ids.
		CacheManager.me().broadcastClear( new CacheKey( cup.getId(), Taints.webPage, new int[0] ) );

		return new ExternalNews( news, wr );
	}

	@DELETE
	@Path("{id}")
	public void remove( @PathParam("id") int id )
	{
		if ( edition == null )
		{
			edition = cup.getLatestEdition();
		}

		NewsItem news = (NewsItem) NewsItemImpl.SQL.getEntity( id );
		news.remove();
	}

	public static class NewsSettings {
		/**
		 * A number of days, which setNewsTimeout converts to milliseconds.
		 */
		public int newsTimeout;
		public WebSite.WebSiteBoxLocations newsLocation;
		public WebSite.WebSiteBoxLocations articleLocation;
	}

	@Path( "settings" )
	@PUT
	public void setSettings(NewsSettings value)
	{
		// Applies the three settings through the same methods that serve their single-value
		// endpoints.
		setNewsLocation( value.newsLocation );
		setArticleLocation( value.articleLocation );
		setNewsTimeout( value.newsTimeout );
	}

	@Path( "settings/newsTimeout" )
	@PUT
	public void setNewsTimeout(int days)
	{
		// The 24L makes the product a long: 30 days is 2,592,000,000 ms, past the int maximum of
		// 2,147,483,647, and 7 days gives 604,800,000.
		wr.getWebSite().setFrontPageNewsTimeout( days * 24L * 60L * 60L * 1000L );
	}

	@Path( "settings/newsLocation" )
	@PUT
	public void setNewsLocation(WebSite.WebSiteBoxLocations value) {
		wr.getWebSite().setNewsBoxLocation(value);
	}

	@Path( "settings/articleLocation" )
	@PUT
	public void setArticleLocation(WebSite.WebSiteBoxLocations value)
	{
		wr.getWebSite().setArticlesBoxLocation(value);
	}
}
