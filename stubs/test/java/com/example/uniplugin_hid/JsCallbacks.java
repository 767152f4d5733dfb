// Stand-in for the JavaScript side of the uni-app runtime: the functions that it hands to the
// plug-in as JSCallbacks. Each answer is printed as the runtime hands it to JavaScript and kept,
// by the name of what it answers, for the step that waits for it.
package com.example.uniplugin_hid;

import com.alibaba.fastjson.JSON;
import com.taobao.weex.bridge.JSCallback;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class JsCallbacks {
    private static final int WAIT_SECONDS = 5;
    private final Map<String, BlockingQueue<Object>> answers = new ConcurrentHashMap<>();

    public JSCallback callback(final String name) {
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                answer(name, data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                // Unlike the runtime, invoke does not let the function go: both methods answer the
                // same way, and the callback keeps working afterwards.
                answer(name, data);
            }
        };
    }

    private void answer(String name, Object data) {
        System.out.println(name + ": " + (data instanceof String ? data : JSON.toJSONString(data)));
        queue(name).add(data);
    }

    /** Forgets the answers of this name that have come so far. */
    public void clear(String name) {
        queue(name).clear();
    }

    /** The next answer of this name, or null when none comes within a few seconds. */
    public Object await(String name) throws InterruptedException {
        return queue(name).poll(WAIT_SECONDS, TimeUnit.SECONDS);
    }

    private BlockingQueue<Object> queue(String name) {
        return answers.computeIfAbsent(name, key -> new LinkedBlockingQueue<>());
    }
}
