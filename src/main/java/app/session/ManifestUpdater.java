/*
 * Transform that ManifestStore applies to a parsed manifest before writing it back.
 */
package app.session;

public interface ManifestUpdater {
    SessionRecord apply(SessionRecord sessionManifest);
}
