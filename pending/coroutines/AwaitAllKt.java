/*
 * Awaits every CachedVerification in a collection by copying them into an array handed to
 * AwaitAll.
 */
package coroutines;

import java.util.Collection;

import collections.CollectionUtils;
import continuations.Continuation;

public abstract class AwaitAllKt {
    public static final Object awaitAll(Collection collection, Continuation continuation) {
        // An empty collection returns an empty list at once, without suspending.
        if (collection.isEmpty()) {
            return CollectionUtils.emptyList();
        }
        CachedVerification[] cachedVerificationArr = (CachedVerification[]) collection.toArray(new CachedVerification[0]);
        return new AwaitAll(cachedVerificationArr).await(continuation);
    }
}
