/*
 * Declares a video entity with an id, username, title, image URL, creation date, a linked match, a
 * hidden flag and latitude and longitude. The Settings constants name embed, link and live-stream
 * properties.
 */
package modules.web.website.iface;

import common.name.Name;

import java.util.Date;

import modules.common.iface.Entity;
import modules.cup.iface.Match;

@SuppressWarnings("unused")
public interface Video extends Entity {
	enum Settings {
		EMBED_URL,
		EXTERNAL_LINK,
		STREAM_TO_URL,
		IS_LIVESTREAM,
		IS_LIVESOURCE_DISCONNECTED,
		HAS_CONTENT,
		IS_LIVE,
	}
	
	String getVideoId();
	void setVideoId(String videoId);
	String getUsername();
	String getTitle();
	String getImageURL();
	void setImageURL(String url);
	Date getCreationDate();
	
	Match getMatch();
	int getMatchId();
	void setMatch(Match match);
	
	boolean isHidden();
	void setHidden(boolean hidden);
	
	double getLatitude();
	double getLongitude();
	
	Name getName();
}
