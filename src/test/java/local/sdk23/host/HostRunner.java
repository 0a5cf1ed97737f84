package local.sdk23.host;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.annotation.LooperMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.interceptors.AndroidInterceptors;
import org.robolectric.internal.SandboxTestRunner;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.internal.bytecode.ShadowMap;
import org.robolectric.shadows.ShadowParcel;
import org.robolectric.shadows.ShadowVMRuntime;

/**
 * The host of shared/HOST.md: Robolectric's plain sandbox, with the platform's interceptors and a
 * shadow map of the device shadows every test needs plus those the test names in
 * {@code @SandboxConfig(shadows = …)}. The shadow providers are not loaded.
 */
public class HostRunner extends SandboxTestRunner {
    /** Shadows every test needs: unpadded arrays and the parcel natives. */
    private static final Class<?>[] DEVICE_SHADOWS = {ShadowVMRuntime.class, ShadowParcel.class};

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Collection<Interceptor> findInterceptors() {
        return AndroidInterceptors.all();
    }

    @Override
    protected void configureSandbox(Sandbox sandbox, FrameworkMethod method) {
        ShadowMap shadowMap = new ShadowMap.Builder()
                .addShadowClasses(DEVICE_SHADOWS)
                .addShadowClasses(getExtraShadows(method))
                .build();
        sandbox.replaceShadowMap(shadowMap);
        sandbox.configure(createClassHandler(shadowMap, sandbox, decorators), getInterceptors());
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod)
            throws Throwable {
        super.beforeTest(sandbox, method, bootstrappedMethod);
        // The interceptors hand System.currentTimeMillis and nanoTime to ShadowSystem, which reads
        // the looper mode from Robolectric's configuration; the legacy mode keeps a clock of its own.
        Class<?> registry = sandbox.bootstrappedClass(ConfigurationRegistry.class);
        registry.getField("instance").set(null, registry.getConstructor(Map.class)
                .newInstance(Map.of(LooperMode.Mode.class, LooperMode.Mode.LEGACY)));
    }
}
