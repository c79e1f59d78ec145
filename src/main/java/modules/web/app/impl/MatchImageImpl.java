/*
 * Entity for one image attached to a match event, holding an optional comment, the image URL, the
 * owning app user's id and private and flagged flags, all loaded from one DataSet row by the
 * constructor. Setters go through easySet inherited from AppBaseEventImpl, and construct hands
 * creation of a new row to EntityFactory. The main method is a standalone tool that logs in, runs
 * getAll and saves every image locally as a JPEG.
 */
package modules.web.app.impl;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.client.SWTClientConnector;
import common.context.Context;
import common.context.DeveloperClientContext;

import db.DataSet;
import db.Database;
import db.Query;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.web.app.iface.AppUser;
import modules.web.app.iface.MatchImage;

import org.eclipse.swt.widgets.Display;

import renterio.main.dialog.LoginDialog;
import renterio.util.GUI;

@Taint(Taints.app)
@Cached(Taints.app)
@EntityTable("web.matchImages")
public class MatchImageImpl extends AppBaseEventImpl
  implements MatchImage {
  private static final long serialVersionUID = -3046662432126666717L;
  private String comment;
  private String url;
  private int appUserId;
  private boolean isPrivate;
  private boolean flagged;
  
  @Override
  public boolean isPrivate() {
    return isPrivate;
  }
  
  @Override
  public void setPrivate(boolean priv) {
    // The key given to easySet equals the field name and the column the constructor reads; keep
    // the three in step when renaming.
    easySet("isPrivate", priv);
  }
  
  @Override
  public boolean isFlagged() {
    return flagged;
  }
  
  @Override
  public void setFlagged(boolean flagged) {
    easySet("flagged", flagged);
  }
  
  @Override
  public String getComment() {
    return comment;
  }
  
  @Override
  public String getUrl() {
    return url;
  }
  
  @Override
  public int getAppUserId() {
    return appUserId;
  }
  
  @Override
  public AppUser getAppUser() {
    // Looks the user up through EntityFactory on each call rather than holding a reference, so
    // only the id is stored.
    return EntityFactory.get(appUserId, AppUserImpl.class);
  }
  
  @Override
  public void setAppUser(AppUser user) {
    // Only the id is stored; a null user fails here with a NullPointerException.
    easySet("appUserId", user.getId());
  }
  
  public MatchImageImpl(DataSet rs) {
    super(rs);
    appUserId = rs.getInt("appUserId");
    comment = rs.getString("comment");
    url = rs.getString("url");
    isPrivate = rs.isTrue("isPrivate");
    flagged = rs.isTrue("flagged");
  }
  
  public static MatchImage construct(AppUser user, String url, int period, int matchId) {
    return EntityFactory.construct(MatchImageImpl.class, user, url, period, matchId);
  }
  
  private static Query getAll = new Query(MatchImageImpl.class, 0,
                                          "SELECT * FROM web.entityView_matchImages");
  
  public static void main(String[] args) {
    LoginDialog ld = new LoginDialog(Display.getDefault().getActiveShell());
    Context.setContext(new DeveloperClientContext());
    ((DeveloperClientContext) Context.getContext()).setClientConnector(new SWTClientConnector());
    boolean connected = ((DeveloperClientContext) Context.getContext()).open("devhost.example", 9001);
    if (!connected) {
      GUI.timer.cancel();
      System.exit(1);
    }
    // The query below runs only after the database is opened and the dialog has logged a user in.
    Database.open();
    ld.open();
    ld.loginUser();
    DataSet ds = getAll.runQuery();
    while (ds.next()) {
      try {
        URL imageURL = new URL(ds.getString("url"));
        InputStream imageStream = imageURL.openStream();
        // After the prefix is removed, a lowercase letter before each slash gets an "a" in front
        // and slashes become underscores, so "x/y/1.jpg" becomes "ax/ay/1.jpg" and then
        // "ax_ay_1.jpg", and every file lands flat in matchImages.
        String filename = ds.getString("url").
          replace("http://203.0.113.10/uploads/", "").
          replaceAll("([a-z])/", "a$1/").
          replace('/', '_');
        File file = new File("matchImages/" + filename);
        // Creates the matchImages directory on first use.
        file.getParentFile().mkdirs();
        
        BufferedImage image = ImageIO.read(imageStream);
        imageStream.close();
        
        ImageIO.write(image, "jpg", file);
        System.err.print(".");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
