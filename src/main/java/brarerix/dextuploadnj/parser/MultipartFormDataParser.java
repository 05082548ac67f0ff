/*
 * Parses a multipart/form-data POST body one item at a time. Form fields are read into strings,
 * and file parts are streamed into temp files through a chain of size, extension and filename
 * filters. The constructor validates the request and builds the body reader and the filter chain.
 * parseNextItem then reads header lines up to Content-Disposition, reads the remaining headers up
 * to a blank line, and hands the body to parseStringPart or parseFilePart; both read until the
 * boundary. One byte buffer is shared by every read. DEXT_CHECKSUM_HASH field values are queued in
 * arrival order, so each must come before the attaching file part it verifies.
 */
package brarerix.dextuploadnj.parser;

import brarerix.dextuploadnj.AuthenticationComponent;
import brarerix.dextuploadnj.DEXTUploadNJDataParseFailedException;
import brarerix.dextuploadnj.DEXTUploadNJException;
import brarerix.dextuploadnj.Environment;
import brarerix.dextuploadnj.FilterAction;
import brarerix.dextuploadnj.MultipartItem;
import brarerix.dextuploadnj.MultipartType;
import brarerix.dextuploadnj.NJIoUtil;
import brarerix.dextuploadnj.NJStringUtil;
import brarerix.dextuploadnj.support.common.ExtensionActionType;
import brarerix.dextuploadnj.support.common.ExtensionStatus;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

import javax.servlet.http.HttpServletRequest;

/**
 * Closeable so that the underlying multipart reader is released; callers call parseNextItem until
 * it returns null, then close.
 */
public class MultipartFormDataParser extends AuthenticationComponent implements Closeable, RequestParser
{
	private static final String		MULTIPART_FORM_DATA						= "multipart/form-data";

	private static final String		BOUNDARY								= "boundary=";
	private static final String		CONTENT_DISPOSITION						= "Content-Disposition: ";
	private static final String		CONTENT_TYPE							= "Content-Type: ";

	private static final String		FIELD_NAME_DEXT_CHECKSUM_HASH			= "DEXT_CHECKSUM_HASH";

	private MultipartReader			reader;
	private int						bufferSize;

	/**
	 * One buffer of bufferSize bytes is reused by every header line and body read, so each read
	 * step clears it before use.
	 */
	private ByteBuffer				outBuffer;

	private Charset					charEncoding;

	private Environment				environment;

	private FilteredChannel			filteredChannel;
	private FileSizeFilter			fsFilter;
	private TotalSizeFilter			tsFilter;

	/**
	 * Stays null unless checksums are enabled; a FIFO that pairs each client-sent hash with the
	 * next attaching file part.
	 */
	private Queue<Checksum>			checksums;


	public MultipartFormDataParser(Environment env, HttpServletRequest request)
	{
		// A request with no character encoding gives null here, which falls back to the platform
		// default charset.
		this(env, request, request.getCharacterEncoding());
	}

