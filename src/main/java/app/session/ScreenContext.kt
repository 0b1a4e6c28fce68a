package app.session

/** The current activity's screen data as SessionPropertyStore holds it. */
class ScreenContext
