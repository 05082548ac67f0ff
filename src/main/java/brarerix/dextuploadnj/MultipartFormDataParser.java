package brarerix.dextuploadnj;

import brarerix.dextuploadnj.support.common.ExtensionActionType;
import brarerix.dextuploadnj.support.common.ExtensionStatus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * MultipartFormDataParser<br>
 *<ul>
 *<li>Multipart 데이터 파서(multipart/form-data) 기본 클래스</li>
 *<li>모든 form 아이템에 대해 순차적으로 속성 및 데이터를 추출하여 multipart/form-data를 파싱한다.
 *<li>파일 첨부 아이템은 임시디렉토리에 파일로 저장한다.
 *</li>
 *</ul>
 */
public class MultipartFormDataParser extends AuthenticationComponent implements RequestParser{

    private static final byte CR = 13;
    private static final byte LF = 10;
    private static final byte DASH = 45;
    private static final byte[] CRLF = { CR, LF };
    private static final byte[] STREAM_TERMINATOR = { DASH, DASH };
    private static final byte[] BOUNDARY_PREFIX = { DASH, DASH };

    private static final String CONTENT_TYPE = "Content-Type: ";

    private static final String MULTIPART_FORM_DATA = "multipart/form-data";

    private static final String BOUNDARY = "boundary=";


    private byte[] boundary;
    private byte[] termination;

    private BufferedInputStream bis;

    private long contentLength;

    private long entityLength;

    private long remainLength;

    private ByteBuffer buffer;

    private Charset charEncoding;

    private Environment environment;

    private FilteredChannel filter;

    private String serverName;

    private ByteBuffer reqAll;

    /**
     * 생성자
     * @param environment 환경 설정<br>
     * @param request HttpServletRequest 객체
     */
    public MultipartFormDataParser(Environment environment, HttpServletRequest request){
        this(environment, request, request.getCharacterEncoding());
    }

    /**
     * 생성자
     * @param environment 환경 설정
     * @param request HttpServletRequest 객체
     * @param charsetName 문자셋(ISO-8859-1, EUC-KR 등)
     */
    public MultipartFormDataParser(Environment environment, HttpServletRequest request, String charsetName){

        super(environment, request.getHeader("Host"));
        this.environment = environment;

        this.serverName = request.getServerName();
        // 문자 셋 설정
        if(charsetName == null){
            charEncoding = Charset.defaultCharset();
        } else if(Charset.isSupported(charsetName)){
            charEncoding = Charset.forName(charsetName);
        } else{
            throw new DEXTUploadNJDataParseFailedException(String.format(Locale.ENGLISH, "[DEXTNJ.MultipartFormDataParser#Constructor] Not supported charset: %1$s", charsetName));
        }

        // 리퀘스트 메소드 체크
        String method = request.getMethod().toLowerCase(Locale.ENGLISH);
        if(false == method.equals("post")){
            throw new DEXTUploadNJDataParseFailedException("[DEXTNJ.MultipartFormDataParser#Constructor] The request method is not 'POST'.");
        }
        // 컨텐츠 타입 체크
        String contentType = request.getContentType();
        if(false == contentType.toLowerCase(Locale.ENGLISH).startsWith(MULTIPART_FORM_DATA)){
            throw new DEXTUploadNJDataParseFailedException("[DEXTNJ.MultipartFormDataParser#Constructor] The Content-Type of the request is not 'multipart/form-data' encryption.");
        }
        // 헤더에서 boundary 추출
        String strBoundary = getBoundary(contentType);
        if(1 > strBoundary.length()){
            throw new DEXTUploadNJDataParseFailedException(String.format(Locale.ENGLISH, "[DEXTNJ.MultipartFormDataParser#Constructor] The boundary dose not exist. Content-Type: %1$s", contentType));
        }
        // boundary 초기화
        byte[] arrBoundary = strBoundary.getBytes(charEncoding);
        boundary = new byte[arrBoundary.length + BOUNDARY_PREFIX.length + CRLF.length];
        termination = new byte[arrBoundary.length + BOUNDARY_PREFIX.length + STREAM_TERMINATOR.length + CRLF.length];
        //--- 실제 boudary
        System.arraycopy(BOUNDARY_PREFIX, 0, boundary, 0, BOUNDARY_PREFIX.length);
        System.arraycopy(arrBoundary, 0, boundary, BOUNDARY_PREFIX.length, arrBoundary.length);
        System.arraycopy(CRLF, 0, boundary, BOUNDARY_PREFIX.length + arrBoundary.length, CRLF.length);
        //--- 종료 boudary(terminator)
        System.arraycopy(BOUNDARY_PREFIX, 0, termination, 0, BOUNDARY_PREFIX.length);
        System.arraycopy(arrBoundary, 0, termination, BOUNDARY_PREFIX.length, arrBoundary.length);
        System.arraycopy(STREAM_TERMINATOR, 0, termination, BOUNDARY_PREFIX.length + arrBoundary.length, STREAM_TERMINATOR.length);
        System.arraycopy(CRLF, 0, termination, BOUNDARY_PREFIX.length + arrBoundary.length + STREAM_TERMINATOR.length, CRLF.length);


        // Entity의 입력 스트림 객체
        try{
            bis = new BufferedInputStream(request.getInputStream(), this.environment.getSocketInputStreamReadBufferSize());
        } catch(IOException e){
            throw new DEXTUploadNJDataParseFailedException("[DEXTNJ.MultipartFormDataParser#Constructor]", e);
        }
        // Content-Length 설정 (2GB를 넘는 길이도 받도록 long으로 읽는다)
        contentLength = request.getContentLengthLong();

        buffer = ByteBuffer.allocate(this.environment.getSocketInputStreamReadBufferSize());

        entityLength = 0;
        remainLength = contentLength;

        FilteredChannel lastFilter = new NoFilter();
        String[] extensions = this.environment.getWhiteExtensionArray();
        //--- 필터들 추가
        lastFilter = new FilenameRuleFilter(this.environment.getLimitFilenameRule(), this.environment.getFilterAction(), lastFilter);
        lastFilter = new FileExtensionFilter(extensions, this.environment.getFilterAction(), lastFilter);
        lastFilter = new FileSizeFilter(this.environment.getMaxFileSize(), this.environment.getFilterAction(), lastFilter);
        lastFilter = new TotalSizeFilter(this.environment.getMaxTotalSize(), this.environment.getFilterAction(), lastFilter);
        filter = lastFilter;
    }

