<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>Indexes</title></head>
<body>
<p><c:out value="${message}"/></p>
<ul><c:forEach items="${alIndecies}" var="i"><li><c:out value="${i.indexName}"/> (<c:out value="${i.indexType}"/>)</li></c:forEach></ul>
</body>
</html>
