package app.session

/** The link uploads would go over: Wi-Fi first, then mobile data, else none. */
enum class NetworkType { WIFI, MOBILE, NONE }
