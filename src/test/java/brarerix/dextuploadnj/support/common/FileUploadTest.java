/*
 * Tests FileUpload through an embedded servlet at /up, driven by real multipart requests. setUp
 * builds an Environment with a temp repository and an evaluation license, then starts the server.
 * Each request creates a FileUpload, runs the current Job, prints any exception's simple class
 * name, and closes the upload. Each test sets job and env fields before posting, then checks the
 * response text and the temp folder. The servlet reads env and job on every request, so a change
 * made between posts applies to the next post.
 */
package brarerix.dextuploadnj.support.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import brarerix.dextuploadnj.Environment;
import brarerix.dextuploadnj.FileCopyOption;
import brarerix.dextuploadnj.FileItem;
import brarerix.dextuploadnj.FilterAction;
import brarerix.dextuploadnj.FormItem;
import brarerix.dextuploadnj.NamingRules;
import brarerix.dextuploadnj.TestHttp;
import brarerix.dextuploadnj.TestHttp.Multipart;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Arrays;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A servlet uses FileUpload as a user's servlet would; each test sets its environment and job.
 */
public class FileUploadTest {
	/**
	 * Work a test runs inside the servlet; every line written to out becomes part of the response
	 * text that the test asserts.
	 */
	interface Job {
		void run(FileUpload upload, HttpServletRequest request, PrintWriter out) throws Exception;
	}

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private TestHttp http;
	private File tempDir;
	private Environment env;
	/**
	 * Read on each request, so a test must assign it before its first post.
	 */
	private Job job;

	/** Prints each file as filename:size:filtered. */
	private final Job listFiles = (upload, request, out) -> {
		upload.prepare();
		for (FileItem file : upload.getFileItems())
			out.println(file.getFilename() + ":" + file.getFileSize() + ":" + file.isFiltered());
	};

