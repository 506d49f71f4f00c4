<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title><c:out value="${originalFilename}"/></title></head>
<body>
<iframe src="${pageContext.request.contextPath}/ShowFileServlet?fileId=${fileId}&processId=${processId}&activityId=${activityId}&processRightKey=${processRightKey}" width="100%" height="600"></iframe>
</body>
</html>