	public MultipartFormDataParser(Environment env, HttpServletRequest request, String charsetName)
	{
		super(env, request.getHeader("Host"));

		this.environment = env;

		String method = request.getMethod().toLowerCase(Locale.ENGLISH);
		if (false == method.equals("post"))
			throw new DEXTUploadNJDataParseFailedException("[DEXTNJ: MultipartFormDataParser.<init>] The request method is not 'POST'.");

		String contentType = request.getContentType();
		// A prefix match, so parameters such as the boundary may follow the media type.
		if (false == contentType.toLowerCase(Locale.ENGLISH).startsWith(MULTIPART_FORM_DATA))
			throw new DEXTUploadNJDataParseFailedException("[DEXTNJ: MultipartFormDataParser.<init>] The Content-Type of the request is not 'multipart/form-data' encryption.");

		if ( charsetName == null )
			this.charEncoding = Charset.defaultCharset();
		else
		{
			if (!Charset.isSupported(charsetName))
				throw new DEXTUploadNJDataParseFailedException(String.format(Locale.ENGLISH, "[DEXTNJ: MultipartFormDataParser.<init>] Not supported charset: %1$s", charsetName));

			this.charEncoding = Charset.forName(charsetName);
		}

		// The value ends at the next parameter and may be quoted; without a boundary parameter it is
		// empty.
		int index = contentType.toLowerCase(Locale.ENGLISH).lastIndexOf(BOUNDARY);
		// Worked example: for `multipart/form-data; boundary="abc"; x=1`, the substring after
		// "boundary=" is `"abc"; x=1`, the split keeps `"abc"`, and removing quotes gives `abc`.
		String strBoundary = (index < 0) ? "" : contentType.substring(index + BOUNDARY.length()).split(";", 2)[0].trim().replace("\"", "");
		if ( 1 > strBoundary.length() )
			throw new DEXTUploadNJDataParseFailedException(String.format(Locale.ENGLISH, "[DEXTNJ: MultipartFormDataParser.<init>] The boundary dose not exist. Content-Type: %1$s", contentType));

		// The boundary is matched as bytes encoded with the request charset.
		byte[] binBoundary = strBoundary.getBytes(this.charEncoding);

		bufferSize = environment.getSocketInputStreamReadBufferSize();

		// Reads the HTTP content length.
		long contentLength = request.getContentLength();
		// getContentLength gives -1 when the length is unknown or exceeds an int, so the header is
		// parsed as a long; a missing or non-numeric header yields 0.
		if (contentLength < 0)
		{
			try
			{
				contentLength = Long.parseLong(request.getHeader("Content-Length"));
			}
			catch (NumberFormatException e)
			{
				contentLength = 0L;
			}
		}

		// In strict mode a zero or unknown length is rejected; in loose mode it is passed to the
		// reader as is.
		if (environment.isLoosely() == false)
		{
			if (contentLength <= 0)
			{
				throw new DEXTUploadNJDataParseFailedException(String.format(Locale.ENGLISH, "[DEXTNJ: MultipartFormDataParser.<init>] Content-Length is %s.", contentLength));
			}
		}

		try
		{
			this.reader = new EntityBodyReader(request.getInputStream(), environment.isLoosely(), contentLength, binBoundary, bufferSize);
		}
		catch (IOException e)
		{
			throw new DEXTUploadNJDataParseFailedException("[DEXTNJ: MultipartFormDataParser.<init>] Creating the multipart reader failed.", e);
		}

		this.outBuffer = ByteBuffer.allocate(bufferSize);

		// Chain of Responsibility Pattern
		// Chaining order:
		//        Total Size ---> Single File Size ---> File Extension ---> Limit Filename Rule ---> Saving File
		FilterAction action = environment.getFilterAction();

		// fsFilter is kept as a field because parseFilePart seeds its current size for attaching
		// chunks.
		this.fsFilter = new FileSizeFilter(environment.getMaxFileSize()
			, action
			, new FileExtensionFilter(environment.getWhiteExtensionArray()
				, action
				, new FilenameRuleFilter(environment.getLimitFilenameRule()
					, action, new NoFilter())));
		this.tsFilter = new TotalSizeFilter(environment.getMaxTotalSize()
			, action
			, this.fsFilter);
		// Every file write enters the chain at the total-size filter.
		this.filteredChannel = this.tsFilter;

		// Checksum 관련
		if (this.environment.isChecksumEnable())
		{
			// 사용자가 CHECKSUM 기능을 사용하도록 설정하였다면 현재 파일에 대한 HASH값이 리퀘스트에 포함되는지 확인해야 하므로 작업큐를 만들어 둔다.
			this.checksums = new LinkedList<>();
		}
	}

	@Override
	public void close()
	{
		if (this.reader != null)
		{
			try
			{
				this.reader.close();
			}
			catch (IOException ie)
			{
				throw new DEXTUploadNJDataParseFailedException("[DEXTNJ: MultipartFormDataParser.close]", ie);
			}
		}
	}

	@Override
	public void flush()
	{
		if (this.reader != null)
			this.reader.flush();
	}

	@Override
	public MultipartItem parseNextItem()
	{
		return this.parseNextItem(null);
	}

