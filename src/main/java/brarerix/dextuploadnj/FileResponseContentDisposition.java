package brarerix.dextuploadnj;

/**
 * The Content-Disposition of a download: inline with the filename, a bare attachment, or an
 * attachment that carries the filename.
 */
public enum FileResponseContentDisposition {
    Inline,
    Attachment,
    AttachmentWithName
}
