package brarerix.dextuploadnj;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Calendar;

/**
 * 서버 라이선스 관리자
 */
public class ServerLicenseManager {
	/** NJ 인증에서 변하지 않는 제품 아이디의 접두어 */
	private static final String PID_PREFIX = "DJNJ";
	/** 평가판 라이선스 인증에 사용되는 PID */
	private static final String EVALUATION_PID = "BRARERIX";
	/** 평가판 라이선스 인증에 사용되는 SN */
	private static final String EVALUATION_SN = "BRARERIX";
	/** 평가판 라이선스의 사용 기한(일) */
	private static final int EVALUATION_LIMIT = 30;
	
	/** HTTP로 인증하기 위한 웹 페이지 URL */
	private static final String HTTP_AUTHENICATION_PATH = "http://license-server.example/auth/setup.asp";
	/** HTTP 질의에 사용할 쿼리 문자열 */
	private static final String URL_QUERY = "PID=%1$s&SN=%2$s&CName=%3$s&IP=%4$s&VER=%5$s&CPU=%6$s&URL=%7$s";
	
	/** 인증 안 함 vs 인증 서버의 접속 실패 */
	private static final int HTTP_AUTHENTICATION_CODE_NOTRY = 0;
	/** 인증 서버의 응답 문제 */
	private static final int HTTP_AUTHENTICATION_CODE_SERVERPROBLEM = 1;
	/** 인증 패킷(문자열) 오류 */
	private static final int HTTP_AUTHENTICATION_CODE_ILLEGALRESP = 2;
	/** 인증 서버의 PID/SN 인증 실패 */
	private static final int HTTP_AUTHENTICATION_CODE_FAIL = 3;
	/** 인증 성공 */
	private static final int HTTP_AUTHENTICATION_CODE_OK = 4;
	/** 기타 오류 */
	private static final int HTTP_AUTHENTICATION_CODE_UNKNOWNERR = 5;
	/** 버전 문제 */
	private static final int HTTP_AUTHENTICATION_CODE_VERSIONERR = 6;
	/** 라이선스가 다른 장비에 설치됨 */
	private static final int HTTP_AUTHENTICATION_CODE_TARGETERR = 7;
	
	/**
	 * 주어진 라이선스 파일을 인증한다.
	 * 
	 * @param licenseFile 인증할 라이선스 파일
	 * @param host 인증 서버에 전달할 도메인
	 */
	public void authenticate(File licenseFile, String host) {
		ServerLicense lic = loadLicenseFromFile(licenseFile);
		
		//평가판 라이선스과 일반 라이선스 구분
		//평가판 라이선스: 1번만 사용, 30일 제한
		//일반 라이선스: 라이선스 파일의 내용에 따라서 정품/평가판/미인증
		if (isEvaluation(lic)) {
			//평가판 라이선스 처리
			authenticateToEvaluation(lic);
		} else {
			//일반 라이선스 처리
			authenticateCertificateLicense(lic, host);
		}
	}
	
