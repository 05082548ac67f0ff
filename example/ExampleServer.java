/*
 * Starts Jetty on the loopback address and maps five servlets, each running one job of the
 * library: an upload the filter parses first, an upload parsed with FileUpload, a single download,
 * a zip of the saved files, and an EXIF listing. main builds a working folder with temp and files
 * subfolders and a license file, and hands these same File objects to the filter and to the
 * servlets. Files that the upload servlets save into the files folder are the ones that the
 * download, zip and exif servlets later find by name.
 */
import brarerix.dextuploadnj.Environment;
import brarerix.dextuploadnj.FileItem;
import brarerix.dextuploadnj.FormItem;
import brarerix.dextuploadnj.MultipartCollection;
import brarerix.dextuploadnj.media.IFDEntry;
import brarerix.dextuploadnj.media.ImageMetadata;
import brarerix.dextuploadnj.support.common.ExtensionFileUploadFilter;
import brarerix.dextuploadnj.support.common.FileDownload;
import brarerix.dextuploadnj.support.common.FileUpload;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Example: serves each job of the library from Jetty on 127.0.0.1, doing the container's part as a
 * web application's web.xml and servlets would. Arguments: [port (8080)] [working folder
 * (target/example)]. See the README for the curl lines.
 */
public class ExampleServer {
	public static void main(String[] args) throws Exception {
		// Integer.parseInt throws on a non-numeric first argument, so the server never starts.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		// Made absolute so the paths passed on as init parameters and as Environment settings name
		// the same folders wherever they are read.
		File work = new File(args.length > 1 ? args[1] : "target/example").getAbsoluteFile();
		File temp = new File(work, "temp"), files = new File(work, "files"), license = new File(work, "license.txt");
		// The mkdirs results are ignored, so folders left by an earlier run are reused.
		temp.mkdirs();
		files.mkdirs();
		// The license file is written only when it is missing, so an existing one is kept as it
		// is.
		if (!license.exists())
			Files.write(license.toPath(), "PID=BRARERIX\r\nSN=BRARERIX\r\n".getBytes(StandardCharsets.US_ASCII));

		ServletContextHandler context = new ServletContextHandler();
		// ExtensionFileUploadFilter as web.xml would register it, in front of the servlet it forwards to.
		FilterHolder filter = new FilterHolder(ExtensionFileUploadFilter.class);
		// Init parameters are strings; the filter gets the same temp folder and license file that
		// UploadServlet gives its Environment.
		filter.setInitParameter("tempRepository", temp.getPath());
		filter.setInitParameter("licenseFilePath", license.getPath());
		filter.setInitParameter("enableCleaner", "true");
		filter.setInitParameter("timeAgo", "86400");
		// Mapped for REQUEST dispatch only, so the filter runs on a direct POST to /extension and
		// not on a forward or include.
		context.addFilter(filter, "/extension", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(new ServletHolder(new ExtensionServlet(files)), "/extension");
		context.addServlet(new ServletHolder(new UploadServlet(temp, files, license)), "/upload");
		context.addServlet(new ServletHolder(new DownloadServlet(files)), "/download");
		context.addServlet(new ServletHolder(new ZipServlet(files, temp)), "/zip");
		context.addServlet(new ServletHolder(new ExifServlet(files)), "/exif");

		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		server.setHandler(context);
		// join blocks the main thread until the server stops.
		server.start();
		System.out.println("Serving on http://127.0.0.1:" + port + "/ from " + work);
		server.join();
	}

	private static void print(HttpServletResponse response, StringBuilder text) throws IOException {
		// The content type is set before getWriter so that the writer encodes in UTF-8.
		response.setContentType("text/plain;charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.print(text);
	}

	/** Prints the form values, saves each file item into the files folder and prints the saved name. */
	private static void printAndSave(Iterable<FormItem> forms, Iterable<FileItem> items, File files, StringBuilder text) {
		// Form values are printed first and file lines second, each in the collection's order.
		for (FormItem form : forms)
			text.append(form.getFieldName()).append(" = ").append(form.getValue()).append('\n');
		for (FileItem file : items) {
			// Parts sent without a filename are skipped. Overwrite false means that, in
			// MultipartFileItem, a taken name gets a counter, so the printed name can differ from
			// the one that was sent.
			if (!file.isEmpty())
				text.append("saved ").append(file.getFieldName()).append(": ").append(file.save(files.getPath(), false)).append('\n');
		}
	}

	/** Behind ExtensionFileUploadFilter: prints the forwarded collection and saves a completed file. */
	public static class ExtensionServlet extends HttpServlet {
		private final File files;

		ExtensionServlet(File files) {
			this.files = files;
		}

		@Override
		protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
			// The filter stores the parsed collection under this attribute, which is why the
			// filter and this servlet share the path "/extension".
			MultipartCollection collection = (MultipartCollection) request.getAttribute("DEXTUploadNJExtensionFileUploadResult");
			StringBuilder text = new StringBuilder();
			printAndSave(collection.getFormItems(), collection.getFileItems(), files, text);
			// save copies the temp file rather than moving it, so the temp files are removed here
			// once every copy is made.
			collection.deleteTempFiles();
			print(response, text);
		}
	}

	/** A multipart POST read with FileUpload: prints the form values and saves each file. */
	public static class UploadServlet extends HttpServlet {
		private final File temp, files, license;

		UploadServlet(File temp, File files, File license) {
			this.temp = temp;
			this.files = files;
			this.license = license;
		}

		@Override
		protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
			// Each request gets its own Environment, pointed at the same temp folder and license
			// file as the filter.
			Environment environment = new Environment();
			environment.setTempRepository(temp.getPath());
			environment.setLicenseFilePath(license.getPath());
			StringBuilder text = new StringBuilder();
			// try-with-resources closes the upload even when prepare or a save throws; prepare
			// runs before the items are read.
			try (FileUpload upload = new FileUpload(request, environment)) {
				upload.prepare();
				printAndSave(upload.getFormItems(), upload.getFileItems(), files, text);
			} catch (Exception e) {
				// Any failure, license refusal included, becomes a ServletException, which the
				// container answers with an error.
				throw new ServletException(e);
			}
			print(response, text);
		}
	}

