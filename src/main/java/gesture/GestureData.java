package gesture;

import java.util.ArrayList;
import java.util.List;

/**
 * One recorded gesture: its type, session time in seconds, the point it was recognised at and
 * the point it targets, the device orientation, and the screen action it hit. A scroll (type 11)
 * carries the scroll points it was merged from.
 */
public class GestureData {
    private int gestureType;
    private float time;
    private final int x;
    private final int y;
    private final int targetX;
    private final int targetY;
    private final long timestampMs;
    private int orientation;
    private int screenWidth;
    private int screenHeight;
    private boolean responsive;
    private boolean partOfScroll;
    private boolean plotted;
    private boolean rage;
    private String activityName;
    private GestureListener screenAction;
    private List<GestureData> scrollEvents = new ArrayList<>();

    public GestureData(int gestureType, float time, int x, int y, int targetX, int targetY, long timestampMs) {
        this.gestureType = gestureType;
        this.time = time;
        this.x = x;
        this.y = y;
        this.targetX = targetX;
        this.targetY = targetY;
        this.timestampMs = timestampMs;
    }

    /** A copy with the same fields; its scroll point list is a new list of the same points. */
    public GestureData copy() {
        GestureData copy = new GestureData(gestureType, time, x, y, targetX, targetY, timestampMs);
        copy.orientation = orientation;
        copy.screenWidth = screenWidth;
        copy.screenHeight = screenHeight;
        copy.responsive = responsive;
        copy.partOfScroll = partOfScroll;
        copy.plotted = plotted;
        copy.rage = rage;
        copy.activityName = activityName;
        copy.screenAction = screenAction;
        copy.scrollEvents = new ArrayList<>(scrollEvents);
        return copy;
    }

    /** Marks every scroll point as part of the finished scroll. */
    public void completeScroll() {
        for (GestureData point : scrollEvents) {
            point.partOfScroll = true;
        }
    }

    public int getGestureType() { return gestureType; }
    public void setGestureType(int gestureType) { this.gestureType = gestureType; }
    public float getTime() { return time; }
    public void setTime(float time) { this.time = time; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getTargetX() { return targetX; }
    public int getTargetY() { return targetY; }
    public long getTimestampMs() { return timestampMs; }
    public int getOrientation() { return orientation; }
    public void setOrientation(int orientation) { this.orientation = orientation; }
    public void setScreenSize(int width, int height) { this.screenWidth = width; this.screenHeight = height; }
    public boolean isResponsive() { return responsive; }
    public void setResponsive(boolean responsive) { this.responsive = responsive; }
    public boolean isPartOfScroll() { return partOfScroll; }
    public boolean isPlotted() { return plotted; }
    public boolean isRage() { return rage; }
    public void setRage(boolean rage) { this.rage = rage; }
    public String getActivityName() { return activityName; }
    public GestureListener getScreenAction() { return screenAction; }
    public void setScreenAction(GestureListener screenAction) { this.screenAction = screenAction; }
    public List<GestureData> getScrollEvents() { return scrollEvents; }
    public void setScrollEvents(List<GestureData> scrollEvents) { this.scrollEvents = scrollEvents; }
}
