package brarerix.dextuploadnj.support.common;

import brarerix.dextuploadnj.NJIoUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <b>DEXTUpload.NJ</b>에서 확장 기능을 실행하기 위해 필요한 상태 정보를 처리하는 클래스입니다.
 * 
 * 기본적인 상태 정보는 요청한 확장 기능 처리의 고유 키를 나타내는 'key', 확장 기능 구분을 나타내는 'actionType',
 * 서버상 파일의 경로를 나타내는 'remotePath', 원본 파일명을 나타내는 'filename', 원본 파일의
 * 크기를 나타내는 'fileSize', 처리 상태 파일의 위치 정보를 나타내는 'statusFilePath' 입니다.
 */
public class ExtensionStatus {

    /** 확장 기능 구분 **/
    private ExtensionActionType actionType;
    
	/** 현재 처리하고 있는 파일/폴더의 기본 정보 - 요청 고유 Key **/
	private String key;
	
	/** 서버상 파일의 경로 **/
	private String remotePath;

	/** 처리 대상의 파일명 **/
	private String filename;
	
	/** 처리 대상의 사이즈 (bytes) **/
	private long fileSize;
	
	/** 처리 대상의 최종 수정일시 **/
    private String modified;

	/** 처리 상태 파일의 경로 **/
	private String statusFilePath;

    /** 완료된 로컬 (UPLOAD: 업로드 적용 최종 완료 파일, DOWNLOAD: 다운로드를 위한 로컬 소스 파일)파일의 경로 **/
    private String localFilePath;

    /** 완료된 로컬 파일의 크기 (byte) **/
    private long localFileSize;

    /**
     * {@link ExtensionStatus}의 새로운 인스턴스를 초기화합니다.
     */
    public ExtensionStatus() {

        // A fresh instance has both sizes at 0, so isDone() is already true before any size is
        // set.
        this.setActionType(ExtensionActionType.NotExtension);
        this.setKey(null);
        this.setRemotePath(null);
        this.setFilename(null);
        this.setFileSize(0);
        this.setModified(null);
        this.setStatusFilePath(null);
        this.setLocalFilePath(null);
        this.setLocalFileSize(0);
    }

	/**
	 * 확장 기능 처리 진행 상태를 {@code statusFilePath}에 직렬화 합니다. <br/>
	 * @param status [{@link ExtensionStatus}] 확장 기능 처리 상태.
	 */
	public static void serialize(ExtensionStatus status) {
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		BufferedWriter bw = null;
		try {
			// FileOutputStream replaces any existing status file, so each call rewrites the whole
			// status rather than appending to it.
			fos = new FileOutputStream(status.getStatusFilePath());
			osw = new OutputStreamWriter(fos,"UTF-8");
			bw = new BufferedWriter(osw);

			// A null field is formatted by %s as the text "null", and deserialize reads it back as
			// the string "null", not as null.
			bw.write(status.toXmlString());
		} catch (FileNotFoundException e) {
			// All three failures end as the same unchecked exception. The two narrower catches
			// must stay above IOException, because both are subclasses of it.
			throw new DEXTUploadNJExtensionUploadFailedException("[DEXTNJ: Serializing the status to a file.]", e);
		} catch (UnsupportedEncodingException e) {
			throw new DEXTUploadNJExtensionUploadFailedException("[DEXTNJ: Serializing the status to a file.]", e);
		} catch (IOException e) {
			throw new DEXTUploadNJExtensionUploadFailedException("[DEXTNJ: Serializing the status to a file.]", e);
		} finally {
		    // Nothing flushes bw before this point, so the XML reaches the file only when bw is
		    // closed here.
		    NJIoUtil.closeIO(bw, osw, fos);
		}
	}
	
