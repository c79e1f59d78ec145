/*
 * Replaces the stored content of an existing web file from a multipart upload. Progress is tracked
 * under a transaction id chosen by the client. Each file part is checked for webEditor in the
 * file's cup and written over the file's path. The code then sets the file's hash, takes its
 * creation date from JPEG EXIF data when present, reports the file id and posts a REPLACE message.
 * A request that is not multipart writes nothing and sets no status.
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
import java.util.Date;
import java.util.List;
import java.util.Map;

import modules.cup.iface.Cup;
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

public class ReplaceFileService implements Service {
	private WebRequest wr;

	public ReplaceFileService(WebRequest wr) {
		this.wr = wr;
	}

	@Override public void service(ServiceResponse resp, Map<String, String> params) {
		try {
			// Form a unique ID for this transaction, specified by the client
			String strId = params.get("id");
			// The id must parse as a long; a missing or bad value ends in the catch block with
			// status 1.
			long imageTransactionid = Long.parseLong(strId);
			
			boolean raw = "true".equals(params.get("raw"));
			String hash = params.get("hash");
			int fileId = Integer.parseInt(params.get("fileId"));
			
			boolean isMultipart = ServletFileUpload.isMultipartContent(wr.getRequest());
			if (isMultipart) {
				// Create a factory for disk-based file items
				FileItemFactory factory = new DiskFileItemFactory();

				// Create a new file upload handler
				ServletFileUpload upload = new ServletFileUpload(factory);
				// The listener is keyed by the transaction id so progress for this upload can be
				// looked up under the same id.
				upload.setProgressListener(new UploadProgressMonitor.UploadProgressListener(imageTransactionid));

				// Parse the request
				@SuppressWarnings("unchecked")
				List<FileItem> items = upload.parseRequest(wr.getRequest());
				// Each non-form part is written to the same path, so with several file parts the
				// last one written is what remains.
				for (FileItem item : items) {
					if (!item.isFormField()) {
						WebFile webFile = WebFileImpl.getById(fileId);
						if (!webFile.getCup().hasResource(wr.getUser(), Cup.Resources.webEditor)) {
							resp.setStatus(1, "You are not 'webEditor'");
							return;
						}
						String file = webFile.getFilePath();
						String url = webFile.getWebPath().getPath();

						// The directory is everything before the last slash; a path with no slash
						// makes lastIndexOf return -1 and substring throw.
						String dir = file.substring(0, file.lastIndexOf("/"));
						// mkdirs returns false for a directory that already exists, so isDirectory
						// lets an existing directory through.
						if (new File(dir).mkdirs() || new File(dir).isDirectory()) {
							// Finalizing the progress entry happens before the bytes are written
							// to disk.
							UploadProgressMonitor.me().finalize(imageTransactionid, file, url, webFile);

							File f = new File(file);
							item.write(f);

							// A hash sent by the client is used as given; otherwise it is the MD5
							// of the written file.
							if (hash == null)
								hash = Util.md5(f);

							webFile.setHash(hash);

							// A non-JPEG file or one without this EXIF directory throws here; the
							// trace is printed and the file's creation date stays as it was.
							try {
								Metadata metadata = JpegMetadataReader.readMetadata(f);
								Directory directory = metadata.getDirectory(ExifSubIFDDirectory.class);
								Date creation = directory.getDate(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
								if (creation != null)
									webFile.setCreation(creation);
							} catch (Exception e) {
								e.printStackTrace();
							}

							// With raw=true the body is just the file id as text; otherwise the id
							// goes in as a fileId attribute with status 0.
							if (raw) {
								resp.format = ServiceResponse.OutputFormat.Raw;
								resp.getOutputStream().write(("" + webFile.getId()).getBytes());
							} else {
								resp.root.setAttribute("fileId", webFile.getId());
								resp.setStatus(0, "");
							}

							Postbox.me().send(webFile, "REPLACE");
						} else
							throw new RuntimeException("Could not create dirs!");
					}
				}
			}
		} catch (Exception e) {
			Logga.Crash(new WebException(e, wr));
			resp.setStatus(1, e.toString());
		}
	}
}
