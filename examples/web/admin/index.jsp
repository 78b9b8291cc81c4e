<html><body><p>Signed in as <%= request.getRemoteUser() %></p></body></html>
