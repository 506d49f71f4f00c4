<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>Users map</title></head>
<body>
<p><a href="ShowUserDefaultView.do">Back</a></p>
<form action="MapsAdmin.do" method="post">
    <input type="hidden" name="action" value="filter"/>
    <c:forTokens var="f" delims=","
                 items="userid,firstname,lastname,groupName,position,positionSymbol,organizationalUnit,organizationalUnitSymbol,role">
        <label>${f} <input name="${f}" value="<c:out value='${param[f]}'/>"/></label>
    </c:forTokens>
    <button type="submit">Filter</button>
</form>
<p>"text" matches exactly, a&amp;b needs both, * stands for any text.</p>
<jsp:include page="mapAdmTable.jsp"/>
</body>
</html>
