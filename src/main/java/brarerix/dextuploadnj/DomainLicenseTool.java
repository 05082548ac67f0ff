/*
 * Turns an AES-128 license key into a checked DomainLicense and tests a request host against it.
 * decodeLicense yields text of "|"-separated name=value pairs, and loadLicenseInfo parses and
 * validates that text. isEvaluation, isCommercial and isExpired then classify the result, and
 * authenticate matches a host. All methods are static and share no state, but each one after
 * parsing reads fields that loadLicenseInfo fills.
 */
package brarerix.dextuploadnj;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

public class DomainLicenseTool {
	/**
	 * Product ID prefixes that isCommercial and isEvaluation use to tell a commercial PID from an
	 * evaluation one.
	 */
	private final static String PID_PREFIX = "DDNJ";
	private final static String EID_PREFIX = "EDNJ";
	
	private DomainLicenseTool() {}

	/**
	 * Decrypts with a fixed ASCII key and IV and reads the plain text as UTF-8; encodeLicense uses
	 * the same key, IV and charset, so the two calls reverse each other.
	 */
	public static String decodeLicense(String authKey) {
		byte[] key = "LICENSE_KEY_HERE".getBytes(Charset.forName("ASCII"));
		byte[] iv = "0102030405060708".getBytes(Charset.forName("ASCII"));
		return NJSecurityUtil.decodeAES128(authKey, key, iv, Charset.forName("UTF-8"));
	}
	
	public static String encodeLicense(String source) {
		byte[] key = "LICENSE_KEY_HERE".getBytes(Charset.forName("ASCII"));
		byte[] iv = "0102030405060708".getBytes(Charset.forName("ASCII"));
		return NJSecurityUtil.encodeAES128(source, key, iv, Charset.forName("UTF-8"));
	}
	
	public static DomainLicense loadLicenseInfo(String decoded) {
		DomainLicense license = new DomainLicense();
		String pid, sn, ml, sl, strServices, strExpiredDate;
		pid = sn = ml = sl = strServices = strExpiredDate = "";
		
		// Keys match case-insensitively and only the first "=" splits, so "pid=A=B" yields "A=B";
		// unknown pairs are skipped and a repeated key keeps its last value.
		for(String next :decoded.split("\\|")) {
			if(next.toLowerCase().startsWith("pid="))
				pid = next.split("=", 2)[1];
			else if(next.toLowerCase().startsWith("sn="))
				sn = next.split("=", 2)[1];
			else if(next.toLowerCase().startsWith("ml="))
				ml = next.split("=", 2)[1];
			else if(next.toLowerCase().startsWith("sl="))
				sl = next.split("=", 2)[1];
			else if (next.toLowerCase().startsWith("services="))
				strServices = next.split("=", 2)[1];
			else if (next.toLowerCase().startsWith("expired="))
				strExpiredDate = next.split("=", 2)[1];
		}
		
		license.setPid(pid);
		license.setSn(sn);
		// If ml or sl is missing it stays empty and parseInt throws NumberFormatException rather
		// than the authentication exception.
		license.setLicenseType(Integer.parseInt(ml, 10));
		license.setServiceCount(Integer.parseInt(sl, 10));
		// "a.com;b.com" adds two services; an absent services entry adds one empty string.
		license.getServices().addAll(Arrays.asList(strServices.split(";")));

		// The expiry is optional and must be eight digits in yyyyMMdd form; without it getExpired
		// stays unset.
		if(!NJStringUtil.isNullOrWhiteSpace(strExpiredDate)) {
			SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
			try {
				license.setExpired(fmt.parse(strExpiredDate));
			} catch (ParseException e) {
				throw new DEXTUploadNJAuthenticateFailedException(AuthenticationResult.Error, 
							"[DEXTNJ.DomainLicenseTool.loadLicenseInfo] The expired date format is wrong.");
			}
		}

		if(NJStringUtil.isNullOrWhiteSpace(license.getPid())) {
			throw new DEXTUploadNJAuthenticateFailedException(AuthenticationResult.Error, 
						"[DEXTNJ.DomainLicenseTool.loadLicenseInfo] The PID(Product ID) does not exist.");
		}

		if(NJStringUtil.isNullOrWhiteSpace(license.getSn())) {
			throw new DEXTUploadNJAuthenticateFailedException(AuthenticationResult.Error, 
						"[DEXTNJ.DomainLicenseTool.loadLicenseInfo] The SN(Serial Number) doese not exist.");
		}
		
		// The PID must be exactly 12 characters, its four-character prefix included.
		if(license.getPid().length() != 12) {
			throw new DEXTUploadNJAuthenticateFailedException(AuthenticationResult.Error,
					String.format("[DEXTNJ.DomainLicenseTool.loadLicenseInfo] The PID(%s) is not correct.",license.getPid()));
		}
		
		return license;
	}
	
