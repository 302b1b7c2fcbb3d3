// Stand-in for brigadier's exception type marker (library not available here).
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
