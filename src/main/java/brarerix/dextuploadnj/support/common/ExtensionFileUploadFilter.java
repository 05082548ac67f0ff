/*
 * Handles large multipart POST uploads that can be resumed, and runs as a servlet filter. init
 * copies init parameters into one shared Environment, publishes it as a servlet context attribute
 * and, when enabled, starts an ExtensionCleaner thread that destroy stops. For each request,
 * doFilter asks process whether the chain may go on. process parses the body through parseData. A
 * DEXT_EXTENSION_ACTION form field carries a preparing or attaching step, and its ExtensionStatus
 * is sent back as plain text. Any other outcome stores the parsed collection on the request for
 * the next filter or servlet. Status records sit in the temp repository and are found again
 * through a key made by ExtensionCryptor.
 */
package brarerix.dextuploadnj.support.common;

import brarerix.dextuploadnj.DEXTUploadNJDataParseFailedException;
import brarerix.dextuploadnj.DEXTUploadNJException;
import brarerix.dextuploadnj.Environment;
import brarerix.dextuploadnj.FileCopyOption;
import brarerix.dextuploadnj.FileItem;
import brarerix.dextuploadnj.FilterAction;
import brarerix.dextuploadnj.MultipartCollection;
import brarerix.dextuploadnj.MultipartFileItem;
import brarerix.dextuploadnj.MultipartFormItem;
import brarerix.dextuploadnj.MultipartItem;
import brarerix.dextuploadnj.MultipartType;
import brarerix.dextuploadnj.NJIoUtil;
import brarerix.dextuploadnj.NJStringUtil;
import brarerix.dextuploadnj.parser.MultipartFormDataParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Scanner;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One instance serves every request, so per-request data stays in local variables and parameters,
 * and only environment and cleaner are fields.
 */
public class ExtensionFileUploadFilter implements Filter {

  /**
   * These are the keys read from the DEXT_EXTENSION_ACTION form field, whose value is a set of
   * name=value lines that parseData reads one by one.
   */
  private final static String DEXT_EXTENSION_ACTION = "DEXT_EXTENSION_ACTION";
  private final static String DEXT_EXTENSION_ACTION_TYPE_PREPARING = "preparing";
  private final static String DEXT_EXTENSION_ACTION_TYPE_ATTACHING = "attaching";
  private final static String DEXT_EXTENSION_ACTION_TYPE = "type";
  private final static String DEXT_EXTENSION_ACTION_KEY = "key";
  private final static String DEXT_EXTENSION_ACTION_NAME = "name";
  private final static String DEXT_EXTENSION_ACTION_LOCAL = "local";
  private final static String DEXT_EXTENSION_ACTION_SIZE = "size";
  private final static String DEXT_EXTENSION_ACTION_MODIFIED = "modified";

  /**
   * These are the init parameter names matched in init; any init parameter with another name is
   * ignored.
   */
  private final static String ENVIRONMENT_NAME_CHARENCODING = "charEncoding";
  private final static String ENVIRONMENT_NAME_TEMPDIR = "tempRepository";
  private final static String ENVIRONMENT_NAME_DEFAULTDIR = "defaultRepository";
  private final static String ENVIRONMENT_NAME_AUTOMKDIR = "autoMakingDirectory";
  private final static String ENVIRONMENT_NAME_FILTEREXTENSION = "whiteExtensions";
  private final static String ENVIRONMENT_NAME_ENABLECLEANER = "enableCleaner";
  private final static String ENVIRONMENT_NAME_TIMEAGO = "timeAgo";
  private final static String ENVIRONMENT_NAME_LICENSEFILE = "licenseFilePath";
  private final static String ENVIRONMENT_NAME_LICENSEXMLCONFFILE = "licenseConfigXmlPath";
  private final static String ENVIRONMENT_NAME_LICENSEAUTHKEY = "licenseAuthKey";
  private final static String ENVIRONMENT_NAME_STREAMBUFFERSIZE = "socketInputStreamReadBufferSize";
  private final static String ENVIRONMENT_NAME_STREAMREADCOUNT = "streamReadRetryCount";
  private final static String ENVIRONMENT_NAME_COPYOPTION = "fileCopyOption";
  private final static String ENVIRONMENT_NAME_COPYBUFFERSIZE = "fileCopyBufferSize";

  private final static String ENVIRONMENT_NAME_MAXFILESIZE = "maxFileSize";
  private final static String ENVIRONMENT_NAME_MAXTOTALSIZE = "maxTotalSize";
  private final static String ENVIRONMENT_NAME_LOOSELY = "loosely";
  private final static String ENVIRONMENT_NAME_CHECKSUMENABLE = "checksumEnable";

