/*
 * Spring MVC endpoints under /userdeactivation that deactivate and reactivate users and manage
 * where a deactivated user's work is redirected. The read path (getProcesses, then buildDto)
 * starts from getProcessTypesForUser's full tree of process types, their roles (participants) and
 * their activities, and merges each stored ActivityRedirection's target users or groups into the
 * matching activity node. The write path (change) walks the same three-level tree submitted by the
 * client: first it transfers the user's activities, then it replaces the stored redirections. Both
 * POST endpoints leave audit data in the request attributes "auditExtraParam" and "auditSuccess",
 * built as name=value pairs by addParam.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.administration.user.Deactivation;
import com.valdador.pwfl.administration.user.DeactivationHook;
import com.valdador.pwfl.administration.user.ExtraTransfer;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.i18n.xpdl.PackageTranslationHelper;
import com.valdador.pwfl.util.exception.CouldNotTransferOtherActivitiesException;
import com.valdador.pwfl.web.dto.userdeactivation.ActivityTypeDto;
import com.valdador.pwfl.web.dto.userdeactivation.DeactivationDto;
import com.valdador.pwfl.web.dto.userdeactivation.ParticipantDto;
import com.valdador.pwfl.web.dto.userdeactivation.ProcessTypeDto;
import com.valdador.pwfl.web.util.JsonMessage;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityRedirection;
import com.valdador.pwfl.workflow.activity.ActivityRedirectionService;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityType;
import com.valdador.pwfl.workflow.assignment.AssignmentService;
import com.valdador.pwfl.workflow.assignment.WfParticipant;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/userdeactivation")
public class UserDeactivationController {

	/**
	 * Only getEmptyTaskUser writes to this logger.
	 */
	private final static Logger log = LoggerFactory.getLogger(UserDeactivationController.class);
	@Autowired
	private ProcessService processService;
	@Autowired
	private ActivityRedirectionService activityRedirectonService;
	@Autowired
	private AssignmentService assignmentService;
	@Autowired
	private ActivityService activityService;
	@Autowired
	private ActivityFinder activityFinder;
	@Autowired
	private UserService userService;
	@Autowired
	private UserFinder userFinder;
	@Autowired
	private UserGroupFinder userGroupFinder;
	@Autowired
	private RoleFinder roleFinder;
	@Autowired
	private HookRegistry hookRegistry;

	@ResponseBody
	@RequestMapping(value = "deactivate", method = RequestMethod.POST)
	@Transactional
	public JsonMessage deactive(HttpServletRequest request, @RequestBody DeactivationDto deactivation) {
		JsonMessage msg = new JsonMessage();
		Deactivation convertedDeactivation = DeactivationDto.convertToDeactivation(deactivation);

		try {
			userService.deactivateUser(convertedDeactivation);
		} catch (CouldNotTransferOtherActivitiesException e) {
			msg.setData("otherTransferFailed");
		}

		// The audit text is built from the DTO as the client sent it, not from the converted
		// Deactivation.
		String auditExtraParams = prepareUserDeactivationAuditExtraParams(deactivation);

		request.setAttribute("auditExtraParam", auditExtraParams);
		request.setAttribute("auditSuccess", true);

		return msg;
	}

	/**
	 * Metoda przygotowuje wartości pól dodatkowych audytu za pomocą wyszukania
	 * wprowadzonych w DTO wartości do pol wybranych użytkowników
	 * zastępczych/transfer/otrzymujacych powiadomienia i raport/dostep do danych
	 */
	private String prepareUserDeactivationAuditExtraParams(DeactivationDto deactivation) {
		// Each addParam call adds a "name=value@AUDIT_PARAM@" segment in the fixed order below. A
		// null getter result is appended as the text "null".
		StringBuilder message = new StringBuilder();
		message.append(addParam("deactivatedUsername", deactivation.getUserName()));
		message.append(addParam("delegationUser", deactivation.getDelegationUser()));
		message.append(addParam("notificationUser", deactivation.getNotificationUser()));
		message.append(addParam("reportUser", deactivation.getReportUser()));
		message.append(addParam("viewUser", deactivation.getViewUser()));
		message.append(addParam("otherAcitivitiesUser", deactivation.getOtherAcitivitiesUser()));

		List<ProcessTypeDto> processes = deactivation.getProcesses();
		message.append(addParam("processAssignment", prepareProcessAssignmentField(processes)));

		return message.toString();
	}

	/**
	 * Metoda przygotowuje sformatowany ciąg znaków, który zawiera nazwy
	 * (lub identyfikatory przydzielonych użytkowników/grup) przydzielonych
	 * aktywnościom
	 */
	private String prepareProcessAssignmentField(List<ProcessTypeDto> processList) {
		StringBuilder builder = new StringBuilder();
		// With no process list the processAssignment parameter still appears, with an empty value.
		if (processList == null) {
			return "";
		}

		for (ProcessTypeDto processType : processList) {
			String processName = processType.getName();

			for (ParticipantDto participant : processType.getChildren()) {
				String participantName = participant.getName();

				for (ActivityTypeDto activityType : participant.getChildren()) {
					String activityName = activityType.getName();

					// Each assignment becomes its own HTML-escaped line, so an activity with no
					// assignments adds nothing. For example, process P, role R, activity A and
					// assignments [u1, u2] produce "P > R > A > u1</br></br>P > R > A >
					// u2</br></br>".
					for (String assignment : activityType.getAssignments()) {
						builder.append(StringEscapeUtils.escapeHtml(processName)).append(" > ");
						builder.append(StringEscapeUtils.escapeHtml(participantName)).append(" > ");
						builder.append(StringEscapeUtils.escapeHtml(activityName)).append(" > ");
						builder.append(StringEscapeUtils.escapeHtml(assignment)).append("</br></br>");
					}
				}
			}
		}

		return builder.toString();
	}

	/**
	 * StringBuilder.append(Object) turns a null value into "null" rather than failing.
	 */
	private String addParam(String param, Object object) {
		StringBuilder builder = new StringBuilder();
		builder.append(param).append("=").append(object).append("@AUDIT_PARAM@");
		return builder.toString();
	}

	@ResponseBody
	@RequestMapping(value = "change", method = RequestMethod.POST)
	public JsonMessage change(HttpServletRequest request, @RequestBody DeactivationDto deactivation) {
		transferActivities(deactivation);
		updateActivityRedirections(deactivation);

		String auditExtraParams = prepareEditDeactivatedUserAuditExtraParams(deactivation);

		request.setAttribute("auditExtraParam", auditExtraParams);
		request.setAttribute("auditSuccess", true);

		return new JsonMessage();
	}

	/**
	 * Metoda przygotowuje wartości pól dodatkowych audytu za pomocą wyszukania
	 * wprowadzonych w DTO wartości do pola wybranych użytkowników przydzielanych
	 * aktywnościom
	 */
	private String prepareEditDeactivatedUserAuditExtraParams(DeactivationDto deactivation) {
		StringBuilder builder = new StringBuilder();

		builder.append(addParam("deactivatedUsername", deactivation.getUserName()));
		builder.append(addParam("processAssignment", prepareProcessAssignmentField(deactivation.getProcesses())));
		
		return builder.toString();
	}
	
	/**
	 * Old GET mapping that gives the same result as deactivate/processes.
	 */
	@Deprecated
	@ResponseBody
	@RequestMapping(value = "deactivate", method = RequestMethod.GET)
	public List<ProcessTypeDto> getDeactivations(@RequestParam String userName) {
		return getProcesses(userName);
	}

	@ResponseBody
	@RequestMapping(value = "deactivate/processes", method = RequestMethod.GET)
	public List<ProcessTypeDto> getProcesses(@RequestParam String userName) {

		// These stored redirections are merged on top of the full process tree in buildDto.
		List<ActivityRedirection> list = activityRedirectonService.getRedirections(userName);

		return buildDto(userName, list);
	}

	/**
	 * The procs list starts as every process type with its roles and activities, and each
	 * redirection fills in targets on its activity node. A redirection is skipped when its
	 * activity name can't be resolved or no role owns the activity. Any process, participant or
	 * activity node that is missing is created on the way.
	 */
	private List<ProcessTypeDto> buildDto(String userName, List<ActivityRedirection> list) {

		List<ProcessTypeDto> procs = getProcessTypesForUser(userName);

		for (ActivityRedirection activityRedirection : list) {
			String processDefId = activityRedirection.getProcessDefId();
			String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId);
			String activityDefId = activityRedirection.getActivityDefId();
			String activityName = activityService.getActivityName(processDefId, activityDefId);
			if (activityName == null) {
				continue;
			}
			ProcessTypeDto ptd = getByProcDefId(processDefId, procs);
			if (ptd == null) {
				ptd = new ProcessTypeDto();
				ptd.setProcessDefId(processDefId);
				ptd.setPackageId(XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId));
				ptd.setName(PackageTranslationHelper.getProcessName(packageId, processDefId));
				procs.add(ptd);
			}
			// Children are created before the role check, so a newly added process node can stay
			// in the result with an empty participant list when the role lookup below fails.
			if (ptd.getChildren() == null) {
				ptd.setChildren(new ArrayList<ParticipantDto>());
			}
			Role role = roleFinder.findByActivity(packageId, processDefId, activityDefId);
			if (role == null) {
				continue;
			}
			ParticipantDto pdto = getPart(ptd, role);
			if (pdto == null) {
				String roleName = role.getRoleName();
				String roleId = role.getRoleId();
				pdto = new ParticipantDto();
				pdto.setId(roleId);
				pdto.setName(roleName);
				pdto.setChildren(new ArrayList<ActivityTypeDto>());
				ptd.getChildren().add(pdto);
			}

			ActivityTypeDto atd = getActivity(pdto, activityDefId);
			if (atd == null) {
				atd = new ActivityTypeDto();
				atd.setActivityDefId(activityDefId);
				atd.setName(activityName);
				pdto.getChildren().add(atd);
			}
			if (atd.getAssignments() == null) {
				atd.setAssignments(new ArrayList<String>());
			}
			// Names already in the list are filtered out, so several redirections for one activity
			// don't repeat a target. The group flag is set only after merging and is never reset.
			// For example, a user redirection [u1] followed by a group redirection [g1] gives
			// assignments [u1, g1] with group true.
			atd.getAssignments().addAll(getAssigments(activityRedirection, atd.isGroup(), atd.getAssignments()));
			if (isGroup(activityRedirection)) {
				atd.setGroup(true);
			}
		}

		return procs;

	}

	/**
	 * A redirection counts as a group redirection only when its target-group collection is
	 * non-null and non-empty.
	 */
	private boolean isGroup(ActivityRedirection activityRedirection) {
		if (activityRedirection.getTargetGroups() == null || activityRedirection.getTargetGroups().isEmpty())
			return false;
		return true;
	}

	/**
	 * Linear search by activity definition id. Null means the caller must create the node.
	 */
	private ActivityTypeDto getActivity(ParticipantDto pdto, String activityDefId) {
		for (ActivityTypeDto atd : pdto.getChildren()) {
			if (atd.getActivityDefId().equals(activityDefId))
				return atd;
		}
		return null;
	}

	/**
	 * Participants are matched on role id, not on name.
	 */
	private ParticipantDto getPart(ProcessTypeDto ptd, Role role) {
		for (ParticipantDto p : ptd.getChildren()) {
			if (p.getId().equals(role.getRoleId()))
				return p;
		}
		return null;
	}

	/**
	 * Returns null when the list has no process node with this definition id yet.
	 */
	private ProcessTypeDto getByProcDefId(String processDefId, List<ProcessTypeDto> procs) {
		for (ProcessTypeDto processTypeDto : procs) {
			if (processTypeDto.getProcessDefId().equals(processDefId))
				return processTypeDto;
		}
		return null;
	}

	/**
	 * Target users take precedence. Group names are used only when the target-user collection is
	 * null or empty, so a redirection with both users and groups contributes only its users.
	 */
	private List<String> getAssigments(ActivityRedirection ar, boolean isGroup, List<String> assigments) {
		List<String> list = new ArrayList<String>();
		if (ar.getTargetUsers() == null || ar.getTargetUsers().isEmpty()) {
			for (UserGroup group : ar.getTargetGroups()) {
				if (!assigments.contains(group.getName())) {
					list.add(group.getName());
				}
			}
		} else {
			for (User user : ar.getTargetUsers()) {
				if (!assigments.contains(user.getUserName())) {
					list.add(user.getUserName());
				}
			}
		}
		return list;
	}

	/**
	 * The list starts empty and the DeactivationHook fills it through onWindowOpen. Whatever the
	 * hook adds, in whatever locale, is returned unchanged.
	 */
	@ResponseBody
	@RequestMapping(value = "deactivate/extratransfers", method = RequestMethod.GET)
	public List<ExtraTransfer> getExtraTransfers(Locale locale) {
		List<ExtraTransfer> extraTransfers = new LinkedList<>();
		hookRegistry.invoke(DeactivationHook.class).onWindowOpen(locale, extraTransfers);
		return extraTransfers;
	}

	@ResponseBody
	@RequestMapping(value = "activate", method = RequestMethod.GET)
	public JsonMessage activate(@RequestParam String userName) {
		// Activation needs only the user name. No audit attributes are set here.
		userService.activateUser(userName);
		return new JsonMessage();
	}

	@ResponseBody
	@RequestMapping("emptyTaskUser")
	public List<User> getEmptyTaskUser(@RequestParam String userToDeactivate) {
		// The parameter holds user names separated by ";". A blank value falls back to the single
		// name "admin".
		final String DEFAULT_USER_NAME = "admin";
		List<User> users = new ArrayList<>();
		String emptyTaskUsersName = SystemProperties.getString(DefinedSystemParameter.EMPTY_TASK_USER_NAME);
		
		if (StringUtils.isBlank(emptyTaskUsersName)) {
			emptyTaskUsersName = DEFAULT_USER_NAME;
		}

		String usersName[] = emptyTaskUsersName.split(";");
		for (String userName : usersName) {
			// Two kinds of name are logged and skipped: the user being deactivated, and names that
			// don't resolve to a user.
			if (!StringUtils.equals(userName, userToDeactivate)) {
				User u = userService.getUser(userName, new String[0]);
				if (u != null) {
					users.add(u);
				} else {
					log.warn("Użytkownik " + userName + " podany w parametrze emptyTaskUserName nie istnieje w systemie. Pomijam.");
				}
			} else {
				log.warn("Użytkownik " + userName + " podany w parametrze emptyTaskUserName jest użytkownikiem, który dezaktywujemy. Pomijam.");
			}
		}
		
		// When every configured name was skipped, the default account is added anyway, even if it
		// is the user being deactivated. For example, with the parameter "a;b", deactivating "a",
		// and no user "b", the result is [admin].
		if (users.isEmpty()) {
			users.add(userService.getUser(DEFAULT_USER_NAME, new String[0]));
		}
		
		return users;
	}

	/**
	 * The user's assigned activities are fetched once for all processes. The "process" and
	 * "processDefinition" paths match the associations that doesUserAssignToActivity reads on each
	 * activity.
	 */
	@RequestMapping(value = "processTypes", method = RequestMethod.GET)
	@ResponseBody
	public List<ProcessTypeDto> getProcessTypesForUser(@RequestParam String userName) {

		List<ProcessType> procTypes = processService.getAllProcessTypes(true);
		List<ProcessTypeDto> processes = new ArrayList<ProcessTypeDto>();
		List<Activity> allAcitvitiesAssignedToUser = activityFinder.findActivitiesAssignedToUser(userName, new String[] { "process", "processDefinition" });
		for (ProcessType processType : procTypes) {
			ProcessTypeDto ptd = new ProcessTypeDto(processType);
			List<WfParticipant> parts = processService.getParticipantsFromProcess(ptd.getProcessDefId());

			List<ParticipantDto> parDto = convertToParticipantDto(userName, ptd.getProcessDefId(), parts, allAcitvitiesAssignedToUser);

			ptd.setChildren(parDto);
			processes.add(ptd);
		}
		return processes;
	}

	private List<ParticipantDto> convertToParticipantDto(String userName, String processDefId, List<WfParticipant> parts, List<Activity> allAcitvitiesAssignedToUser) {

		// The map is keyed by participant id. Every participant in parts needs an entry, because
		// convertToActivityTypeDto iterates the list it is given.
		Map<String, List<ActivityType>> acts = processService.getRoleActivityMap(processDefId);

		List<ParticipantDto> pd = new ArrayList<ParticipantDto>();
		for (WfParticipant wfParticipant : parts) {
			ParticipantDto pp = new ParticipantDto(wfParticipant);

			List<ActivityTypeDto> atd = convertToActivityTypeDto(processDefId, acts.get(wfParticipant.getId()), allAcitvitiesAssignedToUser);
			pp.setChildren(atd);
			pd.add(pp);
		}
		return pd;
	}

	/**
	 * Each activity type is flagged with whether the user currently has a live activity of that
	 * type in this process.
	 */
	private List<ActivityTypeDto> convertToActivityTypeDto(String processDefId, List<ActivityType> acts, List<Activity> allAcitvitiesAssignedToUser) {
		List<ActivityTypeDto> list = new ArrayList<ActivityTypeDto>();
		for (ActivityType at : acts) {
			boolean assing = doesUserAssignToActivity(processDefId, at.getActivityDefId(), allAcitvitiesAssignedToUser);
			ActivityTypeDto atd = new ActivityTypeDto(at, assing);
			list.add(atd);
		}

		return list;
	}

	/**
	 * One redirection is built for every activity node in the submitted tree, including nodes with
	 * no assignments. The whole list is passed together with the user name, so the service
	 * receives the complete new set in one call.
	 */
	private void updateActivityRedirections(DeactivationDto deactivation) {
		if (deactivation.getProcesses() == null) {
			return;
		}
		List<ActivityRedirection> list = new ArrayList<ActivityRedirection>();

		String userName = deactivation.getUserName();
		User user = userService.getUser(userName, new String[0]);

		for (ProcessTypeDto ptd : deactivation.getProcesses()) {
			for (ParticipantDto pd : ptd.getChildren()) {
				for (ActivityTypeDto atd : pd.getChildren()) {
					ActivityRedirection ar = buildActivityRedirection(user, ptd.getProcessDefId(), atd);
					list.add(ar);
				}
			}
		}

		activityRedirectonService.updateActivityRedirections(list, userName);
	}

	/**
	 * The group flag decides which target set is filled. The other set is left unset on the new
	 * redirection.
	 */
	private ActivityRedirection buildActivityRedirection(User user, String processDefId, ActivityTypeDto atd) {
		List<String> assignments = null;
		assignments = atd.getAssignments();
		ActivityRedirection ar = new ActivityRedirection();
		if (atd.isGroup()) {
			ar.setTargetGroups(getGroups(assignments));
		} else {
			ar.setTargetUsers(getUsers(assignments));
		}
		ar.setProcessDefId(processDefId);
		ar.setSourceUser(user);
		ar.setActivityDefId(atd.getActivityDefId());

		return ar;
	}

	/**
	 * An empty name list returns an immutable empty set without querying, so no IN restriction
	 * with zero values is ever built. Names that match no group are simply absent from the result.
	 */
	private Set<UserGroup> getGroups(List<String> groupNames) {
		DetachedCriteria dc = DetachedCriteria.forClass(UserGroup.class);
		if (!groupNames.isEmpty()) {
			dc.add(Restrictions.in("name", groupNames));
			List<UserGroup> groups = userGroupFinder.findByCriteria(dc);
			return new HashSet<UserGroup>(groups);
		}
		return Collections.emptySet();
	}

	/**
	 * This works the same way as getGroups but matches User.userName. Unknown names are dropped
	 * without error.
	 */
	private Set<User> getUsers(List<String> userNames) {
		DetachedCriteria dc = DetachedCriteria.forClass(User.class);
		if (!userNames.isEmpty()) {
			dc.add(Restrictions.in("userName", userNames));
			List<User> users = userFinder.findByCriteria(dc);
			return new HashSet<User>(users);
		}
		return Collections.emptySet();
	}

	/**
	 * This walks the tree in the same order as updateActivityRedirections. For each activity it
	 * asks the assignment service to move the user's activities to the listed groups or users,
	 * depending on the group flag.
	 */
	private void transferActivities(DeactivationDto deactivation) {
		if (deactivation.getProcesses() == null) {
			return;
		}
		String userName = deactivation.getUserName();
		for (ProcessTypeDto ptd : deactivation.getProcesses()) {
			for (ParticipantDto pd : ptd.getChildren()) {
				for (ActivityTypeDto atd : pd.getChildren()) {
					if (atd.isGroup()) {
						assignmentService.transferToGroups(ptd.getProcessDefId(), atd.getActivityDefId(), userName, atd.getAssignments());
					} else {
						assignmentService.transferToUsers(ptd.getProcessDefId(), atd.getActivityDefId(), userName, atd.getAssignments());
					}
				}
			}
		}
	}

	/**
	 * Both ids must match, so an activity with the same definition id in a different process does
	 * not count as assigned.
	 */
	private boolean doesUserAssignToActivity(String processDefId, String activityDefId, List<Activity> allAcitvitiesAssignedToUser) {
		return allAcitvitiesAssignedToUser.stream().anyMatch(activity -> activityDefId.equals(activity.getActivityDefinitionId()) && processDefId.equals(activity.getProcess().getProcessDefinition().getProcessDefinitionId()));
	}
}
