<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>${tabName}: UEM server settings</title></head>
<body>
<p id="failureMessages">${sessionScope.failureMessages}</p><p id="successMessages">${sessionScope.successMessages}</p>
<% session.removeAttribute("failureMessages"); session.removeAttribute("successMessages"); %>
<form method="post" action="DCServerSettings.do">
<input name="serverProtocol" value="${AssociatedApplicationsForm.serverProtocol}">
<input name="serverName" value="${AssociatedApplicationsForm.serverName}">
<input name="serverPort" value="${AssociatedApplicationsForm.serverPort}">
<input name="apiKey" type="password"><input type="submit" name="save" value="Save"><input type="submit" name="remove" value="Remove">
</form>
<p id="showDCMenu">${AssociatedApplicationsForm.showDCMenu}</p><p id="showDCMDMMenu">${AssociatedApplicationsForm.showDCMDMMenu}</p>
</body></html>
