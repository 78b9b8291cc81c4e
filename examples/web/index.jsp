<%@ taglib uri="/example" prefix="ex" %>
<% String name = request.getParameter("name"); if (name == null) name = "world"; %>
<html><body>
<p><ex:greet name="<%= name %>" /></p>
<p><a href="counter.jsp">Visits</a> <a href="hello?name=you">Servlet</a></p>
</body></html>
