/*
 * Serves the web client's archive API under /documents: listing, uploading, downloading,
 * versioning, check-out/check-in, re-indexing, detaching and deleting files. Most handlers take
 * the logged-in user from the session, check rights, then hand off to the injected file, document
 * and finder services. Adding or removing a document runs the document-class actions from
 * DocumentClassActionService: a process event when a process id is present, an archive event
 * otherwise. Files returned as JSON have their version links cleared first. Several handlers just
 * return (null, nothing, or reload=false) when a rights check fails, while change throws through
 * an assertion.
 */
package com.valdador.pwfl.web.controller.api.workflow.archive;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.talrarex.database.files.DocumentSearch;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.servlet.ShowFileServlet;
import com.talrarex.util.Authorization;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentHandlerTypes;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.FileAction;
import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.WfFileVersion;
import com.valdador.pwfl.archive.exception.FileSizeLimitExceededException;
import com.valdador.pwfl.archive.util.AddDocumentResultMeta;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.form.util.FormUtils;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.CoreServiceFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.dto.archive.ChangeFileDto;
import com.valdador.pwfl.web.dto.archive.CheckInFileDto;
import com.valdador.pwfl.web.dto.archive.DocumentDto;
import com.valdador.pwfl.web.dto.archive.DocumentFilters;
import com.valdador.pwfl.web.dto.archive.FileDto;
import com.valdador.pwfl.web.dto.archive.UploadFileDto;
import com.valdador.pwfl.web.support.ajax.EntityRestResult;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.support.io.DownloadResource;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.activity.ActivityDocument;
import com.valdador.pwfl.workflow.activity.ActivityDocumentDto;
import com.valdador.pwfl.workflow.activity.ActivityDocumentService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import liquibase.util.file.FilenameUtils;
import lombok.SneakyThrows;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.Assert;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartFile;

/**
 * Holds no request state of its own; every handler works only through the injected services and
 * the current session.
 */
@Controller
@RequestMapping("/documents")
public class DocumentController {

	private static final Logger log = LoggerFactory.getLogger(DocumentController.class);
	
	@Autowired
	private FileService fileService;

	@Autowired
	private FileFinder fileFinder;
	
	@Autowired
	private DocumentService documentService;
	
	/**
	 * Supplies the activity-to-file links for getActivityDocuments; unlike plain files, these
	 * links also carry the user who attached the file.
	 */
	@Autowired
	private ActivityDocumentService ads;

	/**
	 * Runs the handlers configured on a document class when a document is added to or removed from
	 * a process or the archive.
	 */
	@Autowired
	private DocumentClassActionService documentClassActionService;
	
	/**
	 * Returns files in process. If activityId is provided - only files in 
	 * activity
	 */
	@Deprecated
	@RequestMapping(value = "query", method = RequestMethod.GET)
	@ResponseBody
	public List<WfFile> getDocuments(
			@RequestParam String processId,
			@RequestParam(required=false) String activityId) {
		
		// Rejects the call only when both ids are blank, so a blank processId with a non-blank
		// activityId still passes.
		if(StringUtils.isBlank(processId) && StringUtils.isBlank(activityId))
			throw new IllegalArgumentException("Nie podano processId i activityId");

		List<WfFile> files = null;
		// A non-blank activityId narrows the result to that activity's files; otherwise every file
		// of the process is returned.
		if (StringUtils.isNotBlank(activityId)) {
			files = fileFinder.getDocumentsFromActivity(processId, activityId, "documentClass");
		} else {
			files = fileFinder.getDocumentsFromProcess(processId, activityId, "documentClass");
		}
		
		// Strips the links from each file's version back to file objects, so the serialized list
		// does not include them.
		clearVersionFromWFfiles(files);
		
		return files;
	}
	
	@RequestMapping(value = "activity", method = RequestMethod.GET)
	@ResponseBody
	public List<ActivityDocumentDto> getActivityDocuments(
			@RequestParam String processId,
			@RequestParam(required=false) String activityId) {
		if(StringUtils.isBlank(processId) && StringUtils.isBlank(activityId))
			throw new IllegalArgumentException("Nie podano processId i activityId");

		// The association paths requested here ("file", "file.documentClass", "user") are exactly
		// what buildDocumentDto reads through getFile, getDocumentClass and getUser.
		List<ActivityDocument> documents = ads.getActivityDocuments(processId, activityId, "file", "file.documentClass", "user");
		List<ActivityDocumentDto> documentsDtos = new ArrayList<>();
		
		for (ActivityDocument doc : documents) {
			documentsDtos.add(buildDocumentDto(doc));
		}
		return documentsDtos;
	}
	
