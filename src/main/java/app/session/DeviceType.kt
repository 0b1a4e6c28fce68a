package app.session

/** Device class that picks the video profiles. */
enum class DeviceType { MOBILE, TABLET }
