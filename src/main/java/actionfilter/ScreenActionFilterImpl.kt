package actionfilter

class ScreenActionFilterImpl : ScreenActionFilter
