// Plays the app's JS side through the React Native stand-in: calls native modules by name with JS
// values, as the bridge would, and hears the events that native code emits. Runs on the main
// (Robolectric) thread, whose looper it turns while it waits.
package standin;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.elvevan.router.AppContext;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

public class JsSide {
    public final List<String[]> events = new ArrayList<>();
    private final ReactContext context;
    private final Consumer<String> log;

    /** Attaches to the running app's React context; log, if not null, hears every event. */
    public JsSide(Consumer<String> log) {
        this.log = log;
        context = AppContext.getReactApplication().getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        context.setJSEventReceiver((name, data) -> {
            String json = JSON.toJSONString(toJs(data));
            synchronized (events) {
                events.add(new String[]{name, json});
            }
            if (log != null) {
                log.accept("event " + name + " " + json);
            }
        });
    }

    public ReactContext context() {
        return context;
    }

    /** Calls module.method(args), a Promise added last when the method takes one. */
    public Call call(String module, String method, Object... args) throws Exception {
        NativeModule nativeModule = context.getNativeModule(module);
        if (nativeModule == null) {
            throw new IllegalArgumentException("no native module " + module);
        }
        for (Method candidate : nativeModule.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.isAnnotationPresent(ReactMethod.class)) {
                Class<?>[] types = candidate.getParameterTypes();
                Call call = new Call(types.length > 0 && types[types.length - 1] == Promise.class);
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // Arguments that JS leaves out become null here, where React Native rejects a
                    // call whose argument count does not match the method.
                    values[i] = i < args.length ? fromJs(args[i], types[i]) : call.hasPromise ? call : null;
                }
                // Invokes the method at once on the caller's thread; React Native runs
                // @ReactMethod calls on its native-modules thread.
                candidate.invoke(nativeModule, values);
                idle();
                return call;
            }
        }
        throw new IllegalArgumentException("no @ReactMethod " + module + "." + method);
    }

    /** Turns the main looper for the given time, or until the condition holds. */
    public boolean waitFor(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle();
            Thread.sleep(10);
        }
        return true;
    }

    /** The data of the first event of that name, waiting for it (null if none came). */
    public String event(String name, long millis) throws InterruptedException {
        String[] found = new String[1];
        waitFor(() -> {
            synchronized (events) {
                for (String[] event : events) {
                    if (event[0].equals(name)) {
                        found[0] = event[1];
                        return true;
                    }
                }
                return false;
            }
        }, millis);
        return found[0];
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object fromJs(Object value, Class<?> type) {
        if (value instanceof Number) {
            Number number = (Number) value;
            return type == int.class || type == Integer.class ? (Object) number.intValue() : (Object) number.doubleValue();
        }
        if (value instanceof Map && type == ReadableMap.class) {
            return Arguments.makeNativeMap(jsObject((Map<?, ?>) value));
        }
        // JS arrays pass through as Java lists here, unlike React Native, which hands the method a
        // ReadableArray.
        return value;
    }

    private static Map<String, Object> jsObject(Map<?, ?> map) {
        Map<String, Object> object = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object value = entry.getValue();
            object.put(String.valueOf(entry.getKey()), value instanceof Number ? ((Number) value).doubleValue()
                    : value instanceof Map ? jsObject((Map<?, ?>) value) : value);
        }
        return object;
    }

    static Object toJs(Object value) {
        return value instanceof ReadableMap ? ((ReadableMap) value).toHashMap() : value;
    }

    /** One call's promise, as the JS side sees it. */
    public class Call implements Promise {
        public final boolean hasPromise;
        public volatile boolean settled;
        public volatile boolean rejected;
        public volatile Object value;
        public volatile String code;
        public volatile String message;
        public volatile Object userInfo;

        Call(boolean hasPromise) {
            this.hasPromise = hasPromise;
        }

        /**
         * A later resolve or reject overwrites the earlier result here, where React Native's
         * promise ignores every call after the first.
         */
        @Override
        public void resolve(Object value) {
            this.value = toJs(value);
            settled = true;
        }

        @Override
        public void reject(String code, String message) {
            reject(code, message, null);
        }

        @Override
        public void reject(String code, String message, WritableMap userInfo) {
            this.code = code;
            this.message = message;
            this.userInfo = toJs(userInfo);
            rejected = true;
            settled = true;
        }

        /** Waits for the promise; true once it is settled. */
        public Call await(long millis) throws InterruptedException {
            waitFor(() -> settled, millis);
            return this;
        }

        @Override
        public String toString() {
            if (!settled) {
                return hasPromise ? "pending" : "called";
            }
            return rejected ? "reject " + code + " " + message + (userInfo == null ? "" : " " + JSON.toJSONString(userInfo))
                    : "resolve " + JSON.toJSONString(value);
        }
    }
}
