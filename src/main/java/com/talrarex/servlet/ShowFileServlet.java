/*
 * Sends a stored attachment, chosen by the fileId parameter, to the client once the session's user
 * passes the read-rights check. The file's record comes from the file service, and its bytes are
 * read from disk. They then pass through decompression, decryption, Word property injection and a
 * read-event hook before being written out whole, with a Content-Length header. A logged-in user
 * opening a Word file is recorded in the opened-files store. A missing right gets an HTML warning,
 * a read-event rejection gets its message as plain text, and any other failure gets status 500.
 * POST requests are handled the same way as GET.
 */
package com.talrarex.servlet;

import com.talrarex.database.files.OpenedFile;
import com.talrarex.database.files.OpenedFilesManager;
import com.talrarex.util.Authorization;
import com.talrarex.util.HttpHeaders;
import com.talrarex.util.Tools;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.io.FileEncodingUtils;
import com.valdador.pwfl.workflow.archiver.ZipArchiverManager;
import com.valdador.pwfl.workflow.cipher.CipherManager;
import com.valdador.pwfl.workflow.support.MSWordFileCustomProperties;
import com.valdador.pwfl.workflow.support.ReadFileEventManager;
import com.valdador.pwfl.workflow.support.exception.ReadFileEventException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Servlet do pobierania plikow z serwera.
 */
public class ShowFileServlet extends HttpServlet {

	private static final long serialVersionUID = -8199364500994102894L;
	/**
	 * Shared by all instances; the finally block also logs failures to close streams through it.
	 */
	public static Logger log = Logger.getLogger(ShowFileServlet.class);

        /**
	 * Metoda obsługująca żądania GET servletu.
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException 
        {                
            log.debug("****************************** ShowFileServlet.doGet ********************");
            // May be null when the header is absent; StringUtils.contains then returns false, so
            // the PDF check below treats the client as not a Mac.
            String browserUserAgent = request.getHeader("user-agent");
            // Declared outside the try block so that the finally block can close whatever was
            // opened before a failure.
            InputStream fileInputStream = null;
            BufferedInputStream bufferedInputStream = null;
            ServletOutputStream servletOutputStream = null;
            
            File file = null;
            
            // processId and activityId only reach ReadFileEventManager, and processRightKey only
            // reaches the rights check; each is null when not sent.
            String processId = request.getParameter("processId");
            String activityId = request.getParameter("activityId");
            String processRightKey = request.getParameter("processRightKey");
            
            try 
            {
                // Passing false means no session is created here; the user name is read from an
                // existing session, if there is one.
                HttpSession httpSession = request.getSession(false);
                String userName = httpSession != null ? (String)httpSession.getAttribute("username") : null;
                String fileName = null;
                // ID załącznika:
                String fileId = request.getParameter("fileId");
                // A missing or blank fileId skips all work, so the client gets an empty response
                // with the default status.
                if(StringUtils.isBlank(fileId) == false)
                {
                    // A fileId that is not a number throws NumberFormatException here. It reaches
                    // the generic handler, which logs it and answers with an error status.
                    boolean hasRights = Authorization.hasRightsToReadFile(userName,Long.valueOf(fileId),processRightKey);
                    if(hasRights)
                    {
                        FileService fileService = ServiceFactory.getFileService();
                        // The second argument names the "documentClass" and "version" properties
                        // requested from the file service along with the file record.
                        WfFile workflowFile = fileService.getFile(new Long(fileId),new String[]{"documentClass","version"});
                        String orgFileName = workflowFile.getFileName();
                        String fileFullPath = workflowFile.getFullPath();
                        
                        // The disk location comes from the record's full path, while the original
                        // file name is used for the MIME type and the download name.
                        file = new File(fileFullPath);
                        // A missing or unreadable file only logs a warning, so the client again
                        // receives an empty body with the default status.
                        if (file.exists() &&
                            file.canRead()) 
                        {                            
                            // określenie typu MIME pliku
                            String mimeType = Tools.MIMETYPES_FILE_TYPE_MAP.getContentType(orgFileName.toLowerCase());
                            // dodanie pliku do listy otwartych, jesli byl otwierany w jeden z obslugiwanych formatow
                            if(StringUtils.isNotBlank(userName) && (mimeType.compareTo("application/msword") == 0 || mimeType.compareTo("application/vnd.openxmlformats-officedocument.wordprocessingml.document") == 0))
                            {
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                                String sessionId = httpSession.getId();
                                Date dateOfOpen = dateFormat.parse(dateFormat.format(new Date()));
                                // The lookup key is file, user and session. A matching record only
                                // has its open time refreshed, so repeated opens in one session
                                // keep a single entry. A new session for the same user and file
                                // creates another record.
                                OpenedFile openedFile = OpenedFilesManager.isOpen(Long.valueOf(fileId), userName, sessionId);
                                if(openedFile == null)
                                {
                                    openedFile = new OpenedFile();
                                    openedFile.setFileId(Long.valueOf(fileId));
                                    openedFile.setUsername(userName);
                                    openedFile.setFileName(orgFileName);
                                    openedFile.setSessionId(sessionId);
                                    openedFile.setDateOfOpen(dateOfOpen);
                                    OpenedFilesManager.save(openedFile);
                                }
                                else
                                {
                                    openedFile.setDateOfOpen(dateOfOpen);
                                    OpenedFilesManager.update(openedFile);
                                }
                            }
                            
                            // Mime Type nie jest tu ustawiany dla plików PDF, chyba że żądanie pochodzi z systemu Mac
                            if(!mimeType.equalsIgnoreCase("application/pdf") || StringUtils.contains(browserUserAgent, "Mac OS X") || StringUtils.contains(browserUserAgent, "Macintosh"))
                            {
                                // set the content type
                                response.setContentType(mimeType);
                            }   
                            
                            byte[] osek = null;
                            // nagłówek "Content-Disposition" = ustawienie nazwy pliku wysyłanego do wyświetlenia w oknie "Zapisz jako"
                            String contentDisposition = HttpHeaders.getContentDisposition(orgFileName, true);
                            response.setHeader("Content-Disposition", contentDisposition);
                            // Each stage wraps or replaces the stream from the previous one and is
                            // given workflowFile. The order runs from raw disk bytes, to
                            // decompressed, to decrypted, to Word properties, to the read-event
                            // hook. Swapping stages would hand a stage data in a form other than
                            // the one it expects. The variable is reassigned at each stage, so the
                            // finally block closes the last stream of the chain.
                            fileInputStream = new FileInputStream(file);
                            fileInputStream = ZipArchiverManager.uncompress(fileInputStream,workflowFile);
                            fileInputStream = CipherManager.decryptFile(fileInputStream, workflowFile);
                            fileInputStream = MSWordFileCustomProperties.addProperties(fileInputStream, workflowFile);
                            // This hook can throw ReadFileEventException, whose message the first
                            // handler below sends to the client as plain text.
                            fileInputStream = ReadFileEventManager.execute(fileInputStream, workflowFile, mimeType, processId, activityId, userName);
                            bufferedInputStream = new BufferedInputStream(fileInputStream);
                        
                            // set the content type
                            response.setContentType(mimeType);
                            
                            /**
                             * ustawianie encoding tylko dla plikow xhtml
                             */
                            if("application/xhtml+xml".equalsIgnoreCase(mimeType))
                            {
                                // The charset detected from the XML content becomes the response
                                // encoding. For example, a document declaring
                                // encoding="ISO-8859-2" is served with that charset instead of the
                                // container default.
                                Charset xmlEncoding = FileEncodingUtils.detectXmlEncoding(bufferedInputStream);
                                response.setCharacterEncoding(xmlEncoding.name());
                            }
                            
