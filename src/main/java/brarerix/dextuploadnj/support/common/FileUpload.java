package brarerix.dextuploadnj.support.common;

import brarerix.dextuploadnj.Environment;
import brarerix.dextuploadnj.FileItem;
import brarerix.dextuploadnj.FormItem;
import brarerix.dextuploadnj.MultipartCollection;
import brarerix.dextuploadnj.MultipartFileItem;
import brarerix.dextuploadnj.parser.MultipartFormDataParser;
import brarerix.dextuploadnj.MultipartFormItem;
import brarerix.dextuploadnj.MultipartItem;
import brarerix.dextuploadnj.MultipartType;

import java.io.Closeable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * DEXTUpload.NJ 웹 API의 편리한 사용을 위한 클래스입니다. 파일 데이터와 폼 데이터 처리 지원을 제공합니다. 
 * 사용을 위해서는 먼저 {@code prepare()}를 호출하여 각종 집계 작업을 수행해야 합니다.
 * 
 * <p><b>* 주의!</b>
 * <ul>
 * <li>RemovingWhenClosing 속성의 기본 값은 True이며, 이 경우 {@code close()} 호출 시 업로드된 임시 파일들이 삭제됩니다.</li>
 * </ul></p>
 */
public class FileUpload implements Closeable {

    private Environment environment;
    private MultipartCollection collection;
    private HttpServletRequest request;
    private boolean completeParsing;
    private boolean removingWhenClosing;
    
    /**
     * FileUpload 객체를 초기화합니다.<br/>
     * 
     * @param request [{@link HttpServletRequest}] HTTP POST multipart/form-data 요청.
     * @param environment [{@link Environment}] 선택한 DEXTUpload.NJ의 업로드 실행 환경.
     */
    public FileUpload(HttpServletRequest request, Environment environment) {
        // Only the environment is checked; a null request is accepted here.
        if(null == environment) {
            throw new IllegalArgumentException("[DEXTNJ] Environment object does not allow NULL.");
        }
        
        setEnvironment(environment);
        
        this.request = request;
        this.completeParsing = false;
        this.collection = new MultipartCollection();
        
        // By default, close() deletes the uploaded temporary files.
        setRemovingWhenClosing(true);
    }
    
    /**
     * FileUpload 객체를 초기화합니다.<br/>
     * 
     * @param request [{@link HttpServletRequest}] HTTP POST multipart/form-data 요청.
     */
    public FileUpload(HttpServletRequest request) {
        this(request, new Environment());
    }
    
    /**
     * 사용자 정의 Environment를 가져옵니다.<br/>
     */
    public Environment getEnvironment() {
        return environment;
    }
    
    /**
     * 사용자 정의 Environment를 설정합니다.<br/>
     */
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }
    
    /**
     *  {@code close()} 호출 시 임시 파일을 삭제할 것인지 여부를 나타냅니다.<br/>
     */
    public boolean isRemovingWhenClosing() {
        return this.removingWhenClosing;
    }
    
    /**
     *  {@code close()} 호출 시 임시 파일을 삭제할 것인지 여부를 설정합니다.<br/>
     */
    public void setRemovingWhenClosing(boolean removingWhenClosing) {
        this.removingWhenClosing = removingWhenClosing;
    }
    
    /**
     *  {@link FileUpload} 객체를 닫습니다. 설정에 따라 임시 파일을 삭제합니다.<br/>
     */
    @Override
    public void close() {
        if(isRemovingWhenClosing()) {
            this.collection.deleteTempFiles();
        }
    }
    
    /**
     * 요청에 남아있는 읽지 않은 데이터를 비웁니다. 요청 데이터의 파싱이 완료된 후에는 호출할 수 없습니다.<br/>
     * 
     * @throws Exception
     */
    public void flush() throws Exception {
        
        // Unread request data can be drained only before prepare(); a new parser is created just
        // for this purpose.
        if(!this.completeParsing) {
            MultipartFormDataParser parser = 
                    new MultipartFormDataParser(this.environment, this.request);
            
            parser.flush();
        }
        else {
            throw new IllegalStateException(
                    "[DEXTNJ] Flush method can not be called after request data paring analysis completed.");
        }
    }
    
    /**
     * 수집한 모든 요청 데이터에 대해 집계 작업을 수행합니다. 이 메서드가 먼저 실행되지 않으면 {@link FileUpload}를
     * 통해 요청 내용을 열거할 수 없습니다. 이 메서드는 한 번만 호출할 수 있습니다.<br/>
     * 
     * @throws Exception
     */
    public void prepare() throws Exception {
        
        // completeParsing is set only after parseData returns. If parsing throws, the flag stays
        // false and prepare() can be called again.
        if(this.completeParsing) {
            throw new IllegalStateException(
                    "[DEXTNJ] Every request data has been already parsed.");
        }
        
        parseData(environment, collection, request
                , environment.getCharEncoding());
        
        this.completeParsing = true;
    }
    
    /**
     * {@code prepare()}로 수집한 파일 아이템들을 요청에 담긴 순서대로 가져옵니다.<br/>
     */
    public List<FileItem> getFileItems() {
        return this.collection.getFileItems();
    }
    
    /**
     * {@code prepare()}로 수집한 폼 아이템들을 요청에 담긴 순서대로 가져옵니다.<br/>
     */
    public List<FormItem> getFormItems() {
        return this.collection.getFormItems();
    }

    private void parseData(Environment env, MultipartCollection collection
            , HttpServletRequest request, String charsetName) throws Exception {
        
        FileItem file = null;
        MultipartItem item = null;
        MultipartFormDataParser parser = null;
        
        // With no charset configured, the parser is built without an explicit charset.
        if(null == charsetName) {
            parser = new MultipartFormDataParser(env, request);
        }
        else {
            parser = new MultipartFormDataParser(env, request, charsetName);
        }
        
        // Reads items until the parser returns null. Items without a field name are skipped.
        while((item = parser.parseNextItem()) != null) {
            if(item.getFieldName() != null) {
                if(MultipartType.Form == item.getItemType()) {
                    collection.addItem(new MultipartFormItem(item));
                }
                else if(MultipartType.File == item.getItemType()) {
                    file = new MultipartFileItem(env, item);
                    collection.addItem(file);
                }
            }
        }
    }
}