    /**
     * <br>
     * 다음 form 아이템을 파싱하여 반환
     * @return MultipartItem 객체
     */
    @Override
    public MultipartItem parseNextItem(){
        return parseNextItem(null);
    }

    /**
     * <br>
     * 다음 form 아이템을 파싱하여 반환
     * @param action 실행 액션 타입
     * @return MultipartItem 객체
     */
    @Override
    public MultipartItem parseNextItem(ExtensionStatus action){
        StringBlock block = null;
        MultipartItem part = null;
        String line = null;
        HashMap<String, String> disposition = null;

        for(;;){
            // 업로드 종료 체크
            if((contentLength == entityLength && 0 == remainLength) && buffer.position() == 0){
                return null;
            }

            // 한 줄 읽기
            block = readEntityLine(true);
            // 종료 체크

            if(isTerminator(block)){
                // 두번째 개행 스트리밍 종료 처리
                readEntityLine(true);
                return null;
            }

            if(false == isBoundary(block)){
                continue;
            }
            /*
             1. Content-Disposition
             2. Content-Type
             3. 내용

             내용 케릭터셋 정보는 Content-Type부터 유추
             Content-Type이 없을 경우 요청에서 결정된 케릭터 셋을 사용
             */

            // Content-Disposition
            block = readEntityLine(true);
            line = getEncodedString(block.getBlock(), 0, block.getDataLength());
            disposition = parseContentDisposition(line);

            part = new MultipartItem();
            part.setFieldHeader("Content-Disposition", line);

            if(disposition.containsKey("filename")){
                // 파일 매개변수
                part.setItemType(MultipartType.File);
                part.setFieldName(disposition.get("name"));
                part.setFilename(NJIoUtil.getFilename(disposition.get("filename")));
                parseFileFormPart(part, filter, action);
            } else{
                // 일반 매개변수
                part.setItemType(MultipartType.Form);
                part.setFieldName(disposition.get("name"));
                parseStringFormPart(part);
            }
            break;
        }
        return part;
    }