	/** Sends a saved file with FileDownload: GET /download?name=a.txt (Range and caching headers work). */
	public static class DownloadServlet extends HttpServlet {
		private final File files;

		DownloadServlet(File files) {
			this.files = files;
		}

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			// getName keeps only the last path element, so a name like "../x" looks for "x" inside
			// the files folder.
			String name = new File(request.getParameter("name")).getName();
			response.setCharacterEncoding("UTF-8");
			new FileDownload().download(request, response, new File(files, name), name);
		}
	}

	/** Sends the files folder as a zip with downloadZip. */
	public static class ZipServlet extends HttpServlet {
		private final File files, temp;

		ZipServlet(File files, File temp) {
			this.files = files;
			this.temp = temp;
		}

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			new FileDownload().downloadZip(request, response, "files.zip", files.getPath(), false, temp.getPath(), "UTF-8", false);
		}
	}

	/** Prints a saved file's EXIF tags and its Orientation with ImageMetadata: GET /exif?name=photo.jpg */
	public static class ExifServlet extends HttpServlet {
		private final File files;

		ExifServlet(File files) {
			this.files = files;
		}

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			// As in DownloadServlet, only the last path element of the name is used.
			ImageMetadata metadata = ImageMetadata.parseMetadata(new File(files, new File(request.getParameter("name")).getName()));
			StringBuilder text = new StringBuilder();
			for (IFDEntry entry : metadata.getExif())
				text.append("exif ").append(entry.getTag()).append('\n');
			for (IFDEntry entry : metadata.getGps())
				text.append("gps ").append(entry.getTag()).append('\n');
			IFDEntry orientation = metadata.findEntry(ImageMetadata.Tag.Orientation);
			// findEntry gives null when the image has no Orientation entry, and that case prints
			// "none".
			text.append("Orientation: ").append(orientation == null ? "none" : String.valueOf(orientation.getDataInt())).append('\n');
			print(response, text);
		}
	}
}
