// Stand-in for the platform's service dispatch: the service of another application is the class
// stubs.<app>.<service>, found by that name.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {

    /**
     * cloudId is ignored here, unlike the platform, which routes by it; the method is matched by
     * name and argument count only.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        String className = "stubs." + appId + "." + serviceName;
        try {
            Class<?> cls = Class.forName(className);
            for (Method method : cls.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(cls.getDeclaredConstructor().newInstance(), params);
                }
            }
            throw new IllegalArgumentException("no method " + methodName + " in " + className);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className, e);
        }
    }
}
