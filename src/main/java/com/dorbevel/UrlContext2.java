/*
 * Looks up a name by resolving it as a URL relative to the base URL and returning what
 * IOUtils.readUrlBytes reads there. Any IOException, including a malformed name, becomes
 * NameNotFoundException.
 */
package com.dorbevel;

import com.dorbevel.io.IOUtils;

import java.io.IOException;
import java.net.URL;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class UrlContext2 extends UrlContext {

    @Override

    public Object lookup(String name) throws NamingException {
        try {
            return IOUtils.readUrlBytes(new URL(url, name));
        }
        catch (IOException ioexception) {
            throw new NameNotFoundException(name);
        }
    }

    public UrlContext2(URL url) {
        super(url);
    }
}
