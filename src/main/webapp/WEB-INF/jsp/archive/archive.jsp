<%@ page contentType="text/html;charset=UTF-8" import="com.valdador.pwfl.i18n.MessageHelper" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>Archive</title></head>
<body>
<%-- message: a key of the bundle or a text as given --%>
<% if (request.getAttribute("message") != null) pageContext.setAttribute("message", MessageHelper.getMessage(request.getAttribute("message").toString())); %>
<p><c:out value="${message}"/></p>
<form action="${pageContext.request.contextPath}/CheckInFileSubmit.do" method="post" enctype="multipart/form-data">
    File id <input name="fileId"/> <input type="file" name="theFile"/> Description <input name="description"/>
    Comment <input name="comment"/> <input type="submit" value="Check in"/>
</form>
<form action="${pageContext.request.contextPath}/Goto.do">
    <select name="search"><option>class</option><option>link</option></select> Name <input name="name"/> <input type="submit" value="Open"/>
</form>
<p><a href="${pageContext.request.contextPath}/ShowUserDefaultView.do">Back</a></p>
</body>
</html>
