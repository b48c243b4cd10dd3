// Stand-in for the host platform: calls another app's service; the handler registered for that app/service/class/method answers.
package kd.bos.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class DispatchServiceHelper {
    private static final Map<String, Function<Object[], Object>> HANDLERS = new ConcurrentHashMap<>();

    /** The other apps' services belong to the host; whoever plays the host registers them. */
    public static void register(String app, String service, String className, String method,
            Function<Object[], Object> handler) {
        HANDLERS.put(app + "/" + service + "/" + className + "/" + method, handler);
    }

    public static Object invokeBizService(String app, String service, String className, String method, Object[] args) {
        Function<Object[], Object> handler = HANDLERS.get(app + "/" + service + "/" + className + "/" + method);
        if (handler == null) {
            throw new IllegalStateException("No service " + className + "." + method + " in " + app + "/" + service);
        }
        return handler.apply(args);
    }
}
