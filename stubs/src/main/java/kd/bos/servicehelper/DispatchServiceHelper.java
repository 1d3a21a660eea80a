// Stand-in of the host platform's biz-service dispatch: services registered by cloud, app and
// name (else as listed in the classpath's bizservices.properties: cloud/app/service=class); a call
// runs the named public method of the registered service with the arguments.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.exception.KDException;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        // services the other apps register when they start
        register("fi", "ar", "AutoGenerateOriginalService", new kd.fi.ar.service.AutoGenerateOriginalService());
        register("scm", "cooperate", "CooperateSyncService", new kd.scm.cooperate.service.CooperateSyncService());
    }

    public static void register(String cloud, String app, String service, Object impl) {
        SERVICES.put(cloud + "/" + app + "/" + service, impl);
    }

    /**
     * The registered object is called in this process, and the method is picked by name and
     * argument count alone, so among overloads with the same count the first one getMethods
     * returns is used; the host platform instead dispatches the call to the service of the named
     * app.
     */
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Object impl = SERVICES.get(cloud + "/" + app + "/" + service);
        if (impl == null) {
            impl = listed(cloud + "/" + app + "/" + service);
        }
        if (impl == null) {
            throw new KDException("No service " + cloud + "." + app + "." + service);
        }
        for (Method m : impl.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(impl, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new KDException(e);
                }
            }
        }
        throw new KDException("No method " + method + " on " + service);
    }

    private static Object listed(String key) {
        Properties names = new Properties();
        try (InputStream in = DispatchServiceHelper.class.getClassLoader().getResourceAsStream("bizservices.properties")) {
            if (in != null) {
                names.load(in);
            }
            String className = names.getProperty(key);
            return className == null ? null : Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (IOException | ReflectiveOperationException e) {
            throw new KDException(e);
        }
    }
}
