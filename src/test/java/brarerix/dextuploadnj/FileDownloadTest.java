/*
 * Runs FileDownload behind an embedded Jetty servlet and checks downloads over HTTP: headers and
 * per-browser name encoding, conditional requests, byte ranges, removing the file, closing a
 * stream, and zips of a list or a folder. The servlet routes by path: /stream, /list and /dir, and
 * any other path names a file under the temporary root. Query flags (weak, rm, close, inline,
 * nocache, root, hidden) set the options. Requests marked "shared" reuse one downloader, to show
 * that a zip leaves its settings as they were.
 */
package brarerix.dextuploadnj;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.eclipse.jetty.http.DateGenerator;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import brarerix.dextuploadnj.TestHttp.Response;
import brarerix.dextuploadnj.support.common.FileDownload;

public class FileDownloadTest {
	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();
	/**
	 * The name holds a space and a non-ASCII character, so each Content-Disposition check shows
	 * how the name was encoded.
	 */
	private static final String NAME = "a \uD55C.txt";
	private static final byte[] DATA = "0123456789".getBytes(UTF_8);
	/**
	 * A whole number of seconds, so it survives the one-second precision of HTTP dates in
	 * Last-Modified and If-Modified-Since.
	 */
	private static final long TIME = 1600000000000L;
	private static TestHttp http;
	private static File file, dir, zips;
	/**
	 * Written by the stream's close override on the server's thread and read by the test thread,
	 * hence volatile.
	 */
	private static volatile boolean closed;
	/** A servlet's one downloader, used by the requests with "shared" and set by none of them. */
	private static final FileDownload shared = new FileDownload();