  /**
   * Filled only during init and then read by every request through parseData and the helpers,
   * which receive it as a parameter.
   */
  protected final Environment environment = new Environment();

  /**
   * Stays null unless the enableCleaner parameter is true, and destroy checks for that.
   */
  private ExtensionCleaner cleaner = null;

  // constructor
  public ExtensionFileUploadFilter () {
  }

  @Override
  public void init(FilterConfig config) throws ServletException {
    //defaults
    environment.setFilterAction(FilterAction.Error);
    // The defaults are set before the parameter loop so that a matching init parameter overrides
    // them; the temp repository starts as the JVM temp directory.
    environment.setCompact(false);
    environment.setMaxFileSize(0);  // for disable
    environment.setMaxTotalSize(0); // for disable
    environment.setTempRepository(System.getProperty("java.io.tmpdir"));

    // Any exception raised while reading parameters, such as a NumberFormatException from a bad
    // number or an IllegalArgumentException from an unknown copy option, is wrapped in a
    // ServletException, so init fails.
    try {
      Enumeration<String> enumerator = config.getInitParameterNames();
      String element = null;
      while (enumerator.hasMoreElements()) {
        element = enumerator.nextElement();
        if (element.equals(ENVIRONMENT_NAME_CHARENCODING)) {
          environment.setCharEncoding(config.getInitParameter(ENVIRONMENT_NAME_CHARENCODING));
        }
        else if (element.equals(ENVIRONMENT_NAME_TEMPDIR)) {
          // getAvailableFilePath resolves a relative directory against the web application root
          // and canonicalises an absolute one.
          environment.setTempRepository(getAvailableFilePath(config.getServletContext(), config.getInitParameter(ENVIRONMENT_NAME_TEMPDIR)));
        }
        else if (element.equals(ENVIRONMENT_NAME_DEFAULTDIR)) {
          environment.setDefaultRepository((getAvailableFilePath(config.getServletContext(), config.getInitParameter(ENVIRONMENT_NAME_DEFAULTDIR))));
        }
        else if (element.equals(ENVIRONMENT_NAME_AUTOMKDIR)) {
          environment.setAutoMakingDirectory(Boolean.parseBoolean(config.getInitParameter(ENVIRONMENT_NAME_AUTOMKDIR)));
        }
        else if (element.equals(ENVIRONMENT_NAME_FILTEREXTENSION)) {
          environment.setWhiteExtensions(config.getInitParameter(ENVIRONMENT_NAME_FILTEREXTENSION));
        }
        else if (element.equals(ENVIRONMENT_NAME_ENABLECLEANER)) {
          environment.setEnableCleaner(Boolean.parseBoolean(config.getInitParameter(ENVIRONMENT_NAME_ENABLECLEANER)));
        }
        else if (element.equals(ENVIRONMENT_NAME_TIMEAGO)) {
          // Long.parseLong and the Integer.parseInt calls below throw on an empty or non-numeric
          // value; only the two size limits treat an empty value as 0.
          environment.setTimeAgo(Long.parseLong(config.getInitParameter(ENVIRONMENT_NAME_TIMEAGO)));
        }
        else if (element.equals(ENVIRONMENT_NAME_STREAMBUFFERSIZE)) {
          environment.setSocketInputStreamReadBufferSize(Integer.parseInt(config.getInitParameter(ENVIRONMENT_NAME_STREAMBUFFERSIZE)));
        }
        else if (element.equals(ENVIRONMENT_NAME_STREAMREADCOUNT)) {
          environment.setStreamReadRetryCount(Integer.parseInt(config.getInitParameter(ENVIRONMENT_NAME_STREAMREADCOUNT)));
        }
        else if (element.equals(ENVIRONMENT_NAME_COPYOPTION)) {
          environment.setFileCopyOption(getFileCopyOption(config.getInitParameter(ENVIRONMENT_NAME_COPYOPTION)));
        }
        else if (element.equals(ENVIRONMENT_NAME_COPYBUFFERSIZE)) {
          environment.setFileCopyBufferSize(Integer.parseInt(config.getInitParameter(ENVIRONMENT_NAME_COPYBUFFERSIZE)));
        }
        else if (element.equals(ENVIRONMENT_NAME_LICENSEFILE)) {
          environment.setLicenseFilePath((getAvailableFilePath(
                  config.getServletContext(),
                  config.getInitParameter(ENVIRONMENT_NAME_LICENSEFILE))));
        }
        else if (element.equals(ENVIRONMENT_NAME_LICENSEXMLCONFFILE)) {
          environment.setLicenseConfigXmlPath((getAvailableFilePath(
                  config.getServletContext(),
                  config.getInitParameter(ENVIRONMENT_NAME_LICENSEXMLCONFFILE))));
        }
        else if (element.equals(ENVIRONMENT_NAME_LICENSEAUTHKEY)) {
          environment.setLicenseAuthKey(config.getInitParameter(ENVIRONMENT_NAME_LICENSEAUTHKEY));
        }
        else if (element.equals(ENVIRONMENT_NAME_MAXFILESIZE)) {
          // parseLongFromInitParameter maps an empty value to 0, the same disabled value set as
          // the default above.
          environment.setMaxFileSize(parseLongFromInitParameter(config.getInitParameter(element)));
        }
        else if (element.equals(ENVIRONMENT_NAME_MAXTOTALSIZE)) {
          environment.setMaxTotalSize(parseLongFromInitParameter(config.getInitParameter(element)));
        }
        else if (element.equals(ENVIRONMENT_NAME_LOOSELY)) {
          environment.setLoosely(Boolean.parseBoolean(config.getInitParameter(element)));
        }
        else if (element.equals(ENVIRONMENT_NAME_CHECKSUMENABLE)) {
          environment.setChecksumEnable(Boolean.parseBoolean(config.getInitParameter(element)));
        }
      }
    } catch(Exception e) {
      throw new ServletException(e);
    }

    // The environment is published only after every parameter is applied, so readers of this
    // attribute see the final settings.
    config.getServletContext().setAttribute("DEXTUploadNJExtensionFileEnvironment", environment);
    // The cleaner gets the same Environment object and is started once, here.
    if (environment.isEnableCleaner()) {
      cleaner = new ExtensionCleaner(environment);
      cleaner.start();
    }
  }

