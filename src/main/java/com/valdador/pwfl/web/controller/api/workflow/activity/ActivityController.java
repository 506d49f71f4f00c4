/*
 * Exposes endpoints under /activities for listing, reading, opening, accepting and saving workflow
 * activities for the logged-in user, whose name comes from SessionUtils. Reads go through
 * ActivityFinder and ActivityService, with each activity's process and process definition fetched
 * alongside it, and results are wrapped in ActivityDto. Accept and save pass the context map to
 * FormService after buildVariables flattens it into one-element string arrays. The extended
 * context read runs inside a Shark transaction and replaces each context value with a FieldDto.
 * Fields marked as user names are resolved to a display name through Shark user administration.
 */
package com.valdador.pwfl.web.controller.api.workflow.activity;

import com.google.common.collect.Sets;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.form.service.FormService;
import com.valdador.pwfl.form.util.object.ActivityAcceptance;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.support.SharkTransactionCallback;
import com.valdador.pwfl.web.dto.activity.AcceptActivityDto;
import com.valdador.pwfl.web.dto.activity.ActivityContextDto;
import com.valdador.pwfl.web.dto.activity.ActivityDto;
import com.valdador.pwfl.web.dto.activity.DisplayFieldDto;
import com.valdador.pwfl.web.dto.activity.FieldDto;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.exception.ActivityAlreadyCompletedException;
import com.valdador.pwfl.workflow.activity.exception.ActivityIsSuspendedException;
import com.valdador.pwfl.workflow.activity.exception.UserIsNotAssignedToActivityException;
import com.valdador.pwfl.workflow.activity.sequential.SequentialMode;
import com.valdador.pwfl.workflow.variable.type.ExtAttrUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.ConnectFailed;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.Package;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping(value = "/activities")
public class ActivityController {

    @Autowired
    private ActivityService activityService;
    @Autowired
    private ActivityFinder activityFinder;
    @Autowired
    private FormService formService;
    @Autowired
    private SharkTransactionManager sharkTransactionManager;

    @RequestMapping(value = "my")
    @ResponseBody
    public CountedResult<ActivityDto> getMyActivities(@RequestParam(required = false) Integer start, @RequestParam(required = false) Integer limit) {
        String userId = SessionUtils.getLoggedUserName();
        // The two trailing strings name associations to load with each activity; start and limit
        // may be null, which leaves paging to the finder.
        CountedResult<Activity> activities = activityFinder.findActivitiesAssignedToUser(userId, start, limit, "process", "process.processDefinition");
        return ActivityDto.build(activities);
    }

    @RequestMapping(value = "my/executed")
    @ResponseBody
    public CountedResult<ActivityDto> getMyExecutedActivities(@RequestParam(required = false) Integer start, @RequestParam(required = false) Integer limit) {
        String userId = SessionUtils.getLoggedUserName();
        CountedResult<Activity> activities = activityFinder.findActivitiesExecutedByUser(userId, start, limit, "process", "process.processDefinition");
        return ActivityDto.build(activities);
    }

