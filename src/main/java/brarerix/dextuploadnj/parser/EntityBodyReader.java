/*
 * Reads a multipart/form-data body from a servlet input stream through a fixed-size cache. Callers
 * get either one CRLF-ended line at a time (readByCRLF) or the bytes up to the next boundary
 * delimiter (readByBoundary). Each read first refills the cache from the stream, then flips it,
 * consumes what it can and compacts the rest back for the next call. The refill either checks the
 * declared content length strictly or reads loosely until end of stream. The last boundary search
 * result is kept in bsr and checked once the stream is exhausted, so a body that ends without a
 * terminator, or with a delimiter cut short, fails with DEXTUploadNJDataParseFailedException.
 */
package brarerix.dextuploadnj.parser;

import brarerix.dextuploadnj.DEXTUploadNJDataParseFailedException;

import java.nio.ByteBuffer;

import javax.servlet.ServletInputStream;

public class EntityBodyReader implements MultipartReader {

	private static final byte CR = 13;//0x0d
	private static final byte LF = 10;//0x0a
	private static final byte DASH = 45;//0x2d

	/**
	 * Outcome of the latest includeBoundary match; matchingCount is how many cache bytes the match
	 * covers, including the trailing CR LF or -- CR LF when a flag is set.
	 */
	class BoundarySearchResult {
		public boolean isPartition = false;
		public boolean isTerminator = false;
		public int matchingCount = 0;
		
		public void clear() {
			matchingCount = 0;
			isPartition = isTerminator = false;
		}
	}
	
	// boundary
	private byte[] boundary;
	/**
	 * Built in the constructor: boundary is CR LF -- plus the given bytes, partition adds CR LF,
	 * and terminator adds -- CR LF; for a 2-byte boundary their lengths are 6, 8 and 10.
	 */
	private byte[] partition;
	private byte[] terminator;
	
	// buffer length
	private int bufferLenth;
	
	// total length
	private long remainLength;
	/**
	 * remainLength counts down the declared bytes still expected by the strict loader;
	 * entityLength keeps the declared total for error messages.
	 */
	private long entityLength;
	
	// status
	private boolean noMoreRead;
	/**
	 * noMoreRead is set once the stream has ended, or by close and flush; noMoreCache is
	 * recomputed by each read as whether the flipped cache held no bytes.
	 */
	private boolean noMoreCache;
	
	// stream source
	private ServletInputStream stream;
	
	// boundary search
	private BoundarySearchResult bsr;
	
	// multipart/form-data contents cache
	private byte[] buffer;
	/**
	 * buffer is scratch space for stream reads, and cache holds unconsumed bytes in write mode
	 * between calls; both have maxBufferSize bytes, which caps what one read call can see.
	 */
	private ByteBuffer cache;
	
	// policy
	private boolean loosely;
	
	/**
	 * DEXTUploadNJ Parser module
	 */
	public EntityBodyReader(
			ServletInputStream stream,
			boolean loosely,
			long contentLength,
			byte[] binBoundary,
			int maxBufferSize) {
		
		// boundary initialize
		this.boundary = new byte[binBoundary.length + 4];
		// The leading CR LF is part of the delimiter, so the line break before a boundary is never
		// copied into part data.
		this.boundary[0] = CR;
		this.boundary[1] = LF;
		this.boundary[3] = this.boundary[2] = DASH;
		System.arraycopy(binBoundary, 0, this.boundary, 4, binBoundary.length);

		this.partition = new byte[binBoundary.length + 6];
		this.partition[0] = CR;
		this.partition[1] = LF;
		this.partition[3] = this.partition[2] = DASH;
		this.partition[this.partition.length - 2] = CR;
		this.partition[this.partition.length - 1] = LF;
		System.arraycopy(binBoundary, 0, this.partition, 4, binBoundary.length);

		this.terminator = new byte[binBoundary.length + 8];
		this.terminator[0] = CR;
		this.terminator[1] = LF;
		this.terminator[3] = this.terminator[2] = DASH;
		this.terminator[this.terminator.length - 2] = CR;
		this.terminator[this.terminator.length - 1] = LF;
		this.terminator[this.terminator.length - 4] = this.terminator[this.terminator.length - 3] = DASH;
		System.arraycopy(binBoundary, 0, this.terminator, 4, binBoundary.length);

		// Content Length work space initialize
		this.remainLength = contentLength;
		this.entityLength = contentLength;
		// A zero content length marks the stream as already exhausted.
		this.noMoreRead = (this.remainLength == 0);
		this.noMoreCache = false;
		
		// buffer initialize
		this.bufferLenth = maxBufferSize;
		this.buffer = new byte[this.bufferLenth];
		this.cache = ByteBuffer.allocate(this.bufferLenth);

		// boundary search initialize
		this.bsr = new BoundarySearchResult();

		// stream
    	this.stream = stream;
  
        // Set Policy
        this.loosely = loosely;
	}