                            servletOutputStream = response.getOutputStream();
                            
                            // read from the file; write to the ServletOutputStream            
                            // @TODO: obecnie cały plik wgrywany do pamięci - zmienić to na odczyt bufora i zapis do "responsa"
                            osek = IOUtils.toByteArray(bufferedInputStream);
                            // set the content-length
                            response.setContentLength(osek.length);
                            IOUtils.write(osek, servletOutputStream);

                            servletOutputStream.flush();
                        }
                        else
                        {
                            log.warn("Plik: " + orgFileName + " (id: " + fileId + " ) nie istnieje lub nie mozna go odczytac.");
                        }
                    }
                    else
                    {
                        log.warn("Brak praw do wyświetlenia dokumentu - użytkownik: " + userName);
                        // The warning is served as an HTML fragment with the default status, not
                        // as an error status.
                        response.setContentType("text/html;charset=UTF-8");
                        servletOutputStream = response.getOutputStream();
                        // The stylesheet link is built from the context path; for example, context
                        // "/app" gives "/app/resources/css/pwfl_blue.css". The text comes from
                        // MessageHelper under the key "Brak_uprawnien".
                        final String msg = "<link rel=\"stylesheet\" type=\"text/css\" media=\"screen\" href=\""  + request.getContextPath()+ "/resources/css/pwfl_blue.css\" /><div id=\"message-cloud\" class=\"message-box warning\"><p>" + MessageHelper.getMessage("Brak_uprawnien") + "</p></div>";
                        IOUtils.write(msg, servletOutputStream,StandardCharsets.UTF_8);
                        servletOutputStream.flush();
                    }
                }
            }
            catch(ReadFileEventException ex)
            {
                // The exception message is both logged and returned as the UTF-8 body, and the
                // status is left unchanged.
                log.warn(ex.getMessage());
                response.setContentType("text/plain;charset=UTF-8");
                servletOutputStream = response.getOutputStream();
                IOUtils.write(ex.getMessage().getBytes(StandardCharsets.UTF_8),servletOutputStream);
                servletOutputStream.flush();
            }
            catch(Exception e)
            {
                // Any other failure is logged and answered with an error status, unless the
                // response has already been sent.
                log.error(e.getMessage(), e);
                // sendError on a committed response throws IllegalStateException, so a failure
                // during body writing is only logged.
                if (!response.isCommitted())
                {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            }
            finally 
            {
                //close the input/output streams
                if (bufferedInputStream != null) 
                {
                    // Each close has its own try so that a failure closing one stream does not
                    // stop the others from being closed; such failures are only logged.
                    try 
                    {
                        bufferedInputStream.close();
                    } 
                    catch (IOException ex) 
                    {
                        log.error(ex.getMessage(), ex);
                    }
                }
                if (fileInputStream != null) 
                {
                    try 
                    {
                        fileInputStream.close();
                    } 
                    catch (IOException ex) 
                    {
                        log.error(ex.getMessage(), ex);
                    }
                }
                if (servletOutputStream != null) 
                {
                    try 
                    {
                        servletOutputStream.close();
                    } 
                    catch (IOException ex) 
                    {
                        log.error(ex.getMessage(), ex);
                    }
                }
            }
	}

	/**
	 * Metoda obsługująca żądania POST servletu.
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException 
        {
            log.debug("****************************** ShowFileServlet.doPost ********************");
                
		// Parameters are read with getParameter, so form fields sent by POST are handled the same
		// as query parameters in GET.
		doGet(request, response);
	}        
}
