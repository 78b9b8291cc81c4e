/*
 * Maps a line number through the lineMap of the JspPageCompiler given at construction, via
 * JSPPage.mapLine.
 */
package com.dorbevel;

import com.dorbevel.server.http.JSPPage;

public class PageOffsetResolver implements IntTransform {
    final JspPageCompiler source;

    public int transform(int x) {
        return JSPPage.mapLine(this.source.lineMap, x, false);
    }

    public PageOffsetResolver(JspPageCompiler p) {
        this.source = p;
    }
}