	/**
	 * 주어진 라이선스 파일에서 라이선스 정보를 로드한다.
	 * @param licenseFile 로드할 라이선스 파일
	 * @return 파일에서 읽은 정보로 초기화된 라이선스 정보 객체
	 */
	private ServerLicense loadLicenseFromFile(File licenseFile) {
		ServerLicense license = new ServerLicense();
		license.setLicenseFile(licenseFile);
		
		FileInputStream fs = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		
		try {
			if (!licenseFile.exists()) {
				NJLicenseInformation.setResult(AuthenticationResult.Error);
				throw new DEXTUploadNJAuthenticateFailedException(String.format(
						"[DEXTNJ.%1$s.loadLicenseFromFile] The license file[%2$s] cannot be found.",
						ServerLicenseManager.class.getSimpleName(), licenseFile.getCanonicalPath()));
			}
			
			if (!licenseFile.isFile()) {
				NJLicenseInformation.setResult(AuthenticationResult.Error);
				throw new DEXTUploadNJAuthenticateFailedException(String.format(
						"[DEXTNJ.%1$s.loadLicenseFromFile] The license file[%2$s] is not file.",
						ServerLicenseManager.class.getSimpleName(), licenseFile.getCanonicalPath()));
			}
			
			if (!licenseFile.canRead()) {
				NJLicenseInformation.setResult(AuthenticationResult.Error);
				throw new DEXTUploadNJAuthenticateFailedException(String.format(
						"[DEXTNJ.%1$s.loadLicenseFromFile] Not accessible file[%2$s].",
						ServerLicenseManager.class.getSimpleName(), licenseFile.getCanonicalPath()));
			}
			
			fs = new FileInputStream(licenseFile);
			isr = new InputStreamReader(fs, "UTF-8");
			br = new BufferedReader(isr);
			
			String line = null;
			String[] tokens = null;
			
			boolean isFirstLine = true;
			while ((line = br.readLine()) != null) {
				if (isFirstLine) {
					line = NJStringUtil.dicardUtf8Bom(line);
					isFirstLine = false;
				}
				
				tokens = line.toUpperCase().split("=");
				if (tokens != null && 2 == tokens.length) {
					if (tokens[0].trim().equalsIgnoreCase("PID")) {
						license.setPid(tokens[1].trim());
					} else if (tokens[0].trim().equalsIgnoreCase("SN")) {
						license.setSn(tokens[1].trim());
					} else if (tokens[0].trim().equalsIgnoreCase("OTP")) {
						license.setOtp(tokens[1].trim());
					} else if (tokens[0].trim().equalsIgnoreCase("AUTHKEY")) {
						license.setAuthkey(tokens[1].trim());
					}
				}
			}
		} catch (DEXTUploadNJAuthenticateFailedException e) {
			throw e;
		} catch (FileNotFoundException e) {
			throw new DEXTUploadNJAuthenticateFailedException(String.format(
					"[DEXTNJ.%1$s.loadLicenseFromFile]", ServerLicenseManager.class.getSimpleName()), e);
		} catch (UnsupportedEncodingException e) {
			throw new DEXTUploadNJAuthenticateFailedException(String.format(
					"[DEXTNJ.%1$s.loadLicenseFromFile]", ServerLicenseManager.class.getSimpleName()), e);
		} catch (IOException e) {
			throw new DEXTUploadNJAuthenticateFailedException(String.format(
					"[DEXTNJ.%1$s.loadLicenseFromFile]", ServerLicenseManager.class.getSimpleName()), e);
		} finally {
			NJIoUtil.closeIO(br, isr, fs);
		}
		
		return license;
	}
	