	@BeforeClass
	public static void start() throws Exception {
		dir = temp.newFolder("dir");
		zips = temp.newFolder("zips");
		write(new File(dir, "a.txt"), "A");
		write(new File(dir, ".h"), "H");
		write(new File(dir, "\uD55C.txt"), "K");
		new File(dir, "sub").mkdir();
		write(new File(dir, "sub/b.txt"), "B");
		write(new File(dir, "sub/.c"), "C");
		http = new TestHttp();
		http.context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest q, HttpServletResponse r) throws IOException {
				r.setCharacterEncoding("UTF-8");
				FileDownload d = shared;
				// Without "shared", each request builds its own downloader from the query flags,
				// so no flag carries over to the next request.
				if (q.getParameter("shared") == null) {
					d = new FileDownload();
					d.setAllowingWeakRange(q.getParameter("weak") != null);
					d.setRemoveAfterDownloading(q.getParameter("rm") != null);
					d.setAutoClosingStream(q.getParameter("close") != null);
				}
				String p = q.getPathInfo();
				if (p.equals("/stream"))
					d.download(q, r, new ByteArrayInputStream(DATA) {
						@Override
						public void close() {
							closed = true;
						}
					}, NAME, "text/plain");
				else if (p.equals("/list"))
					d.downloadZip(q, r, null, Arrays.asList(new File(dir, "a.txt"), new File(dir, "sub"), new File(dir, ".h")), zips.getPath(), null, false);
				else if (p.equals("/dir"))
					d.downloadZip(q, r, null, dir.getPath(), q.getParameter("root") != null, zips.getPath(), null, q.getParameter("hidden") != null);
				else
					d.download(q, r, new File(temp.getRoot(), p), NAME, "text/plain", q.getParameter("inline") != null, q.getParameter("nocache") == null);
			}
		}), "/*");
		http.start();
	}

	@AfterClass
	public static void stop() throws IOException {
		http.close();
	}

	@Before
	public void resetFile() throws IOException {
		// Rewritten before every test, because the rm test deletes the file and the cache test
		// changes its time.
		file = write(new File(temp.getRoot(), "f.txt"), "0123456789");
		file.setLastModified(TIME);
	}

	private static File write(File f, String text) throws IOException {
		Files.write(f.toPath(), text.getBytes(UTF_8));
		return f;
	}

	private static String date(long time) {
		return DateGenerator.formatDate(time);
	}

	/** Jetty ends a response once Content-Length bytes are out, so a delete after it may lag. */
	private static void eventually(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times, 20 ms apart, about two seconds in all, before the final assert.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(20);
		assertTrue(condition.getAsBoolean());
	}

	/** Entry name to content, sorted. */
	private static Map<String, String> entries(byte[] zip) throws IOException {
		Map<String, String> map = new TreeMap<String, String>();
		try (ZipArchiveInputStream in = new ZipArchiveInputStream(new ByteArrayInputStream(zip))) {
			// The zip stream reads only the current entry until getNextEntry moves on, so reading
			// it through gives one entry's content.
			for (ZipArchiveEntry e; (e = in.getNextEntry()) != null;)
				map.put(e.getName(), new String(TestHttp.readAll(in), UTF_8));
		}
		return map;
	}

	@Test
	public void fileIsSentWithHeadersAndNameEncodedPerBrowser() throws IOException {
		// For a Chrome user agent, the UTF-8 bytes of the name go into the header as they are; the
		// client reads them as ISO-8859-1 characters, hence the re-decoding in the expected value.
		Response r = http.get("/f.txt", "User-Agent: Mozilla/5.0 AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36");
		assertEquals(200, r.status);
		assertEquals("10", r.header("Content-Length"));
		assertEquals("text/plain;charset=utf-8", r.header("Content-Type"));
		assertEquals("attachment; filename=" + new String(NAME.getBytes(UTF_8), ISO_8859_1) + ";", r.header("Content-Disposition"));
		assertTrue(r.header("ETag").matches("\".+\""));
		assertEquals(date(TIME), r.header("Last-Modified"));
		assertArrayEquals(DATA, r.body);
		// Firefox gets the extended filename* form, and the plain request gets the percent-encoded
		// name.
		assertEquals("inline; filename*=UTF-8''a%20%ED%95%9C.txt;", http.get("/f.txt?inline", "User-Agent: Mozilla/5.0 (X11; rv:120.0) Gecko/20100101 Firefox/120.0").header("Content-Disposition"));
		assertEquals("attachment; filename=a%20%ED%95%9C.txt;", http.get("/f.txt").header("Content-Disposition"));

		// HEAD reports the length but sends no body; even with rm, the file must remain, since
		// nothing was downloaded.
		r = http.send("HEAD", "/f.txt?rm", null);
		assertEquals("10", r.header("Content-Length"));
		assertEquals(0, r.body.length);
		assertTrue(file.exists());
	}

	@Test
	public void clientCacheAnswers304And412AndTagFollowsChange() throws IOException {
		String etag = http.get("/f.txt").header("ETag");
		assertEquals(304, http.get("/f.txt", "If-None-Match: " + etag).status);
		// A date equal to the file's time counts as not modified, and a date one second earlier
		// counts as modified.
		assertEquals(304, http.get("/f.txt", "If-Modified-Since: " + date(TIME)).status);
		assertEquals(200, http.get("/f.txt", "If-Modified-Since: " + date(TIME - 1000)).status);
		assertEquals(412, http.get("/f.txt", "If-Unmodified-Since: " + date(TIME - 1000)).status);
		assertEquals(200, http.get("/f.txt", "If-Unmodified-Since: " + date(TIME)).status);

		// With nocache, the response carries no ETag and If-None-Match is ignored, so the full
		// file comes back.
		Response r = http.get("/f.txt?nocache", "If-None-Match: " + etag);
		assertEquals(200, r.status);
		assertEquals("no-cache, must-revalidate, max-age=0", r.header("Cache-Control"));
		assertNull(r.header("ETag"));

		// Moving the modification time by one second must change the tag, so the old tag no longer
		// matches.
		file.setLastModified(TIME + 1000);
		r = http.get("/f.txt", "If-None-Match: " + etag);
		assertEquals(200, r.status);
		assertNotEquals(etag, r.header("ETag"));
	}

	@Test
	public void rangesNeedMatchingIfRangeUnlessWeak() throws IOException {
		String etag = http.get("/f.txt").header("ETag");
		Response r = http.get("/f.txt", "Range: bytes=2-5", "If-Range: " + etag);
		assertEquals(206, r.status);
		assertEquals("bytes 2-5/10", r.header("Content-Range"));
		assertEquals("4", r.header("Content-Length"));
		assertEquals("2345", r.text());
		r = http.get("/f.txt", "Range: bytes=7-", "If-Range: " + date(TIME));
		assertEquals("bytes 7-9/10 789", r.header("Content-Range") + " " + r.text());
		// A suffix of 4 starts at 10 - 4 = 6; a suffix of 40 is cut to the whole file, just as
		// bytes=8-99 is cut to end at 9.
		r = http.get("/f.txt", "Range: bytes=-4", "If-Range: " + etag);
		assertEquals("bytes 6-9/10 6789", r.header("Content-Range") + " " + r.text());
		r = http.get("/f.txt", "Range: bytes=-40", "If-Range: " + etag);
		assertEquals("bytes 0-9/10 10", r.header("Content-Range") + " " + r.header("Content-Length"));
		r = http.get("/f.txt", "Range: bytes=8-99", "If-Range: " + etag);
		assertEquals("bytes 8-9/10 89", r.header("Content-Range") + " " + r.text());

		// A stale tag, or a date older than the file, in If-Range drops the range and sends the
		// whole file with 200.
		for (String ifRange : new String[] { "\"old\"", date(TIME - 1000) }) {
			r = http.get("/f.txt", "Range: bytes=2-5", "If-Range: " + ifRange);
			assertEquals(200, r.status);
			assertArrayEquals(DATA, r.body);
		}
		// Without If-Range, the range is refused with 416 unless weak is set.
		assertEquals(416, http.get("/f.txt", "Range: bytes=2-5").status);
		assertEquals("2345", http.get("/f.txt?weak", "Range: bytes=2-5").text());
		assertEquals(416, http.get("/f.txt", "Range: bytes=10-", "If-Range: " + etag).status);
		// Each of these is a case RangeInfo.parseRange rejects: several ranges, another unit, an
		// end before the start, an empty suffix and a zero suffix.
		for (String bad : new String[] { "bytes=1-2,4-5", "items=0-1", "bytes=5-2", "bytes=-", "bytes=-0" })
			assertEquals(bad, 416, http.get("/f.txt?weak", "Range: " + bad).status);
		assertEquals(404, http.get("/none.txt").status);
	}

	@Test
	public void fileIsRemovedAndStreamClosedOnlyWhenAsked() throws Exception {
		assertArrayEquals(DATA, http.get("/f.txt?rm").body);
		eventually(() -> !file.exists());

		closed = false;
		Response r = http.get("/stream");
		assertArrayEquals(DATA, r.body);
		assertEquals("attachment; filename=\"a%20%ED%95%9C.txt\";", r.header("Content-Disposition"));
		assertEquals("no-cache, must-revalidate, max-age=0", r.header("Cache-Control"));
		// The stream stays open unless close is asked for.
		assertFalse(closed);
		assertArrayEquals(DATA, http.get("/stream?close").body);
		assertTrue(closed);
	}

	@Test
	public void zipsOfListAndFolderKeepTreeAndAreDeleted() throws Exception {
		Response r = http.get("/list");
		assertEquals("attachment; filename=a.zip;", r.header("Content-Disposition"));
		// A list keeps each folder's tree, sub/ with its file, but leaves out names starting with
		// '.', at the top (.h) and inside folders (.c).
		assertEquals("{a.txt=A, sub/=, sub/b.txt=B}", entries(r.body).toString());
		eventually(() -> zips.list().length == 0);

		// With root, the folder itself becomes the top entry dir/, and the zip takes its name.
		r = http.get("/dir?root");
		assertEquals("attachment; filename=dir.zip;", r.header("Content-Disposition"));
		assertEquals("{dir/=, dir/a.txt=A, dir/sub/=, dir/sub/b.txt=B, dir/\uD55C.txt=K}", entries(r.body).toString());
		// hidden keeps names starting with '.' at every level; without root, the folder's content
		// sits at the top of the zip.
		assertEquals("{.h=H, a.txt=A, sub/=, sub/.c=C, sub/b.txt=B, \uD55C.txt=K}", entries(http.get("/dir?hidden").body).toString());
		eventually(() -> zips.list().length == 0);
	}

	@Test
	public void zipsLeaveTheDownloadersSettingsAsTheyWere() throws Exception {
		// Set once here; each zip must keep it and must not leave rm on, so the shared ranged and
		// repeated downloads after it still work.
		shared.setAllowingWeakRange(true);
		for (String zip : new String[] { "/list?shared", "/dir?shared" }) {
			http.get(zip);
			// The zip's servlet may still be restoring the flags after its response is out.
			eventually(() -> shared.isAllowingWeakRange() && !shared.isRemoveAfterDownloading());
			assertEquals(zip, "2345", http.get("/f.txt?shared", "Range: bytes=2-5").text());
			assertArrayEquals(zip, DATA, http.get("/f.txt?shared").body);
			assertArrayEquals(zip, DATA, http.get("/f.txt?shared").body);
		}
	}

	@Test
	public void zipperKeepsFolderPathsAndRefusesEmptyList() throws IOException {
		Zipper zipper = new Zipper();
		zipper.setTempZipRepositoryPath(new File(temp.getRoot(), "zz").getPath());
		// The zipper creates zz, which did not exist, and puts the zip there; sub's file keeps its
		// folder path, with no separate sub/ entry.
		File zip = zipper.zip(Arrays.asList(new File(dir, "a.txt"), new File(dir, "sub")));
		assertEquals(new File(temp.getRoot(), "zz"), zip.getParentFile());
		assertEquals("{a.txt=A, sub/b.txt=B}", entries(Files.readAllBytes(zip.toPath())).toString());
		try {
			zipper.zip(Collections.<File>emptyList());
			fail();
		} catch (DEXTUploadNJException e) {
			// The failed zip of an empty list leaves no file behind: the folder still holds only
			// the first zip.
			assertEquals(1, zip.getParentFile().list().length);
		}
	}
}
