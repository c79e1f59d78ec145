/*
 * Maps a request path to a Velocity template. It prefixes the base path and swaps result pages to
 * the cup's result presentation, using its mobile form for mobile requests. It then trims trailing
 * path segments until a template file or a directory index template exists, and hands the trimmed
 * segments to the template as arguments. The language id in parentheses is appended to the file
 * name before loading.
 */
package modules.web.core;

import common.log.Logga;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import modules.common.iface.Language;
import modules.cup.iface.Cup;
import modules.web.core.util.WebTemplate;

import org.apache.velocity.Template;
import org.apache.velocity.app.Velocity;

public class TemplateManager {
private String basePath;

  public TemplateManager(String basePath) {
    this.basePath = basePath;
  }

    public WebTemplate getTemplate(WebRequest wr, String path, Language lang) {
        return getTemplate(wr, wr.getCup(), path, lang);
    }

    public WebTemplate getTemplate(WebRequest wr, Cup cup, String path, Language lang) {
        String _path = basePath + path;

        if(cup != null) {
            Cup.ResultPresentation pres = cup.getResultPresentation();

            // With no request, the page is treated as non-mobile.
            boolean isMobile = wr != null ? wr.isMobile() : false;

            if(isMobile)
                pres = pres.asMobile();

            if (_path.contains("web/templates/pages/result") && wr!=null) {
                Logga.Debug("Cachefel?", String.format("getTemplate(%s) for requested url %s : isMobile is %s (param: %s, inapp: %s, isMobile: %s) : presentation is %s, cup is %s", path, wr.getRequestedURL_cachekey(), ""+isMobile, ""+wr.getParams().containsKey("mobile"), ""+wr.getIds().isInApp() ,""+wr.getIds().isMobile(), pres.name(), cup.getAlphaName()));
            }
            _path = _path.replace("web/templates/pages/result", "web/templates/pages/result/" + pres);
        }


        List<String> parts = WebPath.divide(_path);
        List<String> args = new ArrayList<String>();
        // Example: for "pages/team/12/3" with only "pages/team.vm" on disk, "3" and then "12" move
        // to args, and the loop stops at "pages/team". After the reverse, args are ["12", "3"].
        while (parts.size() > 1) {
            String strPath = WebPath.buildPath(parts);
            if (templateExists(strPath))
                break;
            if (templateExists(strPath + "/index")) {
                parts.add("index");
                break;
            }
            args.add(parts.remove(parts.size() - 1));
        }
        String strPath = WebPath.buildPath(parts);
        if (templateExists(fixName(strPath))) {
            Collections.reverse(args);
            String[] _args = args.toArray(new String[0]);
            String fileName = fixName(strPath) + "(" + lang.getId() + ")";
            try {
                Template tpl = Velocity.getTemplate(fileName);
                WebTemplate template = new WebTemplate(tpl);
                template.setArgs(_args);



                return template;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public WebTemplate getTemplate(WebRequest wr, WebPath path, Language lang) {
        return getTemplate(wr, path.getTarget(), lang);
    }

    private String fixName(String path) {
        // ".vm" is added only when there is no dot anywhere in the path, so a path that already
        // names an extension keeps it.
        if (!path.contains(".")) {
            path = path + ".vm";
        }
        if (path.startsWith("/"))
            path = path.substring(1);
        return path;
    }

    private boolean templateExists(String path) {
        // Existence is checked relative to the process working directory.
        return new File(fixName(path)).exists();
    }

}
