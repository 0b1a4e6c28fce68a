/*
 * Finds the occlusion rule for a class name. It looks up the raw name in the screenshot module's
 * rules repository, then the name produced by a shared resolver. A null or blank name, a blank
 * resolved name or a resolver exception gives null.
 */
package app.session;

import com.uxcam.screenshot.model.UXCamOcclusion;

import app.screenshot.ScreenshotModule;
import rules.OcclusionRulesRepository;
import kotlin.text.StringsKt;

public abstract class OcclusionLookup {
    /**
     * Created once when the class loads and shared by every lookup.
     */
    public static final NameResolver resolver = NameResolverFactory.INSTANCE.createResolver();

    public static final UXCamOcclusion findOcclusion(String className) {
        if (className != null && !StringsKt.isBlank(className)) {
            OcclusionRulesRepository rules = ScreenshotModule.getInstance().getOcclusionRulesRepository();
            UXCamOcclusion occlusion = rules.find(className);
            if (occlusion != null) {
                return occlusion;
            }
            // Fall back to the resolved name when the raw class name has no rule
            try {
                // Only a non-blank resolved name is looked up; the exception handler also covers
                // failures inside that second lookup.
                String resolvedName = resolver.resolve(className);
                return (resolvedName == null || StringsKt.isBlank(resolvedName)) ? null : rules.find(resolvedName);
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }
}
