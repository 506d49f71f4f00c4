/*
 * Turns a user-deactivation request into a Deactivation domain object. The request is made of
 * plain user names and a nested list of processes, participants and activities.
 * convertToDeactivation walks that three-level tree inside one Hibernate transaction, builds each
 * leaf through getActivity, and wraps the results into participants and then processes. Two maps
 * created per conversion are handed to getActivity, so a user or group named again in a later
 * activity reuses the entity already loaded. The role users and the extra transfers are resolved
 * through the user service after the tree is built.
 */
package com.valdador.pwfl.web.dto.userdeactivation;

import com.valdador.pwfl.administration.user.Deactivation;
import com.valdador.pwfl.administration.user.DeactivationActivity;
import com.valdador.pwfl.administration.user.DeactivationParticipant;
import com.valdador.pwfl.administration.user.DeactivationProcess;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.transaction.support.TransactionTemplate;

public class DeactivationDto {
	
	private String userName;
	
	private String delegationUser;
	
	private String viewUser;
	
	private String reportUser;
	
	private String notificationUser;
	
	private String otherAcitivitiesUser;
	
	/**
	 * Each entry pairs an id with a user name; conversion turns the list into a map from id to the
	 * resolved User.
	 */
	private List<ExtraTransferDto> extraTransfers;
	
	private List<ProcessTypeDto> processes;
	
	public static Deactivation convertToDeactivation(DeactivationDto deactivationDto) {
		// The template runs the whole callback, every lookup included, in one transaction on the
		// Hibernate manager and returns the callback's result.
		TransactionTemplate template = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
		return template.execute(status -> {
			// These caches live only for this one conversion, so entities are shared between
			// activities of a request but never across calls.
			Map<String, User> cachedUsers = new HashMap<>();
			Map<String, UserGroup> cachedGroups = new HashMap<>();
			
			List<DeactivationProcess> processes = new ArrayList<>();
			
			List<ProcessTypeDto> processesDto = deactivationDto.getProcesses();
			// The lists are iterated directly, so processes and every level of children must be
			// non-null. An empty list just yields a process or participant with no children.
			for(ProcessTypeDto processDto : processesDto) {
					List<DeactivationParticipant> participants = new ArrayList<>();
					List<ParticipantDto> participantsDto = processDto.getChildren();
					for(ParticipantDto participantDto : participantsDto) {
						List<DeactivationActivity> activities = new ArrayList<>();
						List<ActivityTypeDto> activitiesDto = participantDto.getChildren();
						for(ActivityTypeDto activityTypeDto : activitiesDto) {
							activities.add(getActivity(activityTypeDto, cachedUsers, cachedGroups));
						}
						participants.add(new DeactivationParticipant(participantDto.getId(), participantDto.getName(), activities));
					}
					processes.add(new DeactivationProcess(processDto.getName(), processDto.getProcessDefId(), processDto.getDescription(), 
							processDto.getPackageId(), participants));
			}
			UserService userService = ServiceFactory.getUserService();
			Deactivation deactivation = Deactivation.create(deactivationDto.getUserName(), processes);
			deactivation.setSubstitutionUser(userService.getUser(deactivationDto.getDelegationUser()));
			deactivation.setNotificationUser(userService.getUser(deactivationDto.getNotificationUser()));
			deactivation.setReportUser(userService.getUser(deactivationDto.getReportUser()));
			deactivation.setViewUser(userService.getUser(deactivationDto.getViewUser()));
			deactivation.setOtherAcitivitiesUser(userService.getUser(deactivationDto.getOtherAcitivitiesUser()));
			// extraTransfers is read straight from the field, so it must be non-null.
			// Collectors.toMap throws IllegalStateException when two entries share an id.
			deactivation.setExtraTransfers(deactivationDto.extraTransfers.stream().collect(Collectors.toMap(item -> item.getId(), item -> userService.getUser(item.getValue()))));
			return deactivation;
		});
	}

	/**
	 * Resolves one activity's assignment names either as groups or as users, chosen by isGroup. A
	 * name with no matching entity is skipped, so the activity can end up with no assignees at
	 * all.
	 */
	private static DeactivationActivity getActivity(ActivityTypeDto activityTypeDto, Map<String, User> cachedUsers, Map<String, UserGroup> cachedGroups) {
		UserService userService = ServiceFactory.getUserService();
		UserGroupFinder userGroupFinder = FinderFactory.getUserGroupFinder();
		DeactivationActivity activity = new DeactivationActivity(activityTypeDto.getName(), activityTypeDto.getActivityDefId(), activityTypeDto.isAssigned());
		if(activityTypeDto.isGroup()) {
			for(String groupName : activityTypeDto.getAssignments()) {
				UserGroup group = cachedGroups.get(groupName);
				if(group == null) {
					group = userGroupFinder.findOneByProperty("name", groupName);
					if(group != null) {
						// The cache key is the loaded group's own name, not the requested string,
						// so a later lookup hits the cache only when the two are equal.
						cachedGroups.put(group.getName(), group);
					} else {
						continue;
					}
				}
				activity.addGroup(group);
			}
		} else {
			for(String username : activityTypeDto.getAssignments()) {
				User user = cachedUsers.get(username);
				if(user == null) {
					user = userService.getUser(username);
					if(user != null) {
						cachedUsers.put(user.getUserName(), user);
					}  else {
						continue;
					}
				}
				activity.addUser(user);
			}
		}
		return activity;
	}
	

	public String getUserName() {
		return userName;
	}
	public String getDelegationUser() {
		return delegationUser;
	}
	public String getViewUser() {
		return viewUser;
	}
	public String getReportUser() {
		return reportUser;
	}
	public String getNotificationUser() {
		return notificationUser;
	}
	public String getOtherAcitivitiesUser() {
		return otherAcitivitiesUser;
	}
	public List<ExtraTransferDto> getExtraTransfers() {
		return extraTransfers;
	}
	public List<ProcessTypeDto> getProcesses() {
		return processes;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setDelegationUser(String delegationUser) {
		this.delegationUser = delegationUser;
	}

	public void setViewUser(String viewUser) {
		this.viewUser = viewUser;
	}

	public void setReportUser(String reportUser) {
		this.reportUser = reportUser;
	}

	public void setNotificationUser(String notificationUser) {
		this.notificationUser = notificationUser;
	}

	public void setOtherAcitivitiesUser(String otherAcitivitiesUser) {
		this.otherAcitivitiesUser = otherAcitivitiesUser;
	}

	public void setExtraTransfers(List<ExtraTransferDto> extraTransfers) {
		this.extraTransfers = extraTransfers;
	}

	public void setProcesses(List<ProcessTypeDto> processes) {
		this.processes = processes;
	}
	
}
