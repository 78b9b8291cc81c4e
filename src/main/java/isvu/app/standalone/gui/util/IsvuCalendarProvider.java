package isvu.app.standalone.gui.util;

import hr.fer.zpm.app.standalone.gui.calendar.CalendarProvider;

/**
 * Kalendar ISVU aplikacija za odabir datuma. Forme PrintServer aplikacije nemaju datumskih polja.
 */
public class IsvuCalendarProvider implements CalendarProvider {
}
