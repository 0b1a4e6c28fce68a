package app.session

import androidx.fragment.app.Fragment

/**
 * Detects NavHostFragment without requiring the navigation-fragment
 * dependency at compile time. Tries Class.forName once; if the library
 * isn't on the classpath, falls back to comparing the simple class name.
 */
object NavHostFragmentDetector {

    /**
     * Looked up once when the object initializes; null means the navigation library is absent.
     */
    val navHostFragmentClass: Class<*>? = try {
        Class.forName("androidx.navigation.fragment.NavHostFragment")
    } catch (_: ClassNotFoundException) {
        null
    }

    fun isNavHostFragment(fragment: Fragment): Boolean {
        val clazz = navHostFragmentClass
        return if (clazz != null) {
            // Also matches subclasses, which the simple-name fallback would miss.
            clazz.isInstance(fragment)
        } else {
            // Fallback: check simple name if class isn't loadable
            fragment.javaClass.simpleName == "NavHostFragment"
        }
    }
}
