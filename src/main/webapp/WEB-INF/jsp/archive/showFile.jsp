<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><script>document.title = "${originalFilename}";</script></head>
<body>
<iframe src="${pageContext.request.contextPath}/ShowFileServlet?fileId=${fileId}&processId=${processId}&activityId=${activityId}&processRightKey=${processRightKey}" width="100%" height="600"></iframe>
</body>
</html>