	/**
	 * Evaluation needs the EDNJ prefix, license type 0, exactly one service and an expiry date.
	 */
	public static boolean isEvaluation(DomainLicense license) {
		if( license.getPid().startsWith(EID_PREFIX) &&
				license.getLicenseType() == 0 && 
				license.getServiceCount() == 1 &&
				license.getExpired() != null) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Requires a set expiry date. Adding one day keeps the expiry day itself valid: a license
	 * expiring at midnight of day D counts as expired only after midnight of D+1.
	 */
	public static boolean isExpired(DomainLicense license) {
		Calendar exp = Calendar.getInstance();
		exp.setTime(license.getExpired());
		exp.add(Calendar.DATE, 1);
		
		Calendar now = Calendar.getInstance();
		if(exp.compareTo(now) < 0)
			return true;
		
		return false;
	}
	
	/**
	 * Commercial needs the DDNJ prefix, license type 1 or 2 and at least one service.
	 */
	public static boolean isCommercial(DomainLicense license) {
		if( license.getPid().startsWith(PID_PREFIX) && 
				license.getLicenseType() >= 1 && 
				license.getLicenseType() <= 2 &&
				license.getServiceCount() >= 1) {
			return true;
		}
		
		return false;
	}
	
	public static void authenticate(DomainLicense license, String host) {
		// Any failure while resolving the URL leaves host exactly as passed in. Otherwise element
		// 2 of the resolved list becomes the host.
		try { host = NJStringUtil.resolveFromURL(host).get(2); } catch(Exception e) {}
		host = host.toUpperCase();
		
		if(host.equals("LOCALHOST") || host.equals("127.0.0.1")) {
			return;
		}
		
		String cservice = null;
		int mi = -1;
		// Only the first min(serviceCount, services.size()) entries are checked, so a count of 2
		// with three listed services ignores the third.
		int max = Math.min(license.getServiceCount(), license.getServices().size());
		// Type 2 accepts a service and its subdomains; other types need an exact case-insensitive
		// match.
		boolean isULT = license.getLicenseType() == 2;
		
		for(int i = 0; i < max; i++) {
			cservice = license.getServices().get(i).toUpperCase(); 
			if(isULT) {
				if(cservice.startsWith("*.")) 
					cservice = cservice.substring(2);
				
				// Example: "*.example.com" becomes "EXAMPLE.COM". Host "A.EXAMPLE.COM" finds it at
				// index 2 with a dot before and nothing after, so it passes, while
				// "BADEXAMPLE.COM" has no dot before and fails.
				mi = host.indexOf(cservice);
				if((mi == 0) && (host.length() == cservice.length()))
					return;
				else if((mi > 0) && (host.charAt(mi-1) == '.') && (host.length() == mi+cservice.length())) 
					return;
			} else if(cservice.equals(host))
				return;
		}
		
		// Reached only when no checked service matched the host.
		throw new DEXTUploadNJAuthenticateFailedException(
				String.format("[DEXTNJ.DomainLicenseTool.authenticate] The service(%1$s) is not available domain(IP).", host));
	}
}