	/**
	 * 주어진 라이선스 정보가 평가판 라이선스인지를 검사한다.
	 * 
	 * @param license 평가판 여부를 확인할 라이선스 정보 객체
	 * @return 평가판 라이선스이면 true, 아니면 false
	 */
	private boolean isEvaluation(ServerLicense license) {
		if (NJStringUtil.isNullOrWhiteSpace(license.getPid())) {
			NJLicenseInformation.setResult(AuthenticationResult.Error);
			throw new DEXTUploadNJAuthenticateFailedException(String.format(
					"[DEXTNJ.%1$s.isEvaluation] The PID(Product ID) does not exist.",
					ServerLicenseManager.class.getSimpleName()));
		}
		
		if (NJStringUtil.isNullOrWhiteSpace(license.getSn())) {
			NJLicenseInformation.setResult(AuthenticationResult.Error);
			throw new DEXTUploadNJAuthenticateFailedException(String.format(
					"[DEXTNJ.%1$s.isEvaluation] The SN(Serial Number) doese not exist.",
					ServerLicenseManager.class.getSimpleName()));
		}
		
		if (EVALUATION_PID.equalsIgnoreCase(license.getPid()) &&
				EVALUATION_SN.equalsIgnoreCase(license.getSn())) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 주어진 라이선스 정보로 평가판 라이선스를 인증한다.
	 * 
	 * @param license 인증할 라이선스 정보 객체
	 */
	private void authenticateToEvaluation(ServerLicense license) {
		String otp = license.getOtp();
		String authkey = license.getAuthkey();
		
		if (NJStringUtil.isNullOrWhiteSpace(otp) && NJStringUtil.isNullOrWhiteSpace(authkey)) {
			//연결된 OTP, AUTHKEY가 없음. 평가판을 처음 사용. 라이선스 파일에 정보를 적음
			setEvaluationLicense(license);
			writeLicenseToFile(license);
			NJLicenseInformation.setResult(AuthenticationResult.Evaluation);
		} else if (NJStringUtil.isNullOrWhiteSpace(otp) || NJStringUtil.isNullOrWhiteSpace(authkey)) {
			//OTP 혹은 AUTHKEY 둘 중 하나만 있음. 무결성이 훼손
			NJLicenseInformation.setResult(AuthenticationResult.Error);
			throw new DEXTUploadNJAuthenticateFailedException(String.format(
					"[DEXTNJ.%1$s.authenticateToEvaluation] It is an evaluation license that OTP or AUTHKEY information is missing.",
					ServerLicenseManager.class.getSimpleName()));
		} else {
			//이미 연결된 OTP, AUTHKEY가 있음. 평가판을 사용. OTP, AUTHKEY를 이용해 유효성은 검증.
			if (isAvailableEvaluation(license)) {
				NJLicenseInformation.setResult(AuthenticationResult.Evaluation);
			} else {
				NJLicenseInformation.setResult(AuthenticationResult.Expired);
				throw new DEXTUploadNJAuthenticateFailedException(String.format(
						"[DEXTNJ.%1$s.authenticateToEvaluation] Evaluation period of the product has expired.",
						ServerLicenseManager.class.getSimpleName()));
			}
		}
	}
	
	/**
	 * 평가판 라이선스를 설정하는 인증을 시작한다.
	 * 
	 * @param license 평가판 라이선스 정보 객체
	 */
	private void setEvaluationLicense(ServerLicense license) {
		InetAddress inet = null;
		try {
			inet = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			throw new DEXTUploadNJAuthenticateFailedException(String.format(
					"[DEXTNJ.%1$s.setEvaluationLicense] The local host name could not be resolved into an address.",
					ServerLicenseManager.class.getSimpleName()));
		}
		
		String hostName = inet.getHostName().toUpperCase();
		
		//OTP = MD5(호스트명)
		license.setOtp(NJSecurityUtil.makeMd5Digest(hostName));
		
		//AUTHKEY = MD5(오늘 날짜 문자열)
		String ymd = createDateStringFromToday(0);
		license.setAuthkey(NJSecurityUtil.makeMd5Digest(ymd));
	}
	
	/**
	 * 파일에 라이선스 정보를 작성한다.
	 * 
	 * @param license 작성할 라이선스 정보 객체
	 */
	private void writeLicenseToFile(ServerLicense license) {
		FileWriter fw = null;
		BufferedWriter bw = null;
		
		try {
			fw = new FileWriter(license.getLicenseFile());
			bw = new BufferedWriter(fw);
			bw.write(license.toFileContent());
		} catch (IOException e) {
			throw new DEXTUploadNJAuthenticateFailedException(String.format(
					"[DEXTNJ.%1$s.writeLicenseToFile]", ServerLicenseManager.class.getSimpleName()), e);
		} finally {
			NJIoUtil.closeIO(bw, fw);
		}
	}
	
	/**
	 * 오늘 날짜로부터 특정 일 수 전까지의 날짜 문자열을 생성한다.
	 * 
	 * @param agoDays 과거 날 수
	 * @return 연, 월(0부터 시작), 일을 자릿수 채움 없이 이어 붙인 날짜 문자열
	 */
	private String createDateStringFromToday(int agoDays) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -agoDays);
		return String.format("%1$d%2$d%3$d",
				cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
	}
	
