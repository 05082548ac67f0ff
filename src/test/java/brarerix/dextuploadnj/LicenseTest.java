/*
 * Exercises license checks with JUnit: the server license manager against license files written
 * into a temporary folder, and the domain license tool against pipe-separated license strings.
 * Server cases read the outcome from the static NJLicenseInformation result, which persists across
 * calls and tests. Domain cases read it from the thrown exception instead.
 */
package brarerix.dextuploadnj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Writes the content as UTF-8 into a new file of the temporary folder, which JUnit removes
	 * after each test.
	 */
	private File licenseFile(String content) throws IOException {
		File file = temp.newFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	/**
	 * Any outcome other than an authenticate-failed exception fails the test. The kind of refusal
	 * is read from the static result, so this relies on authenticate storing it before throwing.
	 */
	private void assertRefused(File license, AuthenticationResult expected) {
		try {
			new ServerLicenseManager().authenticate(license, "localhost");
			fail("refused expected");
		} catch (DEXTUploadNJAuthenticateFailedException e) {
			assertEquals(expected, NJLicenseInformation.getResult());
		}
	}

	@Test
	public void evaluationLicenseIsFilledOnFirstUseAndAcceptedAgain() throws IOException {
		File license = TestHttp.evaluationLicense(temp.getRoot());

		// The result is static and shared, so it is reset to NotYet before each call; the
		// assertion then reflects only this call.
		NJLicenseInformation.setResult(AuthenticationResult.NotYet);
		new ServerLicenseManager().authenticate(license, "localhost");
		assertEquals(AuthenticationResult.Evaluation, NJLicenseInformation.getResult());
		String written = new String(Files.readAllBytes(license.toPath()), StandardCharsets.UTF_8);
		assertTrue(written, written.contains("OTP=") && written.contains("AUTHKEY="));

		NJLicenseInformation.setResult(AuthenticationResult.NotYet);
		new ServerLicenseManager().authenticate(license, "localhost");
		assertEquals(AuthenticationResult.Evaluation, NJLicenseInformation.getResult());
		// The second run must leave the file byte for byte as the first run wrote it, so the OTP
		// and AUTHKEY entries are filled only once.
		assertEquals(written, new String(Files.readAllBytes(license.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void brokenLicenseFilesAreRefused() throws IOException {
		// A missing file and files with incomplete entries are expected to give Error rather than
		// ServerFail.
		assertRefused(new File(temp.getRoot(), "missing.txt"), AuthenticationResult.Error);
		assertRefused(licenseFile("PID=BRARERIX\n"), AuthenticationResult.Error);
		assertRefused(licenseFile("PID=BRARERIX\nSN=BRARERIX\nOTP=ABC\n"), AuthenticationResult.Error);
		// Refused before any server is asked.
		assertRefused(licenseFile("PID=XXXX00000000\nSN=1234\n"), AuthenticationResult.ServerFail);
	}

	/**
	 * For example, ("DDNJ00000001", 1, 2, "a.com;b.com", "") gives
	 * "Pid=DDNJ00000001|SN=S1|ml=1|SL=2|Services=a.com;b.com|eXpired=".
	 */
	private static String domainLicense(String pid, int type, int count, String services, String expired) {
		return "Pid=" + pid + "|SN=S1|ml=" + type + "|SL=" + count + "|Services=" + services + "|eXpired=" + expired;
	}

	@Test
	public void domainLicenseRulesAndKinds() {
		DomainLicense commercial = DomainLicenseTool.loadLicenseInfo(domainLicense("DDNJ00000001", 1, 2, "a.com;b.com", ""));
		assertEquals("S1", commercial.getSn());
		assertEquals(2, commercial.getServices().size());
		assertTrue(DomainLicenseTool.isCommercial(commercial));
		assertFalse(DomainLicenseTool.isEvaluation(commercial));

		String today = new SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
		DomainLicense evaluation = DomainLicenseTool.loadLicenseInfo(domainLicense("EDNJ00000001", 0, 1, "a.com", today));
		assertTrue(DomainLicenseTool.isEvaluation(evaluation));
		assertFalse(DomainLicenseTool.isCommercial(evaluation));
		// An expiry of today must still pass, while one two days back must count as expired.
		assertFalse("valid through its whole last day", DomainLicenseTool.isExpired(evaluation));
		Calendar old = Calendar.getInstance();
		old.add(Calendar.DATE, -2);
		evaluation.setExpired(old.getTime());
		assertTrue(DomainLicenseTool.isExpired(evaluation));

		// An eight-character PID and a date not written as yyyyMMdd must both throw, with Error
		// set on the exception itself.
		for (String bad : new String[] { domainLicense("DDNJ0001", 1, 1, "a.com", ""), domainLicense("DDNJ00000001", 1, 1, "a.com", "31.12.2030") }) {
			try {
				DomainLicenseTool.loadLicenseInfo(bad);
				fail(bad);
			} catch (DEXTUploadNJAuthenticateFailedException e) {
				assertEquals(AuthenticationResult.Error, e.getResult());
			}
		}
	}

	/**
	 * Only a refusal maps to false; any other exception still propagates and fails the test.
	 */
	private static boolean passes(DomainLicense license, String host) {
		try {
			DomainLicenseTool.authenticate(license, host);
			return true;
		} catch (DEXTUploadNJAuthenticateFailedException e) {
			return false;
		}
	}

	@Test
	public void domainAuthenticationMatchesHosts() {
		DomainLicense exact = DomainLicenseTool.loadLicenseInfo(domainLicense("DDNJ00000001", 1, 1, "www.example.com;other.com", ""));
		assertTrue(passes(exact, "http://WWW.example.com/upload"));
		assertTrue(passes(exact, "www.example.com:8080"));
		assertFalse(passes(exact, "sub.www.example.com"));
		assertFalse("beyond serviceCount", passes(exact, "other.com"));
		assertTrue(passes(exact, "localhost:8080"));
		assertTrue(passes(exact, "127.0.0.1"));

		DomainLicense wildcard = DomainLicenseTool.loadLicenseInfo(domainLicense("DDNJ00000001", 2, 1, "*.x.y", ""));
		// With ml=2, "*.x.y" matches w.x.y and the bare x.y but not wx.y, whose extra letters are
		// not separated by a dot.
		assertTrue(passes(wildcard, "w.x.y"));
		assertTrue(passes(wildcard, "x.y"));
		assertFalse(passes(wildcard, "wx.y"));
	}
}