    /**
     * <br>
     * 남아있는 요청내용을 처리 한다.
     */
    @Override
    public void flush() {
        int size = environment.getSocketInputStreamReadBufferSize();
        byte[] blockBuffer = new byte[size];
        int readCount = 0;
        // 모두를 처리 할 때까지 루프 실행
        while (0 <= (readCount = readBytes(blockBuffer, size)) && 0 < remainLength) {
            remainLength -= readCount;
        }
    }

    /**
    <pre>
     Form에서 오는 데이터는 폼아이템의 name, value 형태로 오는데,
     name은
     Content-Disposition: form-data; name="project_name"
     와 같이 오고
     value는
     Content-Type: text/plain; charset=UTF-8
     와 같이 헤더 정보로 오고 실제 내용(value)란
     \r\n\r\n
     과 같이 개행이 2번 연속으로 온 다음 실제 내용(value)이 온다.
     </pre>
     * @param part 아이템 객체
     */
    @SuppressWarnings("unused")
    private void parseStringFormPart(MultipartItem part){

        BinaryBlock bin = null;
        ByteBuffer temp = null;
        int size = environment.getSocketInputStreamReadBufferSize();
        ByteBuffer buff = ByteBuffer.allocate(size);
        String[] tokens = null;
        StringBlock block = null;
        String line = null;
        int headerMaxCount = 100; // 헤더 최대 개행 개수 100개 허용


        while(headerMaxCount>0){
            block = readEntityLine(true);
            line = getEncodedString(block.getBlock(), 0, block.getDataLength());
            headerMaxCount--;          

            if (NJStringUtil.isNullOrEmtpy(line)) { // 빈줄이면 처리 중지
                break;
            }

            tokens = divideHeaderParts(line);
            part.setFieldHeader(tokens[0], tokens.length > 1 ? tokens[1] : "");
            if (isContentTypeFieldHeader(line)) {
                tokens = divideHeaderValueParts(tokens[1]);
                // [0] Content-Type str part
                part.setContentType(tokens[0]);
                // [1] Charset part
                part.setCharset(getCharsetFromContentTypePart(tokens.length > 1 ? tokens[1] : null));
            }
        }

        // 값의 처리
        do{
            bin = readEntityBody();
            // 남은 공간이 값의 길이 보다 작으면
            while(buff.remaining() < bin.getDataLength()){
                // 버퍼의 공간을 늘린다.
                temp = ByteBuffer.allocate(buff.capacity() + size);
                buff.flip();// 읽기 모드로 설정
                temp.put(buff);// 기존 값을 넣는다.
                buff = temp;
            }
            buff.put(bin.getBlock());
        } while(false == bin.isLast());
        buff.flip();
        Charset cs = charEncoding;
        if(null != part.getCharset()){
            if(false == Charset.isSupported(part.getCharset())){
                throw new DEXTUploadNJDataParseFailedException(String.format(Locale.ENGLISH, "[DEXTNJ.MultipartFormDataParser.parseStringFormPart] Not supported charset: %1$s",
                        part.getCharset()));

            }
            cs = Charset.forName(part.getCharset());
        }
        // 값 끝의 CRLF를 제거한다.
        part.setValue(getEncodedString(buff.array(), 0, buff.limit() - 2,cs));
    }


