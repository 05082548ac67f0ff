package brarerix.dextuploadnj.support.common;

import brarerix.dextuploadnj.CompressUtil;
import brarerix.dextuploadnj.DEXTUploadNJException;
import brarerix.dextuploadnj.FileDownloadImpl;
import brarerix.dextuploadnj.FileResponseContentDisposition;
import brarerix.dextuploadnj.NJIoUtil;
import brarerix.dextuploadnj.NJStringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 클라이언트로 파일을 다운로드 처리를 담당하는 클래스입니다. <br/>
 * 이 클래스는 {@link FileDownloadImpl}의 다운로드 처리 구현에서 각 속성 매개변수만의 접근 용도로
 * 만들어진 것입니다. <br/>
 * {@link HttpServletRequest}, {@link HttpServletResponse}, 파일 혹은 스트림 객체, 다운로드 파일명, MIME 형식,
 * inline(Content-Disposition)을 순차로 받는 일관된 메소드를 제공합니다. 만일 수정이 필요하다면
 * {@link FileDownloadImpl} 클래스를 참고하세요.
 */
public class FileDownload {
    
    /**
     * A single implementation is shared by every call on this instance, so any setting changed
     * here carries over to later downloads.
     */
    private FileDownloadImpl downloader;
    
    /**
     * {@link FileDownload}의 새로운 인스턴스를 초기화합니다.
     */
    public FileDownload() {
        
        // The defaults are no weak ranges, client cache on, and keeping the source. The caller
        // keeps ownership of any InputStream, which is not closed automatically.
        downloader = new FileDownloadImpl();
        
        downloader.setAllowingWeakRange(false);
        downloader.setUseClientCache(true);
        downloader.setRemoveAfterDownloading(false);
        downloader.setAutoClosingStream(false);
    }
    
    /**
     * 부분적인 다운로드 요청을 허용하는 방식 중, 약한 범위 설정 방식도 허용할 것인지 여부를 나타냅니다.
     * 디폴트 값으로, 약한 범위 설정 방식을 허용하지 않습니다.
     * <br/>
     * @return [boolean] 약한 다운로드 파일 범위 설정 방식을 허용하는 경우, {@code true}, 그렇지 않은
     * 경우 {@code false}.
     */
    public boolean isAllowingWeakRange() {
        return downloader.isAllowingWeakRange();
    }
    
    /**
     * 부분적인 다운로드 요청을 허용하는 방식 중, 약한 범위 설정 방식도 허용할 것인지 여부를 설정합니다. <br/>
     * @param allowingWeakRange [boolean] 약한 다운로드 파일 범위 설정 방식을 허용하는  경우, {@code true},
     * 그렇지 않은 경우 {@code false}.
     */
    public void setAllowingWeakRange(boolean allowingWeakRange) {
        downloader.setAllowingWeakRange(allowingWeakRange);
    }
    
    /**
     * 클라이언트로 파일 다운로드 작업이 끝난 후, 다운로드 대상을 삭제할 것인지 여부를
     * 나타냅니다. <br/>
     * @return [boolean] 다운로드 대상을 삭제하려면 {@code true}, 그렇지 않으면
     * {@code false}.
     */
    public boolean isRemoveAfterDownloading() {
        return downloader.isRemoveAfterDownloading();
    }
    
    /**
     * 클라이언트로 파일 다운로드 작업이 끝난 후, 다운로드 대상을 삭제할 것인지 여부를
     * 설정합니다.<br/>
     * @param removeAfterDownloading [boolean] 다운로드 대상을 삭제하려면
     * {@code true}, 그렇지 않으면 {@code false}.
     */
    public void setRemoveAfterDownloading(boolean removeAfterDownloading) {
        downloader.setRemoveAfterDownloading(removeAfterDownloading);
    }
    
    /**
     * {@link InputStream}에서 바이트를 읽을 버퍼 크기를 나타냅니다.
     * @return [int] {@link InputStream}에서 바이트를 읽기 위한 버퍼 크기.
     */
    public int getDownloadStreamBufferSize() {
        return downloader.getDownloadStreamBufferSize();
    }
    
    /**
     * {@link InputStream}에서 바이트를 읽을 버퍼 크기를 설정합니다. <br/>
     * @param downloadStreamBufferSize [int] {@link InputStream}에서 바이트를 읽기 위한 버퍼 크기.
     */
    public void setDownloadStreamBufferSize(int downloadStreamBufferSize) {
        downloader.setDownloadStreamBufferSize(downloadStreamBufferSize);
    }
    
