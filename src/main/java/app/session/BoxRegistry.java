package app.session;

/**
 * Base of the registries that know which box class reads each four-character box type.
 */
public abstract class BoxRegistry {
}
