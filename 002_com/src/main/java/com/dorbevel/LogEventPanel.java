/*
 * Shows one log event in a Swing panel as a vertical stack of labels, with its details in a
 * read-only scrolling text area when there are any.
 */
package com.dorbevel;

import com.dorbevel.util.LogEvent;

import java.text.DateFormat;
import java.util.Date;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

public class LogEventPanel extends JPanel
{
	public LogEventPanel(LogEvent aLogEvent, boolean aShowType)
	{
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		if (aShowType)
			this.add(new JLabel("Type: " + getTypeName(aLogEvent.getType())));
			
		// The time is formatted in the default locale's date-time style.
		this.add(new JLabel("Time: " + DateFormat.getDateTimeInstance().format(new Date(aLogEvent.getTime()))));
		this.add(new JLabel("Message: " + aLogEvent.getMessage()));
		
		// The text area is created even when details are null, but it is added to the panel only
		// when they exist.
		JTextComponent tmpTA = new JTextArea((aLogEvent.getDetails() == null) ? "" : aLogEvent.getDetails());
		if (aLogEvent.getDetails() != null)
			this.add(new JScrollPane(tmpTA));
		tmpTA.setEditable(false);
	}
	
	/**
	 * Maps type codes 1 to 4 to display names; any other code gives Unknown.
	 */
	public static String getTypeName(int aType)
	{
		switch(aType)
		{
			case 1:
					return "Normal";
			case 2:
					return "Warning";
			case 3:
					return "Error";
			case 4:
					return "Critical error";
		}
		return "Unknown";
	}
}
