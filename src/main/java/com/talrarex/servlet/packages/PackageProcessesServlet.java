/*
 * Lists the processes created from one workflow package version, and updates or deletes them. GET
 * reads paging, sort and filter parameters, loads matching rows through DBManagement, turns each
 * row into a ProcessInfo with a ShaKey-derived key, and writes the page plus a total count as
 * JSON. POST branches on actionType. It first groups the target process ids by definition id,
 * taken either from a posted JSON list or from a filtered query. It then moves them to another
 * package version as a MemoryTask, deletes them, or polls a running update. Update and check share
 * the task key from concatKey, so a client can resume waiting after a timeout.
 */
package com.talrarex.servlet.packages;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.talrarex.database.DBManagement;
import com.talrarex.i18n.I18N;
import com.talrarex.servlet.packages.filter.Filter;
import com.talrarex.servlet.packages.filter.ListFilter;
import com.talrarex.servlet.packages.filter.SimpleFilter;
import com.talrarex.system.scheduler.tasks.internal.PackageTasks;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.json.extjs.gson.GsonFactory;
import com.talrarex.util.scheduledTasks.AbstractTask;
import com.talrarex.util.scheduledTasks.MemoryTask;
import com.talrarex.util.scheduledTasks.ScheduledTasksManager;
import com.valdador.pwfl.language.LanguageUtils;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.xpdl.XpdlDifferences;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PackageProcessesServlet extends HttpServlet {

	private static Logger log = Logger.getLogger(PackageProcessesServlet.class);
	private static final long serialVersionUID = 1L;

	/**
	 * Taken from the Spring context when the servlet instance is created; doGet uses it to derive
	 * one key per process id.
	 */
	private ShaKey key = SpringContext.getBean(ShaKey.class);

	 private static ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * With both start and limit, one page is returned and the total comes from a separate count
	 * query, so the client sees the size across all pages. Without them, every matching row is
	 * returned and the total is the list size. An unknown package gives status 400 with an empty
	 * body.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String packageId = request.getParameter("packageId");
		String packageVersion = request.getParameter("packageVersion");

		String start = request.getParameter("start");
		String limit = request.getParameter("limit");

		String sortDir = request.getParameter("dir");
		String sortColumn = request.getParameter("sort");
		if (sortColumn != null) {
			// The sort column is lower-cased and wrapped in double quotes, with inner quotes
			// doubled. For example, Name"x becomes "name""x", the form of a quoted SQL identifier,
			// before it reaches DBManagement.
			sortColumn = "\""+sortColumn.toLowerCase().replace("\"", "\"\"")+"\"";
		}

		String rawFilters = request.getParameter("filter");
		List<Filter> filters = getFilters(rawFilters);

		org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackage(packageId, packageVersion);
		if (pack == null) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		List<Map<String, Object>> processes = null;
		Long count;

		// jezeli nie ma parametrow strony, zwracamy wszystko
		if (start != null && limit != null) {
			// Integer.valueOf throws NumberFormatException when start or limit is not a number,
			// which ends the request.
			processes = DBManagement.getCreatedProcessesForPackage(pack, Integer.valueOf(start), Integer.valueOf(limit), sortDir, sortColumn, filters);
			count = DBManagement.getCreatedProcessesForPackageCount(pack, filters);
		} else {
			processes = DBManagement.getCreatedProcessesForPackage(pack, null, null, sortDir, sortColumn, filters);
			count = (long)processes.size();
		}

		List<ProcessInfo> procInfos = new ArrayList<>();
		for (Map<String, Object> row : processes) {
			String id = (String) row.get("id");
			String procDefId = (String) row.get("processdefinitionid");
			String name = (String) row.get("name");
			String state = (String) row.get("state");
			state = LanguageUtils.changeStateName(state, true);
			String description = (String) row.get("description");
			// Each of the three time columns is cast to Long and unboxed as epoch milliseconds, so
			// a row must hold a Long in each of them.
			Date created = new java.util.Date(((Long)row.get("created")).longValue()) ;
			Date started = new java.util.Date(((Long)row.get("started")).longValue()) ;
			Date laststatetime = new java.util.Date(((Long)row.get("laststatetime")).longValue()) ;

			ProcessInfo info = new ProcessInfo(id, procDefId, name, description, state, created, started, laststatetime);

			try {
				// A failure to derive the key is only logged; the process is still listed, without
				// a key.
				info.setKey(key.get(id));
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}

			procInfos.add(info);
		}

		Gson gson = GsonFactory.getGson();

		// The anonymous TypeToken subclass keeps the generic List<ProcessInfo> type, which erasure
		// would otherwise lose, so Gson serialises the elements as ProcessInfo.
		Type collectionType = new TypeToken<List<ProcessInfo>>(){}.getType();
		String procInfoJson = gson.toJson(procInfos, collectionType);

		// The body is assembled by hand, e.g. {"results":42,"processes":[...]}, where results is
		// the full match count, not the page length.
		String returnJson = "{\"results\":" + count + ",\"processes\":" + procInfoJson + "}";

		response.getWriter().write(returnJson);
	}


	//TODO - null check, EXCEPTION management
	private List<Filter> getFilters(String rawFilters) {
		// Expects a JSON array of objects, each with field, type and value. Type "list" needs an
		// array value and gives a ListFilter; any other type needs a scalar value and gives a
		// SimpleFilter. For example, [{"field":"state","type":"list","value":["a","b"]}] gives one
		// ListFilter with two values. A null parameter makes Gson return null, which leaves the
		// list empty.
		Gson gson = GsonFactory.getGson();
		List<Filter> result = new ArrayList<>();

		JsonElement jsonFilters = gson.fromJson(rawFilters, JsonElement.class);
		if (jsonFilters != null) {
			JsonArray filterItems = jsonFilters.getAsJsonArray();
			for (JsonElement element : filterItems) {
				JsonObject obj = element.getAsJsonObject();
				String field = obj.get("field").getAsString();

				String type = obj.get("type").getAsString();
                if (!"list".equals(type)) {
					String value = obj.get("value").getAsString();
					result.add(new SimpleFilter(field, value));
				} else {
					List<String> values = new ArrayList<>();
					JsonArray jsonArray = obj.get("value").getAsJsonArray();
					for (JsonElement el : jsonArray) {
						values.add(el.getAsString());
					}
					result.add(new ListFilter(field, values));
				}
			}
		}

        return result;
	}

	/**
	 * processesMap stays null when neither a process list nor filters are sent. For newest and
	 * version, that null selects the update-all task in executeMemoryTask; for remove, it gives
	 * status 400. The map is built before actionType is examined, so check requests pass through
	 * it too.
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		I18N oMessage = new I18N(request);
		XpdlDifferences diff = new XpdlDifferences(oMessage);

		String action = request.getParameter("actionType");
		if (action == null) {
			log.debug("Brak parametru actionType!!!");
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		Map<String, List<String>> processesMap = null;
		String packageId = request.getParameter("packageId");
		String packageVersion = request.getParameter("packageVersion");
		String processListJson = request.getParameter("processes");
		String rawFilters = request.getParameter("filter");
		List<Filter> filters = getFilters(rawFilters);

		if(processListJson != null){
			Gson gson = GsonFactory.getGson();
			Type collectionType = new TypeToken<List<ProcessInfo>>(){}.getType();
			// Only the id and procDefId of each posted entry are used; ids are grouped under their
			// definition id, in posting order.
			List<ProcessInfo> processesToUpdate = gson.fromJson(processListJson, collectionType);
			processesMap = new HashMap<>();

			for (ProcessInfo proc : processesToUpdate) {
				List<String> ids = processesMap.get(proc.getProcDefId());
				if (ids == null) {
					ids = new ArrayList<>();
					processesMap.put(proc.getProcDefId(), ids);
				}
				ids.add(proc.getId());
			}
		} else if (!filters.isEmpty()) {
			// Only this filter branch requires the package to exist; a posted process list is
			// taken as is.
			org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackage(packageId, packageVersion);
			if (pack == null) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			processesMap = new HashMap<>();
			// Null paging and sort values fetch every process that matches the filters.
			List<Map<String, Object>> processes = DBManagement.getCreatedProcessesForPackage(pack, null, null, null, null, filters);
			for (Map<String, Object> process : processes) {
				String processDefId = (String)process.get("processdefinitionid");
				String processId = (String)process.get("id");

				List<String> processIds = processesMap.get(processDefId);
				if (processIds == null) {
					processIds = new ArrayList<>();
					processesMap.put(processDefId, processIds);
				}
				processIds.add(processId);
			}
		}


		if (action.equalsIgnoreCase("newest")) {
			// The target is the internal version of the package's current entry in
			// XpdlPackageManager, parsed as an int.
			int newestVersion = Integer.parseInt(XpdlPackageManager.getInstance().getPackage(packageId).getInternalVersion());

			// A missing or non-"true" force parameter parses to false, so the compatibility check
			// runs by default.
			boolean forceUpdate = Boolean.parseBoolean(request.getParameter("force"));
			if (!forceUpdate) {
				// A non-empty HTML difference report stops the update before any task starts, and
				// the report is sent as a JSON string under errors.
				String errors = diff.getAllXpdlDifferencesHtml(packageId, packageVersion, Integer.toString(newestVersion));
				if (!StringUtils.isEmpty(errors)) {
					response.getWriter().write(String.format("{\"success\":false, \"reason\":\"compatibility\",\"errors\":%s}", GsonFactory.getGson().toJson(errors)));
					return;
				}
			}
			response.getWriter().write( executeMemoryTask(processesMap, packageId, packageVersion, newestVersion) );;

		} else if (action.equalsIgnoreCase("version")) {
			// A missing or non-numeric version parameter makes parseInt throw.
			int version = Integer.parseInt(request.getParameter("version"));

			boolean forceUpdate = Boolean.parseBoolean(request.getParameter("force"));
			if (!forceUpdate) {
				String errors = diff.getAllXpdlDifferencesHtml(packageId, packageVersion, Integer.toString(version));
				if (!StringUtils.isEmpty(errors)) {
					response.getWriter().write(String.format("{\"success\":false, \"reason\":\"compatibility\",\"errors\":%s}", GsonFactory.getGson().toJson(errors)));
					return;
				}
			}

			response.getWriter().write( executeMemoryTask(processesMap, packageId, packageVersion, version) );


		} else if (action.equalsIgnoreCase("remove")) {
			if (processesMap == null) {
				log.debug("Brak listy procesów do usunięcia.");
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			} else {
				log.debug("Usuwanie zaznaczonych procesów. Łącznie do usunięcia: " + processesMap.size());
				try {
					int counter = 0;
					// Processes are deleted one definition group at a time, and counter sums the
					// ids passed.
					for (List<String> processes : processesMap.values()) {
						ServiceFactory.getProcessService().deleteProcesses(processes);
						counter += processes.size();
					}

					response.getWriter().write("{success:true, total:"+counter+" }");
				} catch (Exception e) {
					// On any exception the client gets only success:false; groups already deleted
					// before the failure are not restored by this method.
					log.error("Nieoczekiwany błąd w trakcie usuwanie procesów dla pakietu:" + packageId + " wersja:" + packageVersion, e);
					response.getWriter().write("{success:false}");
				}
			}
		} else if (action.equalsIgnoreCase("check")) {
			/*
				this action is used by client to check if asynchronous process
				update completed.
				If timeout occurs during server-task waiting, appropriate message
				is generated and task key is send to client. Client can send new request
				with task key to this servlet, and will block again if tasked has not finished.
			*/
			String key = request.getParameter("task");
			// A blank task parameter falls back to the key executeMemoryTask uses for this package
			// and source version.
			if (StringUtils.isBlank(key)) {
				key = concatKey(packageId, packageVersion);
			}
			boolean success = false;

			AbstractTask task = ScheduledTasksManager.getInstance().getExecutor().getTask(key);

			// No task under the key is reported as success, the same answer as a finished task
			// with a successful status.
			if (task == null) {
				response.getWriter().write("{\"success\":true}");
			} else {
				// Waits up to 25 seconds, like executeMemoryTask. On timeout the key is returned
				// so the client can send another check.
				if (task.awaitCompletion(25, TimeUnit.SECONDS)) {
					// task has finished
					success = task.getStatus().isSuccess();
					response.getWriter().write("{\"success\":"+success+"}");
				} else {
					// task has not finished yet
					response.getWriter().write("{\"success\":false, \"reason\":\"timeout\", \"key\":" + GsonFactory.getGson().toJson(key) + "}");
				}
			}

		} else {
			log.debug("Nieznana akcja: " + action);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

	}

	private String concatKey(String packageId, String packageVersion) {
		// For package p1 and version 3 this gives "--update--p1-VER-3". The key holds no target
		// version or process ids, so updates of the same package version share it.
		return "--update--" + packageId + "-VER-" + packageVersion;
	}

	/**
	 * Builds a MemoryTask that calls a PackageTasks method by name with the listed parameter types
	 * and values. A non-null map calls updateProcessesToVersion(Map, int); a null map calls
	 * updateAllProcessesToVersion with the package id and version. The task is handed to the
	 * scheduled-task executor, and its outcome or a timeout is turned into JSON.
	 */
	private String executeMemoryTask(Map<String, List<String>> processes, String packageId, String packageVer, int targetVersion) {
		boolean success = false;
		String key = concatKey(packageId, packageVer);
		MemoryTask memoryTask = null;

		if(processes != null){
			memoryTask = new MemoryTask(key, PackageTasks.class, "updateProcessesToVersion",
					new Class[]{Map.class, int.class} /* input types for target method invocation */,
					new Object[]{processes, targetVersion} /* input values for target method invocation */);
		} else { //update all
			memoryTask = new MemoryTask(key, PackageTasks.class, "updateAllProcessesToVersion",
					new Class[]{String.class, String.class, int.class} /* input types for target method invocation */,
					new Object[]{packageId, packageVer, targetVersion});
		}

		ScheduledTasksManager.getInstance().getExecutor().executeTask(memoryTask);

		String json = null;
		Map<String, Object> parameters = new HashMap<String, Object>();
		// Uses the same 25-second wait as the check action, so a client that gets reason timeout
		// can poll with the returned key.
		if (memoryTask.awaitCompletion(25, TimeUnit.SECONDS)) {
			// task has finished
			success = memoryTask.getStatus().isSuccess();
			// A List result is taken as the ids of processes that failed and is added under
			// failureIds. Any other result leaves only success, e.g. {"success":true}.
			Object result = memoryTask.getStatus().getResult();

			parameters.put("success", success);

			json = getAsJson(parameters);

			if (result instanceof List<?>) {
				@SuppressWarnings("unchecked")
				List<String> processFailureIds = (List<String>) result;
				parameters.put("failureIds", processFailureIds);
				json = getAsJson(parameters);
			}

		} else {
			// task has not finished yet
			parameters.put("success", false);
			// The timeout answer is like
			// {"success":false,"reason":"timeout","key":"--update--p1-VER-3"}; HashMap gives no
			// fixed key order.
			parameters.put("reason", "timeout");
			parameters.put("key", key);
			json = getAsJson(parameters);
		}

		return json;
	}


	//TODO : raczej apache/google  lib..
	@SneakyThrows
	private String getAsJson(Map<String,Object> jsonAsMap){
		//convert map to JSON string
		return objectMapper.writeValueAsString(jsonAsMap);
	}

}
