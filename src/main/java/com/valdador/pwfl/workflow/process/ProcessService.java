package com.valdador.pwfl.workflow.process;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.workflow.activity.ActivityEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Process instances: looked up, moved to another package version, deleted with their data.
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
