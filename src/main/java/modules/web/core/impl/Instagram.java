/*
 * Fetches recent Instagram media for a user or a hashtag, and user profile data, over the
 * Instagram HTTP API, and caches both. Callers use the single instance from me(). getUserFeed and
 * getTagFeed read the feed cache, which is keyed by InstagramRequest, and stamp each item with a
 * link and a name for its source feed. The cache loaders build the API URL with an access token
 * from PasswordManager, fetch it as UTF-8 and parse the JSON with Gson into the nested response
 * classes. The loaders' own "No feed" and "No user data" errors reach callers as
 * ExecutionException, which the feed methods log and turn into an empty list.
 */
package modules.web.core.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gson.Gson;

import common.Password;
import common.PasswordManager;
import common.Util;
import common.log.Logga;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import modules.cup.iface.Cup;

import org.apache.commons.lang.StringUtils;

public class Instagram {
   
   private static final String userUrl = "https://api.instagram.com/v1/users/%s/media/recent?access_token=%s";
   private static final String tagUrl = "https://api.instagram.com/v1/tags/%s/media/recent?access_token=%s";
   private static final String userNameUrl = "https://api.instagram.com/v1/users/%s?access_token=%s";
   
   private static Instagram me = null;
   
   /**
    * Creates the instance on the first call and returns that same instance afterwards; the
    * constructor is private, so this is the only way to get one.
    */
   public static Instagram me() {
      if (me == null)
         me = new Instagram();
      return me;
   }
   
   /**
    * Cache key naming either a user id or a tag; each factory sets just one of the two and leaves
    * the other null.
    */
   public static class InstagramRequest {
      private String userId;
      private String tag;
      
      public static InstagramRequest user(String userId) {
         InstagramRequest req = new InstagramRequest();
         req.userId = userId;
         return req;
      }
      
      public static InstagramRequest tag(String tag) {
         InstagramRequest req = new InstagramRequest();
         req.tag = tag;
         return req;
      }
      @Override
      public int hashCode() {
         // A null field counts as empty text, so user("ab") and tag("ab") share the hash of "ab";
         // equals still tells them apart because it compares each field on its own.
         return (Util.coalesceString(userId, "") + Util.coalesceString(tag, "")).hashCode();
      }
      
      @Override
      public boolean equals(Object other) {
         if(other instanceof InstagramRequest) {
            return Util.equals(((InstagramRequest)other).userId, userId) && Util.equals(((InstagramRequest)other).tag, tag);
         }
         
         return false;
      }
   }
   
   /**
    * Gson fills these public fields from JSON keys of the same name; feedUrl and feedName are set
    * afterwards by the feed methods.
    */
   public static class InstagramFeedItem implements Comparable<InstagramFeedItem>{
      public String type;
      public String link;
      public InstagramImages images;
      public String created_time;
      public String feedUrl;
      public String feedName;
      
      public String getLink() {
         return link;
      }
      
      public String getImageUrl() {
         // Throws NullPointerException if the parsed item has no images object or no
         // low_resolution entry.
         return images.low_resolution.url;
      }
      
      public String getFeedUrl() {
         return feedUrl;
      }
      
      public String getFeedName() {
         return feedName;
      }
      
      @Override
      public int hashCode() {
         // Identity rests on the link alone, so two items with the same link count as one in a
         // HashSet even if their other fields differ.
         return link.hashCode();
      }
      
      @Override
      public boolean equals(Object other) {
         if(other instanceof InstagramFeedItem)
            return Util.equals(((InstagramFeedItem)other).link, link);
         return false;
      }

      @Override
      public int compareTo(InstagramFeedItem o) {
         // Compares the other item's time to this one's, which reverses the natural order so that
         // sorting puts the newest first: for times "200" and "100", the "200" item comes first.
         // The times are compared as strings, character by character.
         return o.created_time.compareTo(created_time);
      }
      
   }

   public static class InstagramImages {
      
      public InstagramImage low_resolution;
      public InstagramImage thumbnail;
      public InstagramImage standard_resolution;
      
   }
   
   public static class InstagramImage {
      public String url;
      public int width;
      public int height;
   }
   
   public static class InstagramResponse {
      public List<InstagramFeedItem> data;
   }
   
   public static class UserResponse {
      public UserData data;
   }
   
   public static class UserData {
      public String username;
      public String full_name;
      
      public String getLink() {
         return "https://instagram.com/" + username;
      }
      
      public String getName() {
         return full_name;
      }
      
   }
   
