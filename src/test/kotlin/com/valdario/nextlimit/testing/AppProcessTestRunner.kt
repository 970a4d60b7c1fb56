package com.valdario.nextlimit.testing

import androidx.work.impl.WorkManagerImpl
import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.Sandbox

/**
 * Runs each test as a new process of the app. Robolectric keeps static state between tests, and
 * WorkManager keeps its process-wide instance there, bound to the first test's application, its
 * worker factory and files; a new process starts without one.
 */
class AppProcessTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        // The class is taken as loaded in the sandbox, because the statics to clear belong to that
        // copy, not to this class loader's.
        val workManager = sandbox.bootstrappedClass<Any>(WorkManagerImpl::class.java)
        for (name in listOf("sDefaultInstance", "sDelegatedInstance")) {
            // Both fields are static, so the receiver is null.
            workManager.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        // They are cleared before the test's application is set up.
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
