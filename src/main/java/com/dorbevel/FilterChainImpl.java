/*
 * Singly linked filter chain: each node runs its filter with the next node as the chain, and the
 * last node passes EndFilterChain.INSTANCE so the target runs after every filter.
 */
package com.dorbevel;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class FilterChainImpl implements FilterChain {
    public Filter filter;

    public FilterChainImpl next;

    public void doFilter(ServletRequest req, ServletResponse res) throws ServletException,IOException {
        if (next == null)
            filter.doFilter(req, res, EndFilterChain.INSTANCE);
         else
            filter.doFilter(req, res, next);
    }
}
