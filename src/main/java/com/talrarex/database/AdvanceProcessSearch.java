/*
 * Builds and runs the advanced process search as SQL over the process, definition, activity and
 * variable tables. The constructor reads the form's variables once. It writes the shared
 * from/where text and fills the parameter list in the same order as the placeholders it appends.
 * countQuery and params hand that state out for counting. page puts the shown columns before it
 * and the sort and paging after it. The parameters of those extra parts are bound in the same
 * order as they appear in the text.
 */
package com.talrarex.database;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.AdvanceVariableListComp;
import com.talrarex.util.Authorization;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.language.LanguageUtils;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * The SQL of the advanced process search over the process, activity and variable tables: the form's
 * variables filter (values bound as parameters) and, when active, show as columns; any task
 * criterion makes it a search of activities, one row each.
 */
class AdvanceProcessSearch {

	/** The fixed criteria in their form slots 0-19: SQL (null when none is stored), label key, type, matched as given, task criterion. */
	enum Column {
		/**
		 * Declaration order is the form slot order, because value reads a slot by ordinal; moving
		 * a constant changes which slot procDefId and processType are taken from.
		 */
		processType("d.processDefinitionId", "Typ_procesu", "STRING", true, false),
		procName("p.name", "Nazwa_procesu", "STRING", false, false),
		procDescr("p.description", "Opis_procesu", "STRING", false, false),
		procInitiator("p.initiator", "Inicjator", "STRING", false, false),
		procStateSelect("p.state", "Status_procesu", "STRING", true, false),
		/**
		 * The share of the process's activities that are closed, as a whole percent; with integer
		 * division, 2 closed of 3 gives 200 / 3 = 66, and nullif turns a process without
		 * activities into null instead of dividing by zero.
		 */
		realizationPercent("(select 100 * count(case when x.activityState_name like 'closed%' then 1 end) / nullif(count(*), 0)"
				+ " from pwfl_activity x where x.processId = p.id)", "Procent_realizacji", "INTEGER", false, false),
		procStart(date("p.started"), "Data_rozpoczecia", "DATE", false, false),
		/**
		 * Null while the process is open, so a finish range never matches an open process.
		 */
		procFinish("case when p.state like 'closed%' then " + date("p.lastStateTime") + " end", "Data_zakonczenia", "DATE", false, false),
		/**
		 * The largest overdue figure among the process's activities, null when none of them is
		 * overdue.
		 */
		processDeadline("(select max(" + overdue("x") + ") from pwfl_activity x where x.processId = p.id)", "Przekroczenie_terminu_w_dn", "INTEGER", false, false),
		taskName("a.name", "Nazwa_zadania", "STRING", false, true),
		taskStateSelect("a.activityState_name", "Status_zadania", "STRING", true, true),
		taskUser("a.performer", "Wykonawca", "STRING", false, true),
		taskStart(date("a.started"), "Data_rozpoczecia", "DATE", false, true),
		taskFinish("case when a.activityState_name like 'closed%' then " + date("a.lastStateTime") + " end", "Data_zakonczenia", "DATE", false, true),
		taskDeadline(overdue("a"), "Przekroczenie_terminu_zadania_w_dn", "INTEGER", false, true),
		/**
		 * These three have no SQL: criterion turns the first two into fixed filters,
		 * resultsInOneRow filters nothing, and expression shows them as an empty column.
		 */
		onlyActiveTask(null, "Tylko_zadania_do_wykonania", "STRING", false, true),
		onlyLoggedUserTask(null, "Tylko_moje_zadania", "STRING", false, true),
		procDefId("d.processDefinitionId", "n_a", "STRING", true, false),
		taskDeadlineName("a.deadlineName", "Nazwa_terminu_ostatecznego", "STRING", false, true),
		resultsInOneRow(null, "Wyswietl_wyniki_zmiennych__tabelarycznych_w_jednym_wierszu", "STRING", false, false);

		/**
		 * sql is the select expression, key the message key of the label, type picks numeric, date
		 * or text matching, exact chooses case-sensitive like over the lower-cased pattern match,
		 * and task marks criteria that need the activity join.
		 */
		final String sql;
		final String key;
		final String type;
		final boolean exact;
		final boolean task;