    @RequestMapping(value = "{processId}/{activityId}")
    @ResponseBody
    public ActivityDto getActivity(@PathVariable String processId, @PathVariable String activityId, HttpServletResponse response) {
        Activity activity = activityService.getActivity(processId, activityId, "process", "process.processDefinition");
        // A missing activity yields 404 with an empty body rather than an exception.
        if (activity == null) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }
        return ActivityDto.build(activity);
    }

    @RequestMapping(value = "accept", method = RequestMethod.POST)
    @ResponseBody
    public ActivityAcceptance acceptActivity(HttpSession session, @RequestBody AcceptActivityDto accept) {
        String userName = SessionUtils.getLoggedUserName();
        // A fresh acceptance object is passed in and replaced by the one accept returns. The call
        // supplies the logged-in user, the flattened context, the current request locale, the
        // session id and the default sequential mode, with an empty string, an empty set and nulls
        // for the remaining arguments.
        ActivityAcceptance acceptance = new ActivityAcceptance();
        acceptance = formService.accept(
                acceptance,
                accept.getProcessId(),
                accept.getActivityId(),
                accept.getActionName(),
                userName,
                null,
                buildVariables(accept.getContextMap()),
                true,
                LocaleContextHolder.getLocale(),
                "",
                Sets.newHashSet(),
                session.getId(),
                SequentialMode.DEFAULT,
                null);
        // skipValidatorCallbacks is applied to the acceptance returned by accept, not the initial
        // instance, before it is serialized to the client.
        formService.skipValidatorCallbacks(acceptance);
        return acceptance;
    }

    @RequestMapping(value = "context", method = RequestMethod.GET)
    @ResponseBody
    public Map<String, Object> getActivityContext(@RequestParam final String activityId, @RequestParam final String processId, @RequestParam(required = false) boolean extended) throws TransactionException {
        Map<String, Object> activityContext = activityService.getActivityContext(processId, activityId);
        // Without extended, the service's map is returned unchanged and no Shark transaction is
        // opened; a missing extended parameter binds to false.
        if (!extended) {
            return activityContext;
        }
        // The extension needs the XPDL package and Shark calls, so it runs in a
        // TransactionTemplate backed by the Shark transaction manager. The callback receives the
        // Shark transaction and the manager's user transaction.
        TransactionTemplate tx = new TransactionTemplate(sharkTransactionManager);
        return tx.execute(new SharkTransactionCallback<Map<String, Object>>() {
            @Override
            public Map<String, Object> doInSharkTransaction(SharkTransaction transaction, TransactionStatus status) throws Exception {
                UserTransaction userTransaction = sharkTransactionManager.getUserTransaction();
                return getExtendedActivityContext(activityContext, transaction, processId, userTransaction);
            }
        });
    }

    private Map<String, Object> getExtendedActivityContext(Map<String, Object> activityContext, SharkTransaction transaction, String processId, UserTransaction userTransaction) throws BaseException, ConnectFailed, NotConnected {
        Package processPackage = XpdlPackageManager.getInstance().getPackageByProcessId(transaction, processId);
        String processDefId = SharkFunctions.getProcessDefId(transaction, processId);

        // Each value is replaced in the same map that is being iterated; the loop only overwrites
        // existing keys and never adds or removes one.
        for (String key : activityContext.keySet()) {
            extendActivityContext(processPackage, processDefId, key, activityContext, userTransaction);
        }
        return activityContext;
    }

    private void extendActivityContext(Package processPackage, String processDefId, String key, Map<String, Object> activityContext, UserTransaction userTransaction) throws BaseException {
        // Context keys are matched against data fields of this process definition in the package;
        // a key with no matching data field is wrapped as a plain FieldDto holding its value.
        DataField dataField = processPackage.getWorkflowProcess(processDefId).getDataField(key);
        Object contextValue = activityContext.get(key);

        if (dataField != null) {
            activityContext.put(key, buildField(dataField, contextValue, userTransaction));
        } else {
            activityContext.put(key, new FieldDto(contextValue));
        }
    }

    private FieldDto buildField(DataField dataField, Object contextValue, UserTransaction userTransaction) throws BaseException {
        ExtendedAttributes extendedAttributes = dataField.getExtendedAttributes();
        // Only data fields whose EXTYPE extended attribute is USERNAME become a DisplayFieldDto:
        // the stored login is kept and paired with the real name from Shark. The value is cast to
        // String, so such a field must hold a string or null.
        if(ExtAttrUtils.hasExtAttr(extendedAttributes, "EXTYPE", "USERNAME")) {
            String userName = (String) contextValue;
            String realName = Shark.getInstance().getAdminInterface().getUserGroupAdministration().getUserRealName(userTransaction, userName);
            return new DisplayFieldDto(userName, realName);
        } else {
            return new FieldDto(contextValue);
        }
    }

    @RequestMapping(value = "context", method = RequestMethod.POST)
    @ResponseBody
    public void setActivityContext(@RequestBody ActivityContextDto ctx) {
        // The typed map from the request body is written as-is, unlike save, which first flattens
        // values to strings.
        activityService.setActivityContext(ctx.getProcessId(), ctx.getActivityId(), ctx.getContextMap());
    }

    @RequestMapping(value = "save", method = RequestMethod.POST)
    @ResponseBody
    public void save(@RequestBody ActivityContextDto ctx) {
        String userName = SessionUtils.getLoggedUserName();
        // Values reach FormService as string arrays built by buildVariables, together with the
        // current request locale.
        formService.save(ctx.getProcessId(), ctx.getActivityId(), userName,
                buildVariables(ctx.getContextMap()), LocaleContextHolder.getLocale());
    }

    private Map<String, String[]> buildVariables(Map<String, Object> contextMap) {
        Map<String, String[]> vars = new HashMap<String, String[]>();
        // Each value becomes a one-element array holding its toString, and null becomes an empty
        // string; for example, {amount: 5, note: null} gives amount -> ["5"] and note -> [""].
        for (String id : contextMap.keySet()) {
            vars.put(id, new String[]{Objects.toString(contextMap.get(id), "")});
        }
        return vars;
    }

    @RequestMapping(value = "open")
    @ResponseBody
    public void openActivity(@RequestParam String activityId,
            @RequestParam String processId) throws UserIsNotAssignedToActivityException, 
            ActivityAlreadyCompletedException, 
            ActivityIsSuspendedException {
        String userName = SessionUtils.getLoggedUserName();
        // The service may throw when the user is not assigned, the activity is already completed
        // or the activity is suspended; these declared exceptions propagate to the framework.
        activityService.openActivity(userName, processId, activityId);
    }
    
    @RequestMapping(value = "opened", method = RequestMethod.GET)
    @ResponseBody
    public List<ActivityDto> getOpenedActivities(@RequestParam String processId) {
        List<ActivityDto> openedActivities = new LinkedList<ActivityDto>();

        // Selects activities of the given process, with the process and its definition joined
        // eagerly so ActivityDto can read them.
        DetachedCriteria criteria = DetachedCriteria.forClass(ActivityEntity.class);
        criteria.add(Restrictions.eq("processId", processId));
        criteria.setFetchMode("process.processDefinition", FetchMode.JOIN);
        criteria.setFetchMode("process", FetchMode.JOIN);
        // createCriteria switches to a sub-criteria on the activityState association, so the
        // restriction below filters on the state's name and matches any name beginning with open.
        criteria = criteria.createCriteria("activityState");
        criteria.add(Restrictions.like("name", "open%"));
        
        for(Activity activity : activityFinder.findByCriteria(criteria)) {
            openedActivities.add(ActivityDto.build(activity));
        }
        
        return openedActivities;
    }
    
    @RequestMapping(value="autocomplete")
    @ResponseStatus(HttpStatus.OK)
    public void doAutocomplete() {
    }
}
