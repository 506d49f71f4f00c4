package com.valdador.pwfl.workflow.process;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityType;
import com.valdador.pwfl.workflow.assignment.WfParticipant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.Participant;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Process instances: looked up, moved to another package version, deleted with their data; the
 * process definitions of the loaded packages with their roles and activities.
 */
@Service
@Transactional
public class ProcessService {

    @Autowired
    private SessionFactory sessionFactory;

    public ProcessEntity getProcess(String processId) {
        return session().get(ProcessEntity.class, processId);
    }

    public void deleteProcess(String processId) {
        deleteProcesses(Collections.singletonList(processId));
    }

    public void deleteProcesses(List<String> processIds) {
        Session session = session();
        for (String entity : new String[] {"ProcessVariable", "Comment"}) {
            session.createQuery("delete from " + entity + " where processId in (:ids)").setParameterList("ids", processIds).executeUpdate();
        }
        session.createCriteria(ActivityEntity.class).add(Restrictions.in("processId", processIds)).list().forEach(session::delete);
        session.createCriteria(ProcessEntity.class).add(Restrictions.in("id", processIds)).list().forEach(session::delete);
    }

    /**
     * Moves each process to the same definition in the target version of its package.
     *
     * @return the ids of the processes that could not move
     */
    public List<String> moveToVersion(List<String> processIds, int version) {
        List<String> failed = new ArrayList<>();
        for (String id : processIds) {
            ProcessEntity process = getProcess(id);
            ProcessDefinition target = process == null ? null : definition(process.getProcessDefinition(), String.valueOf(version));
            if (target == null) {
                failed.add(id);
            } else {
                process.setProcessDefinition(target);
            }
        }
        return failed;
    }

    /** The processes of the newest version of each loaded package (no caller asks for other versions). */
    public List<ProcessType> getAllProcessTypes(boolean newest) {
        List<ProcessType> types = new ArrayList<>();
        for (Package pack : XpdlPackageManager.getInstance().getPackages()) {
            for (WorkflowProcess process : pack.getWorkflowProcesses()) {
                types.add(new ProcessType(process.getId(), pack.getId(), process.getName(), process.getDescription()));
            }
        }
        return types;
    }

    /** The roles (XPDL participants of type ROLE) of the process and of its package. */
    public List<WfParticipant> getParticipantsFromProcess(String processDefId) {
        Package pack = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId);
        List<Participant> participants = new ArrayList<>(pack.getParticipants());
        participants.addAll(pack.getWorkflowProcess(processDefId).getParticipants());
        return participants.stream().filter(p -> "ROLE".equals(p.getType())).map(p -> new WfParticipant(p.getId(), p.getName())).collect(Collectors.toList());
    }

    /** Each role of the process with the activities it performs. */
    public Map<String, List<ActivityType>> getRoleActivityMap(String processDefId) {
        Map<String, List<ActivityType>> map = new HashMap<>();
        getParticipantsFromProcess(processDefId).forEach(p -> map.put(p.getId(), new ArrayList<>()));
        WorkflowProcess process = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId).getWorkflowProcess(processDefId);
        for (Activity activity : process.getActivities()) {
            List<ActivityType> types = map.get(activity.getPerformer());
            if (types != null) {
                types.add(new ActivityType(activity.getId(), activity.getName()));
            }
        }
        return map;
    }

    /** The definition of the same process in the package version, or null when that version lacks it. */
    private ProcessDefinition definition(ProcessDefinition from, String version) {
        Package pack = XpdlPackageManager.getInstance().getPackage(from.getPackageId(), version);
        WorkflowProcess process = pack == null ? null : pack.getWorkflowProcess(from.getProcessDefinitionId());
        if (process == null) {
            return null;
        }
        ProcessDefinition definition = (ProcessDefinition) session().createCriteria(ProcessDefinition.class)
                .add(Restrictions.eq("packageId", from.getPackageId())).add(Restrictions.eq("packageVersion", version))
                .add(Restrictions.eq("processDefinitionId", from.getProcessDefinitionId())).uniqueResult();
        if (definition == null) {
            definition = new ProcessDefinition(null, from.getProcessDefinitionId(), from.getPackageId(), version, process.getName());
            session().save(definition);
        }
        return definition;
    }

    private Session session() {
        return sessionFactory.getCurrentSession();
    }
}
