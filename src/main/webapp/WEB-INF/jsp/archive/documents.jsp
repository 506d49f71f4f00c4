<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>Documents</title></head>
<body>
<ul><c:forEach items="${alDocuments}" var="d">
    <li><a href="${pageContext.request.contextPath}/ShowFileServlet?fileId=${d.LFileId}"><c:out value="${d.fileName}"/></a></li>
</c:forEach></ul>
</body>
</html>