	@Override
	public MultipartItem parseNextItem(ExtensionStatus action)
	{
		boolean hasCRLF = false;
		String text = null;
		HashMap<String, String> disposition = null;
		// Caps header lines per part at 100, so a part with endless headers cannot hold the loop.
		int headerMaxCount = 100;

		MultipartItem part = null;

		String[] tokens = null;

		this.outBuffer.clear();
		// The buffer is not cleared when no CRLF was found, so a partial line keeps accumulating
		// across reads.
		while (false == this.reader.isEnd())
		{
			hasCRLF = this.reader.readByCRLF(this.outBuffer);
			if (false == hasCRLF)
				continue;

			text = NJStringUtil.convertEncodedString(this.outBuffer, this.charEncoding, true).trim();
			this.outBuffer.clear();

			// NOTE: 첫 번째 Item의 경우에는 바로 Content-Disposition으로 시작되지만, 두번째 Item부터 첫줄이 빈 줄(blank line)이 생기므로 지나간다.
			if (text.startsWith(CONTENT_DISPOSITION))
				break;
		}

		// Reaching the end before any Content-Disposition line means no further item, signalled by
		// null.
		if (this.reader.isEnd())
			return null;

		disposition = this.parseContentDisposition(text);

		part = new MultipartItem();
		part.setFieldHeader("Content-Disposition", text);
		part.setFieldName(disposition.get("name"));

		// Headers end at the first blank line or once 100 lines have been read.
		while (false == this.reader.isEnd() && headerMaxCount > 0)
		{
			hasCRLF = this.reader.readByCRLF(this.outBuffer);
			if (false == hasCRLF)
				continue;

			text = NJStringUtil.convertEncodedString(this.outBuffer, this.charEncoding, true).trim();
			this.outBuffer.clear();

			headerMaxCount--;

			if (NJStringUtil.isNullOrEmtpy(text))
				break;

			tokens = this.divideHeaderParts(text);
			// A header line with no colon is stored with an empty value.
			part.setFieldHeader(tokens[0], tokens.length > 1 ? tokens[1] : "");

			if (this.isContentTypeFieldHeader(text))
			{
				tokens = this.divideHeaderValueParts(tokens[1]);
				part.setContentType(tokens[0]);
				// "text/plain; charset=euc-kr" gives "euc-kr". A parameter without '=' is returned
				// whole, and other parameters are passed over.
				part.setCharset(this.getCharsetFromContentTypePart(tokens.length > 1 ? tokens[1] : null));
			}
		}

		// A part whose body never starts because the data ended is dropped, and null is returned.
		if (this.reader.isEnd())
			return null;

		// The mere presence of a filename parameter makes the part a file, even when its value is
		// empty.
		if (disposition.containsKey("filename"))
		{
			part.setItemType(MultipartType.File);
			part.setFilename(NJIoUtil.getFilename(disposition.get("filename")));

			this.parseFilePart(part, this.filteredChannel, action);
		}
		else
		{
			part.setItemType(MultipartType.Form);

			this.parseStringPart(part);
		}

		return part;
	}

	private void parseStringPart(MultipartItem part)
	{
		boolean hasBoundary = false;
		ByteArrayOutputStream baos = null;

		try
		{
			baos = new ByteArrayOutputStream(this.bufferSize);

			// Chunks are collected until readByBoundary reports the boundary; only then is the
			// whole value decoded.
			while (false == this.reader.isEnd() && false == hasBoundary)
			{
				this.outBuffer.clear();

				hasBoundary = this.reader.readByBoundary(this.outBuffer);

				this.outBuffer.flip();
				while (this.outBuffer.hasRemaining())
					baos.write(this.outBuffer.get());

				if (hasBoundary)
				{
					// 문자열 변환
					Charset cs = null;
					// A charset from the part's own Content-Type overrides the request charset; an
					// unsupported one fails the parse.
					if (part.getCharset() != null)
					{
						if (!Charset.isSupported(part.getCharset()))
							throw new DEXTUploadNJDataParseFailedException(String.format(Locale.ENGLISH, "[DEXTNJ: MultipartFormDataParser.parseStringPart] Not supported charset: %1$s", part.getCharset()));

						cs = Charset.forName(part.getCharset());
					}
					else
					{
						cs = this.charEncoding;
					}

					try
					{
						part.setValue(baos.toString(cs.name()));

						/*
						 * 이 파트에서 DEXT_CHECKSUM_HASH 필드가 있다면, 기록해둔다.
						 */
						if (this.checksums != null && part.getFieldName().equals(FIELD_NAME_DEXT_CHECKSUM_HASH))
						{
							Checksum checksum = new Checksum();
							checksum.setClientHash(part.getValue());

							this.checksums.offer(checksum);
						}
					}
					catch (UnsupportedEncodingException e)
					{
						throw new DEXTUploadNJDataParseFailedException(String.format(Locale.ENGLISH, "[DEXTNJ: MultipartFormDataParser.parseStringPart] Not supported charset: %1$s", cs.name()));
					}
				}
			}

			// The body ended before this field's boundary, so the request is truncated.
			if (false == hasBoundary)
				throw new DEXTUploadNJDataParseFailedException(String.format("[DEXTNJ: MultipartFormDataParser.parseStringPart] It can't find the boundary of the '%s' field!", part.getFieldName()));
		}
		finally
		{
			NJIoUtil.closeIO(baos);
		}
	}

