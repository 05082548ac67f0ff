package brarerix.dextuploadnj.support.common;

/**
 * 확장 기능 구분: 확장 요청이 아님, 업로드 준비, 이어 올리기, 업로드 완료.
 */
public enum ExtensionActionType {
	NotExtension,
	Preparing,
	Attaching,
	Done
}