    /**
     * 클라이언트로 파일 다운로드 작업의 정상 또는 예외적 종료 후, {@link InputStream}를
     * 닫을 것인지 여부를 나타냅니다. <br/>
     * @return [boolean] {@link InputStream}을 닫으려면 {@code true}, 그렇지 않으면
     * {@code false}.
     */
    public boolean isAutoClosingStream() {
        return downloader.isAutoClosingStream();
    }
    
    /**
     * 클라이언트로 파일 다운로드 작업의 정상 또는 예외적 종료 후, {@link InputStream}를
     * 닫을 것인지 여부를 설정합니다.<br/>
     * @param autoClosingStream [boolean] {@link InputStream}을 닫으려면 {@code true}, 그렇지 않으면
     * {@code false}.
     */
    public void setAutoClosingStream(boolean autoClosingStream) {
        downloader.setAutoClosingStream(autoClosingStream);
    }
    
    /**
     * 하나의 다운로드 처리 요청에 대한 유효 기한 시간을 나타냅니다.
     * @return [long] 다운로드 처리 요청의 유효 기한 시간.
     */
    public long getExpiringTime() {
        return downloader.getExpiringTime();
    }

    /**
     * 하나의 다운로드 처리 요청에 대한 유효 기한 시간을 설정합니다.
     * @param time [long] 다운로드 처리 요청의 유효 기한 시간.
     */
    public void setExpiringTime(long time) {
        downloader.setExpiringTime(time);
    }

    /**
     * 클라이언트에서 로컬로 파일을 다운로드 할 때 사용됩니다.
     * <p>
     * {@code filename}과 {@code inline}을 따라 HTTP 응답 헤더를 구성합니다.<br/>
     * </p>
     * 
     * @param request
     *            - 사용자가 요청한 HTTP 요청 객체.
     * @param response
     *            - 서버의 HTTP 응답 객체.
     * @param filestream
     *            - 로컬 파일 시스템의 스트림.
     * @param filename
     *            - 클라이언트에 파일이 다운로드 될 때, 사용되는 파일명.
     * @param contentType
     *            - MIME 형식의 콘텐츠 유형.
     * @param inline
     *            - 콘텐츠를 브라우저에서 바로 출력할 수 있도록 ("inline") 인지 아닌지 ("attachment" 형식의 다운로드,
     *            일반적으로 사용됨)를 지정.
     * @throws IOException
     */
    public void download(HttpServletRequest request, HttpServletResponse response, InputStream filestream, 
            String filename, String contentType, boolean inline) throws IOException {
        downloader.download(request, response, filestream, filename, contentType, inline ? FileResponseContentDisposition.Inline : FileResponseContentDisposition.AttachmentWithName);
    }
    
    /**
     * 클라이언트에서 로컬로 파일을 다운로드 할 때 사용됩니다.
     * <p>
     * {@code filename}을 따라 HTTP 응답 헤더를 구성합니다.<br/>
     * </p>
     * 
     * @param request
     *            - 사용자가 요청한 HTTP 요청 객체.
     * @param response
     *            - 서버의 HTTP 응답 객체.
     * @param filestream
     *            - 로컬 파일 시스템의 스트림.
     * @param filename
     *            - 클라이언트에 파일이 다운로드 될 때, 사용되는 파일명.
     * @param contentType
     *            - MIME 형식의 콘텐츠 유형.
     * @throws IOException
     */
    public void download(HttpServletRequest request, HttpServletResponse response, InputStream filestream, 
            String filename, String contentType) throws IOException {

        download(request, response, filestream, filename, contentType, false);
    }

    /**
     * 클라이언트에서 로컬로 파일을 다운로드 할 때 사용됩니다.
     * <p>
     * {@code filename}을 따라 HTTP 응답 헤더를 구성합니다.<br/>
     * </p>
     * 
     * @param request
     *            - 사용자가 요청한 HTTP 요청 객체.
     * @param response
     *            - 서버의 HTTP 응답 객체.
     * @param filestream
     *            - 로컬 파일 시스템의 스트림.
     * @param filename
     *            - 클라이언트에 파일이 다운로드 될 때, 사용되는 파일명.
     * @throws IOException
     */
    public void download(HttpServletRequest request, HttpServletResponse response, InputStream filestream, 
            String filename) throws IOException {

        download(request, response, filestream, filename, "application/octet-stream", false);
    }