		Column(String sql, String key, String type, boolean exact, boolean task) {
			this.sql = sql;
			this.key = key;
			this.type = type;
			this.exact = exact;
			this.task = task;
		}

		/**
		 * Null for any name that is not a constant, which the other methods take to mean a process
		 * variable; a null name also gives null because equals never matches it.
		 */
		static Column of(String name) {
			return Arrays.stream(values()).filter(c -> c.name().equals(name)).findFirst().orElse(null);
		}
	}

	/** The count query checks rights when it holds this. */
	static final String RIGHTS = " and d.processDefinitionId in (null";

	private final String user;
	private final WorkflowProcess process;
	private final boolean activities;
	private final List<AdvanceVariableForm> columns;
	/**
	 * where and params grow together; every "?" appended to where has its value added to params at
	 * the same step, so the count query binds params as they stand.
	 */
	private final StringBuilder where = new StringBuilder();
	private final List<Object> params = new ArrayList<>();

	AdvanceProcessSearch(AdvanceVariableForm[] variables, String user, boolean checkRights) {
		this.user = user;
		// Null entries and unnamed variables are dropped before any criterion or column is taken
		// from them.
		List<AdvanceVariableForm> named = Arrays.stream(variables).filter(v -> v != null && v.getName() != null).collect(Collectors.toList());
		// The procDefId slot wins over processType; when neither names a known definition, process
		// stays null, types fall back to STRING and labels to the raw names.
		process = SharkFunctions.getWorkflowProcessByDefId(StringUtils.defaultIfEmpty(value(variables, Column.procDefId), value(variables, Column.processType)));
		// Any task criterion with a value, a second value or a shown column switches to one row
		// per activity; it is also what guarantees alias a is joined whenever criterion writes a
		// task filter.
		activities = named.stream().anyMatch(v -> Column.of(v.getName()) != null && Column.of(v.getName()).task
				&& (StringUtils.isNotEmpty(v.getValue()) || StringUtils.isNotEmpty(v.getValue2()) || "on".equalsIgnoreCase(v.getActive())));
		// Only active variables become columns, sorted by AdvanceVariableListComp; list index i
		// becomes the column alias ci in page.
		columns = named.stream().filter(v -> "on".equalsIgnoreCase(v.getActive())).sorted(new AdvanceVariableListComp()).collect(Collectors.toList());
		where.append(" from pwfl_process p join pwfl_process_definition d on d.id = p.processDefinition_id")
				.append(activities ? " join pwfl_activity a on a.processId = p.id" : "").append(" where 1 = 1");
		// Criteria are appended in form order, so their parameters follow that order too.
		named.forEach(this::criterion);
		if (checkRights) {
			List<String> allowed = viewable(user);
			where.append(RIGHTS).append(StringUtils.repeat(", ?", allowed.size())).append(")");
			params.addAll(allowed);
		}
	}

	/**
	 * Turns epoch milliseconds into text such as yyyy-MM-dd HH-mm-ss, which sorts and compares as
	 * text in date order; zero or negative gives null.
	 */
	private static String date(String millis) {
		return "case when " + millis + " > 0 then formatdatetime(dateadd(millisecond, " + millis
				+ ", timestamp '1970-01-01 00:00:00'), 'yyyy-MM-dd HH-mm-ss') end";
	}

	/** Whole days an activity's finish (now while open) is past its deadline, when positive. */
	private static String overdue(String alias) {
		// For an activity due 1.5 days before its close (or before now while open), floor(1.5)
		// gives 1; the deadline test and the "> 0" leave null for activities without a deadline or
		// not yet late.
		String days = "floor((coalesce(case when " + alias + ".activityState_name like 'closed%' then " + alias + ".lastStateTime end,"
				+ " extract(epoch from current_timestamp) * 1000) - " + alias + ".deadline) / 86400000)";
		return "case when " + alias + ".deadline > 0 and " + days + " > 0 then " + days + " end";
	}

