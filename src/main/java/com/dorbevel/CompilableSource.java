package com.dorbevel;

import com.dorbevel.util.ByteString;

/**
 *  Representation of source code to be compiled. It provides a common interface
 *  to all compilables, which support the following two methods:
 *  <ul>
 *    <li> {@link #getSourceBytes()}</li>
 *    <li> {@link #getClassName()}</li>
 *  </ul>
 */
public interface CompilableSource {
    /**
     *  get class that is to be compiled
     *
     *@return    class being compiled
     */
    public String getClassName();

    /**
     *  get coding of source code
     *
     *@return    byte representation of the source code
     */
    public ByteString getSourceBytes();
}
