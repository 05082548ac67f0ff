package brarerix.dextuploadnj.media;

import brarerix.dextuploadnj.NJIoUtil;
import brarerix.dextuploadnj.NJStringUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * <pre>
 * Jpeg or Tiff metadata (EXIF)
 * 
 * <strong>example)</strong>
 * ImageMetadata metadata = ImageMetadata.parseMetadata( new File("test.jpg") );
 * 
 * // Value extraction from specific entry of exif.
 * int orientation = metadata.findEntry(ImageMetadata.Tag.Orientation).getDataInt();
 * </pre>
 */
public class ImageMetadata {

	/**
	 * Returns the value of the specified entry as a integer value.
	 * @param data file source binary data.
	 * @param offset entry binary offset.
	 * @param format specific entry's value data format.
	 * @param intelOrder byte order. (true:Intel,otherwise(false): Motorola)
	 * @return specific integer value.
	 */
	public static int getDataInt(byte[] data,int offset,IFDDataFormat format,boolean intelOrder){
		int ret = 0;
		switch( format ) {
		case BYTE:
			ret = getBYTE(data,offset);
			break;
		case SHORT:
			ret = getSHORT(data,offset,intelOrder);
			break;
		case LONG:
			// LONG is cast to int, so 0xFFFFFFFF gives -1 here, while getDataDouble keeps it as
			// 4294967295.0.
			ret = (int)getLONG(data,offset,intelOrder);
			break;
		case SBYTE:
			ret = getSBYTE(data,offset);
			break;
		case SSHORT:
			ret = getSSHORT(data,offset,intelOrder);
			break;
		case SLONG:
			ret = getSLONG(data,offset,intelOrder);
			break;
		default:
			// ASCII, RATIONAL, SRATIONAL, UNDEFINED, FLOAT and DOUBLE all throw here.
			throw new ArithmeticException(String.format("[DEXTNJ] Entry type[%1$s] is the value that can not be converted to integer type.", format));
		}
		return ret;
	}
	/**
	 * Returns the value of the specified entry as a double value.
	 * @param data file source binary data.
	 * @param offset entry binary offset.
	 * @param format specific entry's value data format.
	 * @param intelOrder byte order. (true:Intel,otherwise(false): Motorola)
	 * @return specific double value.
	 */
	public static double getDataDouble(byte[] data,int offset,IFDDataFormat format,boolean intelOrder){
		double ret = 0;
		switch( format ) {
		case BYTE:
			ret = getBYTE(data,offset);
			break;
		case SHORT:
			ret = getSHORT(data,offset,intelOrder);
			break;
		case LONG:
			ret = getLONG(data,offset,intelOrder);
			break;
		case RATIONAL:
			ret = getRATIONAL(data,offset,intelOrder);
			break;
		case SBYTE:
			ret = getSBYTE(data,offset);
			break;
		case SSHORT:
			ret = getSSHORT(data,offset,intelOrder);
			break;
		case SLONG:
			ret = getSLONG(data,offset,intelOrder);
			break;
		case SRATIONAL:
			ret = getSRATIONAL(data,offset,intelOrder);
			break;
		default:
			// ASCII, UNDEFINED, FLOAT and DOUBLE throw; for rationals, a zero denominator gives 0.
			throw new ArithmeticException( String.format("[DEXTNJ] Entry type[%1$s] is the value that can not be converted to double type.",format) );
		}
		return ret;
	}
	/**
	 * Returns a string representation of the value of the specified entry.
	 * @param data file source binary data.
	 * @param offset entry binary offset.
	 * @param length the size of entry. (number of elements * element size(byte))
	 * @param format specific entry's value data format.
	 * @param intelOrder byte order. (true:Intel,otherwise(false): Motorola)
	 * @return specific string value. (array data of value becomes comma delimiter)
	 */
	public static String getDataString(byte[] data,int offset,int length,IFDDataFormat format,boolean intelOrder){

		String[] tokens = null;
		String stringfied = null;

		if( format == IFDDataFormat.ASCII ){

			stringfied = getASCII(data,offset,length);

		}else if( format == IFDDataFormat.UNDEFINED ){

			// This uses the platform default charset and is not trimmed, unlike ASCII.
			stringfied = new String(getUNDEFINED(data,offset,length));

		}else{

			// The element count truncates: length 10 with SHORT gives 5 tokens, and length 7 with
			// LONG gives 1. FLOAT and DOUBLE have size 0, so this division throws
			// ArithmeticException.
			tokens = new String[ length / getDataFormatSize(format) ];

			for( int i=0; i < tokens.length; i++ ){
				switch( format ) {
				case BYTE:
					tokens[i] = String.format("%1$d", getBYTE(data,offset+i) );
					break;
				case SHORT:
					tokens[i] = String.format("%1$d", getSHORT(data,offset+i*2,intelOrder) );
					break;
				case LONG:
					tokens[i] = String.format("%1$d", getLONG(data,offset+i*4,intelOrder) );
					break;
				case RATIONAL:
					tokens[i] = getRATIONALString(data,offset+i*8,intelOrder);
					break;
				case SBYTE:
					tokens[i] = String.format("%1$d", getSBYTE(data,offset+i) );
					break;
				case SSHORT:
					tokens[i] = String.format("%1$d", getSSHORT(data,offset+i*2,intelOrder) );
					break;
				case SLONG:
					tokens[i] = String.format("%1$d", getSLONG(data,offset+i*4,intelOrder) );
					break;
				case SRATIONAL:
					tokens[i] = getSRATIONALString(data,offset+i*8,intelOrder);
					break;
				default:
					tokens[i] = "";
					break;
				}
			}

			// For example, three RATIONAL values join as "7/1,3/1,21432/1000", and a single
			// element produces no comma.
			stringfied = NJStringUtil.join(tokens, ",");
		}

		return stringfied;
	}

