// Stands in for Mapbox's com.mapbox.bindgen.Value (JNI-backed, not served by Maven Central): a JSON-like
// value (null, Boolean, Long, Double, String, List<Value>, HashMap<String, Value>) and its JSON form.
package com.mapbox.bindgen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Value {
  private final Object contents;

  private Value(Object contents, boolean unused) {
    this.contents = contents;
  }

  public Value(boolean value) { this((Object) value, true); }

  public Value(long value) { this((Object) value, true); }

  public Value(double value) { this((Object) value, true); }

  public Value(String value) { this((Object) value, true); }

  public Value(List<Value> value) { this((Object) value, true); }

  public Value(HashMap<String, Value> value) { this((Object) value, true); }

  public static Value nullValue() {
    return new Value(null, true);
  }

  public Object getContents() {
    return contents;
  }

  public String toJson() {
    StringBuilder out = new StringBuilder();
    write(contents, out);
    return out.toString();
  }

  private static void write(Object o, StringBuilder out) {
    if (o instanceof Value) {
      write(((Value) o).contents, out);
    } else if (o instanceof String) {
      out.append(JSONObject.quote((String) o));
    } else if (o instanceof List) {
      out.append('[');
      for (int i = 0; i < ((List<?>) o).size(); i++) {
        if (i > 0) out.append(',');
        write(((List<?>) o).get(i), out);
      }
      out.append(']');
    } else if (o instanceof Map) {
      out.append('{');
      boolean first = true;
      for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
        if (!first) out.append(',');
        first = false;
        out.append(JSONObject.quote((String) e.getKey())).append(':');
        write(e.getValue(), out);
      }
      out.append('}');
    } else {
      out.append(o); // null, Boolean, Long, Double (Double keeps its ".0")
    }
  }

  /** A JSON text that is just `null` gives a result holding neither a value nor an error. */
  public static Expected<String, Value> fromJson(String json) {
    try {
      JSONTokener tokener = new JSONTokener(json);
      Object parsed = tokener.nextValue();
      if (tokener.more()) {
        return new Expected<>("Unexpected text after the JSON value", null);
      }
      return new Expected<>(null, parsed == JSONObject.NULL ? null : toValue(parsed));
    } catch (JSONException e) {
      return new Expected<>(e.getMessage(), null);
    }
  }

  private static Value toValue(Object o) throws JSONException {
    if (o == JSONObject.NULL) return nullValue();
    if (o instanceof Boolean) return new Value((boolean) (Boolean) o);
    if (o instanceof Integer || o instanceof Long) return new Value(((Number) o).longValue());
    if (o instanceof Number) return new Value(((Number) o).doubleValue());
    if (o instanceof JSONArray) {
      JSONArray a = (JSONArray) o;
      List<Value> list = new ArrayList<>();
      for (int i = 0; i < a.length(); i++) list.add(toValue(a.get(i)));
      return new Value(list);
    }
    if (o instanceof JSONObject) {
      JSONObject obj = (JSONObject) o;
      HashMap<String, Value> map = new HashMap<>();
      for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, toValue(obj.get(key)));
      }
      return new Value(map);
    }
    return new Value(String.valueOf(o));
  }

  @Override
  public String toString() {
    return toJson();
  }
}