	@Before
	public void setUp() throws Exception {
		// This folder is the upload temp repository; tests count its entries to prove that uploads
		// leave no temp files behind.
		tempDir = temp.newFolder("tmp");
		env = new Environment();
		env.setTempRepository(tempDir.getPath());
		env.setLicenseFilePath(TestHttp.evaluationLicense(temp.getRoot()).getAbsolutePath());
		http = new TestHttp();
		http.context.addServlet(new org.eclipse.jetty.servlet.ServletHolder(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
				response.setContentType("text/plain; charset=UTF-8");
				PrintWriter out = response.getWriter();
				// A new FileUpload per request; closing it in finally cleans up even after an
				// exception, which the tempDir-empty assertions rely on.
				FileUpload upload = new FileUpload(request, env);
				try {
					job.run(upload, request, out);
				} catch (Exception e) {
					// Failures surface as text, e.g. a refused upload answers
					// "DEXTUploadNJFilteredException\n".
					out.println(e.getClass().getSimpleName());
				} finally {
					upload.close();
				}
			}
		}), "/up");
		http.start();
	}

	@After
	public void tearDown() throws IOException {
		http.close();
	}

	private String post(Multipart body, String... headers) throws IOException {
		return http.post("/up", body, headers).text();
	}

	private static byte[] bytes(int length, int seed) {
		byte[] data = new byte[length];
		// Gives a repeatable pattern that wraps through the byte cast, e.g. i=1 with seed 7 gives
		// 38.
		for (int i = 0; i < length; i++)
			data[i] = (byte) (i * 31 + seed);
		return data;
	}

	@Test
	public void fieldsAndFilesAreParsedSavedAndCleanedUp() throws Exception {
		byte[] binary = bytes(300, 7);
		// Writes CR LF "--" CR LF CR at offsets 290 to 296, so the file holds boundary-like bytes
		// that the parser must not treat as the part's end.
		System.arraycopy(new byte[] { '\r', '\n', '-', '-', '\r', '\n', '\r' }, 0, binary, 290, 7);
		File store = new File(temp.getRoot(), "store/sub");
		job = (upload, request, out) -> {
			upload.prepare();
			for (FormItem form : upload.getFormItems())
				out.println(form.getFieldName() + "=" + form.getValue() + ";" + form.getCharset());
			for (FileItem file : upload.getFileItems())
				out.println(file.getFieldName() + "|" + file.getFilename() + "|" + file.getFileSize() + "|" + file.getContentType() + "|" + file.isEmpty());
			FileItem file = upload.getFileItems().get(0);
			// The store/sub directory does not exist beforehand, yet this save must succeed and
			// return "data.bin". Saving again under the same name returns "data(1).bin", and the
			// first file is kept.
			String first = file.save(store.getPath(), false, true);
			file.setFileCopyOption(FileCopyOption.Stream);
			out.println(first + " " + file.save(store.getPath(), false, true));
			try {
				// With the last flag false, saving into a folder that does not exist is expected
				// to throw DEXTUploadNJException.
				file.save(new File(temp.getRoot(), "missing").getPath(), false, false);
			} catch (Exception e) {
				out.println("missing: " + e.getClass().getSimpleName());
			}
			// Expected to print 2 while the upload is still open; after close, the check below
			// expects 0.
			out.println(tempDir.list().length);
		};
		String text = post(new Multipart().field("title", "hello")
				.part("Content-Disposition: form-data; name=\"memo\"\r\nContent-Type: text/plain; charset=EUC-KR", "한글".getBytes("EUC-KR"))
				.file("bin", "C:\\docs\\data.bin", "application/octet-stream", binary)
				.file("none", "", "application/octet-stream", new byte[0]));
		// The Windows path "C:\docs\data.bin" is reported as data.bin. A part with no charset
		// gives null, and the memo part is decoded with its declared EUC-KR. The part with an
		// empty filename counts as empty.
		assertEquals("title=hello;null\nmemo=한글;EUC-KR\n"
				+ "bin|data.bin|300|application/octet-stream|false\nnone||0|application/octet-stream|true\n"
				+ "data.bin data(1).bin\nmissing: DEXTUploadNJException\n2\n", text);
		assertArrayEquals(binary, Files.readAllBytes(new File(store, "data.bin").toPath()));
		assertArrayEquals(binary, Files.readAllBytes(new File(store, "data(1).bin").toPath()));
		assertEquals(0, tempDir.list().length);
	}

	@Test
	public void licenceAndRequestKindAreChecked() throws Exception {
		job = listFiles;
		Multipart body = new Multipart().file("f", "a.txt", "text/plain", bytes(5, 0));
		// A GET and a urlencoded POST are not multipart, so parsing fails.
		assertEquals("DEXTUploadNJDataParseFailedException\n", http.get("/up").text());
		assertEquals("DEXTUploadNJDataParseFailedException\n", http.send("POST", "/up", "a=b".getBytes(), "Content-Type: application/x-www-form-urlencoded").text());
		// A quoted boundary followed by another parameter.
		assertEquals("a.txt:5:false\n", http.send("POST", "/up", body.bytes(), "Content-Type: multipart/form-data; boundary=\"" + body.boundary + "\"; charset=UTF-8").text());
		// With no license path, the next request fails authentication instead of parsing.
		env.setLicenseFilePath(null);
		assertEquals("DEXTUploadNJAuthenticateFailedException\n", post(body));
	}

	@Test
	public void filtersRefuseWithErrorAndDropWithIgnore() throws Exception {
		job = listFiles;
		Multipart extension = new Multipart().file("f", "a.png", "image/png", bytes(3, 0)).file("f", "b.JPG", "image/jpeg", bytes(3, 0)).file("f", "", "x/y", new byte[0]);
		Multipart size = new Multipart().file("f", "a.bin", "x/y", bytes(11, 0)).file("f", "b.bin", "x/y", bytes(10, 0));
		Multipart total = new Multipart().file("f", "a.bin", "x/y", bytes(8, 0)).file("f", "b.bin", "x/y", bytes(8, 0));
		Multipart rule = new Multipart().file("f", "CON", "x/y", bytes(2, 0)).file("f", "a.", "x/y", bytes(2, 0)).file("f", "con.txt", "x/y", bytes(2, 0));
		for (FilterAction action : FilterAction.values()) {
			env.setFilterAction(action);
			boolean error = action == FilterAction.Error;
			env.setWhiteExtensions("gif, jpg");
			// With gif and jpg allowed, a.png is filtered and reports size 0. b.JPG passes, so
			// case is ignored, and the part with no filename is not filtered. Under Error, the
			// whole request throws instead.
			assertEquals(error ? "DEXTUploadNJFilteredException\n" : "a.png:0:true\nb.JPG:3:false\n:0:false\n", post(extension));
			env.setWhiteExtensions(null);
			env.setMaxFileSize(10);
			// The 11-byte file exceeds the limit of 10, while the 10-byte file passes, so the
			// limit is inclusive.
			assertEquals(error ? "DEXTUploadNJFilteredException\n" : "a.bin:0:true\nb.bin:10:false\n", post(size));
			env.setMaxFileSize(0);
			env.setMaxTotalSize(15);
			// The first 8 bytes fit, but the second file would bring the total to 16, above 15, so
			// only it is dropped.
			assertEquals(error ? "DEXTUploadNJFilteredException\n" : "a.bin:8:false\nb.bin:0:true\n", post(total));
			env.setMaxTotalSize(0);
			env.setLimitFilenameRule(NamingRules.Windows);
			// The Windows rule refuses the reserved name CON and a name ending in a dot, but
			// accepts con.txt.
			assertEquals(error ? "DEXTUploadNJFilteredException\n" : "CON:0:true\na.:0:true\ncon.txt:2:false\n", post(rule));
			env.setLimitFilenameRule(NamingRules.None);
			// A refused file leaves no temp file behind.
			assertEquals(0, tempDir.list().length);
		}
	}

	@Test
	public void brokenBodiesFailAndFlushDrains() throws Exception {
		job = listFiles;
		Multipart body = new Multipart().field("a", "b").file("f", "a.bin", "x/y", bytes(100, 0));
		String type = "Content-Type: " + body.contentType();
		assertEquals("DEXTUploadNJDataParseFailedException\n", http.send("POST", "/up", body.unterminated(), type).text());
		// The declared length is 50 bytes longer than the body sent, so the parser hits the end
		// early and fails.
		assertEquals("DEXTUploadNJDataParseFailedException\n", http.send("POST", "/up", body.bytes(), type, "Content-Length: " + (body.bytes().length + 50)).text());
		// Drops the CRLF after the closing boundary, which must also fail.
		byte[] noFinalCrlf = Arrays.copyOf(body.bytes(), body.bytes().length - 2);
		assertEquals("DEXTUploadNJDataParseFailedException\n", http.send("POST", "/up", noFinalCrlf, type).text());
		assertEquals(0, tempDir.list().length);
		// A body with no part but its terminator holds nothing.
		assertEquals("", post(new Multipart()));
		job = (upload, request, out) -> {
			// flush consumes the unread body, so the next read of the request stream gives -1.
			upload.flush();
			out.println(request.getInputStream().read());
		};
		assertEquals("-1\n", post(body));
	}

	@Test
	public void boundariesFallingAcrossReadsAreFound() throws Exception {
		// File sizes 4040 to 4137 in steps of 3, with a 4096-byte read buffer, shift where each
		// boundary falls relative to buffer edges. Each file's last byte is CR, so a partial
		// boundary match must be undone correctly. The 5000-character field spans more than one
		// buffer.
		env.setSocketInputStreamReadBufferSize(4096);
		Multipart body = new Multipart();
		StringBuilder expected = new StringBuilder();
		char[] value = new char[5000];
		Arrays.fill(value, 'v');
		body.field("long", new String(value));
		for (int size = 4040; size < 4140; size += 3) {
			byte[] data = bytes(size, size);
			data[size - 1] = '\r';
			body.file("f", size + ".bin", "x/y", data);
			expected.append(size).append(':').append(Arrays.hashCode(data)).append('\n');
		}
		job = (upload, request, out) -> {
			upload.prepare();
			out.println(upload.getFormItems().get(0).getValue().length());
			for (FileItem file : upload.getFileItems())
				out.println(file.getFileSize() + ":" + Arrays.hashCode(file.get(false)));
		};
		assertEquals("5000\n" + expected, post(body));
	}
}