	/**
	 * Flattens one link into a DTO; the description goes through I18NCustom.getStringSilent, and a
	 * new I18NCustom is created for each document.
	 */
	private ActivityDocumentDto buildDocumentDto(ActivityDocument doc) {
		I18NCustom custom = new I18NCustom();
		
		return ActivityDocumentDto.builder()
				.id(doc.getFile().getId())
				.fileName(doc.getFile().getFileName())
				.description(custom.getStringSilent(doc.getFile().getDescription()))
				.fileDate(doc.getFile().getFileDate())
				.size(doc.getFile().getSize())
				.uploader(doc.getFile().getUploader())
				.documentClass(doc.getFile().getDocumentClass())
				.attacher(doc.getUser().getUserName())
				.build();
	}

	@RequestMapping(value = "query", method = RequestMethod.POST)
	@ResponseBody
	public List<DocumentDto> findDocuments(@RequestBody DocumentFilters filters) throws SQLException {
		// All filtering is done inside DocumentFilters.resolve; an SQLException it raises goes
		// straight to the caller.
		return filters.resolve();
	}
	
	@RequestMapping(value = "/view/query", method = RequestMethod.GET)
	@ResponseBody
	public List<FileDto> getDocumentsDto(
			@RequestParam String processId,
			@RequestParam(required=false) String activityId) {
		List<FileDto> list = new ArrayList<FileDto>();
		// Reuses getDocuments, so the same blank-id check and version clearing apply; after that,
		// each file costs one fileService call to get the actions the current user may take on it.
		List<WfFile> files = getDocuments(processId, activityId);
		for (WfFile wfFile : files) {
			list.add(new FileDto(wfFile, getActions(wfFile)));
		}
		
		return list;
	}
	
	private List<FileAction> getActions(WfFile wfFile) {
		String userName = SessionUtils.getLoggedUserName();
		return fileService.getFileActions(userName, wfFile);
	}
	
	/**
	 * Chosen by Spring when the request carries responseAsHtml=true; it returns the same JSON as
	 * upload, but with a text/html content type.
	 */
	@RequestMapping(value = "upload", params="responseAsHtml=true")
	@ResponseBody
	@Transactional
	public HttpEntity<String> uploadIE(UploadFileDto file) throws Exception {
		// A direct call on this, so upload's own @Transactional adds nothing here; the transaction
		// of uploadIE is the one that applies.
		WfFile uploaded = upload(file);
		ObjectMapper mapper = new ObjectMapper();
		String json = mapper.writeValueAsString(uploaded);

		MultiValueMap<String, String> headers = new LinkedMultiValueMap<>();
		headers.add("Content-Type", "text/html");
		return new HttpEntity<String>(json, headers);
	}

	@RequestMapping(value = "upload", produces="application/json")
	@ResponseBody
	@Transactional
	public WfFile upload(UploadFileDto file) throws Exception {
		String userName = SessionUtils.getLoggedUserName();
		
		// The stream is placed in the definition and read by documentService when the document is
		// added.
		InputStream is = file.getFile().getInputStream();
		
		DocumentDefinition fd = new DocumentDefinition();
		fd.setDocumentClassId(file.getDocumentClassId());
		fd.setFileName(file.getFile().getOriginalFilename());
		fd.setDescription(file.getDescription());
		fd.setUserName(userName);
		fd.setInputStream(is);
		fd.setProcessId(file.getProcessId());
		fd.setActivityId(file.getActivityId());
		fd.setIndexes(file.getIndexes());
		// Only requests saving as a new version; whether that actually happened is reported back
		// in result.getSavedAsNewVersion.
		fd.setSaveAsNewVersion(file.isNewVersion());
		
		AddDocumentResultMeta result = documentService.addDocumentWithMetaResult(fd);
		// Runs the class actions for the new document; if they fail, that method deletes the
		// document and rethrows.
		executeNewDocumentAction(result, fd.getProcessId(), fd.getActivityId());
				
		WfFile wfFile = result.getDocument().getFile();
		// Nulls the version and class on the returned entity, so the JSON response contains
		// neither.
		wfFile.setVersion(null);
		wfFile.setDocumentClass(null);
		
		return wfFile;
	}

