package app.session

/**
 * The current activity's screen data, held by SessionPropertyStore.activity; its members come with
 * the activity hooks that attach it (ActivityLifecycleHandler, WindowCallbackWrapper).
 */
class ScreenContext
