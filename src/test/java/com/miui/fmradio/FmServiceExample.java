/*
 * Serves as a scripted client rather than a check. Each fm.calls entry is matched by name against
 * IFmLocalService, given at most one argument parsed from text, invoked on the binder, and
 * followed by fm.wait ms of looper time.
 */
package com.miui.fmradio;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric hosts the app, then this plays the player app. It binds FmLocalService,
 * prints every event its callback gets, and makes the IFmLocalService calls of -Dfm.calls
 * ("name" or "name:argument", comma separated), letting the looper run -Dfm.wait ms after each.
 */
@RunWith(RobolectricTestRunner.class)
public class FmServiceExample {
    @Test
    public void run() throws Exception {
        FmTestHost host = new FmTestHost().start(true);
        long wait = Long.getLong("fm.wait", 1000);
        System.out.println("stations on air: " + System.getProperty("fm.stations", ""));
        host.binder.registerFmStateListener(host.callback);
        // An unset fm.calls splits into one empty entry, which is skipped, so nothing is called.
        for (String call : System.getProperty("fm.calls", "").split(",")) {
            if (call.isEmpty()) {
                continue;
            }
            // The limit of 2 keeps any later colons inside the argument.
            String[] nameArg = call.split(":", 2);
            Method method = null;
            // The last method with that name wins; overloads are not told apart.
            for (Method m : IFmLocalService.class.getMethods()) {
                if (m.getName().equals(nameArg[0])) {
                    method = m;
                }
            }
            if (method == null) {
                throw new IllegalArgumentException("IFmLocalService has no " + nameArg[0]);
            }
            Object[] args = new Object[method.getParameterCount()];
            if (args.length == 1) {
                Class<?> type = method.getParameterTypes()[0];
                // int and long parse as numbers; any other single parameter gets Boolean.valueOf,
                // where anything but true, ignoring case, gives false. Example: seekFm:true calls
                // seekFm(true), and turnFmOn:8760 calls turnFmOn(8760).
                args[0] = type == int.class ? Integer.valueOf(nameArg[1])
                        : type == long.class ? Long.valueOf(nameArg[1])
                        : Boolean.valueOf(nameArg[1]);
            }
            System.out.println("call " + call);
            Object result = method.invoke(host.binder, args);
            if (method.getReturnType() != void.class) {
                // Prints the return value only for methods that have one.
                System.out.println("  returns " + result);
            }
            FmTestHost.run(wait);
        }
        host.stop();
    }
}
