package brarerix.dextuploadnj;

import java.io.File;

/**
 * 업로드된 파일 아이템 주요 기능 인터페이스
 */
public interface FileItem extends FieldItem {
    /** 
     * 업로드한 파일이 없는지 여부 반환
     * @return 유효한 파일이 없는 경우, true 반환.
     */
    boolean isEmpty();
    
    /**
     * 파일명 반환 메소드
     * @return 파일명 반환
     */
    String getFilename();
    
    /**
     * 확장자 명이 제거된 파일명 반환 메소드
     * @return 확장자 명이 제거된 파일명 반환
     */
    String getFilenameWithoutExtension();
    
    /**
     * 컨텐츠 타입 얻어 오기
     * @return 컨텐츠 타입 반환 ("text/plain"과 같은 Content-Type)
     */
    String getContentType();

    /**
     * 전송 받은 파일 바이너리가 저장된 <strong>임시 파일</strong> 경로 반환
     * @return 임시 파일 경로 반환
     */
    String getTempFilePath();
    
    /**
     * 전송 받은 파일 바이너리가 저장된 <strong>임시 File</strong> 객체 반환
     * @return 임시 파일 File 객체 반환
     */
    File getTempFile();

    /**
     * 업로드 된 파일 크기 반환
     * @return 업로드 된 파일 크기 반환
     */
    long getFileSize();
    
    /**
     * 원본 파일 크기 반환
     * @return 원본 파일 크기 반환
     */
    long getOriginalFileSize();

    /**
     * 제한 파일 크기를 넘지 않은 파일인지 반환
     * @return 업로드 제한 파일 크기를 초과하지 않았으면, true 반환
     */
    boolean isEligibleFile();

    /**
     * 파일 확장자 명 반환하는 메소드
     * @return 확장자 명 반환
     */
    String getExtension();

    /**
     * 마지막으로 저장한 서버 디스크 상의 파일 경로 반환
     * @return 서버 디스크 상의 파일 전체 경로 반환 (파일명 포함)
     */
    String getLastSavedFilePath();
    
    /**
     * 마지막으로 저장한 서버 디스크 상의 <strong>파일명</strong> 반환
     * @return 서버 디스크 상의 <strong>파일명</strong> 반환
     */
    String getLastSavedFilename();
    
    /**
     * 임시 저장된 파일 삭제
     */
    void deleteTempFile();

    /**
     * 실제 디스크에 파일 저장할 때, 파일에 대한 복사 작업 옵션 반환
     * @return 파일 복사 작업 옵션
     */
    FileCopyOption getFileCopyOption();
    
    /**
     * 실제 디스크에 파일 저장할 때, 파일에 대한 복사 작업 옵션 설정
     * @param copyOption 파일 복사 작업 옵션
     */
    void setFileCopyOption(FileCopyOption copyOption);
    
    /**
     * 임시 디렉토리에 저장된 파일 데이터를 지정한 경로와 파일명으로 저장합니다.
     * @param path 서버 디스크 상의 저장될 디렉토리 경로<br>
     *ex) C:\\Temp or C:/Temp or /usr/share/nginx/html
     * @param filename 저장할 파일명
     * @param overwrite 동일한 파일명이 서버 디스크상에 존재할 경우, 덮어 쓰기 여부
     * @param createDirectory 파일 저장시 디렉토리 자동 생성 여부
     * @return 서버 디스크 상에 저장된 파일명 반환
     */
    String saveAs(String path, String filename, boolean overwrite, boolean createDirectory);
    
    /**
     * 임시 디렉토리에 저장된 파일 데이터를 지정한 경로와 파일명으로 저장합니다.
     * @param path 서버 디스크 상의 저장될 디렉토리 경로
     * @param filename 저장할 파일명
     * @param overwrite 동일한 파일명이 서버 디스크상에 존재할 경우, 덮어 쓰기 여부
     * @return 서버 디스크 상에 저장된 파일명 반환
     */
    String saveAs(String path, String filename, boolean overwrite);
    
    /**
     * 임시 디렉토리에 저장된 파일 데이터를 지정한 경로로 저장합니다.
     * @param path 서버 디스크 상의 저장될 파일 경로
     * @param overwrite 동일한 파일명이 서버 디스크상에 존재할 경우, 덮어 쓰기 여부
     * @param createDirectory 파일 저장시 디렉토리 자동 생성 여부
     * @return 서버 디스크 상에 저장된 파일명 반환
     */
    String saveAs(String path, boolean overwrite, boolean createDirectory);
    