	private void parseFilePart(MultipartItem part, FilteredChannel filterChannel, ExtensionStatus action)
	{
		FileOutputStream fos = null;
		FileChannel channel = null;
		File tempFile = null;
		boolean hasBoundary = false;
		boolean parsed = false;
		long originSize = 0;

		// 확장 관련
		boolean isExtension = (action != null) && (action.getActionType() == ExtensionActionType.Attaching);

		// CHECKSUM 관련
		boolean mustChecksum = this.checksums != null && isExtension;
		Checksum checksum = null;

		try
		{
			if (mustChecksum)
			{
				// 요청에 해시값이 존재했으므로 해시값을 계산해야 한다면 해시 계산을 위해 기억해둔 해시 객체를 불러온다.
				// 단, 확장일 경우만 계산 대상이 된다.
				checksum = this.checksums.poll();
				// No queued hash means the request sent no DEXT_CHECKSUM_HASH field before this
				// file.
				if (checksum == null)
				{
					throw new DEXTUploadNJDataParseFailedException(String.format("[DEXTNJ: MultipartFormDataParser.parseFilePart] The Checksum object doesn't exist for the current file(%s).", part.getFilename()));
				}
			}

			if (isExtension)
			{
				tempFile = new File(action.getLocalFilePath());

				// Append mode adds this chunk to the bytes already stored.
				fos = new FileOutputStream(tempFile, true);
			}
			else
			{
				File tempDir = new File(this.environment.getTempRepository());
				if (false == (tempDir.exists()) && !tempDir.mkdirs())
					throw new DEXTUploadNJDataParseFailedException(String.format("[DEXTNJ: MultipartFormDataParser.parseFilePart] The temporary directory[%1$s] creation failed!", tempDir.getAbsolutePath()));

				// createTempFile picks a unique DEXT*.DXT name inside the repository.
				tempFile = File.createTempFile("DEXT", ".DXT", tempDir);

				fos = new FileOutputStream(tempFile);
			}

			channel = fos.getChannel();

			// The chain must receive the channel before the first write.
			filterChannel.setFileChannel(channel, part);
			part.setTempFilePath(tempFile.getAbsolutePath());

			if (isExtension)
			{
				// Seeds the size filters with the bytes already on disk, so their limits apply to
				// the whole file rather than to this chunk alone.
				this.fsFilter.setCurrentSize(action.getLocalFileSize());
				this.tsFilter.setAccumulatedSize(action.getLocalFileSize());
			}

			while (false == this.reader.isEnd() && false == hasBoundary)
			{
				this.outBuffer.clear();
				hasBoundary = this.reader.readByBoundary(this.outBuffer);
				this.outBuffer.flip();

				// Counts raw bytes received, before filtering; the stored size is taken from the
				// filter chain instead and can differ.
				originSize += this.outBuffer.limit();

				// The hash is fed the raw chunk before it is written through the filters.
				if (mustChecksum)
				{
					// 기록된 해시 객체를 이용해 호출될 때마다 계산을 진행한다.
					checksum.makeHash(this.outBuffer);
				}

				filterChannel.writeToDiskAfterChecking(this.outBuffer);

				if (hasBoundary)
				{
					// Sizes are recorded only once the boundary shows the part is complete.
					part.setFileSize(filterChannel.getFileSize());
					part.setOriginalFileSize(originSize);
				}
			}

			if (false == hasBoundary)
			{
				throw new DEXTUploadNJDataParseFailedException(String.format("[DEXTNJ: MultipartFormDataParser.parseFilePart] It can't find the '%s' boundary of the '%s' field!", part.getFilename(), part.getFieldName()));
			}

			// 요청에 HASH 값이 존재하고, 필요시 서버에서 파일 해시값 검산 기능을 수행한다.
			if (mustChecksum)
			{
				// A failed check throws; since parsed stays false, a new temp file is then
				// deleted.
				if (false == checksum.check())
				{
					throw new DEXTUploadNJDataParseFailedException(String.format("[DEXTNJ: MultipartFormDataParser.parseFilePart] The checksum of the '%s' is not valid.", part.getFilename()));
				}
			}
			parsed = true;
		}
		catch (DEXTUploadNJException verbex)
		{
			// Library exceptions pass through unchanged; any other failure is wrapped below.
			throw verbex;
		}
		catch (Exception ex)
		{
			throw new DEXTUploadNJDataParseFailedException(ex);
		}
		finally
		{
			// The channel and stream are closed on every path, success or failure. A part that
			// failed leaves no temp file; an attaching chunk keeps the local file it appends to.
			NJIoUtil.closeIO(channel, fos);
			if (!parsed && !isExtension && tempFile != null)
				tempFile.delete();
		}
	}

