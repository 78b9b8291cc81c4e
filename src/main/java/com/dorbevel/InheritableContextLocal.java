/*
 * A new thread starts with its creator's context container when the creator is an
 * ApplicationServerThread holding one, and otherwise with the parent's value.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.ThreadState;

public class InheritableContextLocal extends InheritableThreadLocal {
    protected Object childValue(Object parentValue) {
        if (!(Thread.currentThread() instanceof ApplicationServerThread))
            return parentValue;
        ThreadState state = ThreadState.getCurrentState();
        if (state.getContextContainer() == null)
            return parentValue;
        return state.getContextContainer();
    }
}