	private static String value(AdvanceVariableForm[] variables, Column column) {
		// Reads a fixed criterion's value from its form slot; a short array or an empty slot gives
		// null.
		return variables.length > column.ordinal() && variables[column.ordinal()] != null ? variables[column.ordinal()].getValue() : null;
	}

	private void criterion(AdvanceVariableForm variable) {
		Column column = Column.of(variable.getName());
		String from = variable.getValue();
		String to = variable.getValue2();
		// A criterion with neither value adds nothing, even the fixed task filters.
		if (StringUtils.isEmpty(from) && StringUtils.isEmpty(to)) {
			return;
		}
		// Only a non-empty value matters here; its text is not read.
		if (column == Column.onlyActiveTask) {
			where.append(" and a.activityState_name like 'open%'");
		} else if (column == Column.onlyLoggedUserTask) {
			where.append(" and (a.performer = ? or exists (select 1 from pwfl_activity_assignee x where x.activity_id = a.id and x.userName = ?))");
			// The user is bound twice: once as performer and once as a listed assignee.
			params.addAll(Arrays.asList(user, user));
		} else if (column == null || column.sql != null) {
			String type = type(variable.getName());
			// The supplier writes the expression only when called, so a process variable's name is
			// added to params exactly where its "?" lands, once per written copy.
			Supplier<String> expression = () -> expression(variable.getName(), params);
			if (type.matches("INTEGER|FLOAT")) {
				// Numeric values compare as decfloat; text that is not a number makes new
				// BigDecimal throw NumberFormatException.
				range(() -> "cast(" + expression.get() + " as decfloat)", number(from), number(to));
			} else if (type.startsWith("DATE")) {
				range(expression, from, to);
			} else if (StringUtils.isEmpty(from)) {
				return;
			} else if (column != null && column.exact) {
				where.append(" and ").append(expression.get()).append(" like ?");
				params.add(from);
			} else {
				where.append(" and lower(").append(expression.get()).append(") like lower(?)");
				params.add(DBUtils.searchCriteriaForLike(from));
			}
		}
	}

	/**
	 * An empty or null text gives null, which range treats as an open end.
	 */
	private static BigDecimal number(String text) {
		return StringUtils.isEmpty(text) ? null : new BigDecimal(text);
	}

	/**
	 * Between from and to, either may be empty; a date "to" covers the whole of its day (or month...).
	 * Each expression written binds its own parameters.
	 */
	private void range(Supplier<String> expression, Object from, Object to) {
		// The expression is written before the value is added, so a variable name's parameter
		// comes before the bound.
		if (from != null && !"".equals(from)) {
			where.append(" and ").append(expression.get()).append(" >= ?");
			params.add(from);
		}
		// A text "to" compares only as many leading characters as it has: a "to" of 7 characters
		// holding year and month keeps every formatted time within that month, since left() cuts
		// the value to 7 characters before comparing.
		if (to instanceof String && !"".equals(to)) {
			where.append(" and left(").append(expression.get()).append(", ?) <= ?");
			// The length is bound before the bound itself, matching "left(expr, ?) <= ?".
			params.addAll(Arrays.asList(((String) to).length(), to));
		} else if (to instanceof BigDecimal) {
			where.append(" and ").append(expression.get()).append(" <= ?");
			params.add(to);
		}
	}

	/** The SQL of the column; a process variable's name goes to the parameters. */
	private String expression(String name, List<Object> into) {
		// Fixed columns bind nothing; only the variable subquery adds a parameter, to the list the
		// caller passes, so page can collect them in select order.
		Column column = Column.of(name);
		if (column != null) {
			return column.sql == null ? "cast(null as varchar)" : column.sql;
		}
		into.add(name);
		// max picks one value when the process holds several rows of the variable, and gives null
		// when it holds none.
		return "(select max(v.varValue) from pwfl_variable v where v.processId = p.id and v.name = ?)";
	}

	private String type(String name) {
		Column column = Column.of(name);
		DataField field = column == null && process != null ? process.getDataField(name) : null;
		// A process variable's type comes from its XPDL data field's basic type; a name the
		// definition lacks, or no definition at all, counts as STRING.
		return column != null ? column.type : field == null ? "STRING" : field.getDataType().getDataTypes().getBasicType().getType();
	}

