/*
 * Builds versioned URLs for CSS, JavaScript and image assets. Each instance picks its hosts at
 * construction: the live static host by default, or the local and static developer hosts when the
 * current context is a DeveloperWebContext and runLiveAnyway is false. A static initializer reads
 * the build number from buildnumber.txt, and every asset URL carries it as a "?v=" query
 * parameter.
 */
package modules.web.tools;

import common.Util;
import common.context.Context;
import common.context.DeveloperWebContext;

import java.io.FileInputStream;

import modules.cup.iface.Cup;

import org.bouncycastle.util.encoders.UrlBase64;

public class AssetTool {

  private static final String devBasePath = "//local."
      + Cup.Environment.getCurrent().baseDomain() + "/dynamicAssets";
  private static final String devImagePath = "//static."
      + Cup.Environment.getCurrent().baseDomain() + "";

  private static final String liveBasePath = "https://static."
      + Cup.Environment.getCurrent().baseDomain() + "";
  private String basePath = liveBasePath;
  private String imagePath = liveBasePath;

  public AssetTool() {

    // runLiveAnyway is set to false in the static initializer, which runs before any constructor,
    // so developer contexts get the dev paths.
    if (Context.getContext() instanceof DeveloperWebContext && !runLiveAnyway) {
      basePath = devBasePath;
      imagePath = devImagePath ;
    }
  }
  
  private static int assetsVersionNumber;
  private static boolean runLiveAnyway;
  
  static {
    try {
      // If the file is missing or unreadable, or its content is not numeric, the exception or
      // check is silently absorbed and the version stays 0. Every URL then ends in "?v=0".
      String content = Util.readStream(new FileInputStream("buildnumber.txt"));
      if(Util.isNumeric(content)) {
        assetsVersionNumber = Util.toInt(content);
      }
    } catch(Exception e) {

    }
    
    runLiveAnyway = false;
  }

  public static int getVersion() {
    return assetsVersionNumber;
  }

  public static int getFlagVersion() {
    return 1;
  }

  public String css(String path) {

    if (!path.startsWith("/")) {
      path = "/" + path;
    }

    return basePath + "/css" + path + "?v=" + getVersion();
  }
  
  public String cssRelative(String path) {
    // Takes the absolute CSS URL, encodes its bytes (platform default charset) with URL-safe
    // Base64, and wraps the result as /proxy/<encoded>/ROOT.
    String url = css(path);
    
    url = new String(UrlBase64.encode(url.getBytes()));
    url = "/proxy/" + url + "/ROOT";
    
    return url;
  }

  public String js(String path) {

    if (!path.startsWith("/")) {
      path = "/" + path;
    }
    return basePath + "/js" + path + "?v=" + getVersion();
  }

  public String image(String path) {

    if (!path.startsWith("/")) {
      path = "/" + path;
    }
    return imagePath + "/images" + path + "?v=" + getVersion();
  }
  
  public String getImageBasePath() {
    return imagePath + "/images/";
  }

}
