/*
 * Two download forms that differ only in the source: an open stream or a file, each sent with the
 * given filename, MIME type and disposition.
 */
package brarerix.dextuploadnj;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends a stream or a file to the servlet response as a download.
 */
public interface FileDownloadable {
    void download(HttpServletRequest request, HttpServletResponse response, InputStream target,
            String filename, String mime, FileResponseContentDisposition contentDisposition) throws IOException;

    void download(HttpServletRequest request, HttpServletResponse response, File target, String filename, 
            String mime, FileResponseContentDisposition contentDisposition) throws IOException;
}
