package com.talrarex.util;

import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.SortProperty;
import com.valdador.pwfl.search.Sorter;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.displaytag.util.ParamEncoder;

/**
 * Paging and sorting of a displaytag table with external sorting, from its request parameters.
 */
public class DisplayTagUtils {

	public static Integer getUserPageSize(String userName) {
		return UsersManagement.getUserDefinedPageSize(userName);
	}

	/**
	 * The 1-based page asked for, 1 when none.
	 */
	public static Integer getPageNumber(HttpServletRequest request, String tableId) {
		String page = request.getParameter(new ParamEncoder(tableId).encodeParameterName("p"));
		return StringUtils.isNumeric(page) && !page.isEmpty() ? Integer.valueOf(page) : 1;
	}

	public static Integer getStartIndex(Integer pageNr, Integer pageSize) {
		return Math.max(0, (pageNr - 1) * pageSize);
	}

	/**
	 * The sort by the clicked column: the constant of the SortProperty enum at the column's
	 * index; null when no column is sorted.
	 */
	public static Sorter getSorter(HttpServletRequest request, String tableId, Class<?> sortProperties) {
		ParamEncoder encoder = new ParamEncoder(tableId);
		String column = request.getParameter(encoder.encodeParameterName("s"));
		if (StringUtils.isEmpty(column) || !StringUtils.isNumeric(column)) {
			return null;
		}
		SortProperty property = (SortProperty) sortProperties.getEnumConstants()[Integer.parseInt(column)];
		boolean descending = "1".equals(request.getParameter(encoder.encodeParameterName("o")));
		return new Sorter(property.getProperty(), descending ? SortDirection.DESC : SortDirection.ASC);
	}
}
