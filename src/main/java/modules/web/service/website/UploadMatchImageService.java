/*
 * Uploads a match photo through UploadFileService, tagging it with the match and both team ids,
 * then marks the stored file unapproved and publishes it to a Facebook album of the user given by
 * auth_token. One album per Facebook user and cup edition is used, created when none exists and
 * recorded as a FacebookAlbum entity; the Facebook user and photo ids are then stored on the file.
 */
package modules.web.service.website;

import com.restfb.BinaryAttachment;
import com.restfb.DefaultFacebookClient;
import com.restfb.FacebookClient;
import com.restfb.Parameter;
import com.restfb.types.Album;
import com.restfb.types.Photo;
import com.restfb.types.User;

import common.Util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.EntityFactory;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.impl.CupImpl;
import modules.cup.impl.EditionImpl;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.web.core.WebRequest;
import modules.web.service.ServiceResponse;
import modules.web.tools.WebTool;
import modules.web.website.iface.FacebookAlbum;
import modules.web.website.impl.FacebookAlbumImpl;
import modules.web.website.impl.Gallery;

public class UploadMatchImageService extends UploadFileService
{

  public UploadMatchImageService(WebRequest wr)
  {
    super(wr);
  }
  
  @Override
  public void service(ServiceResponse resp, Map<String, String> params)
  {
    int matchId = Util.toInt(params.get("matchId"));
    List<Integer> tags = new ArrayList<Integer>();
    tags.add(matchId);
    CachedMatch cm = MatchCache.me().getMatch(matchId);
    tags.add(cm.getHomeId());
    tags.add(cm.getAwayId());
    
    // The parameters are copied before tags is set, so the caller's map is left unchanged; any
    // tags value it had is replaced.
    params = new HashMap<String, String>(params);
    params.put("tags", Util.join(tags, ","));
    
    super.service(resp, params);
    
    // webFile is set only when the parent stored a file; exceptions from the Facebook calls below
    // are not caught in this method.
    if (webFile != null)
    {
      webFile.setApproved(false);
      
      String authToken = params.get("auth_token");
      FacebookClient client = new DefaultFacebookClient(authToken);
      User me = client.fetchObject("me", User.class);
      
      Edition edition = (Edition) EditionImpl.SQL.getEntity(cm.getEditionId());
      Cup cup = (Cup) CupImpl.SQL.getEntity(cm.getCupId());
      
      FacebookAlbum facebookAlbum = FacebookAlbumImpl.byUidEdition(me.getId(), edition.getId());
      if (facebookAlbum == null)
      {
        // The album name is the cup name, a space and the edition name, and its message prefixes
        // the same text with Photos from.
        Album album = client.publish("me/albums", Album.class, new Parameter[] {
            Parameter.with("name", cup.getName().get("name") + " " + edition.getName().get("name")),
            Parameter.with("message", "Photos from " + cup.getName().get("name") + " " + edition.getName().get("name")) });
        facebookAlbum = EntityFactory.construct(FacebookAlbumImpl.class, me.getId(), album.getId(), edition.getId());
      }
      
      try
      {
        FileInputStream fis = new FileInputStream(webFile.getFilePath());
        // The caption is the match info for this photo in the request language with wiki markup
        // stripped.
        String matchPhotoInfo = Gallery.getPhotoMatchInfo(webFile, matchId, wr.getLanguage());
        matchPhotoInfo = WebTool.stripWiki(matchPhotoInfo, false, false);
        
        Photo photo = client.publish(facebookAlbum.getFacebookAlbumId() + "/photos", Photo.class,
            BinaryAttachment.with(webFile.getFilename(), fis), new Parameter[] {
                Parameter.with("message", matchPhotoInfo) });

        webFile.setFacebookFields(me.getId(), photo.getId(), facebookAlbum);
      }
      catch (FileNotFoundException e)
      {
        e.printStackTrace();
      }
    }
  }

}