  @Override
  public void destroy() {
    // stopCleaner is called before interrupt, and interrupt wakes the thread if it is blocked in
    // sleep or wait; any exception is swallowed so shutdown carries on.
    try {
      if (null != cleaner && cleaner.isAlive()) {
        cleaner.stopCleaner();
        cleaner.interrupt();
      }
    } catch(Exception e) {
    }
  }

  /**
   * Returns true when the request must continue down the chain and false when the response has
   * already been written here.
   */
  protected boolean process(ServletRequest req, ServletResponse res) throws IOException, ServletException {
    boolean callChain = true;
    HttpServletRequest  request = (HttpServletRequest)req;
    // Locale.ENGLISH keeps lowercasing independent of the server's default locale, so "POST"
    // always becomes "post".
    String method = request.getMethod().toLowerCase(java.util.Locale.ENGLISH);

    // A GET, or a POST that is not multipart/form-data, passes through without its body being
    // read.
    if (true == method.equals("post") && true == MultipartFormDataParser.isMultipartFromData(request)) {
      MultipartCollection collection = new MultipartCollection();
      ExtensionStatus status = null;
      try {
        // parseData's DEXTUploadNJException is wrapped in a ServletException; an IOException
        // propagates as is.
        status = parseData(environment, request, collection);
      }
      catch(DEXTUploadNJException e) {
        throw new ServletException(e);
      }

      // Preparing and Attaching steps are answered directly to the client; Done and every other
      // action type fall to default and reach the servlet.
      switch (status.getActionType()) {
        case Preparing:
        case Attaching: {
          // The status is persisted through ExtensionStatus.serialize, the counterpart of the
          // deserialize call in updateExtensionStatus, before its response text is built.
          ExtensionStatus.serialize(status);
          String responseData = status.toResponseString();

          HttpServletResponse response = (HttpServletResponse)res;
          // When no charEncoding init parameter was given, the response is encoded as UTF-8.
          String encoding = environment.getCharEncoding();
          if (encoding == null) {
            encoding = "UTF-8";
          }

          response.setCharacterEncoding(encoding);
          response.setContentType("text/plain");
          response.getWriter().write(responseData);
          // The client already has its answer, so doFilter must not invoke the rest of the chain.
          callChain = false;
          break;
        }

        default: {
          // Downstream code reads the parsed form and file items under this attribute name.
          request.setAttribute("DEXTUploadNJExtensionFileUploadResult", collection);
          callChain = true;
          break;
        }
      }
    }
    else {
      callChain = true;
    }

    return callChain;
  }

