package brarerix.dextuploadnj;

/**
 * How a temp file is copied when saved: a FileChannel transfer, or a buffered stream copy with
 * the environment's fileCopyBufferSize.
 */
public enum FileCopyOption {
	Channel,
	Stream
}
