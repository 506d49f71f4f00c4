<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<!DOCTYPE html>
<html>
<head><title>Share my calendar</title></head>
<body>
<h1>Share my calendar</h1>
<c:if test="${not empty message}"><p class="${messageType}"><c:out value="${message}"/></p></c:if>
<form action="AddUserCalendarShare.do" method="post">
    <input type="text" name="userName"/>
    <label><input type="checkbox" name="isGroup"/> Group</label>
    <input type="submit" value="Add"/>
</form>
<display:table name="alSharedUser" id="share" decorator="com.talrarex.util.TableDecoratorWrapper">
    <display:column property="sharedUser" title="Shared with"/>
    <display:column title="Group">${share.groupShare ? 'yes' : 'no'}</display:column>
    <display:column property="userCalendarShareLink" title=""/>
</display:table>
<p><a href="ShowCalendar.do">Calendar</a> | <a href="ShowUserDefaultView.do">Home</a></p>
</body>
</html>
