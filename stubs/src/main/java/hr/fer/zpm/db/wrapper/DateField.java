/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): a date value and date
 * arithmetic. */
package hr.fer.zpm.db.wrapper;

import java.sql.Date;
import java.util.Calendar;

public class DateField extends WrapperField {

	public DateField() {
	}

	DateField(RowWrapper wrapper, String name) {
		super(wrapper, name);
	}

	protected Object convert(Object value) {
		return value instanceof java.util.Date ? new Date(((java.util.Date) value).getTime()) : Date.valueOf(value.toString().trim());
	}

	public static Date getToday() {
		return new Date(System.currentTimeMillis());
	}

	public static Date addDay(Date date, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_MONTH, days);
		return new Date(cal.getTimeInMillis());
	}

	public static int getYear(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.YEAR);
	}
}
