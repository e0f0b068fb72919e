<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Hold request</title></head>
<body><p id="operationRes">${operationRes}</p></body></html>
