/*
 * Serves an archived file to a web user, taking its Base64-encoded id from the "fileName" request
 * parameter or, when that is blank, from the m_sFileId field. It loads the file record and, when
 * the file has a document class, applies the read-rights check and an optional configured
 * extra-rights check. Without an "applet" parameter it fills request attributes and forwards to
 * the "showFile" view. With one, it streams the content through decompression, decryption,
 * read-event handling and Word property injection, then writes headers and bytes. Each failure
 * sets the "message" and "messageType" attributes and forwards to "showFileMessage".
 */
package com.talrarex.struts.action;

import com.talrarex.util.Authorization;
import com.talrarex.util.HttpHeaders;
import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.archive.DocumentClassAssociation;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassAssociationService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.archiver.ZipArchiverManager;
import com.valdador.pwfl.workflow.cipher.CipherManager;
import com.valdador.pwfl.workflow.support.AdditionalFileRights;
import com.valdador.pwfl.workflow.support.MSWordFileCustomProperties;
import com.valdador.pwfl.workflow.support.ReadFileEventManager;
import com.valdador.pwfl.workflow.support.exception.ReadFileEventException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ShowFileAction extends Action {
	
	public static Logger log = Logger.getLogger(ShowFileAction.class);
	
	/**
	 * Fallback encoded id, read only by execute and only when the "fileName" parameter is blank;
	 * it is decoded the same way as the parameter.
	 */
	@SuppressWarnings("unused")
	public String m_sFileId = null;
	
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		InputStream fileInputStream = null;
		try
		{
			log.debug("*********************ShowFileAction******************");
						
			//pobieramy dane z kontekstu
			HttpSession session = request.getSession(false);
			// This user name feeds the rights checks and the page-size lookup; when it is blank,
			// the associated-documents tab is turned off further down.
			String userName = (String)session.getAttribute("username");

			//pobieramy dane z parametru
			String fileId = null;
			String encodedFileId = request.getParameter("fileName");
			
			// The request parameter wins over the field. If both are blank, the request ends with
			// the "document does not exist" message and nothing is loaded.
			if (StringUtils.isBlank(encodedFileId))//brak parametru fileName
			{
				if (StringUtils.isNotBlank(m_sFileId))
				{
					log.debug("Pobieram zewn\u0119trzne id o pliku:"+m_sFileId);
					fileId = m_sFileId;		
					//zdekodowanie id pliku
					fileId = Tools.decodeStringBase64(fileId);
				}
				else
				{
					log.info("Brak parametru fileId");
					request.setAttribute("message", MessageHelper.getMessage("Dokument_nie_istnieje")+"!");
					request.setAttribute("messageType", "error");
					return mapping.findForward("showFileMessage");
				}				
			}
			else
			{
				//zdekodowanie id pliku
				fileId = Tools.decodeStringBase64 (encodedFileId);
			}
			
			// A null result from decoding is treated like a missing document rather than an
			// unexpected error.
			if(fileId == null)
			{
				log.warn("B\u0142\u0105d podczas dekodowania fileId");
				request.setAttribute("message", MessageHelper.getMessage("Dokument_nie_istnieje")+"!");
				request.setAttribute("messageType", "error");
				return mapping.findForward("showFileMessage");
			}
			
			String processId = request.getParameter("processId");
			String activityId = request.getParameter("activityId");

			FileService fs = ServiceFactory.getFileService();		
			
			// A decoded id that is not a number throws NumberFormatException here. The dedicated
			// catch below turns it into the same "document does not exist" message instead of the
			// generic error.
			WfFile wfFile = fs.getFile(new Long(fileId), "documentClass", "version");
			if (wfFile == null)
			{
				request.setAttribute("message", MessageHelper.getMessage("Dokument_nie_istnieje")+"!");
				request.setAttribute("messageType", "error");
				return mapping.findForward("showFileMessage");
			}
			DocumentClass docClass = wfFile.getDocumentClass();
			
			// Files without a document class skip every check and both output branches, and reach
			// the final forward to "showFile" with none of the view attributes set.
			if (docClass != null)
			{
				String processRightKey = request.getParameter("key");
				
				// The optional "key" parameter is passed along to the rights check and later
				// exposed to the view as "processRightKey".
				boolean hasRights = Authorization.hasRightsToReadFile(userName, Long.valueOf(fileId), processRightKey);
				
				if(!hasRights)
				{

					log.info("Brak praw do wy\u015bwietlenia dokumentu - u\u017cytkownik: " + userName);
					request.setAttribute("message", MessageHelper.getMessage("Brak_uprawnien"));
					request.setAttribute("messageType", "warning");
					return mapping.findForward("showFileMessage");
				}
				
				// Only the two exceptions caught here get their own log text.
				// InstantiationException and IllegalAccessException from creating the configured
				// checker fall through to the generic catch at the end.
				try {
					boolean condition = checkAdditionalRights(userName, fileId, processId);
					if (!condition) {
						// Nie masz dostępu do tego pliku.
						request.setAttribute("message", MessageHelper.getMessage("Nie_masz_dostepu_do_tego_pliku")+".");
						request.setAttribute("messageType", "warning");
						return mapping.findForward("showFileMessage");
					}
				} catch (IllegalArgumentException e) {
					log.error("Podana klasa w pliku konfiguracyjnym do sprawdzania dodatkowych uprawnie\u0144 musi implementowa\u0107 interfejs AdditionalFileRights");
					request.setAttribute("message", MessageHelper.getMessage("Wystapil_nieoczekiwany_blad")+"!");
					request.setAttribute("messageType", "error");
					return mapping.findForward("showFileMessage");
				} catch (ClassNotFoundException e) {
					log.error("Podana klasa w pliku konfiguracyjnym do sprawdzania dodatkowych uprawnie\u0144 nie istnieje. Najprawdopodobniej podana jest b\u0142\u0119dna \u015bcie\u017cka lub nazwa klasy.");
					request.setAttribute("message", MessageHelper.getMessage("Wystapil_nieoczekiwany_blad")+"!");
					request.setAttribute("messageType", "error");
					return mapping.findForward("showFileMessage");
				}		
				
				String applet = request.getParameter("applet");				
				
				log.debug("Pobieram info o pliku o ID:"+fileId);
				
				if(wfFile != null)
				{					
					Long fileSize = wfFile.getSize();
					String fileName = wfFile.getSystemFileName();
					String orgFileName = wfFile.getFileName();
					String userAgent ="";
					String sExtension="";	
					// The extension is the text after the last dot: "report.final.PDF" gives
					// "PDF", and a name without a dot gives the whole name. Trailing empty pieces
					// are dropped by split, so "a." gives "a".
					String[] sExt = orgFileName.split("[.]");	
					
					if (sExt.length > 0)
						sExtension = sExt[ sExt.length - 1 ];
					
					log.debug("Wczytano plik - id: "+fileId+" fileName: "+fileName+" orgFileName: "+orgFileName+" size: "+fileSize);
					userAgent = request.getHeader("User-Agent");

					String sPath = wfFile.getPath();						
					// jeśli brak /
					if(!sPath.endsWith("/")){
						// dopasuj ścieżkę do zapisu w DB
						sPath = sPath + "/";						
					}
					// This full path is what the download branch opens; the view branch only
					// passes the id on.
					String filePath = wfFile.getFullPath();
										
					// The mere presence of "applet", even with an empty value, selects the
					// streaming branch.
					if(applet == null){
						log.debug("Wy\u015bwietlam plik (applet == null)");
						request.setAttribute("fileId", fileId);
						// Slashes and backslashes are replaced before escaping, so the escapes stay.
						// "a/b.pdf" becomes "a_b.pdf".
						request.setAttribute("originalFilename",
								StringEscapeUtils.escapeEcmaScript(orgFileName.
								replaceAll("/", "_").
								replaceAll("\\\\", "_")));
						request.setAttribute("extension", sExtension.toLowerCase());
						
						
						// The tab is enabled when the document's class takes part in any class
						// association, either as parent or as child.
						boolean isBuildAssociatedDocumentsTab = isBuildAssociatedDocumentsPanel(Long.valueOf(fileId));

						UserSettingsService userSettingsService = ServiceFactory.getUserSettingsService();
						String pageSize = "";
						if(StringUtils.isNotBlank(userName)) {
							pageSize = userSettingsService.getSetting(userName,
									UserSettingsService.UserSetting.PAGE_SIZE);
						}else {
							isBuildAssociatedDocumentsTab = false;
						}
						// An unset or blank user setting falls back to a page size of "20".
						pageSize = StringUtils.isNotBlank(pageSize)?pageSize:"20";
						request.setAttribute("pageSize", pageSize);
						request.setAttribute("processId", processId);
						request.setAttribute("activityId", activityId);
						request.setAttribute("processRightKey", processRightKey);
						request.setAttribute("docClassId", docClass.getId().toString());
						request.setAttribute("isBuildAssociatedDocumentsTab", isBuildAssociatedDocumentsTab);
						return mapping.findForward("showFile");
					}
					else{
						log.debug("Pobieranie do zmiany (applet == true)");
						//--------Uruchomienie ze zmianą ------------/
		
						File file1 = new File(filePath);
						
						// Each later step takes the current stream and returns the next one, so
						// the order is raw file, uncompress, decrypt, read-event handling, Word
						// properties. Keeping the latest stream in fileInputStream lets the
						// finally block close it on any exit.
						fileInputStream = new FileInputStream(file1);
						
						//--- dekompresja pliku -------
						fileInputStream = ZipArchiverManager.uncompress(fileInputStream, wfFile);
						
						//-- deszyfrowanie pliku -------						
						fileInputStream = CipherManager.decryptFile(fileInputStream, wfFile);
						
						//--- ustalenie typu MIME pliku
						String sMimeType = Tools.MIMETYPES_FILE_TYPE_MAP.getContentType(file1);
						
						//----  przepuszczenie plików przez ReadFileEventManager ------						
						fileInputStream = ReadFileEventManager.execute(fileInputStream, wfFile, sMimeType, processId, activityId, userName);
						
						
						//------  dodanie adnotacji do ms word ----------
						fileInputStream = MSWordFileCustomProperties.addProperties(fileInputStream,wfFile);
						
						
						//----- przesłanie pliku z serwera do klienta -------------\
						int i = 0;
						OutputStream outputStream = response.getOutputStream();
		
						// Headers must be set before the first byte is written. The processed
						// stream is read whole first, so the size is that of what is sent.
						InputStream content = new ByteArrayInputStream(IOUtils.toByteArray(fileInputStream));
						// On a ByteArrayInputStream, available() is the full buffer length, so a
						// 2048-byte processed file sends a size of 2048 even when the file on disk
						// differs.
						setupResponseHeader(response, sExtension, orgFileName, content.available());
		
						// Only user agents reporting MSIE 7.0 or 8.0 get a public Cache-Control
						// header.
						if ((StringUtils.contains(userAgent, "MSIE 8.0")) || (StringUtils.contains(userAgent, "MSIE 7.0"))) {
							response.setHeader("Cache-Control", "public");
						}
		
						// wysyłanie strumienia danych
						while ((i = content.read()) != -1) {
							// Copies one byte at a time from the in-memory buffer, so the cost is
							// in the servlet output stream, not in disk reads.
							outputStream.write(i);
						}
		
						outputStream.flush();
						outputStream.close();
						fileInputStream.close();
						// Returning null tells Struts the response is already written and no
						// forward should follow.
						return null;
					}
				}
			}			
		}
		catch(ReadFileEventException rfee)
		{
			// The exception message is shown to the user unchanged, so read-event handlers control
			// the text the user sees.
			log.warn(rfee.getMessage());
			response.setContentType("text/plain");
			request.setAttribute("message", rfee.getMessage());
			request.setAttribute("messageType", "error");
			return mapping.findForward("showFileMessage");
			
		}
		catch (NumberFormatException e)
		{
			// Also reached from the Long.valueOf calls on the decoded id, which reuse the
			// missing-document message.
			log.debug("Przes\u0142any parametr jest niepoprawny!");
			request.setAttribute("message", MessageHelper.getMessage("Dokument_nie_istnieje")+"!");
			request.setAttribute("messageType", "error");
			return mapping.findForward("showFileMessage");
			
		}
		catch(Exception e)
		{
			log.error(e.getLocalizedMessage(), e);
			request.setAttribute("message", MessageHelper.getMessage("Wystapil_nieoczekiwany_blad")+"!");
			request.setAttribute("messageType", "error");
			return mapping.findForward("showFileMessage");
		}
		finally
		{
			// Closes whichever stream was assigned last, covering the early returns and exceptions
			// as well as the normal download path.
			IOUtils.closeQuietly(fileInputStream);
		}
		
		// Reached only when the file has no document class.
		return mapping.findForward("showFile");
				
	}
	
	/**
	 * Picks the content type by a case-insensitive match on the extension. Only PDFs get a content
	 * length and the extra size header. Unknown extensions become an octet stream with ASCII
	 * encoding. Every branch ends with a Content-Disposition header built from the original file
	 * name.
	 */
	private void setupResponseHeader(HttpServletResponse response, String extension, String orgFileName, int fileSize)
	{
		if (extension.compareToIgnoreCase("pdf") == 0) {
			response.setContentLength(fileSize);
			response.setContentType("application/pdf");
			response.addHeader("Accept-Header", String.valueOf(fileSize));
		} else if (extension.compareToIgnoreCase("xml") == 0)
			response.setContentType("application/xhtml+xml");
		else if (extension.compareToIgnoreCase("doc") == 0)
			response.setContentType("application/msword");
		else if (extension.compareToIgnoreCase("txt") == 0)
			response.setContentType("text/plain");
		else if (extension.compareToIgnoreCase("html") == 0)
			response.setContentType("text/html");
		else if (extension.compareToIgnoreCase("jpeg") == 0)
			response.setContentType("image/jpeg");
		else if (extension.compareToIgnoreCase("jpg") == 0)
			response.setContentType("image/jpeg");
		else if (extension.compareToIgnoreCase("xls") == 0)
			response.setContentType("application/vnd.ms-excel");
		else if (extension.compareToIgnoreCase("rtf") == 0)
			response.setContentType("application/rtf");
		else {
			response.setContentType("APPLICATION/OCTET-STREAM");
			response.setCharacterEncoding("ASCII");
		}

		response.setHeader("Content-Disposition", HttpHeaders.getContentDisposition(orgFileName, false));
	}
	/**
	 * An empty ADDITIONAL_FILE_RIGHTS parameter allows access without loading anything. Otherwise
	 * the named class is loaded and a new instance is created on each call. The checker is told
	 * "process" when a processId is present and "archive" when it is not.
	 */
	private boolean checkAdditionalRights(String username, String fileId, String processId)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		String additionalFileRights = SystemProperties.getString(DefinedSystemParameter.ADDITIONAL_FILE_RIGHTS);
		if (StringUtils.isEmpty(additionalFileRights)) {
			return true;
		}
		
		String callPlace = "process";
		if (StringUtils.isEmpty(processId)) {
			callPlace = "archive";
		}

		Class<?> cls = Class.forName(additionalFileRights);
		if(!AdditionalFileRights.class.isAssignableFrom(cls)) {
			// Raised on purpose so that execute can log a message specific to a class that does
			// not implement the interface.
			throw new IllegalArgumentException();
		}
		AdditionalFileRights sfc = (AdditionalFileRights) cls.newInstance();
		return sfc.checkAdditionalRights(username, fileId, callPlace);		
	}
	
	private boolean isBuildAssociatedDocumentsPanel(Long documentId) {

		// The lookups run inside a Hibernate transaction, and the file id is used as the document
		// id to find the class. Each query asks for all matches, with offset 0 and
		// Integer.MAX_VALUE as the limit. One match on either side is enough to return true.
		return (boolean) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> {
			DocumentClassAssociationService documentClassAssociationService = SpringContext.getBean(DocumentClassAssociationService.class);
			Long documentClassId = ServiceFactory.getDocumentService().getDocument(documentId).getDocumentClassId();
			
			List<DocumentClassAssociation> parentAssociations = documentClassAssociationService.findByProperty("parentClass.id", documentClassId, 0, Integer.MAX_VALUE);
			List<DocumentClassAssociation> childAssociations = documentClassAssociationService.findByProperty("childClass.id", documentClassId, 0, Integer.MAX_VALUE);
			return !parentAssociations.isEmpty() || !childAssociations.isEmpty();
		});
	}
}