    /**
     * 클라이언트에서 로컬로 파일을 다운로드 할 때 사용됩니다.
     * <p>
     * {@code filename}과 {@code inline}을 따라 HTTP 응답 헤더를 구성합니다.<br/>
     * </p>
     * 
     * @param request
     *            - 사용자가 요청한 HTTP 요청 객체.
     * @param response
     *            - 서버의 HTTP 응답 객체.
     * @param file
     *            - 로컬 파일 시스템의 파일 객체.
     * @param filename
     *            - 클라이언트에 파일이 다운로드 될 때, 사용되는 파일명.
     * @param contentType
     *            - 콘텐츠의 MIME 형식.
     * @param inline
     *            - 콘텐츠를 브라우저에서 바로 출력할 수 있도록 ("inline") 인지 아닌지 ("attachment" 형식의 다운로드,
     *            일반적으로 사용됨)를 지정.
     * @param useClientCache
     *            - 클라이언트 캐시를 사용할 것인지 여부.
     * @throws IOException
     */
    public void download(HttpServletRequest request, HttpServletResponse response, File file, 
            String filename, String contentType, boolean inline, boolean useClientCache) throws IOException {
        
        // This setting stays on the shared downloader. The InputStream overloads never set it, so
        // they reuse whatever the last File download left.
        downloader.setUseClientCache(useClientCache);
        downloader.download(request, response, file, filename, contentType, inline ? FileResponseContentDisposition.Inline : FileResponseContentDisposition.AttachmentWithName);
    }
    
    /**
     * 클라이언트에서 로컬로 파일을 다운로드 할 때 사용됩니다.
     * <p>
     * {@code filename}과 {@code inline}을 따라 HTTP 응답 헤더를 구성합니다.<br/>
     * </p>
     * 
     * @param request
     *            - 사용자가 요청한 HTTP 요청 객체.
     * @param response
     *            - 서버의 HTTP 응답 객체.
     * @param file
     *            - 로컬 파일 시스템의 파일 객체.
     * @param filename
     *            - 클라이언트에 파일이 다운로드 될 때, 사용되는 파일명.
     * @param contentType
     *            - 콘텐츠의 MIME 형식.
     * @param inline
     *            - 콘텐츠를 브라우저에서 바로 출력할 수 있도록 ("inline") 인지 아닌지 ("attachment" 형식의 다운로드,
     *            일반적으로 사용됨)를 지정.
     * @throws IOException
     */
    public void download(HttpServletRequest request, HttpServletResponse response, File file, 
            String filename, String contentType, boolean inline) throws IOException {

        // When no cache flag is given, the File overloads default to using the client cache.
        download(request, response, file, filename, contentType, inline, true);
    }
    
    /**
     * 클라이언트에서 로컬로 파일을 다운로드 할 때 사용됩니다.
     * <p>
     * {@code filename}을 따라 HTTP 응답 헤더를 구성합니다.<br/>
     * </p>
     * 
     * @param request
     *            - 사용자가 요청한 HTTP 요청 객체.
     * @param response
     *            - 서버의 HTTP 응답 객체.
     * @param file
     *            - 로컬 파일 시스템의 파일 객체.
     * @param filename
     *            - 클라이언트에 파일이 다운로드 될 때, 사용되는 파일명.
     * @param contentType
     *            - 콘텐츠의 MIME 형식.
     * @throws IOException
     */
    public void download(HttpServletRequest request, HttpServletResponse response, File file, 
            String filename, String contentType) throws IOException {

        download(request, response, file, filename, contentType, false, true);
    }
    
    /**
     * 클라이언트에서 로컬로 파일을 다운로드 할 때 사용됩니다.
     * <p>
     * {@code filename}을 따라 HTTP 응답 헤더를 구성합니다.<br/>
     * </p>
     * 
     * @param request
     *            - 사용자가 요청한 HTTP 요청 객체.
     * @param response
     *            - 서버의 HTTP 응답 객체.
     * @param file
     *            - 로컬 파일 시스템의 파일 객체.
     * @param filename
     *            - 클라이언트에 파일이 다운로드 될 때, 사용되는 파일명.
     * @throws IOException
     */
    public void download(HttpServletRequest request, HttpServletResponse response, File file, 
            String filename) throws IOException {
        
        download(request, response, file, filename, "application/octet-stream", false, true);
    }
    
    /**
     * 클라이언트에서 로컬로 파일을 다운로드 할 때 사용됩니다.
     * <p>
     * 파일 객체의 이름을 다운로드 파일명으로 HTTP 응답 헤더를 구성합니다.<br/>
     * </p>
     * 
     * @param request
     *            - 사용자가 요청한 HTTP 요청 객체.
     * @param response
     *            - 서버의 HTTP 응답 객체.
     * @param file
     *            - 로컬 파일 시스템의 파일 객체.
     * @throws IOException
     */
    public void download(HttpServletRequest request, HttpServletResponse response, File file) throws IOException {
        // A null file throws NullPointerException here, before anything is written to the
        // response.
        download(request, response, file, file.getName(), "application/octet-stream", false, true);
    }
    
