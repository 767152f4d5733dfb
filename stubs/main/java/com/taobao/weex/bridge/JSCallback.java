// Stand-in for the uni-app/Weex runtime that loads this plug-in: only what the plug-in uses.
package com.taobao.weex.bridge;

/** A JavaScript function handed to a module method; the runtime passes data back to it. */
public interface JSCallback {
    /** Answers once; the runtime then lets the function go. */
    void invoke(Object data);

    /** Answers and keeps the function for later answers. */
    void invokeAndKeepAlive(Object data);
}
