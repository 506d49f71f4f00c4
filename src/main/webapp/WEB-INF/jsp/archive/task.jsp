<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>Task</title></head>
<body>
<p><c:out value="${message}"/></p>
<p>Process <c:out value="${processKey}"/>, activity <c:out value="${activityId}"/></p>
</body>
</html>