  @Override
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
    // The chain runs only when process leaves the request for downstream handling.
    if (process(req, res) == true) {
      chain.doFilter(req, res);
    }
  }

  /**
   * For example, "1048576" gives 1048576 and "" gives 0. "10MB" fails with a
   * NumberFormatException, which is rethrown as an upload failure and then wrapped again by init.
   */
  private long parseLongFromInitParameter(String source) {
    if (source.isEmpty()) {
      return 0;
    }

    try {
      return Long.parseLong(source, 10);
    }
    catch(NumberFormatException e) {
      throw new DEXTUploadNJExtensionUploadFailedException("[DEXTNJ: ExtensionFileUploadFilter.parseLongFromInitParameter]", e);
    }
  }

  /**
   * Enum.valueOf needs the exact constant name, case included, for example "Channel"; any other
   * text throws IllegalArgumentException, which init wraps.
   */
  private FileCopyOption getFileCopyOption(String source) {
    FileCopyOption converted = FileCopyOption.valueOf(source);
    return converted == null ? FileCopyOption.Channel : converted;
  }

  /**
   * A null path stays null and an empty one stays empty. An absolute path is canonicalised. A
   * relative one such as "upload/temp" is joined to the real path of the web root "/".
   */
  private String getAvailableFilePath(ServletContext servletContext, String source) {
    if (null == source) { // default value
      return null;
    }

    if (source.isEmpty()) {
      return source;
    }

    File target = new File(source);

    if (target.isAbsolute()) {
      try {
        return target.getCanonicalPath();
      }
      catch(IOException e) {
        throw new DEXTUploadNJExtensionUploadFailedException("[DEXTNJ: ExtensionFileUploadFilter.getAvailableFilePath]", e);
      }
    }
    else {
      return NJIoUtil.combinePhyicalPathes(servletContext.getRealPath("/"), source);
    }
  }

  /**
   * Starts a fresh upload. It makes sure the temp repository exists and creates an empty DEXT*.DXT
   * temp file for the data. The status file path is that temp file's name plus ".EXTENSION", kept
   * in the same directory.
   */
  private ExtensionStatus makeNewPreparingStatus(Environment environment, ExtensionStatus requestStatus) {
    ExtensionStatus status = new ExtensionStatus();

    try {
      File tempDir = new File(environment.getTempRepository());

      // mkdirs returns false on failure, so the directory must either already exist or be created
      // here.
      if (false == tempDir.exists() && false == tempDir.mkdirs()) {
        throw new DEXTUploadNJDataParseFailedException(String.format("[DEXTNJ: ExtensionFileUploadFilter.makeNewPreparingStatus] The temporary directory[%1$s] creation failed!",
                                                                    tempDir.getAbsolutePath()));
      }

      File tempFile = File.createTempFile("DEXT", ".DXT", tempDir);
      // For example, a temp file DEXT123.DXT gets the status file DEXT123.DXT.EXTENSION next to
      // it.
      File statusFilePath = new File(tempDir, tempFile.getName().concat(".EXTENSION"));

      status.setLocalFilePath(tempFile.getCanonicalPath());
      // The temp file has just been created, so this size is normally 0.
      status.setLocalFileSize(tempFile.length());
      status.setStatusFilePath(statusFilePath.getCanonicalPath());
      status.setFilename(requestStatus.getFilename());
      status.setFileSize(requestStatus.getFileSize());
      status.setRemotePath(requestStatus.getRemotePath());
      status.setActionType(ExtensionActionType.Preparing);
      status.setModified(requestStatus.getModified());
      // The encoded status file path becomes the key, and updateExtensionStatus decodes it back
      // into that path when no status path is given.
      status.setKey(ExtensionCryptor.encode(statusFilePath.getCanonicalPath()));
    }
    catch(IOException e) {
      throw new DEXTUploadNJExtensionUploadFailedException("[DEXTNJ: ExtensionFileUploadFilter.makeNewPreparingStatus]", e);
    }

    return status;
  }

  /**
   * Reloads a stored status for a Preparing or Attaching request. A missing or mismatching record
   * either starts a new upload (Preparing) or fails (Attaching).
   */
  private ExtensionStatus updateExtensionStatus(Environment environment, ExtensionStatus requestStatus) {
    ExtensionStatus status = new ExtensionStatus();
    try {
      // An explicit status file path takes priority; otherwise the path is recovered by decoding
      // the client's key.
      String statusFilePath = NJStringUtil.isNullOrWhiteSpace(requestStatus.getStatusFilePath()) ? ExtensionCryptor.decode(requestStatus.getKey()) : requestStatus.getStatusFilePath();
      // A path outside the temp repository is treated like a missing status file, so a key cannot
      // make this method read a file elsewhere.
      if (false == isInTempRepository(environment, statusFilePath)) {
        throw new FileNotFoundException(statusFilePath);
      }
      status = ExtensionStatus.deserialize(statusFilePath);
      // The key and the action come from the current request; all other fields come from the
      // stored record.
      status.setKey(requestStatus.getKey());
      status.setActionType(requestStatus.getActionType());
    }
    catch(FileNotFoundException e) {
        // Preparing 요청은 업로드를 위한 과정이므로 status 정보가 없으면 신규 생성
        if (ExtensionActionType.Preparing == requestStatus.getActionType()) {
          status = makeNewPreparingStatus(environment, requestStatus);
          return status;
        }
        else if (ExtensionActionType.Attaching == requestStatus.getActionType()) { // Attaching 요청은 이어받기를 위한 요청이므로 Status 정보가 없는 경우 예외 발생
          throw new DEXTUploadNJExtensionUploadFailedException(String.format(java.util.Locale.ENGLISH, "[DEXTNJ: ExtensionFileUploadFilter.updateExtensionStatus] File cannot be appended because the status information does not exist for the key(%s).", requestStatus.getKey()));
        }
      }

      // A record that does not match the request's size, filename, remote path and modified value
      // is not reused. Preparing starts over with a new temp file, while Attaching fails.
      if (false == validStatus(status, requestStatus)) {
        if (ExtensionActionType.Preparing == requestStatus.getActionType()) {
          status = makeNewPreparingStatus(environment, requestStatus);
        }
        else if (ExtensionActionType.Attaching == requestStatus.getActionType()) {
          throw new DEXTUploadNJExtensionUploadFailedException(String.format(java.util.Locale.ENGLISH, "[DEXTNJ: ExtensionFileUploadFilter.updateExtensionStatus] File cannot be appended because the status information does not correspond for the key(%s).", requestStatus.getKey()));
        }
      }
      else {
        // 클라이언트에서 아직 업로드되지 않은 이어받기임
        // 업로드를 이어나가야 함으로 로컬 파일을 체크한다.
        File tempFile = new File(status.getLocalFilePath());
        if (tempFile.exists()) {
          // The stored local size is replaced by the real length of the temp file. For example, a
          // record saying 0 while the file holds 4096 bytes reports 4096.
          status.setLocalFileSize(tempFile.length());
        }
        else {
          // 로컬 파일은 존재하지 않는다.
          // 그러하면, 이어받기 정보는 모두 사라지는 것이므로
          // 다시 업로드하는 것으로 판단한다.
          status.setLocalFileSize(0);
        }
      }

    return status;
  }

  /**
   * True only when the canonical parent of path is the canonical temp repository. With repository
   * /tmp, /tmp/DEXT1.DXT.EXTENSION passes, /tmp/sub/x fails, and /tmp/../etc/x canonicalises to
   * /etc/x and fails.
   */
  private boolean isInTempRepository(Environment environment, String path) {
    if (null == path || null == environment.getTempRepository()) {
      return false;
    }
    try {
      File base = new File(environment.getTempRepository()).getCanonicalFile();
      File target = new File(path).getCanonicalFile();
      return base.equals(target.getParentFile());
    }
    catch(IOException e) {
      return false;
    }
  }

  /**
   * All four values must match. The filename, remote path and modified value of source must be
   * non-null, because equals is called on them.
   */
  private boolean validStatus (ExtensionStatus source, ExtensionStatus target) {
    boolean bSize = (source.getFileSize() == target.getFileSize());
    boolean bFilename = source.getFilename().equals(target.getFilename());
    boolean bRemotePath = source.getRemotePath().equals(target.getRemotePath());
    boolean bModified = source.getModified().equals(target.getModified());

    return (bSize && bFilename && bRemotePath && bModified);
  }

  /**
   * Reads the parts in order. Form fields go into the collection, except DEXT_EXTENSION_ACTION,
   * which builds and resolves the status. File parts go in depending on the action type.
   */
  private ExtensionStatus parseData(Environment env, HttpServletRequest request, MultipartCollection collection) throws IOException {
    FileItem file = null;
    MultipartItem item = null;
    MultipartFormDataParser ps = null;
    String charsetName = env.getCharEncoding();
    String fieldName = null;
    String fieldValue = null;
    try {
      ExtensionStatus status = new ExtensionStatus();

      // Without a configured charset, the parser's own default constructor is used.
      if (null == charsetName) {
        ps = new MultipartFormDataParser(env, request);
      }
      else {
        ps = new MultipartFormDataParser(env, request, charsetName);
      }

      // The loop condition passes the current status to the parser on every call, so once the
      // action field replaces status, later parts see the replacement. The action field must come
      // before the file part for the attaching check below to apply.
      while (null != (item = ps.parseNextItem(status))) {
        fieldName = item.getFieldName();
        // Parts without a field name are skipped entirely.
        if (null == fieldName) {
          continue;
        }

        if (MultipartType.Form == item.getItemType()) {

          fieldValue = item.getValue();

          if (fieldName.equals(DEXT_EXTENSION_ACTION)) {

            // The value holds one pair per line, for example "type=attaching", "key=...",
            // "size=1000".
            Scanner scn = new Scanner(fieldValue);

            String[] tokens = null;
            String keyName = null;
            String keyValue = null;
            while (scn.hasNextLine()) {
              // With a split limit of 2, an '=' inside the value is kept, so "name=a=b.txt" gives
              // "a=b.txt". A line with no '=' gives an empty value. Only the value is trimmed, and
              // unknown keys are ignored.
              tokens = scn.nextLine().split("=", 2);
              keyName = tokens[0];
              keyValue = (tokens.length == 2) ? tokens[1].trim() : "";
              if (keyName.equals(DEXT_EXTENSION_ACTION_TYPE) && keyValue.equals(DEXT_EXTENSION_ACTION_TYPE_PREPARING)) {
                status.setActionType(ExtensionActionType.Preparing);
              }
              else if (keyName.equals(DEXT_EXTENSION_ACTION_TYPE) && keyValue.equals(DEXT_EXTENSION_ACTION_TYPE_ATTACHING)) {
                status.setActionType(ExtensionActionType.Attaching);
              }
              else if (keyName.equals(DEXT_EXTENSION_ACTION_KEY)) {
                status.setKey(keyValue);
              }
              else if (keyName.equals(DEXT_EXTENSION_ACTION_NAME)) {
                status.setFilename(keyValue);
              }
              else if (keyName.equals(DEXT_EXTENSION_ACTION_LOCAL)) {
                status.setRemotePath(keyValue);
              }
              else if (keyName.equals(DEXT_EXTENSION_ACTION_SIZE)) {
                // A non-numeric size throws NumberFormatException, which is not caught here and
                // leaves parseData unwrapped.
                status.setFileSize(Long.parseLong(keyValue));
              }
              else if (keyName.equals(DEXT_EXTENSION_ACTION_MODIFIED)) {
                status.setModified(keyValue);
              }
            }

            scn.close();

            if (status.getActionType() == ExtensionActionType.Preparing) {
              // An empty key means a first request, so a new status is created without looking up
              // any stored record.
              if (status.getKey().isEmpty()) {
                status = makeNewPreparingStatus(env, status);
              }
              else {
                status = updateExtensionStatus(env, status);
              }
            }
            else if (status.getActionType() == ExtensionActionType.Attaching) {
              status = updateExtensionStatus(env, status);
            }
            else {
              // An action field whose type is neither preparing nor attaching stops the whole
              // request with an upload failure.
              throw new DEXTUploadNJExtensionUploadFailedException("[DEXTNJ: ExtensionFileUploadFilter.parseData] There is a large file upload request but the data to DEXT_EXTENSION_ACTION_TYPE is omitted.");
            }
          }
          else {
            // Every other named form field is passed through to the collection for the downstream
            // servlet.
            collection.addItem(new MultipartFormItem(item));
          }
        }
        else if (MultipartType.File == item.getItemType()) {

          file = new MultipartFileItem(env, item);

          // While attaching, the received part's size is recorded. The file joins the collection,
          // and the action turns to Done, only when status.isDone() reports completion. Otherwise
          // the file is left out and process answers the client directly.
          if (ExtensionActionType.Attaching == status.getActionType()) {
            status.setLocalFileSize(file.getFileSize());
            if (status.isDone()) {
              status.setActionType(ExtensionActionType.Done);
              collection.addItem(file);
            }
          }
          else {
            collection.addItem(file);
          }
        }
      }

      return status;
    }
    finally{
      // The parser is closed whether parsing succeeds or throws.
      if( ps != null){
        ps.close();
      }
    }
  }
}
