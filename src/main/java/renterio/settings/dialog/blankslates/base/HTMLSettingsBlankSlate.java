package renterio.settings.dialog.blankslates.base;

import common.T;
import common.log.Logga;
import common.translation.TranslationManager;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URLDecoder;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;

import renterio.ColumnGrid;
import renterio.settings.dialog.models.SuperModel;
import renterio.util.BrowserUtil;
import renterio.util.GUI;

public abstract class HTMLSettingsBlankSlate extends SettingsBlankSlateImpl {
  private Browser browser;

  public HTMLSettingsBlankSlate(SuperModel supermodel) {
    super(supermodel);
  }

  @Override
  public void show() {
    HTMLBlankSlateURL url = getClass().getAnnotation(HTMLBlankSlateURL.class);
    if (url != null) {
      setLocalUrl(translateUrl(url.value()));
    }
  }

  /**
   * Example: with language "de", "help/page.html" becomes "help/page.de.html" if that file exists
   * relative to the working directory. Otherwise, and also for "sv" or a name with no dot, the
   * name comes back unchanged. The dot is found from the end, so only the last extension is split.
   */
  private static String translateUrl(String url) {
    String langCode = TranslationManager.getLocale().getLanguage();
    if (langCode.equals("sv")) return url;

    int dotIndex = url.lastIndexOf(".");
    if (dotIndex == -1) return url;

    String prefix = url.substring(0, dotIndex);
    String suffix = url.substring(dotIndex);
    String suggested = prefix + "." + langCode + suffix;

    if (new File(suggested).exists()) {
      return suggested;
    }
    return url;
  }

  private static String translatePath(String path) {
    return T.T_pure(path);
  }

  protected void setLocalUrl(String filename) {
    try {
      // The browser stays hidden while the page loads. If setBrowserUrl returns false it is shown
      // again right here; otherwise the listener's changed callback shows it.
      browser.setRedraw(false);
      browser.setVisible(false);
      if (!GUI.setBrowserUrl(browser, (new File(filename).toURI().toURL().toExternalForm()))) {
        browser.setRedraw(true);
        browser.setVisible(true);
      }
    } catch (MalformedURLException e) {
      Logga.Crash(e);
    }
  }

  @Override
  public final void buildUI(final SuperModel supermodel, ColumnGrid parent, final SettingsBlankSlateListener listener) {
    browser = GUI.createBrowser(parent, 0, false, 525);

    new BrowserUtil.CupManBrowserFunction(browser, "cm_debug", new BrowserUtil.BrowserCallback() {
      @Override
      public Object run(Object[] arguments) {
        return null;
      }
    });

    browser.addLocationListener(new LocationListener() {
      @Override
      public void changing(LocationEvent event) {
        if (event.location.matches(".*help.tournamentsite.example.*")) {
          event.doit = false;
          try {
            Desktop.getDesktop().browse(URI.create(event.location));
          } catch (IOException e1) {
            e1.printStackTrace();
          }
        }
        if (event.location.startsWith("action://")) {
          event.doit = false;
          handleAction(event.location.substring(9), supermodel, listener);
        }
        if (event.location.startsWith("cupman://settings/")) {
          event.doit = false;
          try {
            String path = URLDecoder.decode(event.location.substring(18), "UTF-8");
            path = translatePath(path);
            if (path.equals(getPath())) {
              listener.showPath("");
            } else {
              listener.showPath(path);
            }
          } catch (UnsupportedEncodingException e) {
            Logga.Crash(e);
          }
        }
      }

      @Override
      public void changed(LocationEvent event) {
        browser.setRedraw(true);
        browser.setVisible(true);
      }
    });
  }

  protected abstract void handleAction(String action, SuperModel supermodel, SettingsBlankSlateListener listener);
}
