/*
 * Formats dates, times, numbers and messages for one Locale fixed at construction, and reads
 * message text from a name-keyed table of ResourceBundles that callers fill through addResource.
 * formatMessage, formatPluralMessage and translateText look up their bundle by name, so it must be
 * registered before they are called. translateText loads a second bundle for another locale, finds
 * the key whose text matches, and then reads that key from the registered bundle.
 */
package ants.move.lang;

import java.text.DateFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

public class LanguageUtilities
{
    //Attributes
    private Locale locale;
    /**
     * Maps a caller-chosen name to its ResourceBundle; registering the same name again replaces
     * the earlier bundle.
     */
    private Hashtable resources;

    //Constructor
    public LanguageUtilities(String sLang, String sLanguageCountry)
    {
        locale = new Locale(sLang, sLanguageCountry);
        resources = new Hashtable();
    }

    public Locale getLocale()
    {
        return locale;
    }

    public void addResource(ResourceBundle oResource,
            String sResourceName)
    {
        resources.put(sResourceName,oResource);
    }

    public ResourceBundle getResource(String sResourceName)
    {
        // Returns null for an unregistered name, which makes the formatting methods that
        // dereference it throw NullPointerException.
        return (ResourceBundle)resources.get(sResourceName);
    }

    /**
     * The style must be a DateFormat style constant such as DateFormat.SHORT or DateFormat.LONG;
     * other values make getDateInstance throw IllegalArgumentException.
     */
    public String getCurrentDate(int I_DATE_FORMAT)
    {
        return DateFormat.getDateInstance(I_DATE_FORMAT,locale)
            .format(new Date());
    }

    public String getCurrentTime(int I_TIME_FORMAT)
    {
        return DateFormat.getTimeInstance(I_TIME_FORMAT,locale)
            .format(new Date());
    }

    public String getCurrentDateTime(int I_DATE_FORMAT,
            int I_TIME_FORMAT)
    {
        return DateFormat.getDateTimeInstance(I_DATE_FORMAT,I_TIME_FORMAT,
            locale).format(new Date());
    }
    
    public String translateDate(Date oDate, int I_DATE_FORMAT)
    {
        return DateFormat.getDateInstance(I_DATE_FORMAT,locale)
            .format(oDate);
    }

    public String translateTime(Date oDate, int I_TIME_FORMAT)
    {
        return DateFormat.getTimeInstance(I_TIME_FORMAT,locale).format(oDate);
    }

    public String translateDateTime(Date oDate,int I_DATE_FORMAT,
            int I_TIME_FORMAT)
    {
        return DateFormat.getDateTimeInstance(I_DATE_FORMAT, I_TIME_FORMAT,
            locale).format(oDate);
    }


    // Finds the key of sString in the source bundle and returns that key's
    // text from the registered resource of the same name
    public String translateText(String sString, String sResourceFrom,
            Locale oLocaleFrom)
    {
        ResourceBundle oResourceFrom;
        String sId = null;
        String sText = null;
        
        oResourceFrom = ResourceBundle.getBundle(sResourceFrom,oLocaleFrom);
        // The first key in enumeration order whose text equals sString wins, so two keys sharing
        // the same text resolve to whichever is enumerated first.
        for (Enumeration eKeys = oResourceFrom.getKeys();
                eKeys.hasMoreElements();)
        {
            sId = (String)eKeys.nextElement();
            sText = oResourceFrom.getString(sId);
            if (sText.equals(sString))
            {
                return getResource(sResourceFrom).getString(sId);
            }
        }
        // With no matching text, the input comes back unchanged.
        return sString;
    }

    public String formatMessage(String sId, String sResource,
            Object oPlaceHolder[])
    {
        MessageFormat oMformat = new MessageFormat("");
        // The locale is set before applyPattern because subformats like {0,number} are created
        // when the pattern is applied.
        oMformat.setLocale(locale);
        oMformat.applyPattern(getResource(sResource).getString(sId));
        return oMformat.format(oPlaceHolder);
    }

    public String formatPluralMessage(String sId, String sResource,
            Format oFormat[], Object[] oPlaceHolder)
    {
        MessageFormat oMformat = new MessageFormat("");
        oMformat.setLocale(locale);
        oMformat.applyPattern(getResource(sResource).getString(sId));
        // Formats replace the pattern's elements in order; extra ones are ignored, and with fewer,
        // only the first ones are replaced.
        oMformat.setFormats(oFormat);
            
        return oMformat.format(oPlaceHolder);
    }

    public String getNumber(double dNumber)
    {
        // Uses locale grouping and separators, so 1234.5 becomes "1,234.5" for en-US and "1.234,5"
        // for de-DE.
        return NumberFormat.getNumberInstance(locale).format(dNumber);
    }

    public String getNumber(long l)
    {
        return NumberFormat.getNumberInstance(locale).format(l);
    }

}
