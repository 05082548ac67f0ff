package brarerix.dextuploadnj.media;

/**
 * One JPEG marker segment: the 16-bit marker, then a big-endian length that counts itself and the
 * data after it.
 */
class Marker {

	private final byte[] data;
	private final int marker;
	private final int dataOffset;
	private final int dataLength;

	/**
	 * Reads the segment at offset. A segment whose marker and length would not fit in the data
	 * reads as marker 0, which ends a marker scan.
	 * @param data file source binary data.
	 * @param offset offset of the marker's first byte (0xFF).
	 */
	Marker(byte[] data, int offset) {
		this.data = data;
		this.dataOffset = offset + 4;
		if (offset < 0 || offset + 4 > data.length) {
			this.marker = 0;
			this.dataLength = 0;
		} else {
			this.marker = ImageMetadata.getSHORT(data, offset, false);
			this.dataLength = ImageMetadata.getSHORT(data, offset + 2, false) - 2;
		}
	}

	/**
	 * @return the marker, such as 0xFFE1 for APP1; 0 when there is none.
	 */
	int getMarker() {
		return marker;
	}

	/**
	 * @return offset just past the marker and its length field.
	 */
	int getDataOffset() {
		return dataOffset;
	}

	/**
	 * @return the length field less its own two bytes.
	 */
	int getDataLength() {
		return dataLength;
	}

	/**
	 * @return offset of the segment that follows this one.
	 */
	int getNextOffset() {
		return dataOffset + dataLength;
	}

	/**
	 * @return the whole source data this segment lies in.
	 */
	byte[] getData() {
		return data;
	}
}