    /**
    <pre>
     File Form에서 오는 데이터는 폼아이템의 name, filename, value 형태로 오는데,

     name과 filename은
     Content-Disposition: form-data; name="file"; filename="sample.txt"
     와 같이 오고

     value는
     Content-Type: text/plain; charset=UTF-8
     와 같이 헤더 정보로 오고 실제 내용(value)란
     \r\n\r\n
     과 같이 개행이 2번 연속으로 온 다음 실제 내용(value)이 온다.
     </pre>
     * @param part 아이템 객체
     * @param filter 파일 데이터를 기록하고 검사하는 필터 채널
     * @param action 임시 파일 정보를 가지고, 추가로 파일을 업로드 수 있는 액션 상태<br>
     */
    @SuppressWarnings("unused")
    private void parseFileFormPart(MultipartItem part, FilteredChannel filter, ExtensionStatus action){
        BinaryBlock bb = null;
        FileOutputStream fos = null;
        FileChannel channel = null;
        File tempFile = null;
        long originSize = 0;

        String[] tokens = null;
        StringBlock block = null;
        String line = null;
        int headerMaxCount = 100; // 헤더 최대 개행 개수 100개 허용
        
        while(headerMaxCount>0){
            block = readEntityLine(true);
            line = getEncodedString(block.getBlock(), 0, block.getDataLength());
            headerMaxCount--;
            if (NJStringUtil.isNullOrEmtpy(line)) { // 빈줄이면 처리 중지
                break;
            }

            tokens = divideHeaderParts(line);
            part.setFieldHeader(tokens[0], tokens.length > 1 ? tokens[1] : "");
            if (isContentTypeFieldHeader(line)) {
                tokens = divideHeaderValueParts(tokens[1]);
                // [0] Content-Type str part
                part.setContentType(tokens[0]);
                // [1] Charset part
                part.setCharset(getCharsetFromContentTypePart(tokens.length > 1 ? tokens[1] : null));
            }
        }

        try{
            if(null == action || ExtensionActionType.Attaching != action.getActionType()){
                // 임시 디렉토리 확인
                File tempDir = new File(environment.getTempRepository());
                if(false == tempDir.exists()){
                    if(false == tempDir.mkdirs()){
                        throw new DEXTUploadNJDataParseFailedException(String.format("[DEXTNJ.MultipartFormDataParser.parseFileFormPart] The temporary directory[%1$s] creation failed!", tempDir.getAbsolutePath()));
                    }
                }
                // 임시 파일 및 채널 생성
                tempFile = File.createTempFile("DEXT", ".DXT", tempDir);
                fos = new FileOutputStream(tempFile);
            } else{
                tempFile = new File(action.getLocalFilePath());
                fos = new FileOutputStream(tempFile, true);
            }
            // 파일 출력 채널 생성
            channel = fos.getChannel();
            // 채널에 필터 설정
            filter.setFileChannel(channel, part.getFilename());

            // 블럭 끝의 최대 2바이트는 boundary 앞의 CRLF일 수 있으므로 보류해 둔다.
            byte[] temp = new byte[2];
            temp[1] = temp[0] = 0x00;
            int tempFilledSize = 0;
            for(;;){
                bb = readEntityBody();
                if(bb.isLast()){
                    // 마지막이면서, 마지막 블럭에 데이터가 전혀 없는 경우
                    if(0 == bb.getDataLength() && 2 == tempFilledSize){
                        // 임시 데이터의 내용이 CRLF(ASCII 13, 10)아닌 경우
                        if(!(CR == temp[0] && LF == temp[1])){
                            throw new DEXTUploadNJDataParseFailedException(
                                    String.format(
                                            "[DEXTNJ.MultipartFormDataParser.parseFileFormPart] It is wrong data at the end of file part. Last 2 bytes(0x%1$2x;1, 0x%2$2x) must be CRLF(0x0D, 0x0A). (1:1:0)",
                                            temp[0], temp[1]));
                        }
                    } else if(0 == bb.getDataLength() && 1 == tempFilledSize){
                        // 마지막이면서, 마지막 블럭은 데이터가 전혀 없고 임시 데이터는 1바이트를 가지고 있는 경우
                        throw new DEXTUploadNJDataParseFailedException(
                                String.format(
                                        "[DEXTNJ.MultipartFormDataParser.parseFileFormPart] It is wrong data at the end of file part. One byte left(0x%2x) before the boundary. (1:0:0)",
                                        temp[0]));
                    } else if(0 == bb.getDataLength() && 0 == tempFilledSize){
                        // 마지막이면서, 마지막 블럭은 데이터가 전혀 없고 임시 데이터도 없는 경우
                        throw new DEXTUploadNJDataParseFailedException(
                                "[DEXTNJ.MultipartFormDataParser.parseFileFormPart] It is wrong data at the end of file part. Missing CRLF before the boundary. (0:0:0)");
                    } else if(1 == bb.getDataLength() && 2 == tempFilledSize){
                        // 마지막이면서, 마지막 블럭에 1바이트가 있고, 임시 데이터에 2바이트가 있는 경우
                        if(CR == temp[1] && LF == bb.getBlock()[0]){
                            originSize += (1);
                            filter.writeToDiskAndCheckFiltering(ByteBuffer.wrap(temp, 0, 1));
                        } else{
                            throw new DEXTUploadNJDataParseFailedException(
                                    String.format(
                                            "[DEXTNJ.MultipartFormDataParser.parseFileFormPart] It is wrong data at the end of file part. Last 2 bytes(0x%1$2x;1, 0x%2$2x) must be CRLF(0x0D, 0x0A). (0:1:1)",
                                            temp[1], bb.getBlock()[0]));
                        }
                    } else if(1 == bb.getDataLength() && 1 == tempFilledSize){
                        // 마지막이면서, 마지막 블럭에 1바이트가 있고, 임시 데이터에 1바이트가 있는 경우
                        if(CR == temp[0] && LF == bb.getBlock()[0]){
                            // 기록 하지 않음
                        } else{
                            throw new DEXTUploadNJDataParseFailedException(
                                    String.format(
                                            "[DEXTNJ.MultipartFormDataParser.parseFileFormPart] It is wrong data at the end of file part. Last 2 bytes(0x%1$2x;1, 0x%2$2x) must be CRLF(0x0D, 0x0A). (1:0:1)",
                                            temp[0], bb.getBlock()[0]));
                        }
                    } else if(1 == bb.getDataLength() && 0 == tempFilledSize){
                        // 마지막이면서, 마지막 블럭에 1바이트만 있고, 임시 데이터도 전혀 없는 경우
                        throw new DEXTUploadNJDataParseFailedException(
                                String.format(
                                        "[DEXTNJ.MultipartFormDataParser.parseFileFormPart] It is wrong data at the end of file part. One byte left(0x%2x) before the boundary. (0:0:1)",
                                        bb.getBlock()[0]));
                    } else if(bb.getDataLength() < 2){
                        continue;
                    } else if(2 <= bb.getDataLength()){
                        // CRLF(ASCII 13, 10)가 아닌 경우에는 오류 처리
                        if(!(CR == bb.getBlock()[bb.getDataLength() - 2] && LF == bb.getBlock()[bb.getDataLength() - 1])){
                            throw new DEXTUploadNJDataParseFailedException(
                                    String.format(
                                            "[DEXTNJ.MultipartFormDataParser.parseFileFormPart] It is wrong data at the end of file part. Last 2 bytes(0x%1$2x;1, 0x%2$2x) must be CRLF(0x0D, 0x0A). (0:0:~:1:1)",
                                            bb.getBlock()[bb.getDataLength() - 2],
                                            bb.getBlock()[bb.getDataLength() - 1]));
                        }
                        originSize += (bb.getDataLength() - 2 + tempFilledSize);

                        filter.writeToDiskAndCheckFiltering(ByteBuffer.wrap(temp, 0, tempFilledSize));
                        filter.writeToDiskAndCheckFiltering(bb.getByteBuffer(0, bb.getDataLength() - 2));
                    }
                    part.setFileSize(filter.getFileSize());
                    part.setOriginalFileSize(originSize);
                    part.setTempFilePath(tempFile.getAbsolutePath());
                    break;
                } else{
                    // 마지막이 아닌 경우
                    if(tempFilledSize > 0){
                        // 보류해 둔 임시 데이터는 boundary 앞이 아니므로 그대로 기록한다.
                        originSize += tempFilledSize;
                        filter.writeToDiskAndCheckFiltering(ByteBuffer.wrap(temp, 0, tempFilledSize));
                        tempFilledSize = 0;
                    }

                    if(bb.getDataLength() >= 2){
                        temp[0] = bb.getBlock()[bb.getDataLength() - 2];
                        temp[1] = bb.getBlock()[bb.getDataLength() - 1];
                        tempFilledSize = 2;
                        originSize += (bb.getDataLength() - 2);
                        filter.writeToDiskAndCheckFiltering(bb.getByteBuffer(0, bb.getDataLength() - 2));
                    } else if(bb.getDataLength() == 1){
                        temp[0] = bb.getBlock()[0];
                        tempFilledSize = 1;
                    } else{
                        tempFilledSize = 0;
                    }
                }
            }
        } catch(DEXTUploadNJFilteredException ex){
            // 업로드 제재 예외는 그대로 던져줌
            throw ex;
        } catch(DEXTUploadNJDataParseFailedException ex){
            // 이미 DEXTUploadNJDataParseFailedException 예외의 경우는 바로 던져줌
            throw ex;
        } catch(Exception ex){
            // 위의 예외 이외의 예외는 DEXTUploadNJDataParseFailedException 별도 처리
            throw new DEXTUploadNJDataParseFailedException("[DEXTNJ.MultipartFormDataParser.parseFileFormPart]", ex);
        } finally{
            NJIoUtil.closeIO(channel, fos);
            // 실패한 파트의 임시 파일은 지운다. 이어 올리기(Attaching)의 로컬 파일은 남긴다.
            if(null == part.getTempFilePath() && null != tempFile && (null == action || ExtensionActionType.Attaching != action.getActionType())){
                tempFile.delete();
            }
        }
    }