	private String label(String name) {
		Column column = Column.of(name);
		DataField field = column == null && process != null ? process.getDataField(name) : null;
		// Fixed criteria use their translated message, process variables the data field's name,
		// and unknown names stay as given.
		return column != null ? MessageHelper.getMessage(column.key) : field == null ? name : field.getName();
	}

	/** The definitions whose processes the user may view. */
	private static List<String> viewable(String user) {
		List<String> allowed = new ArrayList<>();
		for (Map<String, Object> row : DBManagement.query("select distinct processDefinitionId id from pwfl_process_definition")) {
			try {
				// Only a result of 0 from checkRight admits the definition; an SQLException stops
				// the whole search as an IllegalStateException.
				if (Authorization.checkRight("System.Workflow.Processes.view." + row.get("id"), user, false, false) == 0) {
					allowed.add((String) row.get("id"));
				}
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		}
		return allowed;
	}

	String countQuery() {
		return "select count(*) c" + where;
	}

	Object[] params() {
		return params.toArray();
	}

	/** One page (all rows when pageSize is 0), sorted by a shown or fixed column, 1 = descending. */
	ArrayList<AdvanceSearchResult> page(int pageSize, int offset, int sortOrderType, String sortColumnName) {
		List<Object> all = new ArrayList<>();
		// With no activity join, aid is a null text so rows keep the same shape.
		StringBuilder sql = new StringBuilder("select p.id pid, ").append(activities ? "a.id" : "cast(null as varchar)").append(" aid");
		for (int i = 0; i < columns.size(); i++) {
			sql.append(", ").append(expression(columns.get(i).getName(), all)).append(" c").append(i);
		}
		// The select list's parameters come first, then those of where, matching their places in
		// the text.
		all.addAll(params);
		sql.append(where).append(" order by ");
		Column fixed = Column.of(sortColumnName);
		int shown = columns.stream().map(AdvanceVariableForm::getName).collect(Collectors.toList()).indexOf(sortColumnName);
		// Only a shown column or a fixed column with SQL sorts; any other name leaves just the id
		// order, and sorting by a variable binds its name once more after where.
		String sort = shown >= 0 || fixed != null && fixed.sql != null ? expression(sortColumnName, all) : null;
		if (sort != null) {
			sql.append(type(sortColumnName).matches("INTEGER|FLOAT") ? "cast(" + sort + " as decfloat)" : sort).append(sortOrderType == 1 ? " desc, " : " asc, ");
		}
		// Ordering by ids after the chosen column keeps ties in a fixed order, so offsets page
		// consistently.
		sql.append(activities ? "p.id, a.id" : "p.id");
		// Limit and offset bind last, after every other parameter.
		if (pageSize > 0) {
			sql.append(" limit ? offset ?");
			all.addAll(Arrays.asList(pageSize, offset));
		}
		ArrayList<AdvanceSearchResult> results = new ArrayList<>();
		for (Map<String, Object> row : DBManagement.query(sql.toString(), all.toArray())) {
			List<AdvanceSearchResult.AdvanceVariable> values = new ArrayList<>();
			for (int i = 0; i < columns.size(); i++) {
				String name = columns.get(i).getName();
				String text = Objects.toString(row.get("c" + i), "");
				// Status values are translated through LanguageUtils; an empty value is left as
				// empty text.
				values.add(new AdvanceSearchResult.AdvanceVariable(name, label(name), name.endsWith("StateSelect") && !text.isEmpty()
						? LanguageUtils.changeStateName(text, true) : text, type(name)));
			}
			// Process rows link to the process's opened activities, activity rows to that
			// activity.
			String link = "<a href=\"api/activities/" + (row.get("aid") == null ? "opened?processId=" + row.get("pid")
					: row.get("pid") + "/" + row.get("aid")) + "\">";
			results.add(new AdvanceSearchResult((String) row.get("pid"), (String) row.get("aid"), link, values));
		}
		return results;
	}
}
