package com.daldavel.module;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.Map;

/**
 * Handlers waiting for an asynchronous result, queued per API: Pop hands the result to the oldest
 * handler of that API and drops it. A Pop with nothing queued does nothing.
 */
public class C2SModuleCompletionHandlerList {
    private final Map<C2SModuleApi, ArrayDeque<C2SModuleCompletionHandler>> handlers = new EnumMap<>(C2SModuleApi.class);

    public synchronized void Push(C2SModuleApi api, C2SModuleCompletionHandler handler) {
        if (handler == null) return;
        ArrayDeque<C2SModuleCompletionHandler> queue = handlers.get(api);
        if (queue == null) {
            queue = new ArrayDeque<>();
            handlers.put(api, queue);
        }
        queue.add(handler);
    }

    public void Pop(C2SModuleApi api, C2SModuleArgument arg, C2SModuleError error) {
        C2SModuleCompletionHandler handler;
        synchronized (this) {
            ArrayDeque<C2SModuleCompletionHandler> queue = handlers.get(api);
            handler = queue == null ? null : queue.poll();
        }
        // Called outside the lock, so a handler may start another call of the same API.
        if (handler != null) handler.onComplete(arg, error);
    }

    public synchronized int size(C2SModuleApi api) {
        ArrayDeque<C2SModuleCompletionHandler> queue = handlers.get(api);
        return queue == null ? 0 : queue.size();
    }
}
