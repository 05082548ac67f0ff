package brarerix.dextuploadnj;

/**
 * The outcome of the last license check.
 */
public enum AuthenticationResult {
	NotYet,
	Evaluation,
	Expired,
	ServerOk,
	ServerFail,
	Error
}