	/**
	 * A non-blank processId fires NEW_DOCUMENT_IN_PROCESS, passing the version flag along;
	 * otherwise NEW_DOCUMENT_IN_ARCHIVE fires.
	 */
	private void executeNewDocumentAction(AddDocumentResultMeta result, String processId, String activityId) {
		try {
			if (StringUtils.isNotBlank(processId)) {
				documentClassActionService.executeProcessActions(result.getDocument(),
						DocumentEventTypes.NEW_DOCUMENT_IN_PROCESS, processId, activityId, result.getSavedAsNewVersion());
			} else {
				documentClassActionService.executeArchiveActions(result.getDocument(),
						DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE);
			}
		} catch (ServiceException e) {
			// Removes the document that was just added, so a failed action leaves no document
			// behind. ServiceException is unchecked here (no throws clause), and rethrowing it
			// lets the caller's @Transactional roll back.
			ServiceFactory.getDocumentService().deleteDocument(result.getDocument());
			throw e;
		}
	}

	@RequestMapping(value = "download/{fileId}", method = RequestMethod.GET)
	@ResponseBody
	public DownloadResource download(@PathVariable Long fileId) throws IOException {
		// Without read rights, the handler returns a null body instead of an error status.
		if(!Authorization.hasRightsToReadFile(SessionUtils.getLoggedUserName(), fileId)) {
			return null;
		}
		WfFile file = fileService.getFile(fileId);
		InputStream fi = fileService.getFileInputStream(fileId);
		// The length given to DownloadResource is the value the stream reports as available.
		return new DownloadResource(file.getFileName(), fi.available(), fi);
	}
	
	/**
	 * Detaches file from process
	 */
	@RequestMapping(value = "{fileId}/{processId}", method = RequestMethod.DELETE)
	@ResponseBody
	@Transactional
	public void detach(@PathVariable Long fileId, @PathVariable String processId) throws IOException {
		// Detaching requires the delete right on the file's document class.
		if(!hasRightToDetachFile(fileId)) {
			return;
		}
		fileService.detachFileFromProcess(fileId, processId);
		// The event fires after the detach with a null activityId, since this route detaches from
		// the whole process.
		documentClassActionService.executeProcessActions(
				documentService.getDocument(fileId), DocumentEventTypes.DELETE_DOCUMENT_FROM_PROCESS, processId, null);
	}
	
	@RequestMapping(value = "/detach/{processId}/{activityId}", method = RequestMethod.POST)
	@ResponseBody
	@Transactional
	public ResponseEntity<?> detach(@RequestParam List<Long> fileIds, @PathVariable String processId, @PathVariable String activityId) {
		// Either every listed file is detached or none is: an empty list, or any file without
		// delete rights, returns reload=false and changes nothing.
		if (CollectionUtils.isEmpty(fileIds)) {
			return new ResponseEntity<>(ImmutableMap.of("reload", false), HttpStatus.OK);
		}
		if (!fileIds.stream().allMatch(this::hasRightToDetachFile)) {
			return new ResponseEntity<>(ImmutableMap.of("reload", false), HttpStatus.OK);
		}
		
		// Computed before detaching, while the files are still linked to the activity.
		Boolean shouldReload = shouldReload(fileIds);

		fileService.detachFilesFromActivity(fileIds, processId, activityId);
		// Fires one DELETE_DOCUMENT_FROM_PROCESS event per file, looking up each document again.
		fileIds.forEach(fileId -> 
			documentClassActionService.executeProcessActions(
					documentService.getDocument(fileId), DocumentEventTypes.DELETE_DOCUMENT_FROM_PROCESS, processId, activityId)
				);
		return new ResponseEntity<>(ImmutableMap.of("reload", shouldReload), HttpStatus.OK);
	}
	
