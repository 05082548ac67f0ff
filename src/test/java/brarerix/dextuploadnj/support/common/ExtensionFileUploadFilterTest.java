package brarerix.dextuploadnj.support.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import brarerix.dextuploadnj.FileItem;
import brarerix.dextuploadnj.FormItem;
import brarerix.dextuploadnj.MultipartCollection;
import brarerix.dextuploadnj.TestHttp;
import brarerix.dextuploadnj.TestHttp.Multipart;
import brarerix.dextuploadnj.TestHttp.Response;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Random;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtensionFileUploadFilterTest {
	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();

	private static TestHttp http;
	private static File tempDir, checkedDir, cleanerDir;
	private static final byte[] DATA = new byte[300000];

	/** Prints what the filter forwarded: each form value, and each file with its size and MD5. */
	public static class ResultServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
			MultipartCollection collection = (MultipartCollection) request.getAttribute("DEXTUploadNJExtensionFileUploadResult");
			StringBuilder sb = new StringBuilder();
			for (FormItem form : collection.getFormItems())
				sb.append("form:").append(form.getFieldName()).append('=').append(form.getValue()).append('\n');
			for (FileItem file : collection.getFileItems())
				sb.append("file:").append(file.getFilename()).append(':').append(file.getFileSize()).append(':')
						.append(md5(Files.readAllBytes(file.getTempFile().toPath()))).append('\n');
			response.getWriter().write(sb.toString());
		}
	}

	private static FilterHolder filter(File dir, File license, String... params) {
		FilterHolder holder = new FilterHolder(ExtensionFileUploadFilter.class);
		holder.setInitParameter("tempRepository", dir.getAbsolutePath());
		holder.setInitParameter("licenseFilePath", license.getAbsolutePath());
		for (int i = 0; i < params.length; i += 2)
			holder.setInitParameter(params[i], params[i + 1]);
		return holder;
	}

	@BeforeClass
	public static void start() throws Exception {
		new Random(7).nextBytes(DATA);
		File license = TestHttp.evaluationLicense(temp.getRoot());
		tempDir = temp.newFolder("plain");
		checkedDir = temp.newFolder("checked");
		cleanerDir = temp.newFolder("cleaner");
		long hourAgo = System.currentTimeMillis() - 3600 * 1000L;
		for (String name : new String[] { "DEXT1.DXT", "DEXT1.DXT.EXTENSION", "DEXT2.DXT", "other.DXT" }) {
			File file = new File(cleanerDir, name);
			assertTrue(file.createNewFile());
			if (!name.equals("DEXT2.DXT"))
				file.setLastModified(hourAgo);
		}

		http = new TestHttp();
		EnumSet<DispatcherType> request = EnumSet.of(DispatcherType.REQUEST);
		http.context.addFilter(filter(tempDir, license), "/plain/*", request);
		http.context.addFilter(filter(checkedDir, license, "checksumEnable", "true"), "/checked/*", request);
		http.context.addFilter(filter(cleanerDir, license, "enableCleaner", "true", "timeAgo", "60"), "/cleaner/*", request);
		http.context.addServlet(new ServletHolder(new ResultServlet()), "/*");
		http.start();
	}

	@AfterClass
	public static void stop() throws IOException {
		http.close();
	}

	private static String md5(byte[] bytes) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String action(String type, String key, long size) {
		return "type=" + type + "\nkey=" + key + "\nname=big.bin\nlocal=C:\\data\\big.bin\nsize=" + size + "\nmodified=20261201120000";
	}

	private static Response prepare(String path, String key) throws IOException {
		return http.post(path, new Multipart().field("DEXT_EXTENSION_ACTION", action("preparing", key, DATA.length)));
	}

	private static Response attach(String path, String key, int from, int to, String hash) throws IOException {
		Multipart body = new Multipart().field("DEXT_EXTENSION_ACTION", action("attaching", key, DATA.length));
		if (hash != null)
			body.field("DEXT_CHECKSUM_HASH", hash);
		return http.post(path, body.file("file", "big.bin", "application/octet-stream", Arrays.copyOfRange(DATA, from, to)));
	}

	private static String keyOf(Response response) {
		assertEquals(response.text(), 200, response.status);
		return response.text().split(";")[0].substring("key=".length());
	}

	@Test
	public void plainMultipartIsForwarded() throws IOException {
		Response response = http.post("/plain/result", new Multipart().field("title", "hello").file("doc", "a.txt", "text/plain", "abc".getBytes()));
		assertEquals(200, response.status);
		assertEquals("form:title=hello\nfile:a.txt:3:" + md5("abc".getBytes()) + "\n", response.text());
	}

	@Test
	public void resumableUploadInChunks() throws IOException {
		Response prepared = prepare("/plain/up", "");
		String key = keyOf(prepared);
		assertEquals("key=" + key + ";size=0", prepared.text());
		assertTrue(new File(ExtensionCryptor.decode(key)).isFile());
		assertEquals(1, tempDir.listFiles((dir, name) -> name.endsWith(".DXT")).length);

		assertEquals("key=" + key + ";size=100000", attach("/plain/up", key, 0, 100000, null).text());
		assertEquals("key=" + key + ";size=100000", prepare("/plain/up", key).text());
		assertEquals("key=" + key + ";size=250000", attach("/plain/up", key, 100000, 250000, null).text());

		Response done = attach("/plain/up", key, 250000, DATA.length, null);
		assertEquals("file:big.bin:" + DATA.length + ":" + md5(DATA) + "\n", done.text());
	}

	@Test
	public void checksumOfEachChunkIsChecked() throws IOException {
		String key = keyOf(prepare("/checked/up", ""));
		byte[] chunk = Arrays.copyOfRange(DATA, 0, 1000);
		assertEquals("key=" + key + ";size=1000", attach("/checked/up", key, 0, 1000, md5(chunk).toUpperCase()).text());
		assertEquals(500, attach("/checked/up", key, 1000, 2000, md5(chunk)).status);
	}

	@Test
	public void badRequestsFail() throws IOException {
		String key = keyOf(prepare("/plain/up", ""));
		assertEquals(500, attach("/plain/up", ExtensionCryptor.encode(new File(tempDir, "DEXTnone.DXT.EXTENSION").getAbsolutePath()), 0, 10, null).status);
		File outside = new File(temp.getRoot(), "outside.EXTENSION");
		Files.copy(new File(ExtensionCryptor.decode(key)).toPath(), outside.toPath());
		assertEquals(500, attach("/plain/up", ExtensionCryptor.encode(outside.getAbsolutePath()), 0, 10, null).status);
		assertEquals(500, http.post("/plain/up", new Multipart().field("DEXT_EXTENSION_ACTION", action("attaching", key, 5)).file("file", "big.bin", "application/octet-stream", new byte[5])).status);
		assertEquals(500, http.post("/plain/up", new Multipart().field("DEXT_EXTENSION_ACTION", "key=" + key)).status);
		assertEquals(500, attach("/plain/up", "not a key!", 0, 10, null).status);
	}

	@Test
	public void cleanerDeletesOnlyOldTempFiles() throws InterruptedException {
		File old = new File(cleanerDir, "DEXT1.DXT"), oldStatus = new File(cleanerDir, "DEXT1.DXT.EXTENSION");
		for (int i = 0; i < 100 && (old.exists() || oldStatus.exists()); i++)
			Thread.sleep(50);
		assertFalse(old.exists() || oldStatus.exists());
		assertTrue(new File(cleanerDir, "DEXT2.DXT").exists());
		assertTrue(new File(cleanerDir, "other.DXT").exists());
	}
}
