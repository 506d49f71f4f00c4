<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>Calendar</title></head>
<body>
<h1>Calendar of <c:out value="${userName}"/></h1>
<form action="ShowCalendar.do" method="post">
    <select name="userName">
        <c:forEach var="u" items="${sessionScope.userList}">
            <option value="<c:out value="${u}"/>" ${u == sessionScope.calendarUser ? 'selected' : ''}><c:out value="${u}"/></option>
        </c:forEach>
    </select>
    <label><input type="checkbox" name="openTask" ${sessionScope.TaskMask % 2 == 1 ? 'checked' : ''}/> Open tasks</label>
    <label><input type="checkbox" name="closeTask" ${sessionScope.TaskMask % 4 >= 2 ? 'checked' : ''}/> Closed tasks</label>
    <label><input type="checkbox" name="deadline" ${sessionScope.TaskMask % 8 >= 4 ? 'checked' : ''}/> Deadlines</label>
    <c:if test="${sessionScope.showFutureTasksOption == 'true'}">
        <label><input type="checkbox" name="futureTask" ${sessionScope.TaskMask >= 8 ? 'checked' : ''}/> Future tasks</label>
    </c:if>
    <input type="submit" value="Show"/>
</form>
<h2>Legend</h2>
<ul>
    <c:forEach var="legend" items="${procColorList}">
        <li><span style="background: ${legend.color}">&nbsp;&nbsp;&nbsp;</span> <c:out value="${legend.processName}"/></li>
    </c:forEach>
</ul>
<p><a href="AddUserCalendarShare.do">Share my calendar</a> | <a href="ShowUserDefaultView.do">Home</a></p>
</body>
</html>
