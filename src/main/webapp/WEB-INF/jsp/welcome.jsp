<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>PlusWorkflow</title></head>
<body>
<p>Logged in as <c:out value="${sessionScope.username}"/></p>
<ul>
<li><a href="ShowCalendar.do">Calendar</a></li>
<li><a href="AddUserCalendarShare.do">Share my calendar</a></li>
<li><a href="MapsAdmin.do">Users map</a></li>
<li><a href="SearchDelegation.do">Delegations</a></li>
    <li><a href="${pageContext.request.contextPath}/ShowArchiveViews.do">Archive</a></li>
<li><a href="AdvanceProcessSearch.do">Process search</a></li>
</ul>
</body>
</html>