	/**
	 * A null-safe pre-check that returns false instead of throwing, unlike the constructor.
	 */
	public static boolean isMultipartFromData(HttpServletRequest request)
	{
		String contentType = request.getContentType();
		String method = request.getMethod();
		return method != null
			&& method.toLowerCase(Locale.ENGLISH).equals("post")
			&& contentType != null
			&& contentType.toLowerCase(Locale.ENGLISH).startsWith(MULTIPART_FORM_DATA);
	}

	private HashMap<String, String> parseContentDisposition(String source)
	{
		HashMap<String, String> parameters = new HashMap<String, String>();
		String[] tokens = null;
		String[] keyNValue = null;

		// Example: `Content-Disposition: form-data; name="f"; filename="a.jpg"` splits into the
		// disposition, `name="f"` and `filename="a.jpg"`, giving {name=f, filename=a.jpg}; the
		// limit of 3 keeps any later "; " inside the last token.
		tokens = source.split("; ", 3); // Content-Disposition: form-data; name="upfile.jpg"; filename="upfile.jpg"
		// Every double quote is removed, including any inside a value; an apostrophe stays.
		tokens[1] = tokens[1].replace("\"", "");
		keyNValue = tokens[1].split("=", 2);
		parameters.put(keyNValue[0], 2 == keyNValue.length ? keyNValue[1] : "");

		if (3 == tokens.length)
		{
			tokens[2] = tokens[2].replace("\"", "");
			keyNValue = tokens[2].split("=", 2);
			parameters.put(keyNValue[0], 2 == keyNValue.length ? keyNValue[1] : "");
		}

		return parameters;
	}

	private boolean isContentTypeFieldHeader(String line)
	{
		if (line == null)
			return false;

		// Case-sensitive and needs exactly one space after the colon; since lines are trimmed, a
		// header with an empty value never matches.
		return line.indexOf(CONTENT_TYPE) == 0;
	}

	private String[] divideHeaderParts(String line)
	{
		// Example: "Content-Type: text/plain" gives ["Content-Type", "text/plain"]; the limit of 2
		// keeps colons inside the value.
		return line.split("\\s*:\\s*", 2); // Field-Name: Contents
	}

	private String[] divideHeaderValueParts(String headerValue)
	{
		// Everything after the first semicolon stays in the second token, so all parameters reach
		// getCharsetFromContentTypePart.
		return headerValue.split("\\s*;\\s*", 2); // text/plain; charset=euc-kr
	}

	private String getCharsetFromContentTypePart(String part)
	{
		if (part == null)
		{
			return null;
		}

		// Parameters are tried in order and the first match wins: "format=flowed; charset=utf-8"
		// skips format and returns "utf-8".
		for (String parameter : part.split("\\s*;\\s*"))
		{
			String tokens[] = parameter.split("\\s*=\\s*", 2); // charset=euc-kr

			if (tokens.length == 1 || tokens[0].equalsIgnoreCase("charset"))
			{
				return tokens[tokens.length - 1];
			}
		}

		return null;
	}

}
