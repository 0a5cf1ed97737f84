package local.sdk23.host;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.interceptors.AndroidInterceptors;
import org.robolectric.internal.SandboxTestRunner;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.internal.bytecode.ShadowMap;
import org.robolectric.shadows.ShadowParcel;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowVMRuntime;
import org.robolectric.util.Function;

/**
 * The test host: Robolectric's plain sandbox, with the platform's interceptors (the
 * clock ones reading the real clocks) and a shadow map of the device shadows every test needs plus
 * those the test names in {@code @SandboxConfig(shadows = …)}. The shadow providers are not loaded.
 */
public class HostRunner extends SandboxTestRunner {
    /** Shadows every test needs: unpadded arrays, the parcel natives and parcel file descriptors. */
    private static final Class<?>[] DEVICE_SHADOWS = {ShadowVMRuntime.class, ShadowParcel.class,
            ShadowParcelFileDescriptor.class};

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Collection<Interceptor> findInterceptors() {
        Collection<Interceptor> interceptors = new ArrayList<>();
        for (Interceptor interceptor : AndroidInterceptors.all()) {
            // Robolectric's system-time interceptor is left out; RealClockInterceptor, added
            // below, handles the clock calls instead.
            if (!(interceptor instanceof AndroidInterceptors.SystemTimeInterceptor)) {
                interceptors.add(interceptor);
            }
        }
        interceptors.add(new RealClockInterceptor());
        return interceptors;
    }

    /**
     * System.currentTimeMillis and nanoTime read the real clocks: Robolectric's own interceptor
     * reads the clock of its looper mode, which only RobolectricTestRunner configures.
     */
    public static class RealClockInterceptor extends Interceptor {
        public RealClockInterceptor() {
            super(new MethodRef(System.class, "nanoTime"), new MethodRef(System.class, "currentTimeMillis"));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            // Only nanoTime and currentTimeMillis are registered, so every name other than
            // nanoTime reads currentTimeMillis.
            return (type, self, params) -> signature.methodName.equals("nanoTime")
                    ? System.nanoTime() : System.currentTimeMillis();
        }

        @Override
        public MethodHandle getMethodHandle(String methodName, MethodType type)
                throws NoSuchMethodException, IllegalAccessException {
            // Binds to the real static System method of the requested name and type, so the call
            // reaches the host clock.
            return MethodHandles.lookup().findStatic(System.class, methodName, type);
        }
    }

    @Override
    protected void configureSandbox(Sandbox sandbox, FrameworkMethod method) {
        // The device shadows apply to every test, and the test's own shadows are added to them.
        ShadowMap shadowMap = new ShadowMap.Builder()
                .addShadowClasses(DEVICE_SHADOWS)
                .addShadowClasses(getExtraShadows(method))
                .build();
        // The sandbox's map is replaced and the class handler is built from that same map, so both
        // see the same shadows.
        sandbox.replaceShadowMap(shadowMap);
        sandbox.configure(createClassHandler(shadowMap, sandbox, decorators), getInterceptors());
    }
}