	public void close() {
		this.noMoreRead = this.noMoreCache = true;
	}

	public void flush() {
		try {
			// Discards every remaining stream byte until read returns -1, without counting them
			// against remainLength.
			while (!this.noMoreRead && 0 <= this.stream.read(this.buffer, 0, this.bufferLenth))
				;
			this.noMoreRead = this.noMoreCache = true;
		} catch (Exception e) {
			throw new DEXTUploadNJDataParseFailedException(e);
		}
	}

	public boolean isEnd() {
		return (this.noMoreRead && this.noMoreCache);
	}
	
	public boolean readByCRLF (ByteBuffer output) {
		this.loadCache();
		this.cache.flip();
		// noMoreCache is set after loadCache, so the end check inside loadCache sees the state
		// left by the previous read.
		this.noMoreCache = (this.cache.limit() == 0);

		boolean hasCRLF = false;
		byte value = 0;
		int limit = Math.min(this.cache.limit(), output.limit());
		while (this.cache.position() < limit) {
			value = this.cache.get();
			if (value != CR) {
				output.put(value);
			} else if (this.cache.position() == limit) {
				this.cache.position(limit - 1);
				break;
			} else {
				value = this.cache.get();
				if (value == LF) {
					output.put(CR);
					output.put(LF);
					hasCRLF = true;
					break;
				} else { 
					// A CR without LF is kept, and the byte after it is read again, so CR CR LF
					// still ends the line.
					output.put(CR);
					this.cache.position(this.cache.position() - 1);
				}
			}
		}
		this.cache.compact();
		return hasCRLF;
	}
	
	public boolean readByBoundary (ByteBuffer output) {
		this.loadCache();
		this.cache.flip();
		this.noMoreCache = (this.cache.limit() == 0);

		int limit = Math.min(this.cache.limit(), output.limit());
		this.bsr.clear();
		int i = 0;
		// Tries every offset as the start of a delimiter; includeBoundary also reports a prefix
		// match that runs into the end of the window.
		while (i < limit) {
			if(this.includeBoundary(this.cache, i, limit - i, this.bsr)) {
				// A complete delimiter: the bytes before i go to output, the delimiter is skipped,
				// and true is returned. For example, with "xy" then CR LF -- ab CR LF, the match
				// is at i = 2 with matchingCount 8, so "xy" is copied and 8 bytes are dropped.
				if (this.bsr.isPartition || this.bsr.isTerminator) {
					this.cache.position(0);
					for (; this.cache.position() < i + this.bsr.matchingCount; ) {
						if (this.cache.position() < i) {
							output.put(this.cache.get());
						} else {
							this.cache.get();
						}
					}
					this.cache.compact();
					return true;
				} else {
					// A candidate that cannot yet be confirmed: the data before it is returned,
					// and the candidate bytes stay in the cache to be checked again after more
					// input.
					this.cache.position(0);
					while (this.cache.position() < i) {
						output.put(this.cache.get());
					}
					this.cache.compact();
					return false;
				}
			}
			i++;
		}
		// No candidate anywhere, so the whole cache content is passed to output.
		this.cache.position(0);
		output.put(this.cache);
		this.cache.compact();
		return false;
	}

	/**
	 * Compares up to boundary.length bytes at s, clipped to len. A full match is then classified
	 * by what follows: -- CR LF makes a terminator and CR LF a partition. Anything else, or too
	 * few bytes to tell, leaves both flags false but still returns true. The terminator test needs
	 * 4 following bytes, so with only 2 or 3 available just the partition form is checked.
	 */
	private boolean includeBoundary(ByteBuffer source, int s, int len, BoundarySearchResult bsr) {
		int mc = 0;
		boolean yes = false;
		int seekingLen = Math.min(len, this.boundary.length);
		for (int i = 0; i < seekingLen; i++) {
			if (source.get(s + i) == this.boundary[i]) {
				mc++;
			} else {
				break;
			}
		}

		if (mc == seekingLen) {
			yes = true;
			bsr.matchingCount = mc;
			if (mc == this.boundary.length) {
				if (mc + 4 <= len) {
					if (source.get(s + mc + 0) == DASH
							&& source.get(s + mc + 1) == DASH
							&& source.get(s + mc + 2) == CR
							&& source.get(s + mc + 3) == LF) {
						bsr.isTerminator = true;
						bsr.matchingCount += 4;
					} else if (source.get(s + mc + 0) == CR
							&& source.get(s + mc + 1) == LF) {
						bsr.isPartition = true;
						bsr.matchingCount += 2;
					}
				} else if (mc + 2 <= len) {
					if (source.get(s + mc + 0) == CR
							&& source.get(s + mc + 1) == LF) {
						bsr.isPartition = true;
						bsr.matchingCount += 2;
					}
				}
			}
		}

		return yes;
	}

