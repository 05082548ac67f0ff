/*
 * Holds the filename, MIME type, content disposition and client-cache flag for one download. The
 * no-argument constructor defaults to no filename, "application/octet-stream", AttachmentWithName
 * and cache enabled.
 */
package brarerix.dextuploadnj;

public class FileDownloadOption {
    private String filename;
    private String mime;
    private FileResponseContentDisposition contentDisposition;
    private boolean useClientCache;
    
    /**
     * Values go through the setters, which store them without checks, so null filename, MIME or
     * disposition are kept as given.
     */
    public FileDownloadOption(String filename, String mime, FileResponseContentDisposition contentDisposition, boolean useClientCache) {
        setFilename(filename);
        setMime(mime);
        setContentDisposition(contentDisposition);
        setUseClientCache(useClientCache);
    }

    public FileDownloadOption() {
        this(null, "application/octet-stream", FileResponseContentDisposition.AttachmentWithName, true);
    }
    
    public String getFilename() {
        return filename;
    }
    
    public void setFilename(String filename) {
        this.filename = filename;
    }
    
    public String getMime() {
        return mime;
    }
    
    public void setMime(String mime) {
        this.mime = mime;
    }
    
    public FileResponseContentDisposition getContentDisposition() {
        return contentDisposition;
    }
    
    public void setContentDisposition(FileResponseContentDisposition contentDisposition) {
        this.contentDisposition = contentDisposition;
    }
    
    public boolean isUseClientCache() {
        return useClientCache;
    }
    
    public void setUseClientCache(boolean useClientCache) {
        this.useClientCache = useClientCache;
    }

}
