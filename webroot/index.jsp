<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>mpos</title></head>
<body>
<h1>mpos</h1>
<p>Index page of the web app.</p>
</body>
</html>
