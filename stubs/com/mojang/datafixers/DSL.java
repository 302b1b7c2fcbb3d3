// Stand-in for DataFixerUpper's DSL (library not available here): only the named data-type reference the fixers are keyed by.
package com.mojang.datafixers;

public interface DSL {
    interface TypeReference {
        String typeName();
    }
}
