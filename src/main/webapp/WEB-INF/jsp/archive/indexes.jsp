<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<!DOCTYPE html>
<html>
<head><title>Indexes</title></head>
<body>
<p><c:out value="${message}"/></p>
<display:table name="alIndecies" id="index" decorator="com.talrarex.util.TableDecoratorWrapper">
    <display:column property="indexName" title="Index"/>
    <display:column property="indexType" title="Type"/>
    <display:column property="indexLink" title=""/>
</display:table>
</body>
</html>