	/**
	 * Returns the memory size of one component of entry value type.
	 * @param format specific entry's value data format.
	 * @return format size. (0:Invalid format)
	 */
	public static int getDataFormatSize(IFDDataFormat format){
		int size = 0;
        switch(format) {
	        case BYTE:
	        case ASCII:
	        case SBYTE:
	        case UNDEFINED:
	            size = 1;
	            break;
	        case SHORT:
	        case SSHORT:
	        	size = 2;
	            break;
	        case LONG:
	        case SLONG:
	        	size = 4;
	            break;
	        case RATIONAL:
	        case SRATIONAL:
	        	size = 8;
	            break;
	        default:
	        	// FLOAT and DOUBLE fall here, so getDataSize also returns 0 for them.
	        	size = 0;
	            break;
        }
        return size;
	}
	/**
	 * Returns the number of bytes required to store an entry's value.
	 * @param format entry's value data format.
	 * @param componentSize number of elements that an entry has.
	 * @return total byte size.
	 */
	public static int getDataSize(IFDDataFormat format,int componentSize){
		// For example, SHORT with 3 components gives 2 * 3 = 6 bytes.
		return getDataFormatSize(format) * componentSize;
	}

	/**
	 * Returns the specified 16bit signed integer value from byte array data.
	 * @param data file source binary data.
	 * @param offset entry binary offset.
	 * @param intelOrder byte order. (true:Intel,otherwise(false): Motorola)
	 * @return specific data value.
	 */
	public static short getSSHORT(byte[] data, int offset,boolean intelOrder){
		short hi=0;
		short lo=0;
		if (intelOrder) {
			hi=(short)(data[offset+1]&0xFF);
			lo=(short)(data[offset]&0xFF);
		} else {
			hi=(short)(data[offset]&0xFF);
			lo=(short)(data[offset+1]&0xFF);
		}
		// For example, Intel bytes 0x34, 0x12 give hi 0x12 and lo 0x34, which is 0x1234. The cast
		// back to short turns 0xFFFF into -1.
		return (short)((hi << 8) + lo);
	}
	/**
	 * Returns the specified 16bit integer value from byte array data.
	 * @param data file source binary data.
	 * @param offset entry binary offset.
	 * @param intelOrder byte order. (true:Intel,otherwise(false): Motorola)
	 * @return specific data value.
	 */
	public static int getSHORT(byte[] data, int offset,boolean intelOrder){
		int val = getSSHORT(data,offset,intelOrder);
	    // The mask removes sign extension, so 0xFFFF reads as 65535 instead of -1.
	    return val&0x0000FFFF;
	}

	/**
	 * Returns the specified 32bit signed integer value from byte array data.
	 * @param data file source binary data.
	 * @param offset entry binary offset.
	 * @param intelOrder byte order. (true:Intel,otherwise(false): Motorola)
	 * @return specific data value.
	 */
	public static int getSLONG(byte[] data, int offset,boolean intelOrder){
		int d1,d2,d3,d4;
		if (intelOrder) {
			d1=data[offset+3]&0xFF;
			d2=data[offset+2]&0xFF;
			d3=data[offset+1]&0xFF;
			d4=data[offset]&0xFF;
		} else {
			d1=data[offset]&0xFF;
			d2=data[offset+1]&0xFF;
			d3=data[offset+2]&0xFF;
			d4=data[offset+3]&0xFF;
		}
	    // d1 is always the most significant byte. Motorola bytes FF FF FF FE wrap to -2 in int.
	    return (d1 << 24) + (d2 << 16) + (d3 << 8) + d4;
	}
	/**
	 * Returns the specified 32bit integer value from byte array data.
	 * @param data file source binary data.
	 * @param offset entry binary offset.
	 * @param intelOrder byte order. (true:Intel,otherwise(false): Motorola)
	 * @return specific data value.
	 */
	public static long getLONG(byte[] data, int offset,boolean intelOrder){
		long val = getSLONG(data,offset,intelOrder);
	    // The mask gives the unsigned value, so -2 becomes 4294967294.
	    return val&0xFFFFFFFFL;
	}
	
	/**
	 * Returns the specified 8bit signed integer value from byte array data.
	 * @param data file source binary data.
	 * @param offset entry binary offset.
	 * @return specific data value.
	 */
	public static byte getSBYTE(byte[] data, int offset){
	    // The raw byte is returned signed, so 0xFF reads as -1.
	    return (byte)(data[offset]&0xFF);
	}

	/**
	 * Returns the specified 8bit integer value from byte array data.
	 * @param data file source binary data.
	 * @param offset entry binary offset.
	 * @return specific data value.
	 */
	public static short getBYTE(byte[] data, int offset){
	    // The value is widened to short so that 0xFF can read as 255.
	    return (short)(data[offset]&0xFF);
	}
	
	public static byte[] getUNDEFINED(byte[] data, int offset,int length){
		return Arrays.copyOfRange(data,offset,offset+length);
	}
	
