<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Workstation action</title></head>
<body><p id="action">${action}</p><p id="wsName">${wsName}</p></body></html>