	/**
	 * {@code element}에서 CDATA를 가져옵니다.<br/>
	 * @param element [{@link Element}] CDATA가 포함된 노드 엘레먼트.
	 * @return [{@link String}] CDATA.
	 */
	private static String getCDATA(Element element) {
		// Text and CDATA sections are both CharacterData. For an empty element the fallback is
		// Element.getNodeValue(), which DOM defines as null.
		Node child = element.getFirstChild();
		if (child != null && (child instanceof CharacterData)) {
			return ((CharacterData) child).getData();
		}
		return element.getNodeValue();
	}
	
	/**
	 * {@code statusFilePath}에 있는 확장 기능 처리를 위한 상태 파일을 역직렬화하여 처리 상태 정보를 얻습니다.<br/>
	 * @param statusFilePath [{@link String}] 역직렬화 대상 상태 파일의 물리 경로.
	 * @return [{@link ExtensionStatus}] 확장 기능 처리 상태 객체.
	 * @throws FileNotFoundException
	 */
	public static ExtensionStatus deserialize(String statusFilePath) throws FileNotFoundException {
		ExtensionStatus status = new ExtensionStatus();
		status.setStatusFilePath(statusFilePath);
		
		File file = new File(statusFilePath);
		// A missing file is reported as a checked FileNotFoundException, while every parse or
		// format error is wrapped in the unchecked exception below.
		if (file.exists()) {
			try {
				DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
				// 상태 파일에는 DOCTYPE이 쓰이지 않으므로 외부 엔티티 처리를 막습니다.
				docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		    	DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		    	Document doc = docBuilder.parse(file);
		    	
		    	// This merges adjacent text nodes, so a plain-text value is held in the single
		    	// first child that getCDATA reads.
		    	doc.getDocumentElement().normalize();

		    	String strSize = null;
		    	// Only the first element of each tag is read, and a missing tag keeps the
		    	// constructor default (null or 0). key and actionType are never written to the
		    	// XML, so a deserialized status always has key null and NotExtension.
		    	NodeList nodes = doc.getElementsByTagName("file-name");
		    	if (nodes.getLength() > 0) {
		    		status.setFilename(getCDATA((Element) nodes.item(0)));
		    	}
		    	nodes = doc.getElementsByTagName("file-size");
		    	if (nodes.getLength() > 0) {
		    		strSize = getCDATA((Element) nodes.item(0));
		    		// An empty element yields null, and Long.parseLong then throws
		    		// NumberFormatException, which is wrapped below.
		    		status.setFileSize(Long.parseLong(strSize));
		    	}
				nodes = doc.getElementsByTagName("file-modified");
				if (nodes.getLength() > 0) {
					status.setModified(getCDATA((Element) nodes.item(0)));
				}
		    	nodes = doc.getElementsByTagName("remote-file-path");
		    	if (nodes.getLength() > 0) {
		    		status.setRemotePath(getCDATA((Element) nodes.item(0)));
		    	}
		    	nodes = doc.getElementsByTagName("local-file-path");
		    	if (nodes.getLength() > 0) {
		    		status.setLocalFilePath(getCDATA((Element) nodes.item(0)));
		    	}
		    	nodes = doc.getElementsByTagName("local-file-size");
		    	if (nodes.getLength() > 0) {
		    		strSize = getCDATA((Element) nodes.item(0));
		    		status.setLocalFileSize(Long.parseLong(strSize));
		    	}
			} catch (Exception e) {
				throw new DEXTUploadNJExtensionUploadFailedException("[DEXTNJ: Deserializing the status from a file.]", e);
			}
		} else {
			throw new FileNotFoundException(String.format("[DEXTNJ: Deserializing the status from a file.] The status file[%1$s] does not exist.", statusFilePath));
		}
		
		return status;
	}
	
	/**
     * 파일이 모두 save 되어 다 완료되었는지에 대한 여부를 반환합니다.<br/>
     * @return [boolean] 다 완료 되었으면 {@code true}, 그 외에는 {@code false}.
     */
    public boolean isDone() {
        // Only the byte counts are compared. For example, fileSize 1048576 and localFileSize
        // 1048576 give true.
        if(getFileSize() == getLocalFileSize()) {
            return true;
        }
        else {
            return false;
        }
    }
	