    /**
     * 클라이언트에서 로컬로 Zip으로 압축된 파일 다운로드를 할 때 씁니다. <br/>
     * @param request [{@link HttpServletRequest}] 요청 정보.
     * @param response [{@link HttpServletResponse}] 응답 정보.
     * @param zipFilename [{@link String}] 응답의 다운로드 처리되는 Zip 파일명.
     * @param fileItems [List&lt;{@link File}&gt;] 다운로드 대상 Zip에 포함된 파일 정보. <br/>
     * @param tempDirPath [{@link String}] 임시 디렉토리 경로.
     * @param manualCharset [{@link String}] 사용자 정의 문자셋. ({@code null}인 경우 응답에 설정된 문자셋을 적용함)
     * @param includeHiddenFile [boolean] 숨김 파일을 포함할 것인지 여부.
     * 
     * @throws IOException
     */
    public void downloadZip(HttpServletRequest request, HttpServletResponse response, 
            String zipFilename, List<File> fileItems, String tempDirPath, String manualCharset, 
            boolean includeHiddenFile) throws IOException {
        
        // The default zip name comes from the first listed file. An empty list then throws
        // IndexOutOfBoundsException, before any zip is built.
        if(NJStringUtil.isNullOrEmtpy(zipFilename)) {
            zipFilename = NJIoUtil.getFilenameWithoutExtension(fileItems.get(0).getName()).concat(".zip");
        }
        
        CompressUtil zipper = new CompressUtil();
        // When manualCharset is null, the zip is built with the response's character encoding. A
        // null tempDirPath is passed through as a null File.
        File zip = zipper.zip(fileItems, (tempDirPath != null) ? new File(tempDirPath) : null,
                (manualCharset == null) ? response.getCharacterEncoding() : manualCharset, includeHiddenFile, false);
        
        // These flags are restored afterwards, so later downloads on the same instance keep the
        // caller's settings.
        boolean allowingWeakRange = downloader.isAllowingWeakRange(), removeAfterDownloading = downloader.isRemoveAfterDownloading();
        downloader.setAllowingWeakRange(false);
        // The generated zip is a temporary file, so it is removed once it has been sent.
        downloader.setRemoveAfterDownloading(true);
        
        // The client cache is switched off for the generated zip. This stays set on the shared
        // downloader, where only the InputStream overloads, which never cache, would reuse it.
        try {
            this.download(request, response, zip, zipFilename, "application/x-zip-compressed", false, false);
        } finally {
            downloader.setAllowingWeakRange(allowingWeakRange);
            downloader.setRemoveAfterDownloading(removeAfterDownloading);
        }
    }
    
    /**
     * Zips a whole directory and sends it the same way as the file-list overload, including
     * deleting the zip after sending.
     */
    public void downloadZip(HttpServletRequest request, HttpServletResponse response, 
            String zipFilename, String targetDirPath, boolean useRootDirectoryName, String tempDirPath, 
            String manualCharset, boolean includeHiddenFile) throws IOException {
       
        // Only null is rejected here; an empty path goes on to the zipper.
        if(null == targetDirPath) {
            throw new DEXTUploadNJException("[DEXTNJ.FileDownload.downloadZip] The targetDirPath is null.");
        }
        
        CompressUtil zipper = new CompressUtil();
        File zip = zipper.zip(new File(targetDirPath), useRootDirectoryName,
                (null != tempDirPath) ? new File(tempDirPath) : null,
                (manualCharset == null) ? response.getCharacterEncoding() : manualCharset,
            includeHiddenFile, false);
        
        if(NJStringUtil.isNullOrEmtpy(zipFilename)) {
            // For example, targetDirPath "/data/docs" gives "docs.zip".
            zipFilename = new File(targetDirPath).getName().concat(".zip");
        }
        
        boolean allowingWeakRange = downloader.isAllowingWeakRange(), removeAfterDownloading = downloader.isRemoveAfterDownloading();
        downloader.setAllowingWeakRange(false);
        downloader.setRemoveAfterDownloading(true);
        
        try {
            this.download(request, response, zip, zipFilename, "application/x-zip-compressed", false, false);
        } finally {
            downloader.setAllowingWeakRange(allowingWeakRange);
            downloader.setRemoveAfterDownloading(removeAfterDownloading);
        }
    }
}
