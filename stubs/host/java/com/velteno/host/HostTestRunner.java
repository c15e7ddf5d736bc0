package com.velteno.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The Android host's test runner (Robolectric), used by the tests and the host examples.
 * android-all carries ~20 legacy org.apache.http classes (e.g. conn.ssl.SSLSocketFactory) that the
 * sandbox prefers over httpclient 4.5's; loading the whole package from the normal class path
 * instead keeps Apache HttpClient consistent.
 */
public class HostTestRunner extends RobolectricTestRunner {
  public HostTestRunner(Class<?> testClass) throws InitializationError {
    super(testClass);
  }

  @Override
  protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
    return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
        .doNotAcquirePackage("org.apache.http.")
        .build();
  }
}
