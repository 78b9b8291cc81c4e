<%
  Integer count = (Integer) session.getAttribute("count");
  count = new Integer(count == null ? 1 : count.intValue() + 1);
  session.setAttribute("count", count);
%>
<html><body><p>Visits in this session: <%= count %></p></body></html>
