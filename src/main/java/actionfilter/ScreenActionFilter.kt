package actionfilter

/** The screen action module's gesture store type (ScreenActionModule.getGestureStore). */
interface ScreenActionFilter
