<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<!DOCTYPE html>
<html>
<head><title><c:out value="${viewName}"/></title></head>
<body>
<h1><c:out value="${viewName}"/></h1>
<c:if test="${not empty sessionScope.message}"><p class="${sessionScope.processaction}"><c:out value="${sessionScope.message}"/></p></c:if>
<c:remove var="message" scope="session"/>
<c:if test="${not empty errorMessage}"><p class="error"><c:out value="${errorMessage}"/></p></c:if>
<c:if test="${showFormOnResult != 'false' || empty viewId}"><%@ include file="advanceSearchFields.jspf" %></c:if>
<form method="post" action="AdvanceProcessSearch.do"><input type="hidden" name="source" value="filter"/>
<c:forEach items="${searchVariable}" var="v" varStatus="s"><c:if test="${v.active == 'on'}">
<label><c:out value="${v.name}"/> <input name="variable[${s.index}].value" value="<c:out value='${v.value}'/>"/>
<input name="variable[${s.index}].value2" value="<c:out value='${v.value2}'/>"/></label>
<input type="hidden" name="variable[${s.index}].name" value="<c:out value='${v.name}'/>"/><input type="hidden" name="variable[${s.index}].position" value="${s.index}"/>
</c:if></c:forEach>
<input type="submit" value="Refine"/></form>
<p><c:forEach items="${menu}" var="m"><a href="${m.url}"><c:out value="${m.label}"/></a> </c:forEach></p>
<c:if test="${adminMode == 'TRUE'}">
<form method="post" action="AbortAdvanceSearchedProcesses.do"><input type="hidden" name="amount" value="${sessionScope.iAmount}"/><input type="submit" value="Abort all"/></form>
<form method="post" action="DeleteAdvanceSearchedProcesses.do"><input type="hidden" name="amount" value="${sessionScope.iAmount}"/><input type="submit" value="Delete all"/></form>
</c:if>
<c:if test="${acceptManyTasks == 'TRUE'}">
<p><c:if test="${confirmButton == 'TRUE'}"><button>Confirm</button></c:if>
<c:forEach items="${alAdditionalButtons}" var="b"><button><c:out value="${b.name}"/></button></c:forEach></p>
</c:if>
<c:if test="${not empty alResult or iMaxPageSize > 0}">
<% pageContext.setAttribute("total", Integer.valueOf((String) request.getAttribute("iMaxPageSize"))); %>
<display:table name="alResult" id="task" requestURI="AdvanceProcessSearch.do" partialList="true" size="${total}"
    pagesize="${iPageSize > 0 ? iPageSize : 1}" sort="external" export="true" decorator="com.talrarex.util.TableDecoratorWrapper">
    <display:setProperty name="export.excel.filename" value="eksport.xls"/>
    <display:setProperty name="export.csv.filename" value="eksport.csv"/>
    <c:if test="${acceptManyTasks == 'TRUE'}">
        <display:column property="checkBoxForAcceptManyTasks" media="html" title=""/>
    </c:if>
    <c:forEach items="${variableList}" var="v" varStatus="s">
        <display:column title="${v.m_sViewName}" sortable="true" sortName="${v.m_sVariableName}"><c:out value="${task.alVariables[s.index].displayValue}"/></display:column>
    </c:forEach>
    <c:if test="${adminMode == 'TRUE'}">
        <display:column media="html"><a href="DeleteProcess.do?ProcessId=${task.processId}">Delete</a></display:column>
    </c:if>
    <display:column property="advanceRowLink" media="html" title="" class="rowLink"/>
</display:table>
<script>
document.querySelectorAll("td.rowLink").forEach(function (td) { var a = document.createElement("a"); a.href = td.textContent; a.textContent = "Open"; td.replaceChildren(a); });
</script>
</c:if>
</body>
</html>