    /**
    <pre>
     컨텐츠 타입과 보편적 Http 메소드를 통해 폼 데이타 여부 검사
     1. POST
     2. multipart/form-data
     </pre>
    * @param request HttpServletRequest 객체
    * @return 폼 데이타 여부
     */
    public static boolean isMultipartFromData(final HttpServletRequest request){
        String contentType = request.getContentType();
        String method = request.getMethod();
        // 리퀘스트 메소드 체크 - POST
        // 컨텐츠 타입 체크 - multipart/form-data
        if(null != method && method.toLowerCase(Locale.ENGLISH).equals("post") && null != contentType && contentType.toLowerCase(Locale.ENGLISH).startsWith(
                MultipartFormDataParser.MULTIPART_FORM_DATA)){
            return true;
        }
        return false;
    }

    private String getBoundary(String contentType){
        int index = contentType.toLowerCase(Locale.ENGLISH).lastIndexOf(BOUNDARY);
        // 값은 다음 매개변수 앞까지이며 따옴표는 뺀다. boundary 매개변수가 없으면 빈 문자열.
        return (0 > index) ? "" : contentType.substring(index + BOUNDARY.length()).split(";", 2)[0].trim().replace("\"", "");
    }

    private boolean isBoundary(StringBlock block){
        byte[] source = block.getBlock();
        if(source.length < boundary.length){
            return false;
        }
        for(int i = 0; i < boundary.length; i++){
            if(!(boundary[i] == source[i])){
                return false;
            }
        }
        return true;
    }

