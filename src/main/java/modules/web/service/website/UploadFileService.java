/*
 * Receives multipart file uploads and turns each uploaded file into a WebFile entity stored on
 * disk. Upload progress is reported to UploadProgressMonitor under a transaction id, and that
 * entry is filled with the file path, URL and entity once the target directory exists. Each file
 * gets a hash, an EXIF creation date when one is readable, and tags for the cup, the site's
 * content album and any numeric tag ids given, after which a DISTRIBUTE message is posted. The
 * last created file is kept in webFile so subclasses can work on it after service returns.
 */
package modules.web.service.website;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import common.Util;
import common.log.Logga;
import common.postbox.Postbox;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import modules.EntityFactory;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;
import modules.web.website.iface.WebFile;
import modules.web.website.impl.WebFileImpl;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;

public class UploadFileService implements Service {
    protected WebRequest wr;
    /**
     * Assigned only for stored file items, so after a multi-file request it refers to the last
     * one, and it is null if no file item was processed.
     */
    protected WebFile webFile;

    public UploadFileService(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {
        try {
            String strId = params.get("id");
            // Without an id the fixed fallback id is used as the progress transaction id.
            if (strId == null) {
                strId = "128376";
            }

            long imageTransactionid = Long.parseLong(strId);
            boolean raw = "true".equals(params.get("raw"));
            boolean isContentUpload = "true".equals(params.get("contentUpload"));
            boolean isWebsiteUpload = "true".equals(params.get("websiteUpload"));

            String _tags = params.get("tags");
            List<Integer> tags = new ArrayList<Integer>();
            // Entries are trimmed and non-numeric ones dropped: "12, x ,7" yields 12 and 7.
            if (_tags != null) {
                for (String _tag : _tags.split(",")) {
                    _tag = _tag.trim();
                    if (Util.isNumeric(_tag)) {
                        tags.add(Integer.parseInt(_tag));
                    }
                }
            }
            String hash = params.get("hash");

            boolean isMultipart = ServletFileUpload.isMultipartContent(wr.getRequest());
            // A request that is not multipart does nothing and sets no status.
            if (isMultipart) {
                FileItemFactory factory = new DiskFileItemFactory();
                ServletFileUpload upload = new ServletFileUpload(factory);
                // parseRequest below drives this listener, which creates the monitor entry for the
                // id that finalize later expects to find.
                upload.setProgressListener(new UploadProgressMonitor.UploadProgressListener(imageTransactionid));

                List<FileItem> items = upload.parseRequest(wr.getRequest());
                for (FileItem item : items) {
                    if (!item.isFormField()) {
                        // The lower-cased original name picks the WebFile subclass before it is
                        // reduced by toUnlimitedAlphaName; a name left blank is replaced by a
                        // generated one.
                        String filename = item.getName().toLowerCase();
                        Class<? extends WebFileImpl> clazz = WebFileImpl.getWebFileClass(filename);
                        filename = Util.toUnlimitedAlphaName(filename);
                        if (StringUtils.isBlank(filename)) filename = Util.generatePassword();

                        // Website uploads are built without an edition, other uploads with the
                        // request's edition.
                        if (isWebsiteUpload) {
                            webFile = EntityFactory.construct(clazz, wr.getCup(), filename, wr.getRequest()
                                    .getRemoteAddr(), new Date().getTime(), wr.getUser());
                        } else {
                            webFile = EntityFactory.construct(clazz, wr.getCup(), wr.getEdition(), filename, wr
                                    .getRequest().getRemoteAddr(), new Date().getTime(), wr.getUser());
                        }
                        String file = webFile.getFilePath();
                        String url = webFile.getWebPath().getPath();

                        String dir = file.substring(0, file.lastIndexOf("/"));
                        File dirFile = new File(dir);
                        // mkdirs returns false when the directory already exists, so isDirectory
                        // keeps that case going; if neither holds, the upload fails.
                        if (dirFile.mkdirs() || dirFile.isDirectory()) {
                            UploadProgressMonitor.me().finalize(imageTransactionid, file, url, webFile);
                            File f = new File(file);
                            item.write(f);

                            // A hash supplied by the client is used as given; otherwise the value
                            // of Util.md5 on the written file.
                            if (hash == null) hash = Util.md5(f);
                            webFile.setHash(hash);

                            try {
                                // A missing EXIF library class is logged as a crash, while any
                                // other failure, such as a file that is not a JPEG or has no
                                // original date, only logs a debug line.
                                Metadata metadata = JpegMetadataReader.readMetadata(f);
                                Directory directory = metadata.getDirectory(ExifSubIFDDirectory.class);
                                Date creation = directory.getDate(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
                                if (creation != null) webFile.setCreation(creation);
                            } catch (NoClassDefFoundError e) {
                                Logga.Debug("Upload", "Metadata error " + e);
                                Logga.Crash(e);
                            } catch (Exception e) {
                                Logga.Debug("Upload", "Didn't find metadata for file " + filename);
                            }

                            if (isContentUpload && wr.getWebSite() != null) {
                                webFile.tag(wr.getWebSite().getContentImagesAlbum());
                            }

                            // Every stored file is tagged with the request's cup and each parsed
                            // tag id; the content album tag is added only for content uploads made
                            // on a web site.
                            webFile.tag(wr.getCup());
                            for (int tag : tags) {
                                webFile.tag(tag);
                            }

                            // raw=true answers with the bare file id as text instead of a fileId
                            // attribute.
                            if (raw) {
                                resp.format = ServiceResponse.OutputFormat.Raw;
                                resp.getOutputStream().write(("" + webFile.getId()).getBytes());
                            } else {
                                resp.root.setAttribute("fileId", webFile.getId());
                                resp.setStatus(0, "");
                            }

                            Postbox.me().send(webFile, "DISTRIBUTE");
                        } else {
                            throw new RuntimeException("Could not create dirs!");
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Catching Throwable also reports errors, not only exceptions, as status 1.
            Logga.Crash(new WebException(e, wr));
            resp.setStatus(1, e.toString());
        }
    }
}
