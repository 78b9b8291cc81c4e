/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): what an application tells
 * the date picker about its calendar. The forms of this application have no date fields, so the
 * picker asks nothing of it. */
package hr.fer.zpm.app.standalone.gui.calendar;

public interface CalendarProvider {
}
