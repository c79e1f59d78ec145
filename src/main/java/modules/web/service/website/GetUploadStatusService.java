/*
 * Reports the progress of an upload identified by the numeric id parameter, taken from the
 * UploadProgressMonitor singleton. The raw form returns just the percentage. The JSON form returns
 * progress and, when known, the static url. For an attached file it also returns name, id and
 * type, plus a thumbnail url for images.
 */
package modules.web.service.website;

import common.log.Logga;

import java.util.Map;

import modules.cup.iface.Cup;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;
import modules.web.website.impl.WebFileImpl;

public class GetUploadStatusService implements Service {

    private WebRequest wr;

    public GetUploadStatusService(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {

        try {
            String id = params.get("id");
            boolean raw = "true".equals(params.get("raw"));

            // A missing or non-numeric id throws NumberFormatException, which is reported through
            // the catch block.
            UploadProgressMonitor.Progress p = UploadProgressMonitor.me().getProgress(Long.parseLong(id));

            // An unknown id gets a fresh Progress, so the client still receives a percentage
            // rather than an error.
            if (p == null) {
                p = new UploadProgressMonitor.Progress();
            }

            if (raw) {
                resp.format = ServiceResponse.OutputFormat.Raw;
                // Raw output is the percentage written as text bytes in the platform default
                // charset, with no status set.
                resp.getOutputStream().write((p.getPercent() + "").getBytes());
            } else {
                resp.format = ServiceResponse.OutputFormat.JSON;
                if (p != null) {
                    resp.jsonRoot.put("progress", p.getPercent());
                    if (p.url != null) {
                        resp.jsonRoot.put("url", "https://static." + Cup.Environment.getCurrent().baseDomain() + "" + p.url);
                    }
                    if (p.file != null) {
                        resp.jsonRoot.put("fileName", p.file.getFilename());
                        resp.jsonRoot.put("fileId", p.file.getId());
                        resp.jsonRoot.put("fileType", p.file.getFileType() + "");
                        if (p.file.getFileType() == WebFileImpl.FileType.image) {
                            // The thumbnail path is the image's web path with its height set to
                            // 50.
                            resp.jsonRoot.put("thumbUrl", "https://static." + Cup.Environment.getCurrent().baseDomain() + "" + p.file.getWebPath().setHeight(50).toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logga.Crash(new WebException(e, wr));
            resp.setStatus(1, e.toString());
        }
    }

}
