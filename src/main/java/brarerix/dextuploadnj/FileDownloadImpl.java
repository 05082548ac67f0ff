/*
 * Sends a file or an input stream to a servlet response as a download, setting content type,
 * disposition and transfer headers first and then copying the bytes unless the request is HEAD.
 * The File overload also answers conditional requests from ETag and modification dates, and serves
 * a single byte range when If-Range permits it, replying 304, 412, 416 or 206 as needed. Both
 * overloads build the header filename through getDownloadFilename, using the response's character
 * encoding. The flags and sizes held on the instance are read during each download, so one
 * configured instance applies them to the downloads it serves.
 */
package brarerix.dextuploadnj;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileDownloadImpl implements FileDownloadable {
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String HEADER_CONTENT_LENGTH = "Content-Length";
    private static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";
    private static final String HEADER_CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
    private static final String HEADER_RANGE = "Range";
    private static final String HEADER_IF_RANGE = "If-Range";
    private static final String HEADER_CONTENT_RANGE = "Content-Range";
    private static final String HEADER_ACCEPT_RANGES = "Accept-Ranges";
    private static final String HEADER_ETAG = "ETag";
    private static final String HEADER_IF_NONE_MATCH = "If-None-Match";
    private static final String HEADER_LAST_MODIFIED = "Last-Modified";
    private static final String HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";
    private static final String HEADER_IF_UNMODIFIED_SINCE = "If-Unmodified-Since";
    private static final String HEADER_CACHE_CONTROL = "Cache-Control";

    /**
     * When true, a Range header is parsed without needing If-Range; when false, a Range request
     * without a date or ETag in If-Range is rejected with 416.
     */
    private boolean allowingWeakRange;
    /**
     * Only the File overload reads this: true sends ETag, Last-Modified and max-age and may answer
     * 304 or 412, false sends no-cache headers.
     */
    private boolean useClientCache;
    /**
     * Deletion happens only after a full, non-HEAD body copy; range responses leave the file in
     * place.
     */
    private boolean removeAfterDownloading;
    /**
     * Seconds written into the max-age directive, for example 86400 gives "max-age=86400".
     */
    private long expiringTime;
    private int downloadStreamBufferSize;
    /**
     * Only the stream overload reads this; when false the caller must close the stream.
     */
    private boolean autoClosingStream;

    public FileDownloadImpl() {
        setAllowingWeakRange(false);
        setUseClientCache(true);
        setDownloadStreamBufferSize(32 * 1024);  // 디폴트 버퍼 크기 32KB
        setRemoveAfterDownloading(false);
        setAutoClosingStream(false);
        setExpiringTime(86400L);  // 캐시 유효기간 1일로 설정
    }

    public boolean isAllowingWeakRange() {
        return allowingWeakRange;
    }

    public void setAllowingWeakRange(boolean allowingWeakRange) {
        this.allowingWeakRange = allowingWeakRange;
    }

    public boolean isUseClientCache() {
        return useClientCache;
    }

    public void setUseClientCache(boolean useCache) {
        this.useClientCache = useCache;
    }

    public boolean isRemoveAfterDownloading() {
        return removeAfterDownloading;
    }

    public void setRemoveAfterDownloading(boolean removeAfterDownloading) {
        this.removeAfterDownloading = removeAfterDownloading;
    }

    public int getDownloadStreamBufferSize() {
        return downloadStreamBufferSize;
    }
    
    public void setDownloadStreamBufferSize(int downloadStreamBufferSize) {
        // Accepts 4096 to 4194304 inclusive, so 2048 throws while the constructor's 32768 passes;
        // the constructor uses this setter, so the default is checked the same way.
        if (downloadStreamBufferSize < (4 * 1024) || downloadStreamBufferSize > (4 * 1024 * 1024)) throw new DEXTUploadNJException("[DEXTNJ: FileDownloadImpl.setDownloadStreamBufferSize] The downloadStreamBufferSize should be between 4KB and 4MB.");
        else this.downloadStreamBufferSize = downloadStreamBufferSize;
    }

    public boolean isAutoClosingStream() {
        return autoClosingStream;
    }
    
    public void setAutoClosingStream(boolean autoClosingStream) {
        this.autoClosingStream = autoClosingStream;
    }

    public long getExpiringTime() {
        return expiringTime;
    }

    public void setExpiringTime(long seconds) {
        this.expiringTime = seconds;
    }

    /**
     * A null or unsupported charset name falls back to the JVM default charset, so callers never
     * receive null.
     */
    private Charset getEncoding(String charsetName) {
        return null == charsetName || !Charset.isSupported(charsetName) ? 
                Charset.defaultCharset() :
                Charset.forName(charsetName);
    }

    /**
     * Turns a filename into a header-ready string: the name first goes through
     * NJIoUtil.getFilename, then it is encoded according to the browser detected from User-Agent
     * and the given charset.
     */
    private String getDownloadFilename(HttpServletRequest request, String filename, Charset charset) {
        filename = NJIoUtil.getFilename(filename);

        String ua = request.getHeader("User-Agent");
        if (null == ua) ua = "";  // User-Agent 헤더가 없는 요청
        // The tokens are tested in order and the first match wins; Edge is checked before Safari
        // so that a string carrying both is not treated as WebKit.
        String agent = "";
        // 한글 처리를 위해 보강함
        if(ua.indexOf("Trident") >= 0) agent = "IE";
        else if (ua.indexOf("Edge") >= 0) agent = "Edge";
        else if(ua.indexOf("Firefox") >= 0) agent = "Firefox";
        else if(ua.indexOf("Safari") >= 0 ) agent = "AppleWebKit"; // Chrome, Safari
        
        try {
            // 브라우저별로 따로 처리함, 사파리 계열은 UTF-8일 때도 ISO-8859-1로 변환
            if (agent.equals("AppleWebKit")) {
            	// Each byte of the name in the given charset becomes one ISO-8859-1 char, so a
            	// header written as ISO-8859-1 carries the original bytes unchanged.
            	filename = new String(filename.getBytes(charset), "ISO-8859-1");
            } else if (charset.displayName().equalsIgnoreCase("UTF-8")) {
            	// Percent-encodes the name; URLEncoder turns spaces into '+', so the next line
            	// rewrites them, for example "my file.txt" becomes "my%20file.txt".
            	filename = URLEncoder.encode(filename, charset.displayName());
                filename = filename.replaceAll("[+]", "%20");
            } else {
            	filename = new String(filename.getBytes(charset), "ISO-8859-1");
            }
            
            return filename;
        } catch (UnsupportedEncodingException e) {
            // The checked encoding exception is rethrown unchecked, so callers of download see no
            // extra checked exception from filename handling.
            throw new DEXTUploadNJException("[DEXTNJ: FileDownloadImpl.getDownloadFilename]", e);
        }
    }

    /**
     * The stream has no length, ETag or date here, so no Content-Length or conditional handling is
     * done and the copy runs until the stream ends.
     */
    @Override
    public void download(HttpServletRequest request, HttpServletResponse response, InputStream target,
            String filename, String mime, FileResponseContentDisposition contentDisposition) throws IOException {
        // 스트림인 경우 캐시 무시!
        response.setHeader(HEADER_CACHE_CONTROL, "no-cache, must-revalidate, max-age=0");

        // 파일명에 대한 한글 처리!
        Charset encoding = getEncoding(response.getCharacterEncoding());
        filename = getDownloadFilename(request, filename, encoding);

        // For example mime "application/pdf" with UTF-8 yields "application/pdf;charset=UTF-8".
        response.setHeader(HEADER_CONTENT_TYPE, String.format("%1$s;charset=%2$s", mime, encoding.displayName()));
        // Inline and AttachmentWithName put the encoded name in quotes; plain Attachment omits the
        // name.
        switch(contentDisposition) {
        case Inline: response.setHeader(HEADER_CONTENT_DISPOSITION, String.format("inline; filename=\"%s\";", filename)); break;
        case Attachment: response.setHeader(HEADER_CONTENT_DISPOSITION, "attachment"); break;
        case AttachmentWithName: response.setHeader(HEADER_CONTENT_DISPOSITION, String.format("attachment; filename=\"%s\";", filename)); break;
        }

        response.setHeader(HEADER_CONTENT_TRANSFER_ENCODING, "binary"); // 이진 파일로 다운로드

        // Discards body bytes already buffered while keeping the headers and status, so only the
        // stream's bytes follow.
        response.resetBuffer();

        try {
            // HEAD requests receive the headers only.
            if (!request.getMethod().toLowerCase(Locale.ENGLISH).equals("head")) {
                NJIoUtil.copy(target, response.getOutputStream(), getDownloadStreamBufferSize());
            }
        } finally {
            // The stream is closed only when autoClosingStream is set, on HEAD too; otherwise the
            // caller owns it.
            if (autoClosingStream) NJIoUtil.closeIO(target);
        }
    }
    
    /**
     * Steps run in a fixed order: existence and metadata checks, cache validation, Range and
     * If-Range resolution, filename and headers, then either a full copy or a 206 partial copy.
     */
    @Override
    public void download(HttpServletRequest request, HttpServletResponse response, File target, String filename, 
            String mime, FileResponseContentDisposition contentDisposition) throws IOException {
        long fileLength = 0L;
        long lastModified = 0L;

        // A missing file ends the call with 404; the message names its canonical path.
        if (!target.exists()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND,
                    String.format("[DEXTNJ: FileDownloadImpl.download(file)] The file[%1$s] to download cannot be found.",
                            target.getCanonicalPath()));
            return;
        }
        
        try {
            fileLength = target.length();
            // HTTP dates carry whole seconds, so the time is cut to the second it is sent and
            // compared with.
            lastModified = target.lastModified() / 1000L * 1000L;
        } catch (SecurityException se) {
            // A SecurityException while reading length or date ends the call with 403.
            response.sendError(HttpServletResponse.SC_FORBIDDEN,
                    String.format("[DEXTNJ: FileDownloadImpl.download(file)] There is no authority to read the file[%1$s] to download.",
                            target.getCanonicalPath()));
            return;
        }
        
        // Read before the cache checks because a Range request skips the ETag-based 304 reply.
        String range = request.getHeader(HEADER_RANGE);
        
        String previousETag = request.getHeader(HEADER_IF_NONE_MATCH);
        String eTag = ETagUtil.generateForFile(target);

        // getDateHeader returns -1 when the header is absent, which is why the checks below
        // require a positive value.
        long modSince = request.getDateHeader(HEADER_IF_MODIFIED_SINCE);
        long unmodSince = request.getDateHeader(HEADER_IF_UNMODIFIED_SINCE);
        
        if (isUseClientCache()) {
            // 메타데이터 정보 설정
            response.setHeader(HEADER_ETAG, eTag);
            response.setDateHeader(HEADER_LAST_MODIFIED, lastModified);
            response.setHeader(HEADER_CACHE_CONTROL, "max-age=".concat(Long.toString(getExpiringTime())));
            
            // if-none-match가 있다는 것은 기존에 ETag를 내려 보냈다는 의미임
            // 파일의 ETag가 변경되지 않은 경우에만 304를 돌려주어 재다운로드 하지 않도록 한다.
            if (null != previousETag && previousETag.equals(eTag) && null == range) {  // Range가 붙으면 무조건 덮어 써야 하는 특성을 가짐!
                response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
                return;
            } else if (null == previousETag && 0L < modSince && modSince >= lastModified) {
                response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
                return;
            } else if (null == previousETag && 0L < unmodSince && unmodSince < lastModified) {
                // Returns 412 Precondition Failed if the file has been modified.
                response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
                return;
            } else {
                // Ranges are advertised only when the cache is used and no conditional reply was
                // sent.
                response.setHeader(HEADER_ACCEPT_RANGES, "bytes");
            }
        } else {
            // 무조건 캐시 무시!
            response.setHeader(HEADER_CACHE_CONTROL, "no-cache, must-revalidate, max-age=0");
        }
        
        // -1 matches getDateHeader's value for an absent header, so it marks "no date If-Range".
        long ifRangeLong = -1L;
        String ifRangeETag = null;
        RangeInfo rangeInfo = null;
        
        // If-Range 헤더 처리 로직
        // If-Range: Wed, 21 Oct 2015 07:28:00 GMT
        // If-Range: "737060cd8c284d8af7ad3082f209582d"
        if (allowingWeakRange && null != range) {
            // 무조건 RANGE 인식!
            try {
                // Any parse failure is answered with 416.
                rangeInfo = RangeInfo.parseRange(range);
            } catch (Exception e) {
                response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                return;
            }
        } else if (!allowingWeakRange && null != range) {
            // If-Range 헤더 검사로 리소스가 동일한 경우에만 Range 전송
            try {
                // getDateHeader throws IllegalArgumentException when the value is not a date, so
                // an entity-tag If-Range lands in the catch and is kept as a raw string.
                ifRangeLong = request.getDateHeader(HEADER_IF_RANGE);
            } catch (IllegalArgumentException e) {
                ifRangeETag = request.getHeader(HEADER_IF_RANGE);
            }
            
            // A Range sent with no If-Range at all is refused with 416.
            if (-1L == ifRangeLong && null == ifRangeETag) {  // If-Range 헤더가 없는 Range 요청은 문제가 있는 요청임!
                // 416 error being returned.
                response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                return;
            } else {
                if (-1L < ifRangeLong || null != ifRangeETag) {
                    // If-Range가 날짜 형식이든 ETag든 둘 중 하나라도 있으면 Range 파싱
                    try {
                        rangeInfo = RangeInfo.parseRange(range);
                    } catch (Exception e) {
                        response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                        return;
                    }
                }

                // If-Range: 날짜 형식
                if (-1L < ifRangeLong && null != rangeInfo && ifRangeLong != lastModified) rangeInfo = null;  // 다른 경우는 Range가 무시되고, 전체를 응답함!
                
                // If-Range: ETag
                if (null != ifRangeETag && null != rangeInfo && !ifRangeETag.equals(eTag)) rangeInfo = null;  // 다른 경우는 Range가 무시되고, 전체를 응답함!
            }
        }
        
        // 파일명에 대한 한글 처리!
        Charset encoding = getEncoding(response.getCharacterEncoding());
        // A null filename falls back to the target file's own name.
        filename = getDownloadFilename(request, filename == null ? target.getName() : filename, encoding);

        response.setHeader(HEADER_CONTENT_TYPE, String.format("%1$s;charset=%2$s", mime, encoding.displayName()));

        String ua = request.getHeader("User-Agent");
        // Firefox is detected case-insensitively and gets the filename* form, charset name then
        // two single quotes then the encoded name, for example "attachment;
        // filename*=UTF-8''my%20file.txt;"; other browsers get an unquoted filename=.
        boolean isFirefox = (ua != null && ua.toLowerCase().indexOf("firefox") >= 0);
        switch(contentDisposition) {
        case Inline: 
            if(isFirefox) response.setHeader(HEADER_CONTENT_DISPOSITION, String.format("inline; filename*=%s''%s;", encoding.name(), filename));
            else response.setHeader(HEADER_CONTENT_DISPOSITION, String.format("inline; filename=%s;", filename));
            break;
        case Attachment: response.setHeader(HEADER_CONTENT_DISPOSITION, "attachment"); break;
        case AttachmentWithName: 
            if(isFirefox) response.setHeader(HEADER_CONTENT_DISPOSITION, String.format("attachment; filename*=%s''%s;", encoding.name(), filename));
            else response.setHeader(HEADER_CONTENT_DISPOSITION, String.format("attachment; filename=%s;", filename));
            break;
        }

        response.setHeader(HEADER_CONTENT_TRANSFER_ENCODING, "binary"); // 이진 파일로 다운로드

        // No usable range, so the whole file is sent with its full length.
        if (null == rangeInfo) {
            // 전체 다운로드
            response.setHeader(HEADER_CONTENT_LENGTH, Long.toString(fileLength)); // 원본 길이
            
            response.resetBuffer();
            
            // After a full non-HEAD copy the file is deleted if removeAfterDownloading is set, and
            // any failure of that delete is ignored.
            if (!request.getMethod().toLowerCase(Locale.ENGLISH).equals("head")) {
                FileInputStream in = null;
                try {
                    in = new FileInputStream(target);
                    NJIoUtil.copy(in, response.getOutputStream(), getDownloadStreamBufferSize());
                } finally {
                    // Closing in finally releases the file handle even when the copy to the client
                    // fails.
                    NJIoUtil.closeIO(in);
                }
                
                // 다운로드 후 삭제 옵션이 설정된 경우 삭제 시도
                try { if (isRemoveAfterDownloading()) target.delete(); } catch (Exception e1) {}
            }
        } else {
            long nStart = rangeInfo.getStart();
            
            // 음수값이면 파일 끝에서부터의 위치
            if(nStart < 0L) {
                // A negative start counts back from the end of the file. For example, start -500
                // on a 10000-byte file becomes 9500; the end is then 9999 and the length is 500.
                // A suffix longer than the file starts at 0, so the whole file is sent.
                nStart = Math.max(0L, fileLength + nStart);
            }
            
            // The end is clamped to the last byte, for example "bytes=0-99999" on a 10000-byte
            // file gives end 9999; with no end, "bytes=100-" gives 100 to 9999, length 9900.
            long nEnd = rangeInfo.hasEnd() ? (rangeInfo.getEnd() < fileLength ? rangeInfo.getEnd() : fileLength - 1L) : fileLength - 1L;
            long nLength = nEnd - nStart + 1L;  // 전체 길이를 담을 수도 있으므로 integer로 형변환 불가능!

            // A start at or past the file length cannot be served, for example start 10000 on a
            // 10000-byte file gives 416.
            if (nStart < target.length()) {
                // 206 Partial Content 응답
                response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
                response.setHeader(HEADER_CONTENT_LENGTH, Long.toString(nLength)); // 반환 길이
                // For example "bytes 9500-9999/10000" for the last 500 bytes of a 10000-byte file.
                response.setHeader(HEADER_CONTENT_RANGE, String.format("bytes %1$d-%2$d/%3$d", nStart, nEnd, target.length()));
                
                response.resetBuffer();
                
                if(!request.getMethod().toLowerCase(Locale.ENGLISH).equals("head")) {
                    FileInputStream in = null;
                    try {
                        in = new FileInputStream(target);
                        // The copy receives the start offset and byte count computed above, so
                        // only the requested slice is written.
                        NJIoUtil.copy(in, nStart, nLength, response.getOutputStream(), getDownloadStreamBufferSize());
                    } finally {
                        NJIoUtil.closeIO(in);
                    }
                }
            } else {
                response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);  // out of range
                return;
            }
        }
    }
}
