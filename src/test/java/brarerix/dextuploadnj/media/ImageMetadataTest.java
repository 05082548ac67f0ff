package brarerix.dextuploadnj.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import brarerix.dextuploadnj.media.ImageMetadata.IFDDataFormat;
import brarerix.dextuploadnj.media.ImageMetadata.Tag;

public class ImageMetadataTest {
	static {
		System.setProperty("java.awt.headless", "true");
	}

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private static byte[] jpeg(int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** Writes an IFD at the buffer's position; each entry is {tag, format, count, value}. */
	private static void ifd(ByteBuffer b, int next, int[]... entries) {
		b.putShort((short) entries.length);
		for (int[] e : entries) {
			b.putShort((short) e[0]).putShort((short) e[1]).putInt(e[2]);
			if (e[1] == 3)
				b.putShort((short) e[3]).putShort((short) 0);
			else
				b.putInt(e[3]);
		}
		b.putInt(next);
	}

	private static ByteBuffer tiffHeader(int size, boolean intel) {
		ByteBuffer b = ByteBuffer.allocate(size).order(intel ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
		return b.put((byte) (intel ? 'I' : 'M')).put((byte) (intel ? 'I' : 'M')).putShort((short) 42).putInt(8);
	}

	private File write(byte[] data) throws IOException {
		File file = temp.newFile();
		Files.write(file.toPath(), data);
		return file;
	}

	@Test
	public void jpegExifInBothByteOrders() throws IOException {
		byte[] thumb = jpeg(8, 4);
		for (boolean intel : new boolean[] { false, true }) {
			// IFD0 at 8 (50), ExifIFD at 50 (68), GPS at 68 (86) with its 24-byte value at 86,
			// IFD1 at 110 (152), thumbnail at 152.
			ByteBuffer b = tiffHeader(152 + thumb.length, intel);
			ifd(b, 110, new int[] { 0x0112, 3, 1, 6 }, new int[] { 0x8769, 4, 1, 50 }, new int[] { 0x8825, 4, 1, 68 });
			ifd(b, 0, new int[] { 0x8827, 3, 1, 200 });
			ifd(b, 0, new int[] { 0x0002, 5, 3, 86 });
			b.putInt(37).putInt(1).putInt(30).putInt(1).putInt(0).putInt(1);
			ifd(b, 0, new int[] { 0x0103, 3, 1, 6 }, new int[] { 0x0201, 4, 1, 152 }, new int[] { 0x0202, 4, 1, thumb.length });
			b.put(thumb);
			byte[] tiff = b.array();

			// The APP1 segment goes after ImageIO's APP0 segment, so the scan has to step over it.
			byte[] jpg = jpeg(16, 16);
			int at = 4 + ((jpg[4] & 0xFF) << 8 | jpg[5] & 0xFF);
			ByteBuffer file = ByteBuffer.allocate(jpg.length + 10 + tiff.length);
			file.put(jpg, 0, at).putShort((short) 0xFFE1).putShort((short) (8 + tiff.length)).put("Exif\0\0".getBytes("ASCII"));
			file.put(tiff).put(jpg, at, jpg.length - at);
			File source = write(file.array());

			ImageMetadata metadata = ImageMetadata.parseMetadata(source);
			assertEquals(6, metadata.findEntry(Tag.Orientation).getDataInt());
			assertEquals(200, metadata.findEntry(Tag.ISOSpeedRatings).getDataInt());
			assertEquals(1, metadata.getGps().size());
			IFDEntry gps = metadata.findEntry(Tag.GPSLatitude);
			assertEquals("37/1,30/1,0/1", ImageMetadata.getDataString(gps.getEntry(), 0, 24, IFDDataFormat.RATIONAL, intel));
			assertEquals(8, metadata.getThumbnail().getWidth());
			assertEquals(4, metadata.getThumbnail().getHeight());
			assertEquals(at + 4, metadata.getMetadataMarkerOffset());
			assertEquals(6 + tiff.length, metadata.getMetadataMarkerLength());
			assertEquals(source, metadata.getTargetFile());
		}
	}

	@Test
	public void intelTiffWhoseNextIfdLoopsBackIsReadOnce() throws IOException {
		ByteBuffer b = tiffHeader(50, true);
		ifd(b, 8, new int[] { 0x0100, 3, 1, 300 }, new int[] { 0x0101, 4, 1, 70000 }, new int[] { 0x0103, 3, 1, 1 });
		ImageMetadata metadata = ImageMetadata.parseMetadata(write(b.array()));
		assertEquals(3, metadata.getExif().size());
		assertEquals(300, metadata.findEntry(Tag.ImageWidth).getDataInt());
		assertEquals(70000, metadata.findEntry(Tag.ImageLength).getDataInt());
		assertNull(metadata.getThumbnail());
	}

	@Test
	public void filesThatAreNoImageGiveEmptyMetadata() throws IOException {
		for (byte[] data : new byte[][] { "This text file holds no image at all.".getBytes("ASCII"), {} }) {
			ImageMetadata metadata = ImageMetadata.parseMetadata(write(data));
			assertTrue(metadata.getExif().isEmpty() && metadata.getGps().isEmpty());
			assertNull(metadata.getThumbnail());
		}
	}
}
