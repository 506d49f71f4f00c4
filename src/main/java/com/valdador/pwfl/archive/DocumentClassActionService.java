package com.valdador.pwfl.archive;

import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Runs the actions of a document's class that wait for an event.
 */
@Service
@Transactional
public class DocumentClassActionService extends ArchiveDao {

    public void executeProcessActions(WfDocument document, DocumentEventTypes event, String processId, String activityId) {
        executeProcessActions(document, event, processId, activityId, false);
    }

    public void executeProcessActions(WfDocument document, DocumentEventTypes event, String processId, String activityId,
            Boolean savedAsNewVersion) {
        run(document, event);
    }

    public void executeArchiveActions(WfDocument document, DocumentEventTypes event) {
        run(document, event);
    }

    /** the process variables an action would write are not in this build: an action found fails the event */
    private void run(WfDocument document, DocumentEventTypes event) {
        List<DocumentClassAction> actions = session().createQuery("from DocumentClassAction where documentClass.id = :dc "
                + "and event = :e", DocumentClassAction.class)
                .setParameter("dc", document.getDocumentClassId()).setParameter("e", event).list();
        if (!actions.isEmpty()) {
            throw new ServiceException("Action " + actions.get(0).getActionName() + " cannot run");
        }
    }
}
