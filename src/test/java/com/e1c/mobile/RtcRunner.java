package com.e1c.mobile;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner that keeps webrtc-java (dev.onvoid) out of the sandbox: its JNI library
 * loads in one class loader per JVM, so it stays in the application class loader.
 */
public class RtcRunner extends RobolectricTestRunner {
    public RtcRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("dev.onvoid.")
                .build();
    }
}
