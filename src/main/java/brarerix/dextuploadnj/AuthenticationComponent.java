/*
 * Every subclass constructor runs this check first, so a refused license throws before any parser
 * exists. A license file path takes priority; an auth key is used only when no path is set; with
 * neither, the check fails with NotYet. On the domain path the outcome is stored in
 * NJLicenseInformation before each throw and after a pass.
 */
package brarerix.dextuploadnj;

import java.io.File;

/**
 * The base of every request parser: its constructor checks the license before anything else
 * runs. A license file goes to ServerLicenseManager; a license auth key is checked as a domain
 * license; with neither, the check refuses.
 */
public abstract class AuthenticationComponent {

	protected AuthenticationComponent(Environment environment, String host) {
		// Because the file path is tested first, an auth key that is also set is ignored.
		if (!NJStringUtil.isNullOrWhiteSpace(environment.getLicenseFilePath())) {
			new ServerLicenseManager().authenticate(new File(environment.getLicenseFilePath()), host);
		} else if (!NJStringUtil.isNullOrWhiteSpace(environment.getLicenseAuthKey())) {
			authenticateDomainLicense(environment.getLicenseAuthKey(), host);
		} else {
			// The result is stored before throwing so that NJLicenseInformation reports NotYet
			// afterwards.
			NJLicenseInformation.setResult(AuthenticationResult.NotYet);
			throw new DEXTUploadNJAuthenticateFailedException(AuthenticationResult.NotYet,
					"[DEXTNJ: AuthenticationComponent.<init>] Neither licenseFilePath nor licenseAuthKey is set.");
		}
	}

	/**
	 * Evaluation is tested before commercial. An expired evaluation throws Expired, and a license
	 * that is neither kind throws Error. The passing result is stored only after
	 * DomainLicenseTool.authenticate returns, so a host check that throws leaves the stored result
	 * unchanged.
	 */
	private static void authenticateDomainLicense(String authKey, String host) {
		DomainLicense license = DomainLicenseTool.loadLicenseInfo(DomainLicenseTool.decodeLicense(authKey));
		AuthenticationResult result;

		if (DomainLicenseTool.isEvaluation(license)) {
			if (DomainLicenseTool.isExpired(license)) {
				NJLicenseInformation.setResult(AuthenticationResult.Expired);
				throw new DEXTUploadNJAuthenticateFailedException(AuthenticationResult.Expired,
						"[DEXTNJ: AuthenticationComponent.authenticateDomainLicense] Evaluation period of the product has expired.");
			}
			result = AuthenticationResult.Evaluation;
		} else if (DomainLicenseTool.isCommercial(license)) {
			result = AuthenticationResult.ServerOk;
		} else {
			NJLicenseInformation.setResult(AuthenticationResult.Error);
			throw new DEXTUploadNJAuthenticateFailedException(AuthenticationResult.Error,
					"[DEXTNJ: AuthenticationComponent.authenticateDomainLicense] The license is neither an evaluation nor a commercial license.");
		}

		DomainLicenseTool.authenticate(license, host);
		NJLicenseInformation.setResult(result);
	}
}