	/**
	 * 현재 {@link ExtensionStatus}의 값을 사용자 처리 완료 시점의 응답 문자열로 변환합니다.<br/>
	 * @return [{@link String}] 응답 문자열.
	 */
	public String toResponseString() {
		// For example, key "abc" with a local size of 2048 gives "key=abc;size=2048". A null key
		// prints as "key=null".
		return String.format("key=%1$s;size=%2$d", getKey(), getLocalFileSize());
	}
	
	/**
	 * 현재 {@link ExtensionStatus}의 값을 XML 형식의 문자열로 변환합니다.<br/>
	 * @return [{@link String}] 확장 기능 처리 상태의 XML 문자열.
	 */
	public String toXmlString() {
		StringBuilder sb = new StringBuilder();
		// The declared utf-8 matches the encoding used by the writer in serialize.
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<dextuploadnj-file>");
		sb.append(String.format("<file-name><![CDATA[%1$s]]></file-name>", getFilename()));
		sb.append(String.format("<file-size><![CDATA[%1$d]]></file-size>", getFileSize()));
		sb.append(String.format("<file-modified><![CDATA[%1$s]]></file-modified>", getModified()));
		sb.append(String.format("<remote-file-path><![CDATA[%1$s]]></remote-file-path>", getRemotePath()));
		sb.append(String.format("<local-file-path><![CDATA[%1$s]]></local-file-path>", getLocalFilePath()));
		sb.append(String.format("<local-file-size><![CDATA[%1$d]]></local-file-size>", getLocalFileSize()));
		sb.append("</dextuploadnj-file>");
		return sb.toString();
	}
	
	@Override
	public String toString() {
		return toXmlString();
	}
	
    /**
     * 확장 기능 구분을 나타냅니다.
     */
    public ExtensionActionType getActionType() {
        return this.actionType;
    }

    /**
     * 확장 기능 구분을 나타냅니다.
     */
    public void setActionType(ExtensionActionType actionType) {
        this.actionType = actionType;
    }
    
	/**
	 * 업로드 처리 요청의 고유 Key를 나타냅니다.
	 * <p>
	 * DEXTUpload.NJ에  요청한 파일 업로드 처리 요청의 고유 Key를 가져옵니다.
	 * </p>
	 * 
	 * @return 업로드 처리 요청의 고유 Key.
	 */
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * 서버상 파일의 경로를 나타냅니다.
	 * @return [{@link String}] 서버상 파일의 경로.
	 */
	public String getRemotePath() {
		return remotePath;
	}

	/**
	 * 서버상 파일의 경로를 설정합니다.
	 * @param remotePath 서버상 파일의 경로.
	 */
	public void setRemotePath(String remotePath) {
		this.remotePath = remotePath;
	}

	/** 처리 대상의 파일명 **/
	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	/** 처리 대상의 사이즈 (bytes) **/
	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	/** 처리 상태 파일의 경로 **/
	public String getStatusFilePath() {
		return statusFilePath;
	}

	public void setStatusFilePath(String statusFilePath) {
		this.statusFilePath = statusFilePath;
	}

	/** 완료된 로컬 (UPLOAD: 업로드 적용 최종 완료 파일, DOWNLOAD: 다운로드를 위한 로컬 소스 파일)파일의 경로 **/
	public String getLocalFilePath() {
		return localFilePath;
	}

	public void setLocalFilePath(String localFilePath) {
		this.localFilePath = localFilePath;
	}

	/** 완료된 로컬 파일의 크기 (byte) **/
	public long getLocalFileSize() {
		return localFileSize;
	}

	public void setLocalFileSize(long localFileSize) {
		this.localFileSize = localFileSize;
	}
	
	public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }
}
