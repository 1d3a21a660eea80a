// Stand-in of the host platform's client proxy: control method calls are recorded.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    private final List<Object[]> invoked = new ArrayList<>();

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        invoked.add(new Object[]{key, methodName, args});
    }

    /** Recorded calls: control key, method name, arguments. */
    public List<Object[]> getInvoked() {
        return invoked;
    }
}
