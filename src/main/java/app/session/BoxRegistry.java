package app.session;

import java.util.HashMap;

/**
 * Base of the registries that know which box class reads each four-character box type.
 */
public abstract class BoxRegistry {
    protected final HashMap<String, Class<?>> mappings = new HashMap<>();
}