	/**
	 * 주어진 라이선스의 OTP, AUTHKEY를 이용해서 평가판 유효성을 검사한다.
	 * 
	 * @param license 평가판 유효성을 검사할 라이선스 정보 객체
	 * @return 아직 유효하면 true, 아니면 false
	 */
	private boolean isAvailableEvaluation(ServerLicense license) {
		InetAddress inet = null;
		try {
			inet = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			throw new DEXTUploadNJAuthenticateFailedException(String.format(
					"[DEXTNJ.%1$s.isAvailableEvaluation] The local host name could not be resolved into an address.",
					ServerLicenseManager.class.getSimpleName()));
		}
		
		String hostName = inet.getHostName().toUpperCase();
		if (!license.getOtp().equals(NJSecurityUtil.makeMd5Digest(hostName))) {
			return false;
		}
		
		//오늘부터 평가 기한 이전까지의 날짜 중 AUTHKEY와 일치하는 날짜가 있는지 확인
		for (int i = 0; i < EVALUATION_LIMIT; i++) {
			String md5Date = NJSecurityUtil.makeMd5Digest(createDateStringFromToday(i));
			if (license.getAuthkey().equalsIgnoreCase(md5Date)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * 주어진 라이선스 정보를 인증한다. (정보 완결성 및 인증 가능 여부를 검사한다)
	 * 
	 * @param license 인증할 라이선스 정보 객체
	 * @param domain 인증 서버에 전달할 도메인
	 */
	private void authenticateCertificateLicense(ServerLicense license, String domain) {
		String otp = license.getOtp();
		String authkey = license.getAuthkey();
		
		if (!license.getPid().startsWith(PID_PREFIX)) {
			NJLicenseInformation.setResult(AuthenticationResult.ServerFail);
			throw new DEXTUploadNJAuthenticateFailedException(String.format(
					"[DEXTNJ.%1$s.authenticateCertificateLicense] Your license[%2$s] is not acceptable for this product. Please make sure your license.",
					ServerLicenseManager.class.getSimpleName(), license.getPid()));
		}
		
		int code = 0;
		if (NJStringUtil.isNullOrWhiteSpace(otp) && NJStringUtil.isNullOrWhiteSpace(authkey)) {
			//최초 사용 - CS 서버에 인증해 OTP, AUTHKEY를 받은 후 파일에 정보를 기록
			code = authenticateThroughHttp(license, domain);

			switch (code) {
			case HTTP_AUTHENTICATION_CODE_OK:
				writeLicenseToFile(license);
				NJLicenseInformation.setResult(AuthenticationResult.ServerOk);
				break;
			case HTTP_AUTHENTICATION_CODE_NOTRY:
				NJLicenseInformation.setResult(AuthenticationResult.NotYet);
				throw new DEXTUploadNJAuthenticateFailedException(String.format(
						"[DEXTNJ.%1$s.authenticateCertificateLicense] Server authentication cannot be tried. Internet access is blocked or filtered, or 'license-server.example' cannot be found from DNS.",
						ServerLicenseManager.class.getSimpleName()));
			case HTTP_AUTHENTICATION_CODE_SERVERPROBLEM:
				NJLicenseInformation.setResult(AuthenticationResult.NotYet);
				throw new DEXTUploadNJAuthenticateFailedException(String.format(
						"[DEXTNJ.%1$s.authenticateCertificateLicense] Server authentication error(500, 404, etc.) occurred. Please contact Example Software Inc.",
						ServerLicenseManager.class.getSimpleName()));
			case HTTP_AUTHENTICATION_CODE_ILLEGALRESP:
				NJLicenseInformation.setResult(AuthenticationResult.NotYet);
				throw new DEXTUploadNJAuthenticateFailedException(String.format(
						"[DEXTNJ.%1$s.authenticateCertificateLicense] There is a problem with authentication result. Please contact Example Software Inc.",
						ServerLicenseManager.class.getSimpleName()));
			case HTTP_AUTHENTICATION_CODE_FAIL:
				NJLicenseInformation.setResult(AuthenticationResult.ServerFail);
				throw new DEXTUploadNJAuthenticateFailedException(String.format(
						"[DEXTNJ.%1$s.authenticateCertificateLicense] Server authentication has failed. Please make sure the PID(Product ID), SN(Serial Number) and try again.",
						ServerLicenseManager.class.getSimpleName()));
			case HTTP_AUTHENTICATION_CODE_UNKNOWNERR:
				NJLicenseInformation.setResult(AuthenticationResult.NotYet);
				throw new DEXTUploadNJAuthenticateFailedException(String.format(
						"[DEXTNJ.%1$s.authenticateCertificateLicense] There is a problem during authentication process. Please contact Example Software Inc.",
						ServerLicenseManager.class.getSimpleName()));
			case HTTP_AUTHENTICATION_CODE_VERSIONERR:
				NJLicenseInformation.setResult(AuthenticationResult.ServerFail);
				throw new DEXTUploadNJAuthenticateFailedException(String.format(
						"[DEXTNJ.%1$s.authenticateCertificateLicense] Your license cannot use current product. Please change the product with proper version, or purchase MT license.",
						ServerLicenseManager.class.getSimpleName()));
			case HTTP_AUTHENTICATION_CODE_TARGETERR:
				NJLicenseInformation.setResult(AuthenticationResult.ServerFail);
				throw new DEXTUploadNJAuthenticateFailedException(String.format(
						"[DEXTNJ.%1$s.authenticateCertificateLicense] Your license is already used at another server. If you want to check an available server of the license, please visit our site and modify your information(installation) of the license.",
						ServerLicenseManager.class.getSimpleName()));
			}
		} else if (NJStringUtil.isNullOrWhiteSpace(otp) || NJStringUtil.isNullOrWhiteSpace(authkey)) {
			//OTP 혹은 AUTHKEY 둘 중 하나만 있음. 무결성이 훼손
			NJLicenseInformation.setResult(AuthenticationResult.Error);
			throw new DEXTUploadNJAuthenticateFailedException(String.format(
					"[DEXTNJ.%1$s.authenticateCertificateLicense] It is a license that the OTP or AUTHKEY information is missing.",
					ServerLicenseManager.class.getSimpleName()));
		} else {
			//CS 서버에 먼저 질의하고, 서버와의 인증이 정상적으로 이루어지지 않은 경우에만 OTP AUTHKEY로 로컬 인증을 수행
			String tempOTP = license.getOtp();
			String tempAUTHKEY = license.getAuthkey();
			
			code = authenticateThroughHttp(license, domain);
			
			switch (code) {
			case HTTP_AUTHENTICATION_CODE_NOTRY:
			case HTTP_AUTHENTICATION_CODE_SERVERPROBLEM:
			case HTTP_AUTHENTICATION_CODE_ILLEGALRESP:
			case HTTP_AUTHENTICATION_CODE_UNKNOWNERR:
				//위 4가지 경우에는 OTP, AUTHKEY 이용한 로컬 인증을 수행한다.
				license.setOtp(tempOTP);
				license.setAuthkey(tempAUTHKEY);
				if (authenticateLocally(license)) {
					//정상적으로 인증을 수행하므로 결과를 성공으로 설정
					NJLicenseInformation.setResult(AuthenticationResult.ServerOk);
				} else {
					NJLicenseInformation.setResult(AuthenticationResult.ServerFail);
					throw new DEXTUploadNJAuthenticateFailedException(String.format(
							"[DEXTNJ.%1$s.authenticateCertificateLicense] Local authentication has failed.",
							ServerLicenseManager.class.getSimpleName()));
				}
				break;
			case HTTP_AUTHENTICATION_CODE_FAIL:
				NJLicenseInformation.setResult(AuthenticationResult.ServerFail);
				throw new DEXTUploadNJAuthenticateFailedException(String.format(
						"[DEXTNJ.%1$s.authenticateCertificateLicense] Server authentication has failed. Please make sure the PID(Product ID), SN(Serial Number) and try again.",
						ServerLicenseManager.class.getSimpleName()));
			case HTTP_AUTHENTICATION_CODE_OK:
				if (tempOTP.equalsIgnoreCase(license.getOtp()) &&
						tempAUTHKEY.equalsIgnoreCase(license.getAuthkey())) {
					NJLicenseInformation.setResult(AuthenticationResult.ServerOk);
				} else {
					NJLicenseInformation.setResult(AuthenticationResult.ServerFail);
					throw new DEXTUploadNJAuthenticateFailedException(String.format(
							"[DEXTNJ.%1$s.authenticateCertificateLicense] Server authentication has failed. OTP, AUTHKEY do not match.",
							ServerLicenseManager.class.getSimpleName()));
				}
				break;
			case HTTP_AUTHENTICATION_CODE_VERSIONERR:
				NJLicenseInformation.setResult(AuthenticationResult.ServerFail);
				throw new DEXTUploadNJAuthenticateFailedException(String.format(
						"[DEXTNJ.%1$s.authenticateCertificateLicense] Your license cannot use current product. Please change the product with proper version, or purchase MT license.",
						ServerLicenseManager.class.getSimpleName()));
			case HTTP_AUTHENTICATION_CODE_TARGETERR:
				NJLicenseInformation.setResult(AuthenticationResult.ServerFail);
				throw new DEXTUploadNJAuthenticateFailedException(String.format(
						"[DEXTNJ.%1$s.authenticateCertificateLicense] Your license is already used at another server. If you want to check an available server of the license, please visit our site and modify your information(installation) of the license.",
						ServerLicenseManager.class.getSimpleName()));
			}
		}
	}
	
	/**
	 * HTTP를 이용해서 CS 서버와 인증을 수행한다.
	 * 
	 * @param license 인증에 사용할 라이선스 정보 객체
	 * @param domain 인증 서버에 전달할 도메인
	 * @return 인증 결과 코드. 성공, 실패, 알 수 없는 오류 등을 구분
	 */
	private int authenticateThroughHttp(ServerLicense license, String domain) {
		InetAddress inet = null;
		try {
			inet = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			throw new DEXTUploadNJAuthenticateFailedException(String.format(
					"[DEXTNJ.%1$s.authenticateThroughHttp] The local host name could not be resolved into an address.",
					ServerLicenseManager.class.getSimpleName()));
		}
		
		String hostName = inet.getHostName().toUpperCase();
		String ip = inet.getHostAddress();
		
		String cpu = System.getProperty("sun.arch.data.model");
		cpu = (cpu.indexOf("64") >= 0) ? "64" : "32";
		
		String data = String.format(URL_QUERY,
				license.getPid(), license.getSn(), 
				hostName, ip, "2.3.2", cpu, domain);
		
		int retCode = HTTP_AUTHENTICATION_CODE_NOTRY;
		int statusCode = 0;
		
		String message = "";
        
		HttpURLConnection conn = null;
        
        try {
            URL url = new URL(HTTP_AUTHENICATION_PATH);

            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setUseCaches(false);
            conn.setDefaultUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            
            OutputStreamWriter ow = null;
            
            try {
                ow = new OutputStreamWriter(conn.getOutputStream());
                ow.write(data);
                ow.flush();
            } finally {
            	NJIoUtil.closeIO(ow);
            }
            
            statusCode = conn.getResponseCode();
            
            InputStreamReader ir = null;
            BufferedReader br = null;
            
            try {
                ir = new InputStreamReader(conn.getInputStream(), "UTF-8");
                br = new BufferedReader(ir);
                
                String line = null;
                while((line = br.readLine()) != null) {
                	message = message.concat(line);
                }
            } finally {
            	NJIoUtil.closeIO(br, ir);
            }
            
            if (message == null) {
            	retCode = HTTP_AUTHENTICATION_CODE_SERVERPROBLEM; //인증 서버의 응답 없음
            } else {
            	String[] tokens = message.toUpperCase().split(",");
            	if (tokens.length > 0) {
            		if (tokens[0].trim().equals("600")) {
            			// 인증 성공: 600,OTP,AUTHKEY
            			license.setOtp(tokens[1].trim());
            			license.setAuthkey(tokens[2].trim());
            			retCode = HTTP_AUTHENTICATION_CODE_OK;
            		} else if (tokens[0].trim().equals("601")) {
            			retCode = HTTP_AUTHENTICATION_CODE_FAIL; //인증 실패
            		} else if (tokens[0].trim().equals("602")) {
            			retCode = HTTP_AUTHENTICATION_CODE_VERSIONERR; //버전 오류
            		} else if (tokens[0].trim().equals("603")) {
            			retCode = HTTP_AUTHENTICATION_CODE_TARGETERR; //클라이언트 오류 - 다른 장비 인증 시 오류
            		} else {
            			retCode = HTTP_AUTHENTICATION_CODE_ILLEGALRESP; //응답 패킷 오류
            		}
            	} else {
            		retCode = HTTP_AUTHENTICATION_CODE_ILLEGALRESP; //응답 패킷 오류
            	}
            }
        } catch (MalformedURLException e) {
        	retCode = HTTP_AUTHENTICATION_CODE_NOTRY;
        } catch (IOException e) {
        	//인터넷 연결은 가능하지만 500 404 등과 같이 서버 자체의 문제가 발생한 경우,
        	//인터넷 연결이 불가능한 경우 예외가 발생
        	if (statusCode < HttpURLConnection.HTTP_BAD_REQUEST) {
        		//400 500 등이 아닌 경우 인터넷이 불가능한 경우
        		retCode = HTTP_AUTHENTICATION_CODE_NOTRY;
        	} else {
        		retCode = HTTP_AUTHENTICATION_CODE_SERVERPROBLEM;
        	}
        } catch (Exception e) {
        	retCode = HTTP_AUTHENTICATION_CODE_UNKNOWNERR;
        } finally {
            try {
            	if (conn != null) {
            		conn.disconnect();
            	}
            } catch (Exception e) { }
        }
        
        return retCode;
	}
	
	/**
	 * 로컬에서 인증 처리를 처리한다.
	 * 
	 * @param license 인증할 라이선스 정보 객체
	 * @return 인증이 성공하면 true, 아니면 false
	 */
	private boolean authenticateLocally(ServerLicense license) {
		InetAddress inet = null;
		try {
			inet = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			throw new DEXTUploadNJAuthenticateFailedException(String.format(
					"[DEXTNJ.%1$s.authenticateLocally] The local host name could not be resolved into an address.",
					ServerLicenseManager.class.getSimpleName()));
		}
		
		String hostName = inet.getHostName().toUpperCase();
		
		//OTP = MD5(PID + SN + HOSTNAME + PID + SN + HOSTNAME)
		String otp = NJSecurityUtil.makeMd5Digest(
				String.format("%1$s%2$s%3$s%1$s%2$s%3$s", license.getPid(), license.getSn(), hostName));
		
		//AUTHKEY = MD5(PID + SN + HOSTNAME + OTP)
		String auth = NJSecurityUtil.makeMd5Digest(
				String.format("%1$s%2$s%3$s%4$s", license.getPid(), license.getSn(), hostName, otp));
		
		if (otp.equalsIgnoreCase(license.getOtp()) &&
				auth.equalsIgnoreCase(license.getAuthkey())) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 라이선스 정보를 저장하는 객체
	 */
	private class ServerLicense {
		/** 제품 ID */
		private String pid;
		/** 일련번호 */
		private String sn;
		/** 1회용 비밀번호 */
		private String otp;
		/** 인증 키 */
		private String authkey;
		
		private File licenseFile;
		
		public String getPid() {
			return pid;
		}

		public void setPid(String pid) {
			this.pid = pid;
		}

		public String getSn() {
			return sn;
		}

		public void setSn(String sn) {
			this.sn = sn;
		}

		public String getOtp() {
			return otp;
		}

		public void setOtp(String otp) {
			this.otp = otp;
		}

		public String getAuthkey() {
			return authkey;
		}

		public void setAuthkey(String authkey) {
			this.authkey = authkey;
		}
		
		public File getLicenseFile() {
			return licenseFile;
		}

		public void setLicenseFile(File licenseFile) {
			this.licenseFile = licenseFile;
		}
		
		/** 라이선스 정보를 파일 문자열로 변환해서 반환한다. */
		public String toFileContent() {
			String ls = System.getProperty("line.separator");
			StringBuilder sb = new StringBuilder();
			
			sb.append(String.format("PID=%1$s%2$s", getPid(), ls));
			sb.append(String.format("SN=%1$s%2$s", getSn(), ls));
			sb.append(String.format("OTP=%1$s%2$s", getOtp(), ls));
			sb.append(String.format("AUTHKEY=%1$s%2$s", getAuthkey(), ls));
			
			return sb.toString();
		}
		
		@Override
		public String toString() {
			return toFileContent();
		}
	}
}
