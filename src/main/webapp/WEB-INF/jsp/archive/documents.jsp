<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<!DOCTYPE html>
<html>
<head><title>Documents</title></head>
<body>
<display:table name="alDocuments" id="d" decorator="com.talrarex.util.TableDecoratorWrapper">
    <display:column title="File"><a href="${pageContext.request.contextPath}/ShowFileServlet?fileId=${d.LFileId}"><c:out value="${d.fileName}"/></a></display:column>
    <display:column property="oldDocumentActionLink" title=""/>
</display:table>
</body>
</html>
