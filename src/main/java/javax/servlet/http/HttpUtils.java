package javax.servlet.http;

import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletInputStream;

/**
 * Utility functions for the HTTP protocol, collected together here for the
 * convenience of servlet developers.
 */
public class HttpUtils 
{
	/**
	 * Parses a query string passed from the client to the
	 * server and builds a Hashtable object with key-value
	 * pairs. The query string should be in the form of a string
	 * packaged by the GET or POST method, that is, it should
	 * have key-value pairs separated by ampersands, with
	 * equal signs between the keys and values.
	 */
	public static Hashtable parseQueryString(String queryString)
  {
		String[] values = null;
		String key, value;
		Hashtable result = null;
		StringBuffer buf = null;

		if (queryString == null)
			throw new NullPointerException("queryString was null");

		result = new Hashtable();
		buf = new StringBuffer();

		// StringTokenizer skips empty tokens, so "a=1&&b=2" parses as two pairs.
		StringTokenizer itr = new StringTokenizer(queryString, "&");

		while (itr.hasMoreTokens()) {
			String pair = itr.nextToken();
				int eq = pair.indexOf('=');
				// A pair without '=', such as "a", fails the whole parse; "a=" gives an empty
				// value.
				if (eq == -1) {
					throw new IllegalArgumentException ("Missing '=' in attribute key/value pair");
				}
			// Both calls share buf; parseName clears it first and returns a new String, so key and
			// value do not mix.
			key = parseName(pair.substring(0, eq), buf);
			value = parseName(pair.substring(eq + 1, pair.length()), buf);

			// Add key and value to the hashtable. If any values already exist
			// for this key (i.e. multi-value parameters) append value to a
			// String []

			if (result.containsKey(key))
			{
				// Repeated keys grow the array by one in arrival order: "a=1&a=2" gives a ->
				// {"1","2"}.
				String[] oldVals = (String[])result.get(key);
				values = new String[oldVals.length + 1];
				for (int i=0; i < oldVals.length; i++)
				{
					values[i] = oldVals[i];
				}
				values[oldVals.length] = value;
			}
			else {
				values = new String[1];
				values[0] = value;
			}

			// Store obj as a String[] in the hashtable
			result.put(key, values);
		} // end of while loop
		return result;
    }

    /**
     * Returns a hashtable containing the form parameters of an HTTP POST
     * request. This method can only be used if the content type is
     * "application/x-www-form-urlencoded".
     */
    public static Hashtable parsePostData(int len, ServletInputStream in) {
		Hashtable result = null;

        // Check if there is any data in the post
        if (len<=0) return new Hashtable();

		// Check if input stream is disponible
        if (in==null) {
            throw new IllegalArgumentException();
        }

        try {
            // Get the post bytes into a byte array
            byte[] postedBytes = new byte[len];
            int offset = 0, inputLen;
            // We have to be sure that we've got all the bytes, so we need
            // to build a loop that only ends when no new bytes are read.
            do {
                inputLen = in.read(postedBytes, offset, len - offset);
                // read returns -1 at end of stream, so a body shorter than len ends here and
                // is reported as an error.
                if (inputLen<=0) throw new IOException("premature end of stream");
                offset += inputLen;
            } while ((len-offset)>0);
	        // Convert posted bytes into name/value pairs
            String data = new String(postedBytes,0,len) ;
            // Parse errors throw IllegalArgumentException, which is not caught here, unlike
            // IOException.
            result = HttpUtils.parseQueryString(data);
        } catch(IOException e) {
            throw new IllegalArgumentException(e.getMessage());
        }

		return result;
    }

	/* Decodes '+' into a space and %XX escapes into characters. */
    private static final String parseName(String s, StringBuffer buf) {
		char c = 0;
		buf.setLength(0);
		for (int i = 0; i < s.length(); i++) {
			switch (c = s.charAt (i)) {
				case '+': {
					buf.append(' ');
					break;
				}
				case '%': {
					try {
						// Exactly two hex digits follow '%': "%41" gives 'A' and i skips them.
						// Each escape becomes one char, so "%C3%A9" yields two chars.
						buf.append((char)Integer.parseInt(s.substring(i+1, i+3), 16));
						i += 2;
					}
					catch (NumberFormatException e) {
					   throw new IllegalArgumentException ("Illegal %XX code");
					}
					catch (StringIndexOutOfBoundsException e) {
					   // Fewer than two characters after '%', as in "a%4", are copied literally
					   // from the '%' on.
					   String rest  = s.substring(i);
					   buf.append(rest);
					   // Skips the one trailing character so it is not appended twice.
					   if (rest.length()==2)
					      i++;
					}
				 break;
				}
				default: {
					buf.append(c);
					break;
				}
			}
		}
		return buf.toString();
	}

	/**
	 *  Reconstructs the URL the client used to make the request.
	 */
    public static StringBuffer getRequestURL(HttpServletRequest req) {

        StringBuffer url = new StringBuffer();

        String scheme = req.getScheme();

        int port = req.getServerPort();

        String urlPath = req.getRequestURI();

        // Reconstruct original requesting URL
        url.append(scheme);
        url.append("://");
        url.append(req.getServerName());
        if ( (scheme.equals("http") && (port != 80))
            || (scheme.equals("https") && (port != 443))) {
                url.append(':');
                url.append(req.getServerPort());
                }
        // No query string is appended.
        url.append(urlPath);

        return url;

    } // end of method

}
