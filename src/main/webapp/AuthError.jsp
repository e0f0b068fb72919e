<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Not allowed</title></head>
<body><p id="authError">AuthError: you are not allowed to do this.</p></body></html>