	/**
	 * Returns true if any file's class has a REWRITE_IDX_FROM_DOC_TO_PROCESS action. For example,
	 * with two files where only the second file's class has that handler, the result is true. The
	 * lookups run inside a TransactionTemplate on the Hibernate transaction manager.
	 */
	private Boolean shouldReload(List<Long> fileIds) {
		return new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager())
					.execute(status -> 			
				fileIds.stream()
					.anyMatch(fileId -> {
						WfFile file = fileService.getFile(fileId, "documentClass");
						DocumentClass documentClass = file.getDocumentClass();
						return documentClass.getActions()
								.stream()
								.anyMatch(action -> 
									action.getHandlerType() == DocumentHandlerTypes.REWRITE_IDX_FROM_DOC_TO_PROCESS);
					})
		);
	}

	
	/**
	 * Removes file from document archive
	 */
	@RequestMapping(value = "{fileId}", method = RequestMethod.DELETE)
	@ResponseBody
	@Transactional
	public void deleteFile(
			@PathVariable Long fileId,
			@RequestParam(defaultValue="false") boolean deleteAllVersions) {
		// An unknown fileId makes the call a silent no-op.
		WfFile file = fileService.getFile(fileId);
		if(file != null) {
			WfDocument document = documentService.getDocument(fileId);
			// Requires the delete right on the file's document class; the document is loaded
			// before deletion so the archive event below can still receive it.
			if(!hasRightToDeleteFile(fileId, document.getDocumentClassId())) {
				return;
			}
			
			// deleteAllVersions=true removes the document's whole version chain; the default
			// removes only this file.
			if(deleteAllVersions) {
				documentService.deleteAllDocumentVersions(document);
			} else {
				fileService.deleteFile(fileId);
			}
			
			// Gets the action service from CoreServiceFactory instead of using the injected field,
			// then fires DELETE_DOCUMENT_FROM_ARCHIVE with the document loaded before the delete.
			DocumentClassActionService dcActionService = CoreServiceFactory.getDocumentClassActionService();
			dcActionService.executeArchiveActions(document, DocumentEventTypes.DELETE_DOCUMENT_FROM_ARCHIVE);
		}
	}
	
	/**
	 * Changes indexes for given file
	 * 
	 * @param indexes  {indexId:value}
	 */
	@RequestMapping(value = "{fileId}/indexes", method = RequestMethod.PUT)
	@ResponseBody
	public void changeIndexes(
			@PathVariable Long fileId,
			@RequestBody Map<Long, Object> indexes) {
		// Unknown files, and users without the modify right on the file's class, are both ignored
		// without an error.
		WfFile file = fileService.getFile(fileId);
		if(file != null) {
			if(!hasRightToModifyFile(fileId, file.getDocumentClass().getId())) {
				return;
			}
			fileService.changeFileIndexes(fileId, indexes);
		}
	}
	
	
	/**
	 * Delete rights are checked against the document class, not the single file.
	 */
	private boolean hasRightToDeleteFile(Long fileId, Long documentClassId) {
		return hasRightToFile(fileId, documentClassId, "delete");
	}
	
	/**
	 * Loads the document only to find its class, then applies the delete check.
	 */
	private boolean hasRightToDetachFile(Long fileId) {
		return hasRightToDeleteFile(fileId, documentService.getDocument(fileId).getDocumentClassId());
	}
	
	private boolean hasRightToModifyFile(Long fileId, Long documentClassId) {
		return hasRightToFile(fileId, documentClassId, "modify");
	}

	/**
	 * Makes two checks. First, the class-level right: for class 7 and level "delete" the key is
	 * System.Archive.DocClasses.7.delete, and -1 means no right. Second, a DocumentSearch limited
	 * to that class and this file id must count at least one visible document. Any exception is
	 * logged and treated as no right.
	 */
	private boolean hasRightToFile(Long fileId, Long documentClassId, String rightLevel) {
		try {
			String userName = SessionUtils.getLoggedUserName();
			int rights = Authorization.checkRight("System.Archive.DocClasses."+documentClassId+"."+rightLevel, 
						userName, false, false);
			if(rights == -1) {
				log.debug("User [" + userName +"] has no " + rightLevel +" rights to document class: " + documentClassId);
				return false;
			}
			
			DocumentSearch ds = new DocumentSearch(userName, rights);
			ds.addDocClassRestriction(documentClassId.toString());
			ds.addFileIdInRestriction(new Long[] {fileId});
			return ds.count() > 0;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * With a fileId parameter, the archive servlet writes the file directly to the response and
	 * the method returns null; without one, the path after get/ is served from the files directory
	 * on disk.
	 */
	@ResponseBody
	@RequestMapping(value = "get/**", method = RequestMethod.GET)
	public ResponseEntity<DownloadResource> getDocument(@RequestParam(required = false) final String fileId, final HttpServletRequest request, final HttpServletResponse response) {
		if (StringUtils.isNotBlank(fileId)) {
			readDocumentFromArchive(request, response);
		} else {
			return getDocumentFromDisc(request);
		}
		
		return null;
	}

	@SneakyThrows
	private void readDocumentFromArchive(final HttpServletRequest request, final HttpServletResponse response) {
		// Creates a new servlet instance per call and lets its doGet stream the file into the
		// response.
		ShowFileServlet sfs = new ShowFileServlet();
		sfs.doGet(request, response);
	}

	private ResponseEntity<DownloadResource> getDocumentFromDisc(HttpServletRequest request) {
		// The base directory is the home system property with "/files" appended, then normalized.
		String baseFilesPath = FilenameUtils.normalize(System.getProperty("plusworkflow.home") + "/files");
		File file = new File(baseFilesPath, getNormalizedFileRelativePath(request));
		if (!file.exists()) {
			return new ResponseEntity<DownloadResource>(HttpStatus.NOT_FOUND);
		}
		
		return new ResponseEntity<DownloadResource>(new DownloadResource(file), HttpStatus.OK);
	}

	@SneakyThrows
	private String getNormalizedFileRelativePath(HttpServletRequest request) {
		String requestUrl = request.getRequestURL().toString();
		// Takes everything after the first "/api/documents/get/" in the full URL. If the marker is
		// missing or occurs twice, the split length is not 2 and an empty path is returned. For
		// example, ".../api/documents/get/forms/a%20b.pdf" yields "forms/a b.pdf".
		String[] urlParts = requestUrl.split("/api/documents/get/");
		if (urlParts.length != 2) {
			return "";
		}
		return FilenameUtils.normalize(URLDecoder.decode(urlParts[1], "UTF-8"));
	}

	@ResponseStatus(HttpStatus.OK)
	@RequestMapping(value = "change", method = RequestMethod.POST)
	public void change(final ChangeFileDto changeFileDto) {
		// Index changes and the new version happen in one Hibernate transaction callback; checked
		// exceptions are wrapped so they can leave the lambda.
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			try {
				MultipartFile multipartFile = changeFileDto.getFile();
				Long fileId = changeFileDto.getFileId();
				Map<Long, Object> indexes = changeFileDto.getIndexes();
					
				WfFile file = fileService.getFile(fileId);
				Long documentClassId = file.getDocumentClass().getId();
				// Missing modify rights throw from Assert, which aborts the whole callback.
				Assert.isTrue(hasRightToModifyFile(fileId, documentClassId));
				
				// change indexes, if provided
				if (indexes != null) {
					// Skipped when no indexes were sent, leaving the file's current indexes
					// unchanged.
					fileService.changeFileIndexes(fileId, indexes);
				}
				
				// add new version of doc if file provided
				if (multipartFile != null) {
					DocumentDefinition definition = new DocumentDefinition();
					definition.setDocumentClassId(documentClassId);
					definition.setFileName(multipartFile.getOriginalFilename());
					// The same indexes, possibly null, are also set on the new version.
					definition.setIndexes(indexes);
					definition.setUserName(SessionUtils.getLoggedUserName());
					definition.setSaveAsNewVersion(true);
					definition.setInputStream(multipartFile.getInputStream());
					// The new version keeps the existing file's description.
					definition.setDescription(file.getDescription());
					
					AddDocumentResultMeta result = documentService.addDocumentWithMetaResult(definition);
					
					// The upload must have been stored as a new version; if it was not, the
					// assertion throws out of the callback.
					Assert.isTrue(result.getSavedAsNewVersion());
				} 
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		});
	}
	
	@RequestMapping(value = "{fileId}/versions", method = RequestMethod.GET)
	@ResponseBody
	public List<WfFile> getFileVersions(
			final HttpServletRequest request, final HttpServletResponse response,
			@PathVariable("fileId") Long fileId) {
		// Produces one WfFile per stored version, each with its version links cleared before
		// serialization.
		List<WfFileVersion> allVersions = fileFinder.getAllVersionsForFile(fileId);
		return allVersions.stream()
				.map(version -> version.getFile())
				.peek(this::clearVersionFromWFfile)
				.collect(Collectors.toList());
	}
	
	private void clearVersionFromWFfiles(List<WfFile> files) {
		for (WfFile wfFile : files) {
			clearVersionFromWFfile(wfFile);
		}
	}
	
	/**
	 * Breaks the version's file, newest-file and parent-file links so the JSON holds no cycle
	 * through the version.
	 */
	private void clearVersionFromWFfile(WfFile wfFile) {
		wfFile.getVersion().setFile(null);
		wfFile.getVersion().setNewestFile(null);
		wfFile.getVersion().setParentFile(null);
	}
	
	@RequestMapping(value = "{fileId}/checkOut", method = RequestMethod.PUT)
	@ResponseBody
	public void checkOut(
			@PathVariable("fileId") Long fileId,
			HttpServletRequest request) {
		// Takes the user from the request through FormUtils, and needs only the read right to
		// check out.
		String userName = FormUtils.getUserIdFromSession(request);
		if(!Authorization.hasRightsToReadFile(userName, fileId)) {
			return;
		}
		fileService.checkOut(fileId, userName);
	}
	
	@RequestMapping(value = "{fileId}/undoCheckOut", method = RequestMethod.PUT)
	@ResponseBody
	public void undoCheckOut(
			@PathVariable("fileId") Long fileId) {
		WfFile file = fileService.getFile(fileId);
		// Cancelling is allowed for the user holding the check-out, or for anyone with the modify
		// right on the file's class.
		if(!StringUtils.equals(SessionUtils.getLoggedUserName(), file.getCheckedOutBy())
				&& !hasRightToModifyFile(fileId, file.getDocumentClass().getId())) {
			return;
		}
		fileService.cancelCheckOut(fileId);
	}	
	
	@RequestMapping(value = "/checkIn", produces = "application/json", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<RestResult> checkIn(HttpServletRequest request, CheckInFileDto file) throws Exception {
		String userName = FormUtils.getUserIdFromSession(request);
		try {
			DocumentDefinition definition = new DocumentDefinition();

			definition.setFileName(file.getFile().getOriginalFilename());
			definition.setDescription(file.getDescription());
			definition.setUserName(userName);
			definition.setInputStream(file.getFile().getInputStream());

			// The parent file id names the checked-out file that this upload checks in against,
			// together with the user's comment.
			Long fileId = fileService.checkIn(definition, file.getParentFileId(), file.getComment());
			
			EntityRestResult<Long> result = new EntityRestResult<Long>(true);
			result.setEntity(fileId);
			return new ResponseEntity<RestResult>(result, HttpStatus.OK);
			
		} catch (FileNotFoundException e) {
			String message = MessageHelper.getMessage("Nie_znaleziono_pliku") + " id: " + file.getParentFileId();
			RestResult result = new RestResult(false, message);
			return new ResponseEntity<RestResult>(result, HttpStatus.NOT_FOUND);
		} catch (FileSizeLimitExceededException e) {
			// Reloads the parent with its class to report the limit in KB. For example, a
			// maxFileSize of 5242880 bytes shows as 5120.
			WfFile parentFile = fileService.getFile(file.getParentFileId(), "documentClass");
			DocumentClass dc = parentFile.getDocumentClass();
			String message = MessageHelper.getMessage("Plik_jest_za_duzy_maksymalny_rozmiar_to", file.getFile().getOriginalFilename(), dc.getMaxFileSize() / 1024);
			RestResult result = new RestResult(false, message);
			return new ResponseEntity<RestResult>(result, HttpStatus.PRECONDITION_FAILED);
		} catch (Exception exception) {
			RestResult result = new RestResult(false, exception.toString());
			return new ResponseEntity<RestResult>(result, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
}