	private void loadCache() {
		this.checkEndOfEntityLegal();
		if (this.loosely) {
			this.loadCacheLoosely();
		} else {
			this.loadCacheStrictly();
		}
	}

	/**
	 * Runs only after the stream is exhausted. An empty cache must follow a terminator. A leftover
	 * cache that starts with an unfinished delimiter, such as a terminator without its final CRLF,
	 * can never be completed.
	 */
	private void checkEndOfEntityLegal() {
		if (!this.noMoreRead) return;
		if (this.noMoreCache) {
			// bsr still holds the result of the last readByBoundary, since readByCRLF never clears
			// it.
			if(!this.bsr.isTerminator) {
				throw new DEXTUploadNJDataParseFailedException(
					"[DEXTNJ: EntityBodyReader.checkEndOfEntityLegal]"
					+" The request has no the terminator!");
			}
		}
		else {
			if (this.bsr.isTerminator) return;
			if (0 < this.cache.position() && 0 < this.bsr.matchingCount && !this.bsr.isPartition) {
				throw new DEXTUploadNJDataParseFailedException(
					"[DEXTNJ: EntityBodyReader.checkEndOfEntityLegal]"
					+" The request is missing part of the terminator!");
			}
		}
	}

	private void loadCacheStrictly() {
		// acc is pre-decremented from 10, so one load makes at most 9 read attempts, counting the
		// 1 ms waits after empty reads.
		int acc = 10;
		int rc = 0;
		while (0 < this.cache.remaining() && 0 < --acc) {
			try {
				// Reads no more than the cache has free, so each chunk fits into it whole.
				rc = this.stream.read(this.buffer, 0, this.cache.remaining());
				if (0 < this.remainLength && 0 < rc) {
					this.remainLength -= rc;
					this.cache.put(this.buffer, 0, rc);
					continue;
				} else if (0 < this.remainLength && 0 == rc) {
					Thread.sleep(1);
					continue;
				} else if (0 < this.remainLength && -1 == rc) {
					throw new DEXTUploadNJDataParseFailedException(
						String.format("[DEXTNJ: EntityBodyReader.loadCacheStrictly] The request is end(left = %s, total = %s)!",
							this.remainLength, this.entityLength));
				} else if ((0 == this.remainLength && 0 < rc)
						|| 0 > this.remainLength) {
					throw new DEXTUploadNJDataParseFailedException(
						String.format("[DEXTNJ: EntityBodyReader.loadCacheStrictly] The request is dirty(body size > %s)!",
						this.entityLength));
				}
			} catch (DEXTUploadNJDataParseFailedException e) {
				throw e;
			} catch (InterruptedException e) {
				continue;
			} catch (Exception e) {
				throw new DEXTUploadNJDataParseFailedException(
					String.format("[DEXTNJ: EntityBodyReader.loadCacheStrictly] The request is disconnected(left = %s, total = %s) by Exception!",
						this.remainLength, this.entityLength), e);
			}
			// Reached when remainLength is 0 and the read returned -1 or 0.
			break;
		}
		// End of stream is recorded only when the declared length was fully received.
		if (!this.noMoreRead && 0 == this.remainLength && -1 == rc) {
			this.noMoreRead = true;
		}
	}

	/**
	 * Same loop without length accounting: any positive read is cached, and -1 alone ends the
	 * stream, so the declared length is neither required nor enforced.
	 */
	private void loadCacheLoosely() {
		int acc = 10;
		int rc = 0;
		while (0 < this.cache.remaining() && 0 < --acc) {
			try {
				rc = this.stream.read(this.buffer, 0, this.cache.remaining());
				if (0 < rc) {
					this.cache.put(this.buffer, 0, rc);
					continue;
				} else if (0 == rc) {
					Thread.sleep(1);
					continue;
				}
			} catch (DEXTUploadNJDataParseFailedException e) {
				throw e;
			} catch (InterruptedException e) {
				continue;
			} catch (Exception e) {
				throw new DEXTUploadNJDataParseFailedException(
					"[DEXTNJ: EntityBodyReader.loadCacheLoosely] The request is disconnected by Exception!", e);
			}
			break;
		}
		if (!this.noMoreRead && -1 == rc) {
			this.noMoreRead = true;
		}
	}
}
