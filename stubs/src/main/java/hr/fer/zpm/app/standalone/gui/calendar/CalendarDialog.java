/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): the date picker, which keeps
 * the application's calendar provider. */
package hr.fer.zpm.app.standalone.gui.calendar;

public class CalendarDialog {

	private static CalendarProvider provider;

	public static void setProvider(CalendarProvider calendarProvider) {
		provider = calendarProvider;
	}
}
