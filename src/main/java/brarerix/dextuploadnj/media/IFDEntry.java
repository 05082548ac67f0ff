package brarerix.dextuploadnj.media;

import java.util.Arrays;

/**
 * One 12-byte TIFF directory entry: tag, data format, component count, and the value itself or,
 * when the value takes more than four bytes, its offset from the TIFF header.
 */
public class IFDEntry {

	private final ImageMetadata.Tag tag;
	private final ImageMetadata.IFDDataFormat format;
	private final byte[] entry;
	private final boolean intelOrder;

	/**
	 * Reads the entry at entryOffset.
	 * @param baseOffset offset of the TIFF header, which value offsets are relative to.
	 * @param data file source binary data.
	 * @param entryOffset entry binary offset.
	 * @param intelOrder byte order. (true:Intel,otherwise(false): Motorola)
	 */
	IFDEntry(int baseOffset, byte[] data, int entryOffset, boolean intelOrder) {
		this.intelOrder = intelOrder;
		this.tag = ImageMetadata.Tag.valueOf(ImageMetadata.getSHORT(data, entryOffset, intelOrder));
		this.format = ImageMetadata.IFDDataFormat.valueOf(ImageMetadata.getSHORT(data, entryOffset + 2, intelOrder));
		int size = ImageMetadata.getDataSize(format, ImageMetadata.getSLONG(data, entryOffset + 4, intelOrder));
		if (size <= 4) {
			this.entry = Arrays.copyOfRange(data, entryOffset + 8, entryOffset + 12);
		} else {
			int valueOffset = baseOffset + ImageMetadata.getSLONG(data, entryOffset + 8, intelOrder);
			this.entry = Arrays.copyOfRange(data, valueOffset, valueOffset + size);
		}
	}

	/**
	 * Get the entry's tag.
	 * @return tag, null if the tag is unknown.
	 */
	public ImageMetadata.Tag getTag() {
		return tag;
	}

	/**
	 * Get the entry's value bytes, in the file's byte order.
	 * @return value bytes. (the four inline bytes for a value of up to four bytes)
	 */
	public byte[] getEntry() {
		return entry;
	}

	/**
	 * Returns the value as an integer.
	 * @return first component of the value.
	 */
	public int getDataInt() {
		return ImageMetadata.getDataInt(entry, 0, format, intelOrder);
	}
}
