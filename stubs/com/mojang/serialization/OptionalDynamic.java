// Stand-in for DataFixerUpper's OptionalDynamic (library not available here): a Dynamic that may be missing, read with fallbacks.
package com.mojang.serialization;

import java.util.Optional;

public final class OptionalDynamic<T> {
    private final DynamicOps<T> ops;
    private final Dynamic<T> delegate;

    public OptionalDynamic(DynamicOps<T> ops, Dynamic<T> delegate) {
        this.ops = ops;
        this.delegate = delegate;
    }

    public Optional<Dynamic<T>> result() {
        return Optional.ofNullable(delegate);
    }

    public OptionalDynamic<T> get(String key) {
        return delegate == null ? this : delegate.get(key);
    }

    public String asString(String fallback) {
        return delegate == null ? fallback : delegate.asString(fallback);
    }

    public int asInt(int fallback) {
        return delegate == null ? fallback : delegate.asInt(fallback);
    }
}