    /**
     * 임시 디렉토리에 저장된 파일 데이터를 지정한 경로로 저장합니다.
     * @param path 서버 디스크 상의 저장될 파일 경로
     * @param overwrite 동일한 파일명이 서버 디스크상에 존재할 경우, 덮어 쓰기 여부
     * @return 서버 디스크 상에 저장된 파일명 반환
     */
    String saveAs(String path, boolean overwrite);
     
    /**
     * 임시 디렉토리에 저장된 파일 데이터를 지정한 경로로 저장합니다.
     * @param path 서버 디스크 상의 저장될 파일 경로
     * @return 서버 디스크 상에 저장된 파일명 반환
     */
    String saveAs(String path);
    
    /**
     * 임시 디렉토리에 저장된 파일 데이터를 지정한 디렉토리에 저장합니다.
     * @param path 서버 디스크 상의 저장될 디렉토리 경로
     * @param overwrite 동일한 파일명이 서버 디스크상에 존재할 경우, 덮어 쓰기 여부
     * @param createDirectory 파일 저장시 디렉토리 자동 생성 여부
     * @return 서버 디스크 상에 저장된 파일명 반환
     */
    String save(String path, boolean overwrite, boolean createDirectory);
    
    /**
     * 임시 디렉토리에 저장된 파일 데이터를 지정한 디렉토리에 저장합니다.
     * @param path 서버 디스크 상의 저장될 디렉토리 경로
     * @param overwrite 동일한 파일명이 서버 디스크상에 존재할 경우, 덮어 쓰기 여부
     * @return 서버 디스크 상에 저장된 파일명 반환
     */
    String save(String path, boolean overwrite);
    
    /**
     * 임시 디렉토리에 저장된 파일 데이터를 지정한 디렉토리에 저장합니다.
     * @param path 서버 디스크 상의 저장될 디렉토리 경로
     * @return 서버 디스크 상에 저장된 파일명 반환
     */
    String save(String path);
    
    /**
     * 임시 디렉토리에 저장된 파일 데이터를 저장합니다.
     * @param overwrite 동일한 파일명이 서버 디스크상에 존재할 경우, 덮어 쓰기 여부
     * @param createDirectory 파일 저장시 디렉토리 자동 생성 여부
     * @return 서버 디스크 상에 저장된 파일명 반환
     */
    String save(boolean overwrite, boolean createDirectory);
    
    /**
     * 임시 디렉토리에 저장된 파일 데이터를 저장합니다.
     * @param overwrite 동일한 파일명이 서버 디스크상에 존재할 경우, 덮어 쓰기 여부
     * @return 서버 디스크 상에 저장된 파일명 반환
     */
    String save(boolean overwrite);
    
    /**
     * 임시 디렉토리에 저장된 파일 데이터를 저장합니다.
     * @return 서버 디스크 상에 저장된 파일명 반환
     */
    String save();
    
    /**
     * 임시 디렉토리에 저장된 파일 데이터를 저장 옵션에 따라 저장합니다.
     * @param saveOption 파일 저장 옵션
     * @return 서버 디스크 상에 저장된 파일명 반환
     */
    String save(FileSaveOption saveOption);
    
    /**
     * 업로드 된 파일 컨텐츠 내용 반환
     * @param deleteTempFile 임시 디렉토리에 저장된 파일을 삭제하고자 하면 true, 그렇지 않으면 false
     * @return 파일 내용이 byte 배열로 반환됨.
     */
    byte[] get(boolean deleteTempFile);
    
    /**
     * 업로드 된 파일 컨텐츠 내용을 메모리 상에 올려 두었는지 반환
     * @return 메모리 상에 컨텐츠가 올라와 있으면, true 반환
     */
    boolean isCached();
    
    /**
     * 메모리 상에 올려 둔 파일 컨텐츠 해제
     */
    void removeCache();
    
    /**
     * 환경 설정 객체 반환
     * @return Environment 객체
     */
    Environment getEnviroment();

    /**
     * 허용되지 않은 파일이어서 필터링되었는지 여부를 반환
     * @return 필터링 된 경우, true 반환
     */
    boolean isFiltered();
}
