/*
 * Logger that mails each accepted event to a fixed recipient list through a javax.mail Session.
 * The constructor parses the recipient strings into InternetAddress objects. log builds a body
 * from an optional timestamp, the event message and the printed stack trace of any attached
 * throwable. It then passes the body to MailSender.sendMail along with the whole list, its first
 * address and the subject. Failures while building or sending are swallowed, so log never throws
 * to its caller.
 */
package com.dorbevel;

import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;
import com.dorbevel.util.LoggerContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class EmailLogger
        implements Logger
{
    protected LoggerContext context;
    protected boolean logTimestamp;
    protected boolean ignoreLowPriority;
    protected List recipients;
    protected Session session;
    protected String subject;

    public void setContext(LoggerContext loggercontext)
    {
        context = loggercontext;
    }

    public void setLogTimestamp(boolean enabled)
    {
        logTimestamp = enabled;
    }

    public void setIgnoreLowPriority(boolean enabled)
    {
        ignoreLowPriority = enabled;
    }

    public void log(LogEvent logevent)
    {
        // With ignoreLowPriority set, events whose type is below 2 are dropped before any work is
        // done.
        if ((ignoreLowPriority) && (logevent.getType() < 2)) {
            return;
        }
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();

            if (logevent.getThrowable() != null)
            {
                PrintWriter printwriter = new PrintWriter(bytearrayoutputstream, true);

                // When a context is set, it prints the stack trace; otherwise the throwable prints
                // its own.
                if (context != null) {
                    context.printStackTrace(logevent.getThrowable(), printwriter);
                } else {
                    logevent.getThrowable().printStackTrace(printwriter);
                }
                printwriter.flush();
            }
            bytearrayoutputstream.close();

            InternetAddress[] ainternetaddress = (InternetAddress[]) recipients.toArray(new InternetAddress[recipients.size()]);

            try {
                // With no recipients nothing is sent, and this guard also keeps
                // ainternetaddress[0] from failing.
                if (ainternetaddress.length > 0)
                {
                    // The body is an optional date-time prefix from the default DateFormat, the
                    // message, a blank line, and then the captured stack trace. The trace is empty
                    // when there is no throwable and is decoded with the platform charset.
                    MailSender.sendMail(ainternetaddress, ainternetaddress[0], session, subject, new StringBuffer().append(logTimestamp ? new StringBuffer().append(DateFormat.getInstance().format(new Date())).append(' ').toString() : "").append(logevent.getMessage()).append("\n\n").append(new String(bytearrayoutputstream.toByteArray())).toString(), null);
                }
            }
            catch (Throwable throwable) {
            }
        } catch (IOException ioexception) {
        }
    }

    /**
     * The properties are ignored; configuration comes only from the constructor and the setters.
     */
    public void init(Properties properties)
    {
    }

    public void close()
    {
    }

    private final void initDefaults()
    {
        logTimestamp = true;
        recipients = new ArrayList();
    }

    public EmailLogger(String[] as, Session session, String s)
            throws AddressException
    {
        // This must run first so that recipients exists before the loop adds to it and timestamps
        // start enabled.
        initDefaults();

        this.session = session;
        subject = s;

        // The first string that InternetAddress cannot parse throws AddressException and aborts
        // construction.
        for (int i = 0; i < as.length; i++)
            recipients.add(new InternetAddress(as[i]));
    }
}
