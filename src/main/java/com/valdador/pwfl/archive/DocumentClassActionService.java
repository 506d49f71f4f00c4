package com.valdador.pwfl.archive;

import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentHandlerTypes;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Runs the actions of a document's class that wait for an event. The one handler there is,
 * REWRITE_IDX_FROM_DOC_TO_PROCESS, writes the document's index values into the process variables its actionValue2
 * names ("indexId=variable&..."); taking the document off the process clears them.
 */
@Service
@Transactional
public class DocumentClassActionService extends ArchiveDao {

    @Autowired
    private ActivityService activityService;

    public void executeProcessActions(WfDocument document, DocumentEventTypes event, String processId, String activityId) {
        executeProcessActions(document, event, processId, activityId, false);
    }

    public void executeProcessActions(WfDocument document, DocumentEventTypes event, String processId, String activityId,
            Boolean savedAsNewVersion) {
        Map<String, Object> variables = new HashMap<>();
        for (DocumentClassAction action : session().createQuery("from DocumentClassAction where documentClass.id = :dc "
                + "and event = :e and handlerType = :h and actionValue2 is not null", DocumentClassAction.class)
                .setParameter("dc", document.getDocumentClassId()).setParameter("e", event)
                .setParameter("h", DocumentHandlerTypes.REWRITE_IDX_FROM_DOC_TO_PROCESS).list()) {
            for (String pair : action.getActionValue2().split("&")) {
                String[] target = pair.split("=");
                if (target.length == 2) {
                    variables.put(target[1], event == DocumentEventTypes.DELETE_DOCUMENT_FROM_PROCESS ? null
                            : load(WfFile.class, document.getFile().getId()).getIndexValues().get(Long.valueOf(target[0])));
                }
            }
        }
        activityService.setActivityContext(processId, activityId, variables);
    }

    /** an archive event has no process to write to: the handler there is has nothing to do */
    public void executeArchiveActions(WfDocument document, DocumentEventTypes event) {
    }
}