    private boolean isTerminator(StringBlock block){
        byte[] source = block.getBlock();
        if(source.length < termination.length){
            return false;
        }
        for(int i = 0; i < termination.length; i++){
            if(!(termination[i] == source[i])){
                return false;
            }
        }
        return true;
    }

    private String getEncodedString(byte[] source, int start, int length){
        return getEncodedString(source, start, length, this.charEncoding);
    }

    private String getEncodedString(byte[] source, int start, int length, Charset charset){
        if(null != charset){
            return new String(source, start, length, charset);
        } else{
            return new String(source, start, length);
        }
    }

    private HashMap<String, String> parseContentDisposition(String source){
        HashMap<String, String> parameters = new HashMap<String, String>();
        // Content-Disposition: form-data; name="file"; filename="python.jpg"
        String[] tokens = source.split("; ", 3);
        // token[0] Content-Disposition
        tokens[1] = tokens[1].replace("\"", ""); // token[1] name="file", file
        String[] keyNValue = tokens[1].split("=", 2);
        parameters.put(keyNValue[0], 2 == keyNValue.length ? keyNValue[1] : "");
        if(3 == tokens.length){
            // token[2] filename="python.jpg", filename=python.jpg
            tokens[2] = tokens[2].replace("\"", "");
            keyNValue = tokens[2].split("=", 2);
            parameters.put(keyNValue[0], 2 == keyNValue.length ? keyNValue[1] : "");
        }
        return parameters;
    }

    private boolean isContentTypeFieldHeader(String line){
        if(null == line){
            return false;
        }
        if(0 == line.indexOf(CONTENT_TYPE)){
            return true;
        }
        return false;
    }

    private String[] divideHeaderParts(String line){
        return line.split("\\s*:\\s*", 2);
    }

    private String[] divideHeaderValueParts(String headerValue){
        return headerValue.split("\\s*;\\s*", 2);
    }

    private String getCharsetFromContentTypePart(String part){
        if(null == part){
            return null;
        }
        // charset 매개변수의 값만 쓰고 다른 매개변수는 건너뛴다.
        for(String parameter : part.split("\\s*;\\s*")){
            String[] tokens = parameter.split("\\s*=\\s*", 2);
            if(1 == tokens.length || tokens[0].equalsIgnoreCase("charset")){
                return tokens[tokens.length - 1];
            }
        }
        return null;
    }

