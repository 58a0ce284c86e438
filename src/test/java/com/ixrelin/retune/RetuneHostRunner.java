package com.ixrelin.retune;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Robolectric as the host whose device has its Wi-Fi on this machine's loopback: RetuneHost gives
 * the Wi-Fi address as 127.0.0.1, and here the app's network helpers (com.ixrelin.library.net),
 * which read java.net's interfaces by name, see the loopback interface named as a device's Wi-Fi
 * interface (wlan0), so a library on 127.0.0.1 is in the device's Wi-Fi subnet.
 */
public class RetuneHostRunner extends RobolectricTestRunner {

    public RetuneHostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Collection<Interceptor> findInterceptors() {
        List<Interceptor> interceptors = new ArrayList<>(super.findInterceptors());
        interceptors.add(new WifiInterfaceName());
        return interceptors;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .addInstrumentedPackage("com.ixrelin.library.net").build();
    }

    /** NetworkInterface.getName() as the device answers it: loopback is the Wi-Fi interface. */
    public static class WifiInterfaceName extends Interceptor {

        public WifiInterfaceName() {
            super(new MethodRef(NetworkInterface.class, "getName"));
        }

        static String getName(NetworkInterface networkInterface) {
            try {
                return networkInterface.isLoopback() ? "wlan0" : networkInterface.getName();
            } catch (SocketException e) {
                return networkInterface.getName();
            }
        }

        @Override
        public Function<Object, Object> handle(MethodSignature methodSignature) {
            return (theClass, value, params) -> getName((NetworkInterface) value);
        }

        @Override
        public MethodHandle getMethodHandle(String methodName, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            return MethodHandles.lookup().findStatic(getClass(), "getName", MethodType.methodType(String.class, NetworkInterface.class));
        }
    }
}
