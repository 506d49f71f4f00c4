/*
 * Stores an uploaded file as a new version of an existing archive file through the FileService
 * bean, then shows either a task view or the archive views. Upload errors do not stop the request:
 * they only set a "message" attribute before the same forwarding step runs.
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.CheckInFileForm;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.exception.FileSizeLimitExceededException;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.SpringContext;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * This is the controller class used to check in (add new version of file) the file in archive. 
 */
public class CheckInFileSubmitAction extends Action {

	private static Logger log = Logger.getLogger(CheckInFileSubmitAction.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		CheckInFileForm checkInForm = (CheckInFileForm) form;
		// getSession() creates a session if there is none, so userName can be null here, and it is
		// passed on as the document's user.
		String userName = (String)request.getSession().getAttribute("username");

		String forward;
		FormFile ff = checkInForm.getTheFile();
		Long parentFileId = checkInForm.getFileId();
		InputStream is = null;
		try {
			is = ff.getInputStream();
	        FileService fs = SpringContext.getBean(FileService.class);
			DocumentDefinition fd = new DocumentDefinition();
			fd.setFileName(ff.getFileName());
			fd.setDescription(checkInForm.getDescription());
			fd.setUserName(userName);
			fd.setInputStream(is);
			
			// The new version is linked to the form's file id as its parent, and "auditSuccess" is
			// set only after checkIn returns without throwing.
			fs.checkIn(fd, parentFileId, checkInForm.getComment());
	        request.setAttribute("auditSuccess", true);

		} catch (Exception e) {
			log.error(e, e);
			// Only the direct cause is inspected, so a size-limit exception wrapped one level
			// deeper gets the general upload error text.
			if(e.getCause() instanceof FileSizeLimitExceededException){
				request.setAttribute("message", "Przekroczono_maksymalny_rozmiar_pliku.");
			}else{
				request.setAttribute("message", "Błąd wysyłania pliku");
			}
		}
		forward = checkInForm.getForward();
		// A "task" forward, compared ignoring case, sends the request to ProcesActivityAction with
		// processKey and activityId taken from the form's process id. If that action throws, the
		// archive views are shown instead.
		if(forward != null && forward.compareToIgnoreCase("task") == 0){
			try{
				ProcesActivityAction procesActivityAction = new ProcesActivityAction();
				request.setAttribute("processKey", checkInForm.getProcessId());
				request.setAttribute("activityId", checkInForm.getProcessId());
				return procesActivityAction.execute(mapping, form, request, response);
			}catch(Exception ecx){
				log.error(ecx, ecx);
			}
		}

		ShowArchiveViewsAction showArchiveViewsAction = new ShowArchiveViewsAction();
		return showArchiveViewsAction.execute(mapping, form, request, response);
	}
}
