// Stand-in for the uni-app/Weex runtime that loads this plug-in: only what the plug-in uses.
package com.taobao.weex;

public class WXSDKEngine {
    /** A module that the runtime creates, hands its instance in mWXSDKInstance and destroys at the end. */
    public static abstract class DestroyableModule {
        /**
         * Nothing here sets this field; the tests assign it by hand.
         */
        public WXSDKInstance mWXSDKInstance;

        public abstract void destroy();
    }
}
