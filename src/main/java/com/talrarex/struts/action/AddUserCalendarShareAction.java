package com.talrarex.struts.action;

import com.talrarex.database.CalendarShareTable;
import com.talrarex.database.DBManagement;
import com.talrarex.struts.form.UserCalendarShareForm;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This class is used to add to the database user or group calendar which will be shared.
 */
public class AddUserCalendarShareAction extends Action {

	public static Logger log = Logger.getLogger(AddUserCalendarShareAction.class);

	public ActionForward execute(ActionMapping mapping,
								 ActionForm form,
								 HttpServletRequest request,
								 HttpServletResponse response) {

		log.debug("******************************AddUserCalendarShareAction********************");
		HttpSession session = request.getSession(false);
        String username;
        UserCalendarShareForm userForm;
        DBManagement dbm;
        CalendarShareTable calendarShare;
        ArrayList<CalendarShareTable> alSharedUser;

		// Without a session holding username, nothing is stored and the request is forwarded to
		// disconnect.
		if (session != null
				&& session.getAttribute("username") != null) {

		  //User whose calendar is shared.
		  username = (String) session.getAttribute("username");
		  userForm = (UserCalendarShareForm) form;

	      String shareUser = userForm.getUserName();
		  // dBManagement for storing to database
		  dbm = new DBManagement();

		  //Check whether the user or a group which is shared is not a calendar owner.
		  if (!StringUtils.isEmpty(shareUser) && !shareUser.equals(username)) {
			  boolean isSharedExists = dbm.isCalendarShareExists(username, shareUser, userForm.getIsGroup());
			  //Check whether the user to which the calendar has been shared already exists.
			  if(!isSharedExists){
				  calendarShare = new CalendarShareTable(username,shareUser,userForm.getIsGroup());
				  dbm.addUserCalendarShare(calendarShare);
				  request.setAttribute("message", MessageHelper.getMessage("Uzytkownik_lub_grupa_zostal_dodany"));
				  request.setAttribute("messageType", "success");
			  }else{
				  request.setAttribute("messageType", "warning");
				  request.setAttribute("message", MessageHelper.getMessage("Uzytkownik_lub_grupa_juz_jest_dodany"));
			  }
		  }else if(username.equals(shareUser)){
			  request.setAttribute("messageType", "warning");
			  request.setAttribute("message", MessageHelper.getMessage("Uzytkownik_nie_moze_sam_sobie_udostepnic_kalendarza"));
		  }
		  
		  // The list is reloaded on every path, so the page always shows the shares currently
		  // stored.
		  alSharedUser = dbm.GetAllUserCalendarShare(username);
		  request.setAttribute("alSharedUser", alSharedUser);
		  return mapping.findForward("showNewUserCalendarShare");
		}
		return mapping.findForward("disconnect");
	}
}
