/*
 * Serves an in-memory players collection under the path "storer" for exercising REST client
 * behaviour. The players list, the name seed and the delay are static, so every request shares and
 * mutates the same data. Clients can page through players, add one, link two players as friends,
 * clear the list, and read warnings derived from the player count. Several handlers sleep for the
 * configured delay first, and the write handlers declare related relative paths through
 * @SideEffects.
 */
package modules.web.core.rest;

import common.MapBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import modules.cup.iface.Cup;
import modules.web.core.rest.providers.ExternalPath;
import modules.web.core.rest.providers.storer.SideEffects;

@Path("storer")
public class StorerTestResource
{
	static String[] names =
	{ "Samson Gunborg", "Petula Sigurd", "Joan Tetty", "Thom Lyda", "Margit Madelaine", "Ambrose Nena", "Shania Derrick", "Sullivan Ernst",
			"July Arlene", "Lottie Byron", "Ulrik Viveka", "Sylvia Erland", "Bjarne Sten", "Kjell Jens", "Frans Adrian", "Ragnvald Jessica",
			"Torvald Leif", "Gunhild Gina", "Caroline Ella", "Susanne Salomon" };
	static List<StorerPlayer> players = new ArrayList<StorerPlayer>();
	static
	{
		// Ids count up from 122, so the 20 seeded names get ids 122 through 141.
		int i = 122;
		for (String name : names)
		{
			StorerPlayer sp = new StorerPlayer();
			sp.id = i++;
			sp.name = name;
			players.add(sp);
		}
	}

	/**
	 * Delay in milliseconds applied by getPlayers, addPlayer and getWarnings; at 0 they answer
	 * without waiting.
	 */
	static int delay = 0;

	static void delay()
	{
		try
		{
			Thread.sleep(delay);
		}
		catch (InterruptedException e)
		{
		}
	}

	@Context
	Cup cup;

	@Context
	UriInfo uriInfo;

	@ExternalPath("/storer/players/{id}")
	static class StorerPlayer
	{
		@ExternalPath
		public String url;
		public int id;
		public String name;
		public Integer friendId;
		public String friendName;
	}

	static class StorerPagination
	{
		Integer totalCount;
		Integer currentPage;
		Integer totalPages;
		String firstPageUrl;
		String lastPageUrl;
		String nextPageUrl;
		String prevPageUrl;
	}

	static class StorerCollection<T>
	{
		/**
		 * Page is zero-based. With 20 items, pageSize 5 and page 1: start 5, end 10, currentPage
		 * 2, totalPages 4, last page=3, next page=2, prev page=0. A page outside the range, such
		 * as 4 or -1, gives empty items and a null pagination.
		 */
		public static <T> StorerCollection<T> simple(List<T> back, int pageSize, int page, UriInfo uriInfo)
		{
			StorerCollection<T> collection = new StorerCollection<T>();
			int start = page * pageSize;
			int end = start + pageSize;
			if (end >= back.size())
				end = back.size();
			if (start >= 0 && start < end)
			{
				collection.items = back.subList(start, end);
				collection.pagination = new StorerPagination();
				collection.pagination.totalCount = players.size();
				collection.pagination.currentPage = page + 1;
				collection.pagination.totalPages = (int) Math.ceil(back.size() / (double) pageSize);
				// The builder starts from the full request URI, so other query parameters are kept
				// and only "page" is replaced in each link.
				UriBuilder b = uriInfo.getRequestUriBuilder();
				collection.pagination.lastPageUrl = b.replaceQueryParam("page", collection.pagination.totalPages - 1).build().toASCIIString();
				if (page + 1 < collection.pagination.totalPages)
					collection.pagination.nextPageUrl = b.replaceQueryParam("page", page + 1).build().toASCIIString();
				if (page > 0)
					collection.pagination.prevPageUrl = b.replaceQueryParam("page", page - 1).build().toASCIIString();
			}
			return collection;
		}

		public List<T> items = new ArrayList<>();
		public StorerPagination pagination;
	}

	@GET
	@Path("players")
	public StorerCollection<StorerPlayer> getPlayers(@QueryParam("page") int page)
	{
		System.out.println(cup);
		delay();
		return StorerCollection.simple(players, 5, page, uriInfo);
	}

	@POST
	@Path("players")
	@SideEffects(
	{ ".", "../warnings" })
	public void addPlayer(StorerPlayer player)
	{
		delay();
		// Any id sent by the client is replaced with a random one from 0 to 99999.
		player.id = (int) (Math.random() * 100000);
		players.add(player);
	}

	@PUT
	@Path("players/{id}/friend")
	@SideEffects(
	{ "../..", "../../{id}", "../../{friendId}" })
	public Map<String, Integer> setPlayerFriend(@PathParam("id") int id, Integer friendId)
	{
		for (StorerPlayer p : players)
		{
			if (p.id == id)
			{
				p.friendId = friendId;
				for (StorerPlayer f : players)
				{
					if (friendId != null && f.id == friendId.intValue())
					{
						p.friendName = f.name;
						f.friendId = p.id;
						f.friendName = p.name;
					}
				}
				return MapBuilder.hash("id", p.id).with("friendId", p.friendId).build();
			}
		}
		return null;
	}

	@DELETE
	@Path("players/all")
	@SideEffects(
	{ "..", "../../warnings" })
	public void deleteAll()
	{
		players.clear();
	}

	static class StorerWarning
	{
		public String text;
	}

	@GET
	@Path("warnings")
	public List<StorerWarning> getWarnings()
	{
		delay();
		List<StorerWarning> warnings = new ArrayList<StorerWarning>();
		// Fewer than 4 players yields one Swedish warning containing the current count; otherwise
		// the list is empty.
		if (players.size() < 4)
		{
			StorerWarning w = new StorerWarning();
			w.text = String.format("Du har bara %d spelare, men du måste ha minst 4!!", players.size());
			warnings.add(w);
		}
		return warnings;
	}
}
