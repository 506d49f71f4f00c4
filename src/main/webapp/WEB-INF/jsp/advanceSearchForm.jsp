<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>Process search</title></head>
<body>
<%@ include file="advanceSearchFields.jspf" %>
</body>
</html>
