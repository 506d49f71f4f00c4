<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>Index</title></head>
<body>
<form id="index"></form>
<script>var docclassId = "<c:out value="${docclassId}"/>"; var index = JSON.parse("${indexDto}");</script>
<pre id="json"></pre>
<script>document.getElementById("json").textContent = JSON.stringify(index, null, 2);</script>
</body>
</html>
