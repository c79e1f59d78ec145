/*
 * Declares a news item or article that belongs to a website and page. It has an author, a settable
 * creation date with an age and an offset, and per-language titles. Previews are cut to a
 * caller-given maximum length, either as plain text or bundled with media links in a
 * NewsItemPreview.
 */
package modules.web.website.iface;

import java.util.Date;

import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.User;

@SuppressWarnings("unused")
public interface NewsItem extends Entity {
	WebSite getWebSite();
	Page getPage();
	
	Date getCreation();
	void setCreation(Date creation);
	void setCreation();
	long getAge();
	
	long getCreationOffset();
	void setCreationOffset(long offset);
	
	User getAuthorUser();
	void setAuthorUser(User author);
	
	boolean isArticle();
	void setIsArticle(boolean isArticle);
	
	String getTitle(Language language);
	String getPreview(Language language, int maxLength);
	NewsItemPreview getNewsItemPreview(Language language, int maxLength);
	
	NewsItem getNext();
	
	
	/**
	 * Value holder for one preview: all four fields are private and only getters are exposed, so a
	 * preview cannot be changed once it is built.
	 */
	public class NewsItemPreview {
		private String text;
		private boolean hasMore;
		private String imageUrl;
		private String videoLinkUrl;
		
		/**
		 * No argument is checked, so any of the four may be null, and renderers must handle a
		 * missing image or video URL.
		 */
		public NewsItemPreview(String text, boolean hasMore, String imageUrl, String videoLinkUrl) {
			this.text = text;
			this.hasMore = hasMore;
			this.imageUrl = imageUrl;
			this.videoLinkUrl = videoLinkUrl;
		}
		
		public String getText() {
			return text;
		}
		
		public boolean isHasMore() {
			return hasMore;
		}
		
		public String getImageUrl() {
			return imageUrl;
		}
		
		public String getVideoLinkUrl() {
			return videoLinkUrl;
		}
	}
}
