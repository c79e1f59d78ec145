/*
 * Runs Externalizer.externalizePaths over small annotated object graphs and checks the URL fields
 * it fills in. A class path's {name} placeholders are filled from the instance's fields, and a
 * field path is appended to the path of the class holding it. Nested objects build on their holder
 * unless the field is marked with ExternalPathReset, a leading "/" makes a path absolute, and a
 * placeholder that names no field makes the call fail.
 */
package modules.web.core.rest.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ExternalizerTest {

	/**
	 * {id} is filled from the id field, giving reg/5.
	 */
	@ExternalPath("reg/{id}")
	static class Club {
		int id = 5;
		@ExternalPath
		String url;
		/**
		 * Square brackets are not placeholders and stay in the result as they are.
		 */
		@ExternalPath("teams/[teamId]")
		String teamUrlPattern;
		/**
		 * Contact has no placeholder of its own, so its url is built on the Club's path.
		 */
		Contact contact = new Contact();
		/**
		 * Reset makes each team's path start from the root rather than from the club.
		 */
		@ExternalPathReset
		List<Team> teams = Arrays.asList(new Team(7), new Team(8));
	}

	@ExternalPath("contactInfo")
	static class Contact {
		@ExternalPath
		String url;
	}

	@ExternalPath("reg/{clubId}/teams/{id}")
	static class Team {
		int clubId = 5;
		int id;
		/**
		 * An empty path gives the class path itself, e.g. reg/5/teams/8 for the second team.
		 */
		@ExternalPath("")
		String removeUrl;
		/**
		 * Preset to IGNORE, which ends up as null instead of a path.
		 */
		@ExternalPath("players")
		String playersUrl = Externalizer.IGNORE;
		/**
		 * The leading slash makes this path absolute, and the slash is dropped from the result:
		 * kiosk/team/7.
		 */
		@ExternalPath("/kiosk/team/{id}")
		String kioskUrl;

		Team(int id) {
			this.id = id;
		}
	}

	/**
	 * {missing} names no field, so externalizePaths throws NoSuchFieldException.
	 */
	@ExternalPath("x/{missing}")
	static class Broken {
		@ExternalPath
		String url;
	}

	@Test
	public void pathsFollowTheClassAndFieldAnnotations() throws Exception {
		Club club = new Club();
		new Externalizer().externalizePaths(club);

		assertEquals("reg/5", club.url);
		assertEquals("reg/5/teams/[teamId]", club.teamUrlPattern);
		// nested without reset: relative to the holder
		assertEquals("reg/5/contactInfo", club.contact.url);
		// reset: from the root; "/" is absolute; "IGNORE" becomes null
		assertEquals("reg/5/teams/8", club.teams.get(1).removeUrl);
		assertEquals("kiosk/team/7", club.teams.get(0).kioskUrl);
		assertNull(club.teams.get(0).playersUrl);
	}

	@Test
	public void prefixAndDecoratorMakeTheUrl() throws Exception {
		Club club = new Club();
		// The prefix goes before every path, and the decorator is applied to the result after
		// that.
		new Externalizer().externalizePaths(club, "/12,rest/", new Externalizer.ExternalizerPathDecorator() {
			@Override
			public String decorate(String path) {
				return path + "?code=c";
			}
		});
		assertEquals("/12,rest/reg/5?code=c", club.url);
		assertEquals("/12,rest/reg/5/teams/7?code=c", club.teams.get(0).removeUrl);
	}

	@Test(expected = NoSuchFieldException.class)
	public void unknownPlaceholderFails() throws Exception {
		new Externalizer().externalizePaths(new Broken());
	}
}
