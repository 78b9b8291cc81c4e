/*
 * Walks object graphs from a root value. It takes a GraphVisitState from a pool or makes one,
 * walks from the root's ClassInfo, and puts the state back afterwards. Only pool access is locked,
 * so several threads may walk at once, each with its own state and sharing the synchronized info
 * cache.
 */
package com.dorbevel;

public class GraphWalker
{

    protected GraphListener listener;
    private GraphVisitState[] pool;
    private int poolSize;
    protected ClassInfoCache infoCache;

    public void traverse(Object method) throws IllegalAccessException
    {
        GraphVisitState gvs1;
        
        synchronized (this) {
            if (poolSize > 0) {
                gvs1 = pool[--poolSize];
            } else {
                gvs1 = new GraphVisitState(this);
            }
        }
        
        // A fresh state has no listener, so it is set on each use.
        gvs1.listener = listener;
        Class types[] = {method.getClass()};
        System.out.println("ValueType: " + types[0]);
        ClassInfo info = infoCache.getInfo(types[0]);
        info.traverse(gvs1, method);
        
        synchronized (this) {
            // The pool doubles when full, so a returned state always finds a slot.
            if (poolSize >= pool.length) {
                GraphVisitState newPool[] = new GraphVisitState[pool.length * 2];
                System.arraycopy(pool, 0, newPool, 0, pool.length);
                pool = newPool;
            }
            
            pool[poolSize++] = gvs1;
        }
    }

    private final void initPool()
    {
        pool = new GraphVisitState[2];
    }

    public GraphWalker(GraphListener listener, boolean isSkipTransient, boolean isSkipPrimitives)
    {
        initPool();
        this.listener = listener;
        infoCache = new ClassInfoCache(listener, isSkipTransient, isSkipPrimitives);
    }
}
