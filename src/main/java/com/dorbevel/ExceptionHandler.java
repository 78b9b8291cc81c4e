/*
 * Holds one exception-handler entry: the bytecode range from startPc to endPc, the handler offset
 * handlerPc, and the name of the caught type. The values are set in the constructor and read
 * through getters, and the fields are protected, so subclasses can change them.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

public class ExceptionHandler {
    public ByteString getCatchType() {
        return catchType;
    }

    public int getStartPc() {
        return startPc;
    }

    public int getEndPc() {
        return endPc;
    }

    public int getHandlerPc() {
        return handlerPc;
    }

    public ExceptionHandler(int startPc, int endPc, int handlerPc, ByteString catchType) {
        this.startPc = startPc;
        this.endPc = endPc;
        this.handlerPc = handlerPc;
        this.catchType = catchType;
    }

    protected int        startPc;

    protected int        endPc;

    protected int        handlerPc;

    protected ByteString catchType;
}
