<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<!DOCTYPE html>
<html>
<head><title>Delegations</title></head>
<body>
<p><a href="ShowUserDefaultView.do">Back</a></p>
<c:if test="${not empty message}"><p class="${messageType}"><c:out value="${message}"/></p></c:if>
<form action="SearchDelegation.do" method="post">
    <label>Process <input name="processName" value="<c:out value='${param.processName == null ? "*" : param.processName}'/>"/></label>
    <label>Role <input name="participantName" value="<c:out value='${param.participantName == null ? "*" : param.participantName}'/>"/></label>
    <label>Substituted <input name="usernameId" value="<c:out value='${param.usernameId}'/>"/></label>
    <label>Substitute <input name="delegatedUserName" value="<c:out value='${param.delegatedUserName}'/>"/></label>
    <label>From <input name="startDate" value="<c:out value='${param.startDate}'/>" placeholder="YYYY-MM-DD"/></label>
    <label>To <input name="finishDate" value="<c:out value='${param.finishDate}'/>" placeholder="YYYY-MM-DD"/></label>
    <button type="submit">Search</button>
</form>
<% request.setAttribute("total", Integer.valueOf((String) request.getAttribute("maxPageSize"))); %>
<display:table id="substitution" name="alDelegations" requestURI="${requestURI}" partialList="true" size="total"
               pagesize="${pageSize}" sort="external" decorator="com.talrarex.util.TableDecoratorWrapper">
    <display:column property="substituted" title="Substituted" sortable="true"/>
    <display:column property="substitute" title="Substitute" sortable="true"/>
    <display:column property="processDefId" title="Process" sortable="true"/>
    <display:column property="roleId" title="Role" sortable="true"/>
    <display:column property="startDate" title="From" sortable="true"/>
    <display:column property="finishDate" title="To" sortable="true"/>
    <display:column property="delegationLink" title=""/>
</display:table>
</body>
</html>