   /**
    * Feed responses are kept for one hour after loading; the loader uses the user URL when userId
    * is set and the tag URL otherwise.
    */
   public LoadingCache<InstagramRequest, InstagramResponse> feedCache = CacheBuilder.newBuilder()
         .expireAfterWrite(1, TimeUnit.HOURS)
         .build(
               new CacheLoader<InstagramRequest, InstagramResponse>() {
                  @Override
                  public InstagramResponse load(InstagramRequest key) throws Exception {
                     String url = null;
                     if(key.userId != null) {
                        url = String.format(userUrl, key.userId, getAccessToken());
                     } else {
                        url = String.format(tagUrl, key.tag, getAccessToken());
                     }
                     
                     String result = Util.fetchUrl(url, "UTF-8").getSecond();
                     InstagramResponse response = new Gson().fromJson(result, InstagramResponse.class);
                     // Gson returns null for empty input, and throwing here keeps null out of the
                     // cache, since Guava does not allow load to return null.
                     if (response == null)
                        throw new Exception("No feed");
                     return response;
                  }
         });
   
   
   /**
    * User profiles are kept for one day; a response without a data object counts as a failed load.
    */
   public LoadingCache<String, UserData> usersCache = CacheBuilder.newBuilder()
         .expireAfterWrite(1, TimeUnit.DAYS)
         .build(
               new CacheLoader<String, UserData>() {
                  @Override
                  public UserData load(String userId) throws Exception {
                     String url = String.format(userNameUrl, userId, getAccessToken());
                     
                     String result = Util.fetchUrl(url, "UTF-8").getSecond();
                     UserResponse response = new Gson().fromJson(result, UserResponse.class);
                     if (response == null || response.data == null)
                        throw new Exception("No user data for " + userId);
                     return response.data;
                  }
         });   
   
   
   
   private Instagram() {
   }
   
   private String getAccessToken() {
      // Read from PasswordManager on every cache load rather than stored in the instance.
      Password p = PasswordManager.get(PasswordManager.PasswordDomain.instagram);
      return p.getData("access-token");
   }
   
   
   public List<InstagramFeedItem> getUserFeed(final String userId) {
      try {
         // This is the response object held in the cache, so assigning a new list to response.data
         // below also replaces the cached list.
         InstagramResponse response = feedCache.get(InstagramRequest.user(userId));
         final UserData data = usersCache.get(userId);
         response.data = Util.filterList(response.data, new Util.Converter<InstagramFeedItem, InstagramFeedItem>() {
            @Override
            public InstagramFeedItem convert(InstagramFeedItem s) {
               s.feedUrl = data.getLink();
               s.feedName = data.getName();
               return s;
            }});
         
         return response.data;
      } catch (ExecutionException e) {
         Logga.Crash(e);
         return new ArrayList<InstagramFeedItem>();
      }
      
   }
   
   public List<InstagramFeedItem> getTagFeed(final String tag) {
      try {
         InstagramResponse response = feedCache.get(InstagramRequest.tag(tag));
         
         response.data = Util.filterList(response.data, new Util.Converter<InstagramFeedItem, InstagramFeedItem>() {
            @Override
            public InstagramFeedItem convert(InstagramFeedItem s) {
               // For tag "sun", this sets the link to the explore page for "sun" and the name to
               // "#sun".
               s.feedUrl = "https://instagram.com/explore/tags/" + tag;
               s.feedName = "#" + tag;
               return s;
            }});
         
         return response.data;
      } catch (ExecutionException e) {
         Logga.Crash(e);
         return new ArrayList<InstagramFeedItem>();
      }
      
   }
   
   
   public List<InstagramFeedItem> getFeed(Cup cup) {
      Set<InstagramFeedItem> feedItems = new HashSet<InstagramFeedItem>();
      if(!Util.isNullOrEmpty(cup.getInstagramTags())) {
         for(String tag : cup.getInstagramTags()) {
            if(StringUtils.isBlank(tag))
               continue;
         }
      }
      
      if(!StringUtils.isBlank(cup.getInstagramUserId())) {
      }
      
      List<InstagramFeedItem> feed = new ArrayList<InstagramFeedItem>(feedItems);
      // Sorts newest first through compareTo and keeps at most the first 20 items.
      Collections.sort(feed);
      if(feed.size() > 20)
         feed = feed.subList(0,  20);
      
      return feed;
   }
   
   public UserData getUserData(Cup cup) {
      if(!Util.isNullOrEmpty(cup.getInstagramUserId())) {
         return null;
      }
      return null;
   }
   
   
   
   public static void main(String [] args) {
      // Runs one live tag lookup and prints the resulting items to standard error.
      List<InstagramFeedItem> items = Instagram.me().getTagFeed("gifsundsvall");
      
      System.err.println("Result : " + items);
      
   }
   
}
