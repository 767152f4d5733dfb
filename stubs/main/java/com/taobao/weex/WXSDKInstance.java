// Stand-in for the uni-app/Weex runtime that loads this plug-in: only what the plug-in uses.
package com.taobao.weex;

import android.content.Context;

/** The page instance a module belongs to; it gives the module its Android context. */
public class WXSDKInstance {
    private final Context context;

    /**
     * Only stores the context; no page is created or rendered.
     */
    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