    /**
     * 디버깅용 리퀘스트 전체 로기
     */
    @SuppressWarnings("unused")
    public void logRequestAll(){
        try{
            // RequestAll 전체 요청 메시지 확인, 부하 발생을 유의해야 함.
            String str = new String(reqAll.array(), "UTF-8");
            System.out.println("[DEXTNJ] Loggin request binary data => String");
            System.out.println(str.replaceAll("\r\n", "[CRLF]" + System.getProperty("line.separator")));
        } catch(UnsupportedEncodingException e){
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    private int readBytes(byte[] buffer, int size){
        int readCount = 0;
        if(0 == remainLength){
            return 0;
        } else if(0 < remainLength && size == 0){ // 버퍼가 꽉찻지만 남은 내용이 존재하는 경우
            return 0;
        }
        try{
            int retry = 0;
            int retryMax = environment.getStreamReadRetryCount(); // 최대 재시도 실행 횟수
            while(readCount == 0 &&
                    remainLength > 0 &&
                    ++retry <= retryMax){
                readCount =
                        bis.read(buffer, 0, remainLength < size ? (int)remainLength : size);
            }
        } catch(SocketException e){
            throw new DEXTUploadNJDataParseFailedException(String.format(
                    "[DEXTNJ.MultipartFormDataParser.readBytes] The request is disconnected[%s/%s/%s] by SocketException!",
                    entityLength, remainLength, contentLength), e);
        } catch(IOException e){
            throw new DEXTUploadNJDataParseFailedException(String.format(
                    "[DEXTNJ.MultipartFormDataParser.readBytes] The request is disconnected[%s/%s/%s] by IOException!",
                    entityLength, remainLength, contentLength), e);
        } catch(Exception e){
            throw new DEXTUploadNJDataParseFailedException(String.format(
                    "[DEXTNJ.MultipartFormDataParser.readBytes] The request is disconnected[%s/%s/%s] by Exception!",
                    entityLength, remainLength, contentLength), e);
        }
        // 요청 유실 예외 처리
        if(remainLength > 0 && -1 == readCount){
            throw new DEXTUploadNJDataParseFailedException(String.format("[DEXTNJ.MultipartFormDataParser.readBytes] The request is end[%s/%s/%s]!",
                    entityLength, remainLength, contentLength));
        }
        return readCount;
    }

    @SuppressWarnings("unused")
    private StringBlock readEntityLine(boolean mustHasCrlf){
        // 개행 문자 필요 여부

        int size = environment.getSocketInputStreamReadBufferSize();
        byte[] blockBuffer = null;
        byte[] lineBuffer = new byte[size];
        // Entity 데이터 읽기 수행
        int readCount = readBytes(lineBuffer, buffer.remaining());
        // 전체 읽은 길이 갱신
        entityLength = entityLength + readCount;
        remainLength -= readCount;
        // 전체 버퍼에 읽은 데이터 추가
        buffer.put(lineBuffer, 0, readCount);
        // 전체 버퍼의 크기 확인
        int bufLen = buffer.position();
        // 전체 버퍼가 비어있고 스트림에 더 이상 읽을 데이터도 없는 경우
        if(0 == buffer.position() && 0 == remainLength){
            return new StringBlock(new byte[0], false, 0);
        }
        for(int i = 0; i < bufLen; i++){
            // 개행 문자(CR)가 일치하는지 확인
            if(CR == buffer.get(i)){
                // 개행 문자(CR)가 버퍼 끝인지 확인
                if(i + 1 == bufLen){
                    // CRLF가 필요하면(mustHasCrlf, true) 예외, 아니면 CR 앞까지 반환
                    if(false == mustHasCrlf){
                        // 현재 읽은 줄의 내용 추출
                        blockBuffer = new byte[i];
                        buffer.flip();
                        buffer.get(blockBuffer, 0, i);
                        buffer.compact();
                        // compact 시 포지션 재설정필요
                        buffer.position(bufLen - i);
                        return new StringBlock(blockBuffer, false, i);
                    } else{
                        throw new DEXTUploadNJDataParseFailedException("[DEXTNJ.MultipartFormDataParser.readEntityLine] Block must include CRLF.");
                    }
                } else{
                    // 개행 문자(CR)의 다음 문자가 개행 문자(LF)와 일치하는지 확인
                    if(LF == buffer.get(i + 1)){
                        // 현재 읽은 줄의 내용 추출
                        blockBuffer = new byte[i + 2];
                        buffer.flip();
                        buffer.get(blockBuffer, 0, i + 2);
                        buffer.compact();
                        // compact 시 포지션 재설정필요
                        buffer.position(bufLen - (i + 2));
                        return new StringBlock(blockBuffer, true, i);
                    }
                }
            }
        }
        // 처리가 완료된 라인이 없는 경우
        if(!mustHasCrlf){
            blockBuffer = new byte[bufLen];
            buffer.flip();
            buffer.get(blockBuffer, 0, bufLen);
            buffer.clear();
            return new StringBlock(blockBuffer, false, bufLen);
        } else{
            // 처리가 완료된 것이 아닌데, CRLF로 끝나는 줄을 요구했을 때
            throw new DEXTUploadNJDataParseFailedException("[DEXTNJ.MultipartFormDataParser.readEntityLine] Block must include CRLF.");
        }
    }

    @SuppressWarnings("unused")
    private BinaryBlock readEntityBody(){

        int size = environment.getSocketInputStreamReadBufferSize();
        byte[] blockBuffer = null;
        byte[] lineBuffer = new byte[size];
        // Entity 데이터 읽기 수행
        int readCount = readBytes(lineBuffer, buffer.remaining());
        // 전체 읽은 길이 갱신
        entityLength = entityLength + readCount;
        remainLength -= readCount;
        // 전체 버퍼에 읽은 데이터 추가
        buffer.put(lineBuffer, 0, readCount);
        // 전체 버퍼의 크기 확인
        int bufLen = buffer.position();
        // 전체 버퍼가 비어있고 스트림에 더 이상 읽을 데이터도 없는 경우, boundary가 올 수 없으므로 예외
        if(0 == buffer.position() && 0 == remainLength){
            throw new DEXTUploadNJDataParseFailedException("[DEXTNJ.MultipartFormDataParser.readEntityBody] The request ended before the boundary.");
        }
        int matchCountdown = 0;
        int compareLen = 0;
        boolean isLastBlock = false;
        for(int i = 0; i < bufLen; i++){
            // boundary의 첫 바이트와 일치하는지 확인
            if(buffer.get(i) == boundary[0]){
                // boundary 비교 길이 설정
                compareLen = Math.min(boundary.length - CRLF.length, bufLen - i);
                matchCountdown = compareLen;
                for(int j = 0;
                        (i + j) < bufLen &&
                                j < compareLen &&
                                boundary[j] == buffer.get(i + j);
                        j++){
                    matchCountdown--;
                }
                if(matchCountdown == 0){
                    if(compareLen == (boundary.length - CRLF.length)){
                        // boundary 뒤에 '--CRLF' 또는 CRLF가 오는지 확인
                        if((i + compareLen + 4) <= bufLen){
                            if(buffer.get(i + compareLen + 0) == DASH &&
                                    buffer.get(i + compareLen + 1) == DASH &&
                                    buffer.get(i + compareLen + 2) == CR &&
                                    buffer.get(i + compareLen + 3) == LF){
                                isLastBlock = true;
                            } else if(buffer.get(i + compareLen) == CR &&
                                    buffer.get(i + compareLen + 1) == LF){
                                isLastBlock = true;
                            }
                        } else if((i + compareLen + 2) <= bufLen &&
                                buffer.get(i + compareLen) == CR &&
                                buffer.get(i + compareLen + 1) == LF){
                            isLastBlock = true;
                        }
                    } else{
                        isLastBlock = false;
                    }
                    // 버퍼 맨 앞의 미완성 boundary는 더 읽을 데이터가 없으면 완성될 수 없으므로 예외
                    if(0 == i && false == isLastBlock && 0 == remainLength){
                        throw new DEXTUploadNJDataParseFailedException("[DEXTNJ.MultipartFormDataParser.readEntityBody] The request ended before the boundary.");
                    }
                    // 현재 읽은 줄의 내용 추출
                    blockBuffer = new byte[i];
                    buffer.flip();
                    buffer.get(blockBuffer, 0, i);
                    buffer.compact();
                    // compact 시 포지션 재설정필요
                    buffer.position(bufLen - i);
                    return new BinaryBlock(blockBuffer, isLastBlock, i);
                }
            }
        }

        // 경계를 찾지 못한 경우 - 전체 버퍼 내용을 반환
        blockBuffer = new byte[bufLen];
        buffer.flip();
        buffer.get(blockBuffer, 0, bufLen);
        buffer.clear();
        return new BinaryBlock(blockBuffer, false, bufLen);
    }


}