	public static String getASCII(byte[] data, int offset,int length){
		try {
			// trim drops leading and trailing characters up to space, which includes NUL padding
			// and terminators.
			return  new String(data,offset,length,"ASCII").trim();
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
	
	public static String getSRATIONALString(byte[] data, int offset,boolean intelOrder){

		int num = getSLONG(data,offset,intelOrder);
		int den = getSLONG(data,offset+4,intelOrder);

		// Signs are kept, e.g. "-1/3", and a zero denominator is printed as is.
		return String.format("%1$d/%2$d", num,den);
	}
	public static String getRATIONALString(byte[] data, int offset,boolean intelOrder){
		long num = getLONG(data,offset,intelOrder);
		long den = getLONG(data,offset+4,intelOrder);

        return String.format("%1$d/%2$d", num,den);
	}
	public static double getSRATIONAL(byte[] data, int offset,boolean intelOrder){

		int num = getSLONG(data,offset,intelOrder);
		int den = getSLONG(data,offset+4,intelOrder);
		double dbl = 0;

		// A zero denominator yields 0 rather than infinity or NaN.
		if(den == 0){
			dbl = 0;
		}else{
			dbl = ((double)num / den);
		}

        return dbl;
	}
	public static double getRATIONAL(byte[] data, int offset,boolean intelOrder){
		long num = getLONG(data,offset,intelOrder);
		long den = getLONG(data,offset+4,intelOrder);
		double dbl = 0;

		if(den == 0){
			dbl = 0;
		}else{
			dbl = ((double)num / den);
		}

        return dbl;
	}

	/**
	 * Extract metadata from the specified jpeg/tiff file.
	 * @param file image source file.
	 * @return exif informations of source file. (extract thumbnail image from tiff)
	 * @throws IOException
	 */
	public static ImageMetadata parseMetadata(File file) throws IOException{

		ImageMetadata metadata = new ImageMetadata();
		metadata.setTargetFile(file);

		// A null, missing or non-regular file gives empty metadata instead of an exception.
		if(     file == null
				|| !file.exists()
				|| !file.isFile() ){
			return metadata;
		}

		// The whole file is read into memory, and its length is cast to int.
		byte[] data = new byte[(int)file.length()];

		FileInputStream fs = null;
		try {
			fs = new FileInputStream(file);
			fs.read(data, 0, data.length);
		}finally{
			NJIoUtil.closeIO(fs);
		}

		// Data under 20 bytes yields empty metadata without attempting a parse.
		if( data.length < 20 ){
			return metadata;
		}

		// A leading 0xFF 0xD8 is the JPEG start-of-image marker. Anything else is tried as TIFF at
		// offset 0, which returns early unless a TIFF header is found there.
		if( data[0] == (byte)0xFF && data[1] == (byte)0xD8 ){
			parseJpegMetadata(metadata,data);
		}else{
			parseTiffMetadata(metadata,data,0);
		}

		return metadata;
	}
	private static void parseJpegMetadata(ImageMetadata metadata,byte[] data){

		Marker mk = new Marker(data, 2);
		// Scanning continues only while the value has 0xFF in its high byte and is no greater than
		// 0xFFEF. The first marker failing either test ends the search, so an APP1 beyond it is
		// never reached.
		while( (mk.getMarker() & 0xFF00) == 0xFF00 && mk.getMarker() <= 0xFFEF ){

			if( mk.getMarker() == 0xFFE1 ){
				// The APP1 offset and length are recorded before the Exif check, so they are set
				// even when the segment turns out not to be Exif.
				metadata.setMetadataMarkerOffset(mk.getDataOffset());
				metadata.setMetadataMarkerLength(mk.getDataLength());
				parseExif(metadata,mk);
				// Only the first APP1 segment is parsed; later ones are ignored.
				break;
			}

			mk = new Marker(data, mk.getNextOffset());

		}

	}
	private static void parseExif(ImageMetadata metadata,Marker marker){

		byte[] data = marker.getData();
		String strExif = null;
		try {
			strExif = new String(data,marker.getDataOffset(),4,"ASCII");
		} catch (UnsupportedEncodingException e) {
			return;
		}

		if( !strExif.equals("Exif") ){
			return;
		}

		// The APP1 payload starts with "Exif" followed by two zero bytes, so the TIFF header
		// begins six bytes after the data offset.
		int tiffHeaderOffset = marker.getDataOffset()+6;

		parseTiffMetadata(metadata,data,tiffHeaderOffset);
		
	}
	private static void parseTiffMetadata(ImageMetadata metadata,byte[] data,int baseOffset){

		boolean intelOrder = false;

		// Eight bytes are needed for the header: two for byte order, two for the 42 marker and
		// four for the first IFD offset. Anything shorter, or a negative base, leaves the metadata
		// empty.
		if( baseOffset < 0 || baseOffset > data.length - 8 ){
			return;
		}

		// This is read big-endian whatever the file's order. "MM" and "II" are the same byte
		// twice, so either order yields 0x4D4D or 0x4949, and any other value means the data is
		// not TIFF.
		int valOrder = getSHORT(data, baseOffset, false);

		if( valOrder == 0x4D4D ){
			intelOrder = false;
		}else if( valOrder == 0x4949 ){
			intelOrder = true;
		}else{
            return;
		}

		if( getSSHORT(data, baseOffset+2, intelOrder) != 42){
			return;
		}

		// The first IFD offset is relative to the TIFF header start, not to the file. So
		// baseOffset is added here, and likewise to every sub-IFD, next-IFD and thumbnail offset
		// below.
		final int ifdOffset = baseOffset + getSLONG(data, baseOffset+4, intelOrder);

		extractIFD(metadata,data, baseOffset, ifdOffset,intelOrder);

		if(metadata.getThumbnail() == null ){
			setThumbnail(metadata,data,baseOffset);
		}
	}
	private static void extractIFD(ImageMetadata metadata,byte[] data,int baseOffset,int ifdOffset,boolean intelOrder){
		// Each top-level walk starts with a fresh visited set.
		extractIFD(metadata,data,baseOffset,ifdOffset,intelOrder,new HashSet<Integer>());
	}
	private static boolean isIFDOffsetInRange(byte[] data,int offset){
		return offset >= 0 && offset <= data.length - 2;
	}
	private static void extractIFD(ImageMetadata metadata,byte[] data,int baseOffset,int ifdOffset,boolean intelOrder,Set<Integer> visited){

		// The visited set is shared across the Exif, GPS and next-IFD recursion, so an offset
		// reached twice is parsed only once. This stops cycles between linked IFDs and keeps
		// entries from being added twice.
		if( !isIFDOffsetInRange(data,ifdOffset) || !visited.add(ifdOffset) ){
			return;
		}

		// The count is read as signed, so a count above 0x7FFF comes back negative and the loop
		// adds no entries.
		int numEntries = getSSHORT(data,ifdOffset,intelOrder);
		int entryOffset = ifdOffset + 2;

		int i=0;

		IFDEntry current = null;

		for( ; i < numEntries; i++ ){

			// Each entry is 12 bytes. An entry that would run past the end of the data ends this
			// IFD without following its next link.
			if( entryOffset + (i+1)*12 > data.length ){
				return;
			}

			// next ifd offset check.
			if( getSLONG(data,entryOffset+i*12,intelOrder) == 0 ){
				return;
			}

			current = new IFDEntry(baseOffset,data,entryOffset + i * 12,intelOrder);

			metadata.getExif().add( current );

			if( current.getTag() == Tag.ExifIFD ){
					
				// The value is an unsigned 32-bit offset from the TIFF header. It is cast to int,
				// so offsets above 0x7FFFFFFF turn negative before baseOffset is added.
				int subIfdOffset = (int)getLONG( current.getEntry(), 0 , intelOrder );
				extractIFD(metadata,data, baseOffset, baseOffset + subIfdOffset,intelOrder,visited);
					
			}else if( current.getTag() == Tag.GPSIFD ){

				int gpsIfdOffset = (int)getLONG( current.getEntry(), 0 , intelOrder );
				// GPS entries go to the separate gps list, but they share the visited set with
				// this walk.
				extractGps(metadata,data, baseOffset, baseOffset + gpsIfdOffset ,intelOrder,visited);

			}

		}

		// The 4-byte next-IFD link follows the last entry. With ifdOffset 8 and 3 entries, it is
		// read at 10 + 36 = 46.
		if( entryOffset + i*12 + 4 > data.length ){
			return;
		}

		int nextIfdOffset =  getSLONG(data,entryOffset+i*12,intelOrder);

		if( nextIfdOffset == 0 ){
			return;
		}

		extractIFD(metadata,data, baseOffset, baseOffset + nextIfdOffset ,intelOrder,visited);

	}
	private static void extractGps(ImageMetadata metadata,byte[] data,int baseOffset,int ifdOffset,boolean intelOrder){
		extractGps(metadata,data,baseOffset,ifdOffset,intelOrder,new HashSet<Integer>());
	}
	private static void extractGps(ImageMetadata metadata,byte[] data,int baseOffset,int ifdOffset,boolean intelOrder,Set<Integer> visited){

		if( !isIFDOffsetInRange(data,ifdOffset) || !visited.add(ifdOffset) ){
			return;
		}

		int numEntries = getSSHORT(data,ifdOffset,intelOrder);
		int entryOffset = ifdOffset + 2;

		int i=0;

		IFDEntry current = null;

		for( ; i < numEntries; i++ ){
			if( entryOffset + (i+1)*12 > data.length ){
				return;
			}
			// Unlike extractIFD, there is no zero-slot test here, so every entry that fits inside
			// the data is added to gps.
			current = new IFDEntry(baseOffset,data,entryOffset + i * 12,intelOrder);
			metadata.getGps().add( current );
		}

		if( entryOffset + i*12 + 4 > data.length ){
			return;
		}

		int nextIfdOffset =  (int)getLONG(data,entryOffset+i*12,intelOrder);

		if( nextIfdOffset == 0 ){
			return;
		}

		extractIFD(metadata,data, baseOffset, baseOffset + nextIfdOffset ,intelOrder,visited);

	}

	private static void setThumbnail(ImageMetadata metadata,byte[] data,int baseOffset){

		// findEntry returns the first match in the order entries were parsed. Entries from a
		// sub-IFD can precede IFD0 entries listed after the ExifIFD tag.
		IFDEntry compression = metadata.findEntry(Tag.Compression);

		int compressionVal = compression==null?0:compression.getDataInt();

		// TIFF compression values 6 and 7 denote JPEG data. Any other value, or a missing
		// Compression entry (read as 0), means no thumbnail is decoded.
		if( compressionVal != 6 && compressionVal != 7 ){
			return;
		}

		IFDEntry jpegOffset = metadata.findEntry(Tag.JPEGInterchangeFormat);
		IFDEntry jpegLength = metadata.findEntry(Tag.JPEGInterchangeFormatLength);

		if( jpegOffset == null || jpegLength == null ){
			return;
		}

		try{

			int thumbOffset = jpegOffset.getDataInt();
			int thumbLength = jpegLength.getDataInt();

			// The bounds test is done in long, so a large offset plus length cannot wrap around
			// int and pass the check.
			long thumbStart = (long)baseOffset + thumbOffset;
			if( thumbOffset < 0 || thumbLength < 0 || thumbStart < 0 || thumbStart + thumbLength > data.length ){
				return;
			}

			metadata.setThumbnail( getImageFromBytes(data,baseOffset+thumbOffset,thumbLength) );

		} catch (IOException e) {
			// A decoding failure leaves the thumbnail null and does not propagate out of
			// parseMetadata.
			metadata.setThumbnail( null );
		}

	}
	
	private static BufferedImage getImageFromBytes(byte[] data,int offset,int length) throws IOException{
		
        ByteArrayInputStream bis = new ByteArrayInputStream(data,offset,length);
        
        BufferedImage thumbnail = null;

        ImageInputStream iis = null;
        try {
            iis = ImageIO.createImageInputStream(bis);

            Iterator<ImageReader> iter = ImageIO.getImageReaders(iis);

            // When no registered ImageIO reader accepts the bytes, null is returned rather than an
            // exception.
            if (!iter.hasNext()) {
                return null;
            }

            ImageReader reader = iter.next();
            ImageReadParam param = reader.getDefaultReadParam();
            // The stream is set as seek-forward-only with metadata ignored, and only image index 0
            // is read.
            reader.setInput(iis, true, true);

            try {
                thumbnail = reader.read(0, param);
            } finally {
                // The reader is disposed even if read throws, and the stream is closed by the
                // outer finally.
                reader.dispose();
            }
        } finally {
        	NJIoUtil.closeIO(iis);
        }
        
        return thumbnail;
        
	}
	
	ImageMetadata(){
		// The lists start empty rather than null, so the exif and gps getters return a list right
		// after construction.
		setExif(new ArrayList<IFDEntry>());
		setGps(new ArrayList<IFDEntry>());
		setThumbnail(null);
		setMetadataMarkerOffset(0);
		setMetadataMarkerLength(0);
	}
	
	/**
	 * Find the entry with the matching specific tag.
	 * @param tag specific tag for find entry.
	 * @return entry info of the specified tag. returns null if the tag does not exist.
	 */
	public IFDEntry findEntry(Tag tag){
		
		// The exif list is searched before gps, and the first match in parse order is returned.
		for( int i=0; i < exif.size(); i++ ){
			if( exif.get(i).getTag() == tag ){
				return exif.get(i);
			}
		}
		
		for( int i=0; i < gps.size(); i++ ){
			if( gps.get(i).getTag() == tag ){
				return gps.get(i);
			}
		}
		
		return null;
	}
	
	/**
	 * Get all exif tag information.
	 * @return all exif tag informations.
	 */
	public ArrayList<IFDEntry> getExif() {
		// This returns the internal list itself, so changes made through it change this metadata.
		return exif;
	}
	void setExif(ArrayList<IFDEntry> exif) {
		this.exif = exif;
	}
	/**
	 * Get all gps tag information.
	 * @return  all gps tag informations.
	 */
	public ArrayList<IFDEntry> getGps() {
		return gps;
	}
	void setGps(ArrayList<IFDEntry> gps) {
		this.gps = gps;
	}
	/**
	 * Get thumbnail image.
	 * - the JPEG thumbnail embedded in the metadata, null if there is none.
	 * @return thumbnail image.
	 */
	public BufferedImage getThumbnail() {
		return thumbnail;
	}
	void setThumbnail(BufferedImage thumbnail) {
		this.thumbnail = thumbnail;
	}
	/**
	 * Get metadata source file.
	 * @return metadata source file.
	 */
	public File getTargetFile() {
		return targetFile;
	}
	void setTargetFile(File targetFile) {
		this.targetFile = targetFile;
	}
	/**
	 * Get APP1 marker offset. (exif marker "FF,E1" from source file.)
	 * @return APP1 marker offset.
	 */
	public int getMetadataMarkerOffset() {
		return metadataMarkerOffset;
	}
	public void setMetadataMarkerOffset(int metadataMarkerOffset) {
		this.metadataMarkerOffset = metadataMarkerOffset;
	}
	
	/**
	 * Get APP1 marker length.
	 * @return APP1 marker length.
	 */
	public int getMetadataMarkerLength() {
		return metadataMarkerLength;
	}
	public void setMetadataMarkerLength(int metadataMarkerLength) {
		this.metadataMarkerLength = metadataMarkerLength;
	}
	
	private ArrayList<IFDEntry> exif;
	private ArrayList<IFDEntry> gps;
	private BufferedImage thumbnail;
	private File targetFile;
	private int metadataMarkerOffset;
	private int metadataMarkerLength;


	/**
	 * The data type of the value.
	 */
	public enum IFDDataFormat {
		BYTE(1),
		ASCII(2),
		SHORT(3),
		LONG(4),
		RATIONAL(5),
		SBYTE(6),
		UNDEFINED(7),
		SSHORT(8),
		SLONG(9),
		SRATIONAL(10),
		FLOAT(11),
		DOUBLE(12);

		private int value;

		private IFDDataFormat(int value) {
			this.value = value;
		}

		/**
		 * Find the IFDEntryDataFormat based on the specified integer value.
		 * @param value integer type tag value.
		 * @return entry data format. (default : not exist, throw exception)
		 */
		public static IFDDataFormat valueOf(int value) {
			for(IFDDataFormat next:values()){
				if(next.value == value){
					return next;
				}
			}

			// An unknown format code, such as 0 or 13, throws instead of returning null.
			throw new RuntimeException("[DEXTNJ] It is the IFDEntryDataFormat type that does not exist.");
		}

	}

	/**
	 * TIFF Rev. 6.0 Attribute Information Used in IFDs.
	 */
	public enum Tag {
		NewSubfileType(0x00FE),            // A general indication of the kind of data contained in this subfile.
		SubfileType(0x00FF), // A general indication of the kind of data contained in this subfile. [Deprecated]
		ImageWidth(0x0100),                // The number of columns in the image, i.e., the number of pixels per row.
		ImageLength(0x0101),               // The number of rows of pixels in the image.
		BitsPerSample(0x0102),             // Number of bits per component.
		Compression(0x0103),               // Compression scheme used on the image data.
		PhotometricInterpretation(0x0106), // The color space of the image data.
		ThreshHolding(0x0107),             // For black and white TIFF files that represent shades of gray, the technique used to convert from gray to black and white pixels.
		CellWidth(0x0108),                 // The width of the dithering or halftoning matrix used to create a dithered or halftoned bi-level file.
		CellLength(0x0109),                // The length of the dithering or halftoning matrix used to create a dithered or halftoned bi-level file.
		FillOrder(0x010A),                 // The logical order of bits within a byte.
		ImageDescription(0x010E),          // A string that describes the image.
		Make(0x010F),                      // The scanner manufacturer.
		Model(0x0110),                     // The scanner model name or number.
		StripOffsets(0x0111),              // For each strip, the byte offset of that strip.
		Orientation(0x0112),               // The orientation of the image with respect to the rows and columns.
		SamplesPerPixel(0x0115),           // The number of components per pixel.
		RowsPerStrip(0x0116),              // The number of rows per strip.
		StripBytesCount(0x0117),           // For each strip, the number of bytes in the strip after compression.
		MinSampleValue(0x0118),            // The minimum component value used.
		MaxSampleValue(0x0119),            // The maximum component value used.
		XResolution(0x011A),               // The number of pixels per ResolutionUnit in the ImageWidth direction.
		YResolution(0x011B),               // The number of pixels per ResolutionUnit in the ImageLength direction.
		PlanarConfiguration(0x011C),       // How the components of each pixel are stored.
		FreeOffsets(0x0120),               // For each string of contiguous unused bytes in a TIFF file, the byte offset of the string.
		FreeByteCounts(0x0121),            // For each string of contiguous unused bytes in a TIFF file, the number of bytes in the string.
		GrayResponseUnit(0x0122),          // The precision of the information contained in the GrayResponseCurve.
		GrayResponseCurve(0x0123),         // For grayscale data, the optical density of each possible pixel value.
		ResolutionUnit(0x0128),            // The unit of measurement for XResolution and YResolution.
		Software(0x0131),                  // Name and version number of the software package(s) used to create the image.
		DateTime(0x0132),                  // Date and time of image creation.
		Artist(0x013B),                    // Person who created the image.
		HostComputer(0x013C),              // The computer and/or operating system in use at the time of image creation.
		ColorMap(0x0140),                  // A color map for palette color images.
		ExtraSamples(0x0152),              // Description of extra components.
		Copyright(0x8298),                  // Copyright notice.
		
		DocumentName(0x010D),              // Document name. (TIFF RevisionN)
		PageName(0x011D),                  // Page name. (TIFF RevisionN)
		XPosition(0x011E),                 // Xposition. (TIFF RevisionN)
		YPosition(0x011F),                 // Yposition. (TIFF RevisionN)
		T4Options(0x0124),                 // Options for CCITT compression. (TIFF RevisionD)
		T6Options(0x0125),                 // Options for CCITT compression. (TIFF RevisionD)
		PageNumber(0x0129),                // Page number. (TIFF RevisionN)
		TransferFuncition(0x012D),         // Transfer function. (TIFF RevisionA)
		Predictor(0x013D),                 // Predictor. (TIFF RevisionA)
		WhitePoint(0x013E),                // White point. (TIFF RevisionA)
		PrimaryChromaticities(0x013F),     // Primary chromaticity. (TIFF RevisionA)
		HalftoneHints(0x0141),             // Halftone hints. (TIFF RevisionA)
		TileWidth(0x0142),                 // Tile width. (TIFF RevisionA)
		TileLength(0x0143),                // Tile length. (TIFF RevisionA)
		TileOffset(0x0144),                // Tile offset. (TIFF RevisionA)
		TileByteCounts(0x0145),            // Tile bytecounts. (TIFF RevisionA)
		BadFaxLines(0x0146),               // Bad facx lines. (TIFF RevisionS)
		CleanFaxData(0x0147),              // Clean facx data. (TIFF RevisionS)
		ConsecutiveBadFaxLines(0x0148),    // Consecutive bad facx lines. (TIFF RevisionS)
		SubIFDs(0x014A),                   // SubIFD offset list. (TIFF RevisionN)
		Inkset(0x014C),                    // Ink set. (TIFF RevisionS)
		InkNames(0x014D),                  // Ink names. (TIFF RevisionS)
		NumberOfInks(0x014E),              // Number of inks. (TIFF RevisionS)
		DotRange(0x0150),                  // Dot range. (TIFF RevisionS)
		TargetPrinter(0x0151),             // Target printer. (TIFF RevisionS)
		SampleFormat(0x0153),              // Sample format. (TIFF RevisionS)
		SMinSampleValue(0x0154),           // S minimum sample value. (TIFF RevisionS)
		SMaxSampleValue(0x0155),           // S maximum sample value. (TIFF RevisionS)
		TransferRange(0x0156),             // Transfer range. (TIFF RevisionS)
		ClipPath(0x0157),                  // Clip path. (NI RevisionS)
		XClipPathUnits(0x0158),            // X clip path units. (NI RevisionS)
		YClipPathUnits(0x0159),            // Y clip path units. (NI RevisionS)
		Indexed(0x015A),                   // Indexed. (DTP Technical NotesN)
		JPEGTables(0x015B),                // JPEG tables. (TWHPress Inc.N)
		OPIProxy(0x015F),                  // OPI proxy. (AgfaN)
		GlobalParametersIFD(0x0190),       // Global parameters IFD. (DTP Technical NotesN)
		ProfileType(0x0191),               // Profile type. (DTP Technical NotesN)
		FaxProfile(0x0192),                // Fax profile. (DTP Technical NotesN)
		CodingMethods(0x0193),             // Coding methods. (DTP Technical NotesN)
		VersionYear(0x0194),               // Version year. (DTP Technical NotesN)
		ModeNumber(0x0195),                // Mode number. (DTP Technical NotesN)
		Decode(0x01B1),                    // Decode. (DTP Technical NotesN)
		DefaultImageColor(0x01B2),         // Default image color. (DTP Technical NotesN)
		
		JPEGProc(0x0200),                     // JPEG proc. (Specification Supplement) [Obsolete]
		JPEGInterchangeFormat(0x0201),               // JPEG interchange format. (Specification Supplement)
		JPEGInterchangeFormatLength(0x0202),         // JPEG interchange format length. (Specification Supplement)
		JPEGRestartInterval(0x0203),                 // JPEG restart interval. (Specification Supplement)
		JPEGLosslessPredictors(0x0205),              // JPEG lossless predictors. (Specification Supplement)
		JPEGPointTransforms(0x0206),                 // JPEG point transforms. (Specification Supplement)
		JPEGQTables(0x0207),                         // JPEG Q tables. (Specification Supplement)
		JPEGDCTables(0x0208),                        // JPEG DC tables. (Specification Supplement)
		JPEGACTables(0x0209),                        // JPEG AC tables. (Specification Supplement)
		YCbCrCoefficients(0x0211),                   // Color space transformation matrix coefficients. (Specification Supplement)
		YCbCrSubSampling(0x0212),                    // Subsampling ratio of Y to C. (Specification Supplement)
		YCbCrPositioning(0x0213),                    // Y and C positioning. (Specification Supplement)
		ReferenceBlackWhite(0x0214),                 // Pair of black and white reference values. (Specification Supplement)
		StripRowCounts(0x022F),                      // Strip row counts. (Trident)
		XMP(0x02BC), // Used for Adobe XMP metadata.
		ImageID(0x800D),                  // Image ID. (PixelMagic)
		ImageLayer(0x87AC),                        // Image layer. (TIFF RevisionM)
		WangAnnotation(0x80A4),             // Wang Annotation (AnyDoc)
		MDFileTag(0x82A5),                        // MD file tag. (Molecular Dynamics)
		MDScalePixel(0x82A6),                     // MD scale pixel. (Molecular Dynamics)
		MDColorTable(0x82A7),                     // MD color table. (Molecular Dynamics)
		MDLabName(0x82A8),                        // MD lab name. (Molecular Dynamics)
		MDSampleInfo(0x82A9),                     // MD sample info. (Molecular Dynamics)
		MDPrepDate(0x82AA),                       // MD prep date. (Molecular Dynamics)
		MDPrepTime(0x82AB),                       // MD prep time. (Molecular Dynamics)
		MDFileUnits(0x82AC),                     // MD file units. (Molecular Dynamics)
		ModelPixelScaleTag(0x830E),              // (SoftDesk)
		IPTC(0x83BB), // (IPTC - International Press Telecommunications Council) International Press Telecommunications Council
		INGRPacketDataTag(0x847E),            // (Intergraph)
		INGRFlagRegisters(0x847F),            // (Intergraph)
		IrasBTransformationMatrix(0x8480),    // (Intergraph)
		ModelTiepointTag(0x8482),                // (SoftDesk)
		ModelTransformationTag(0x85D8),          // (Intergraph)
		Photoshop(0x8649),
		ExifIFD(0x8769),
		ICCProfile(0x8773),                     // ICC profile data -- Specification ICC.1.APPENDIX.A. The International Color Consortium
		GeoKeyDirectoryTag(0x87AF),            // (SPOT)
		GeoDoubleParamsTag(0x87B0),            // (SPOT)
		GeoAsciiParamsTag(0x87B1),             // (SPOT)
		GPSIFD(0x8825),
		HylaFAXFaxRecvParams(0x885C),            // HylaFAX
		HylaFAXFaxSubAddress(0x885D),            // HylaFAX
		HylaFAXFaxRecvTime(0x885E),              // HylaFAX
		ImageSourceData(0x935C),                 // Photoshop (Speciality)
		InteroperabilityIFD(0xA005),
		GDALMETADATA(0xA480),                    // GDALMETADATA XML internal metadata tag (GDAL)
		GDALNODATA(0xA481),                      // GDALNODATA "RAND" STRING: nodata value (GDAL)
		OceScanjobDescription(0xC427),           // (Specially designed for Oce Scanners.)
		OceApplicationSelector(0xC428),          // (Specially designed for Oce Scanners.)
		OceIdentificationNumber(0xC429),         // (Specially designed for Oce Scanners.)
		OceImageLogicCharacteristics(0xC42A),    // (Specially designed for Oce Scanners.)
		DNGVersion(0xC612),                     // Used in IFD 0 of DNG files. The DNG Specification
		DNGBackwardVersion(0xC613),              // Used in IFD 0 of DNG files. The DNG Specification
		UniqueCameraModel(0xC614),               // Used in IFD 0 of DNG files. The DNG Specification
		LocalizedCameraModel(0xC615),            // Used in IFD 0 of DNG files. The DNG Specification
		CFAPlaneColor(0xC616),                   // Used in Raw IFD of DNG files. The DNG Specification
		CFALayout(0xC617),                       // Used in Raw IFD of DNG files. The DNG Specification
		LinearizationTable(0xC618),              // Used in Raw IFD of DNG files. The DNG Specification
		BlackLevelRepeatDim(0xC619),             // Used in Raw IFD of DNG files. The DNG Specification
		BlackLevel(0xC61A),                      // Used in Raw IFD of DNG files. The DNG Specification
		BlackLevelDeltaH(0xC61B),                // Used in Raw IFD of DNG files. The DNG Specification
		BlackLevelDeltaV(0xC61C),                // Used in Raw IFD of DNG files. The DNG Specification
		WhiteLevel(0xC61D),                      // Used in Raw IFD of DNG files. The DNG Specification
		DefaultScale(0xC61E),                    // Used in Raw IFD of DNG files. The DNG Specification
		DefaultCropOrigin(0xC61F),               // Used in Raw IFD of DNG files. The DNG Specification
		DefaultCropSize(0xC620),                 // Used in Raw IFD of DNG files. The DNG Specification
		ColorMatrix1(0xC621),                           // Used in IFD 0 of DNG files. The DNG Specification
		ColorMatrix2(0xC622),                           // Used in IFD 0 of DNG files. The DNG Specification
		CameraCalibration1(0xC623),                     // Used in IFD 0 of DNG files. The DNG Specification
		CameraCalibration2(0xC624),                     // Used in IFD 0 of DNG files. The DNG Specification
		ReductionMatrix1(0xC625),                       // Used in IFD 0 of DNG files. The DNG Specification
		ReductionMatrix2(0xC626),                       // Used in IFD 0 of DNG files. The DNG Specification
		AnalogBalance(0xC627),                          // Used in Raw IFD of DNG files. The DNG Specification
		AsShotNeutral(0xC628),                          // Used in IFD 0 of DNG files. The DNG Specification
		AsShotWhiteXY(0xC629),                          // Used in IFD 0 of DNG files. The DNG Specification
		BaselineExposure(0xC62A),                       // Used in IFD 0 of DNG files. The DNG Specification
		BaselineNoise(0xC62B),                          // Used in IFD 0 of DNG files. The DNG Specification
		BaselineSharpness(0xC62C),                      // Used in IFD 0 of DNG files. The DNG Specification
		BayerGreenSplit(0xC62D),                        // Used in Raw  IFD of DNG files. The DNG Specification
		LinearResponseLimit(0xC62E),                    // Used in IFD 0 of DNG files. The DNG Specification
		CameraSerialNumber(0xC62F),                     // Used in IFD 0 of DNG files. The DNG Specification
		LensInfo(0xC630),                               // Used in DNG Private IFD of DNG files. The DNG Specification
		ChromaBlurRadius(0xC631),                       // Used in DNG Private IFD of DNG files. The DNG Specification
		AntiAliasStrength(0xC632),                      // Used in DNG Private IFD of DNG files. The DNG Specification
		DNGPrivateData(0xC634), // Private information from Adobe
		MakerNoteSafety(0xC635),                        // Used in IFD 0 of DNG files. The DNG Specification
		CalibrationIlluminant1(0xC65A),                 // Used in IFD 0 of DNG files. The DNG Specification
		CalibrationIlluminant2(0xC65B),                 // Used in IFD 0 of DNG files. The DNG Specification
		BestQualityScale(0xC65C),                       // Used in Raw IFD of DNG files. The DNG Specification
		AliasLayerMetadata(0xC660), // Private information from Alias Sketchbook Pro
		ExposureTime(0x829A),
		FNumber(0x829D),
		ExposureProgram(0x8822),
		SpectralSensitivity(0x8824),
		ISOSpeedRatings(0x8827),
		OECF(0x8828),
		ExifVersion(0x9000),
		DateTimeOriginal(0x9003),
		DateTimeDigitized(0x9004),
		ComponentsConfiguration(0x9101),
		CompressedBitsPerPixel(0x9102),
		ShutterSpeedValue(0x9201),
		ApertureValue(0x9202),
		BrightnessValue(0x9203),
		ExposureBiasValue(0x9204),
		MaxApertureValue(0x9205),
		SubjectDistance(0x9206),
		MeteringMode(0x9207),
		LightSource(0x9208),
		Flash(0x9209),
		FocalLength(0x920A),
		SubjectArea(0x9214),
		MakerNote(0x927C),
		UserComment(0x9286),
		SubsecTime(0x9290),
		SubsecTimeOriginal(0x9291),
		SubsecTimeDigitized(0x9292),
		FlashpixVersion(0xA000),
		ColorSpace(0xA001),
		PixelXDimension(0xA002),
		PixelYDimension(0xA003),
		RelatedSoundFile(0xA004),
		FlashEnergy(0xA20B),
		SpatialFrequencyResponse(0xA20C),
		FocalPlaneXResolution(0xA20E),
		FocalPlaneYResolution(0xA20F),
		FocalPlaneResolutionUnit(0xA210),
		SubjectLocation(0xA214),
		ExposureIndex(0xA215),
		SensingMethod(0xA217),
		FileSource(0xA300),
		SceneType(0xA301),
		CFAPattern(0xA302),
		CustomRendered(0xA401),
		ExposureMode(0xA402),
		WhiteBalance(0xA403),
		DigitalZoomRatio(0xA404),
		FocalLengthIn35mmFilm(0xA405),
		SceneCaptureType(0xA406),
		GainControl(0xA407),
		Contrast(0xA408),
		Saturation(0xA409),
		Sharpness(0xA40A),
		DeviceSettingDescription(0xA40B),
		SubjectDistanceRange(0xA40C),
		ImageUniqueID(0xA420),
		GPSVersionID(0x0000),//         tag id: 0x0000 BYTE NC              |2.00.00.00|
		GPSLatitudeRef(0x0001),//       tag id: 0x0001 ASCII 2              |N|
		GPSLatitude(0x0002),//          tag id: 0x0002 RATIONAL 3
		GPSLongitudeRef(0x0003),//      tag id: 0x0003 ASCII 2              |E|
		GPSLongitude(0x0004),//         tag id: 0x0004 RATIONAL 3
		GPSAltitudeRef(0x0005),
		GPSAltitude(0x0006),
		GPSTimeStamp(0x0007),//         tag id: 0x0007 RATIONAL 3           |7(h),3(m),21.432(s)|
		GPSSatellites(0x0008),//        tag id: 0x0008 ASCII 36             |                        |
		GPSStatus(0x0009),
		GPSMeasureMode(0x000A),
		GPSDOP(0x000B),//               tag id: 0x000B RATIONAL 1           |41/64|
		GPSSpeedRef(0x000C),//          tag id: 0x000C ASCII 2              |K         |
		GPSSpeed(0x000D),
		GPSTrackRef(0x000E),//          tag id: 0x000E ASCII 2              |T                     |
		GPSTrack(0x000F),
		GPSImgDirectionRef(0x0010),//   tag id: 0x0010 ASCII 2              |T          |
		GPSImgDirection(0x0011),//       tag id: 0x0011 RATIONAL 1           |2240/17   |
		GPSMapDatum(0x0012),//          tag id: 0x0012 ASCII 7              |Bessel   |
		GPSDestLatitudeRef(0x0013),
		GPSDestLatitude(0x0014),
		GPSDestLongitudeRef(0x0015),
		GPSDestLongitude(0x0016),
		GPSDestBearingRef(0x0017),
		GPSDestBearing(0x0018),
		GPSDestDistanceRef(0x0019),
		GPSDestDistance(0x001A),
		GPSProcessingMethod(0x001B),
		GPSAreaInformation(0x001C),
		GPSDateStamp(0x001D),//          tag id: 0x001D ASCII 10             |2000:04:05| 
		GPSDifferential(0x001E),
		InteroperabilityIndex(0x0001);// tag id: 0x0001 ASCII 4              |R98 |   

		public int value;

		private Tag(int value) {
			// Values are masked to 16 bits, the size of a tag field.
			this.value = value & 0xFFFF;
		}

		/**
		 * Find the IfdTag based on the specified integer value.
		 * @param value value integer type tag value.
		 * @return ifd tag. (default : not exist, null)
		 */
		public static Tag valueOf(int value) {
			// Masking lets a sign-extended short match: -30871 (0xFFFF8769) resolves to ExifIFD.
			value = value & 0xFFFF;
			// The first declared constant wins when values repeat. GPSLatitudeRef and
			// InteroperabilityIndex are both 0x0001, so 0x0001 always resolves to GPSLatitudeRef.
			for(Tag next:values()){
				if(next.value == value){
					return next;				
				}
			}
			// An unknown tag number gives null, unlike IFDDataFormat.valueOf, which throws.
			return null;
		}

	}

}
