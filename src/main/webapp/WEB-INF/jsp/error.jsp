<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>Error</title></head>
<body>
<p><c:out value="${empty message ? requestScope.errorMessage : message}"/></p>
<p><a href="${pageContext.request.contextPath}/ShowUserDefaultView.do">Back</a></p>
</body>
</html>
