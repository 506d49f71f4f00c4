<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>Login</title></head>
<body>
<h1>Login</h1>
<p id="message"><c:out value="${message}"/></p>
<form id="login">
    <p><label>User <input name="username"></label></p>
    <p><label>Password <input name="password" type="password"></label></p>
    <c:if test="${setDomain == 'TRUE'}">
        <p><label>Domain <select name="domainId">
            <option value="plusworkflow">PlusWorkflow</option>
            <c:forEach var="domain" items="${alDomains}">
                <option value="${domain.id}"><c:out value="${domain.domainName}"/></option>
            </c:forEach>
        </select></label></p>
    </c:if>
    <p id="captcha" hidden>
        <img id="captchaImage" alt="captcha"><br>
        <input type="hidden" name="captchaId">
        <label>Text from the picture <input name="captcha"></label>
    </p>
    <p><button type="submit">Log in</button></p>
</form>
<p id="buttons"></p>
<script>
    var ctx = '${pageContext.request.contextPath}';
    var redirectUrl = '<c:out value="${redirectUrl}"/>';
    var form = document.getElementById('login');
    function show(answer) {
        document.getElementById('message').textContent = answer.msg || '';
        if (answer.requireCaptcha) {
            var id = Math.random().toString(36).substring(2);
            form.captchaId.value = id;
            document.getElementById('captchaImage').src = ctx + '/api/captcha?captchaId=' + id;
            document.getElementById('captcha').hidden = false;
        }
    }
    form.onsubmit = function (event) {
        event.preventDefault();
        fetch(ctx + '/UserAuthorization', {method: 'POST', body: new URLSearchParams(new FormData(form))})
            .then(function (response) { return response.json(); })
            .then(function (answer) {
                if (answer.success) {
                    if (answer.msg) alert(answer.msg);
                    location.href = ctx + redirectUrl;
                } else {
                    show(answer);
                }
            });
    };
    (${empty authenticationButtons ? '[]' : authenticationButtons}).forEach(function (button) {
        var link = document.createElement('a');
        link.href = ctx + button.url;
        link.textContent = button.label;
        document.getElementById('buttons').appendChild(link);
    });
    <c:if test="${not empty externalAuthorizationResult}">show(${externalAuthorizationResult});</c:if>
</script>
</body>
</html>
