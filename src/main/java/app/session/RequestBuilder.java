package app.session;

import org.json.JSONObject;

/**
 * Builds the verify request's parameters for an app key (DeviceInfoProvider).
 */
public interface RequestBuilder {
    JSONObject buildInitPayload(String appKey);
}
