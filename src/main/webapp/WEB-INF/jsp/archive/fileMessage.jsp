<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>File</title></head>
<body><p class="<c:out value="${messageType}"/>"><c:out value="${message}"/></p></body>
</html>
