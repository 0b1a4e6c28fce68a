package app.session;

/**
 * Declares no methods; it serves only as a type.
 */
public interface RequestBuilder {
}
