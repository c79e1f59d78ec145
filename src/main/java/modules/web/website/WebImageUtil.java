/*
 * Copies a match image from its URL into a web file for the match's cup edition on a background
 * thread, then tags the file and posts it for distribution. The call returns at once, and progress
 * and failures reach only the log, never the caller.
 */
package modules.web.website;

import common.Util;
import common.log.Logga;
import common.postbox.Postbox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import modules.EntityFactory;
import modules.cup.iface.Match;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.web.app.iface.MatchImage;
import modules.web.website.impl.WebImageImpl;

public class WebImageUtil {
	public static void upload(final MatchImage image) {
		new Thread() {
			public void run() {
				try {
					Logga.Debug("WebImageUtil", "Moving uploaded image: "+image.getId());
					// The name is fixed per image id, so a second upload of the same image targets
					// the same name.
					String filename = "matchImage_"+image.getId()+".jpg";
					Match match = image.getMatch();
					CachedMatch cm = MatchCache.me().getMatch(match.getId());
					WebImageImpl webFile = EntityFactory.construct(WebImageImpl.class, cm.getCupId(), cm.getEditionId(), filename, "matchImage: "+image.getId(), new Date().getTime(), null);

					String file = webFile.getFilePath();
					// Parent directory of the target path: "/x/y/matchImage_5.jpg" gives "/x/y". A
					// path without "/" makes substring throw, which the outer catch logs.
					String dir = file.substring(0, file.lastIndexOf("/"));
					File dirFile = new File(dir);
					// the directory may already exist from an earlier image
					if (dirFile.isDirectory() || dirFile.mkdirs()) {
						try {
							File f = new File(file);
							Logga.Debug("WebImageUtil", "Streaming image: "+image.getId());
							URL url = new URL(image.getUrl());
							InputStream is = url.openStream();
							FileOutputStream fos = new FileOutputStream(file);
							Util.copyStream(is, fos);
							is.close();
							fos.flush();
							fos.close();
							Logga.Debug("WebImageUtil", "Finished streaming image: "+image.getId());
							// The MD5 is taken after the stream is flushed and closed, so it
							// covers the complete file.
							webFile.setHash(Util.md5(f));
							
							webFile.tag(cm.getCupId());
							webFile.tag(match);
							// Home and away ids are tagged only once the match is ready; an arena
							// id of 0 or a missing edition day adds no tag.
							if (match.isReady()) {
								webFile.tag(cm.getHomeId());
								webFile.tag(cm.getAwayId());
							}
							if (cm.getArenaId() != 0)
								webFile.tag(cm.getArenaId());
							if (cm.getEdition().getEditionDay(cm.getDayIndex()) != null)
								webFile.tag(cm.getEdition().getEditionDay(cm.getDayIndex()));

							Postbox.me().send(webFile, "DISTRIBUTE");
							Logga.Debug("WebImageUtil", "Done with image: "+image.getId());
						} catch (MalformedURLException e) {
							Logga.Crash(e);
						} catch (IOException e) {
							Logga.Crash(e);
						}
					}
				} catch (Exception e) {
					Logga.Crash(e);
				}
			}
		}.start();
	}
}
