package brarerix.dextuploadnj;

/**
 * Holds the result of the last license check.
 */
public final class NJLicenseInformation {
	private static volatile AuthenticationResult result = AuthenticationResult.NotYet;

	private NJLicenseInformation() {}

	public static AuthenticationResult getResult() {
		return result;
	}

	public static void setResult(AuthenticationResult result) {
		NJLicenseInformation.result = result;
	}
}
