package gesture;

import android.graphics.Rect;

import com.uxcam.screenaction.models.UXCamView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One screen action: an element a gesture can land on (a compose node or a collected view), with
 * its key, click area and the view it targets.
 */
public class GestureListener {
    private final int viewTag;
    private final String key;
    private final Rect area;
    private final float z;
    private final int viewId;
    private final String widget;
    private final String path;
    private final String indexPath;
    public String text;
    public int type;
    private UXCamView view;

    public GestureListener(int viewTag, String key, Rect area, float z, int viewId, String widget, String path, String indexPath) {
        this.viewTag = viewTag;
        this.key = key;
        this.area = area;
        this.z = z;
        this.viewId = viewId;
        this.widget = widget;
        this.path = path;
        this.indexPath = indexPath;
    }

    public String getName() { return key; }
    public int getId() { return viewId; }
    public Rect getBounds() { return area; }
    public UXCamView getView() { return view; }
    public void setView(UXCamView view) { this.view = view; }

    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("viewTag", viewTag);
            json.put("key", key);
            if (area != null) {
                json.put("area", area.left + "," + area.top + "," + area.right + "," + area.bottom);
            }
            json.put("z", (double) z);
            json.put("viewId", viewId);
            json.put("widget", widget);
            json.put("path", path);
            json.put("indexPath", indexPath);
            json.put("text", text);
            json.put("type", type);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
