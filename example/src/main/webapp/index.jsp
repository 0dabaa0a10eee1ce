<%@ page contentType="text/plain" import="java.util.Iterator, example.Note, com.peldedor.commons.dao.PersistentableDAO, com.peldedor.commons.dao.hibernate.DAOFactoryHibernate" %><%
if (PersistentableDAO.getDao() == null)
	PersistentableDAO.setDao(new DAOFactoryHibernate());
if (request.getParameter("text") != null) {
	Note note = new Note();
	note.setText(request.getParameter("text"));
	note.save();
}
for (Iterator notes = PersistentableDAO.getDao().getOMList(Note.class).iterator(); notes.hasNext();) {
	out.println(((Note) notes.next()).getText());
}
%>
