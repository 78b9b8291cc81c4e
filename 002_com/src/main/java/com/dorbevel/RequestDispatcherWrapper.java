/*
 * Wraps another RequestDispatcher so that an include or forward sees the target path and a merged
 * parameter map. Before delegating, each method saves the request's current path and parameter map
 * and repoints the path fields. It parses the target path with the web app's parser and merges the
 * old parameters after the new ones. For a request that is not a DorbevelHttpServletRequest, the
 * fields changed are those of the DorbevelHttpServletRequest held by the current
 * ApplicationServerThread's jspBean. After delegation, whether it returns or throws, the saved
 * parameters and a saved path are written back and pathCache is cleared again.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.http.DorbevelHttpServletRequest;
import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class RequestDispatcherWrapper
    implements RequestDispatcher
{

    private WebAppContext container;
    private RequestDispatcher nextDispatcher;
    /**
     * Target path bytes; its data, offset and length go to the parser, and it is placed in one of
     * the request's path fields for the duration of a dispatch.
     */
    private ByteString path;

    public void include(ServletRequest request, ServletResponse response)
        throws ServletException, IOException
    {
        ByteString byteString = null;
        Map hashtable = null;
        try {
            if (request instanceof DorbevelHttpServletRequest) {
                DorbevelHttpServletRequest dorbevelRequest = (DorbevelHttpServletRequest) request;
                // Parameters are parsed first when still null, so the saved map is the request's
                // real parameters and the merge includes them.
                if (dorbevelRequest.parameters == null)
                    dorbevelRequest.parseParameters();
                byteString = dorbevelRequest.currentPath;
                dorbevelRequest.pathCache = null;
                dorbevelRequest.currentPath = path;
                hashtable = dorbevelRequest.parameters;
                // If the parser yields x as "1" and the saved map holds x as "2" and y as "3", the
                // merged map has x as ["1","2"] and y as "3", so target values come first.
                Map hashtable1 = container.getParser().parse(path.data,
                                      path.offset,
                                      path.offset + path.length,
                                      dorbevelRequest.getCharacterEncoding());
                // The merge writes only into the freshly parsed map; the saved map is only read,
                // so it can be restored unchanged afterwards.
                mergeParameters(hashtable1, hashtable);
                dorbevelRequest.parameters = hashtable1;
            } else {
                HttpServletRequest httpServletRequest = (HttpServletRequest) request;
                // This cast throws ClassCastException when the current thread is not an
                // ApplicationServerThread.
                DorbevelHttpServletRequest dorbevelRequest1 = ((ApplicationServerThread) Thread.currentThread()).jspBean.request;
                byteString = dorbevelRequest1.currentPath;
                hashtable = dorbevelRequest1.parameters;
                Map hashtable2 = container.getParser().parse(path.data,
                                      path.offset,
                                      path.offset + path.length,
                                      httpServletRequest.getCharacterEncoding());
                dorbevelRequest1.pathCache = null;
                dorbevelRequest1.currentPath = dorbevelRequest1.previousPath;
                dorbevelRequest1.previousPath = path;
                // Here the old values come from getParameterMap of the passed request, not from
                // the saved map, while the saved map is what gets restored.
                mergeParameters(hashtable2, httpServletRequest.getParameterMap());
                dorbevelRequest1.parameters = hashtable2;
            }
        }
        catch (ClassCastException classcastexception) {
            // Any ClassCastException during setup, whether from the request cast or the thread
            // cast, is reported with this single message, and the original exception is not
            // attached.
            throw new ClassCastException("Not a HttpServletRequest");
        }
        try {
            // Only a failure in delegation reaches the restore in the catch; the normal path
            // performs the same restore below.
            nextDispatcher.include(request, response);
        } catch (Throwable throwable) {
            try {
                // The same request-or-thread choice as in setup picks the object to restore.
                DorbevelHttpServletRequest dorbevelRequest2 = (request instanceof DorbevelHttpServletRequest)? (DorbevelHttpServletRequest)request: ((ApplicationServerThread) Thread.currentThread()).jspBean.request;
                dorbevelRequest2.pathCache = null;
                // The path in effect during the include moves into previousPath, and the saved
                // current path comes back.
                dorbevelRequest2.previousPath = dorbevelRequest2.currentPath;
                dorbevelRequest2.currentPath = byteString;
                dorbevelRequest2.parameters = hashtable;
            }
            catch (ClassCastException classcastexception1)
            {
                throw new ClassCastException("Not a HttpServletRequest");
            }
            // Rethrows the original throwable after restoring; Java's precise rethrow lets this
            // compile because the try body can throw only ServletException, IOException and
            // unchecked exceptions.
            throw throwable;
        }
        try {
            DorbevelHttpServletRequest dorbevelRequest3 = (request instanceof DorbevelHttpServletRequest)? (DorbevelHttpServletRequest)request: ((ApplicationServerThread) Thread.currentThread()).jspBean.request;
            dorbevelRequest3.pathCache = null;
            dorbevelRequest3.previousPath = dorbevelRequest3.currentPath;
            dorbevelRequest3.currentPath = byteString;
            dorbevelRequest3.parameters = hashtable;
        }
        catch (ClassCastException classcastexception2) {
            throw new ClassCastException("Not a HttpServletRequest");
        }
        return;
    }

    public RequestDispatcherWrapper(WebAppContext webAppContainer,
                                    RequestDispatcher requestDispatcher,
                                    ByteString byteString)
    {
        container = webAppContainer;
        nextDispatcher = requestDispatcher;
        path = byteString;
    }

    public void forward(ServletRequest request, ServletResponse response)
        throws ServletException, IOException
    {
        ByteString byteString = null;
        Map hashtable = null;
        try {
            if (request instanceof DorbevelHttpServletRequest) {
                DorbevelHttpServletRequest dorbevelRequest = (DorbevelHttpServletRequest) request;
                if (dorbevelRequest.parameters == null)
                    dorbevelRequest.parseParameters();
                byteString = dorbevelRequest.currentPath;
                dorbevelRequest.pathCache = null;
                // In forward, both request kinds move previousPath into currentPath and put the
                // target into previousPath, whereas include's first branch sets currentPath
                // itself.
                dorbevelRequest.currentPath = dorbevelRequest.previousPath;
                dorbevelRequest.previousPath = path;
                hashtable = dorbevelRequest.parameters;
                Map hashtable1 = container.getParser().parse(path.data,
                                      path.offset,
                                      path.offset + path.length,
                                      dorbevelRequest.getCharacterEncoding());
                mergeParameters(hashtable1, hashtable);
                dorbevelRequest.parameters = hashtable1;
            } else {
                HttpServletRequest httpServletRequest = (HttpServletRequest) request;
                DorbevelHttpServletRequest dorbevelRequest1 = ((ApplicationServerThread) Thread.currentThread()).jspBean.request;
                byteString = dorbevelRequest1.currentPath;
                hashtable = dorbevelRequest1.parameters;
                Map hashtable2 = container.getParser().parse(path.data,
                                      path.offset,
                                      path.offset + path.length,
                                      httpServletRequest.getCharacterEncoding());
                dorbevelRequest1.pathCache = null;
                dorbevelRequest1.currentPath = dorbevelRequest1.previousPath;
                dorbevelRequest1.previousPath = path;
                mergeParameters(hashtable2, httpServletRequest.getParameterMap());
                dorbevelRequest1.parameters = hashtable2;
            }
        }
        catch (ClassCastException classcastexception) {
            throw new ClassCastException("Not a HttpServletRequest");
        }
        try {
            nextDispatcher.forward(request, response);
        } catch (Throwable throwable) {
            try {
                DorbevelHttpServletRequest dorbevelRequest2 = (request instanceof DorbevelHttpServletRequest)? (DorbevelHttpServletRequest)request: ((ApplicationServerThread) Thread.currentThread()).jspBean.request;
                dorbevelRequest2.pathCache = null;
                // Restoring after forward writes the saved current path into previousPath and
                // leaves currentPath as it was set during setup.
                dorbevelRequest2.previousPath = byteString;
                dorbevelRequest2.parameters = hashtable;
            }
            catch (ClassCastException classcastexception1)
            {
                throw new ClassCastException("Not a HttpServletRequest");
            }
            throw throwable;
        }
        try {
            DorbevelHttpServletRequest dorbevelRequest3 = (request instanceof DorbevelHttpServletRequest)? (DorbevelHttpServletRequest)request: ((ApplicationServerThread) Thread.currentThread()).jspBean.request;
            dorbevelRequest3.pathCache = null;
            dorbevelRequest3.previousPath = byteString;
            dorbevelRequest3.parameters = hashtable;
        }
        catch (ClassCastException classcastexception2) {
            throw new ClassCastException("Not a HttpServletRequest");
        }
        return;
    }

    // Adds the entries of the second map to the first; values of keys present in both are joined into a String array.
    public static void mergeParameters(Map hashtable, Map hashtable1)
    {
        // A null or empty second map leaves the first untouched; when the second has entries, the
        // first must not be null.
        if (hashtable1 == null || hashtable1.isEmpty()) {
            return;
        }
        for (Iterator iterator = hashtable1.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Object obj = hashtable.get(entry.getKey());
            if (obj != null) {
                Object obj1 = entry.getValue();
                // Values from the first map always lead: existing ["a","b"] plus incoming "c"
                // gives ["a","b","c"], and existing "a" plus incoming ["b","c"] gives
                // ["a","b","c"].
                if ((obj instanceof String) && (obj1 instanceof String)) {
                    String[] ss1 = {
                        (String)obj, (String)obj1
                    };
                    hashtable.put(entry.getKey(), ss1);
                } else
                if ((obj instanceof String[]) && (obj1 instanceof String[])) {
                    String[] ss2 = new String[((String[])obj).length + ((String[])obj1).length];
                    System.arraycopy(obj, 0, ss2, 0, ((String[])obj).length);
                    System.arraycopy(obj1, 0, ss2, ((String[])obj).length, ((String[])obj1).length);
                    hashtable.put(entry.getKey(), ss2);
                } else
                if (obj instanceof String[]) {
                    String[] ss3 = new String[((String[])obj).length + 1];
                    System.arraycopy(obj, 0, ss3, 0, ((String[])obj).length);
                    ss3[ss3.length - 1] = (String)obj1;
                    hashtable.put(entry.getKey(), ss3);
                } else {
                    String[] ss4 = new String[((String[])obj1).length + 1];
                    ss4[0] = (String)obj;
                    System.arraycopy(obj1, 0, ss4, 1, ss4.length - 1);
                    hashtable.put(entry.getKey(), ss4);
                }
            } else {
                // Keys missing from the first map are copied with their value object as is,
                // whatever its type.
                hashtable.put(entry.getKey(), entry.getValue());
            }
        }
    }
}
