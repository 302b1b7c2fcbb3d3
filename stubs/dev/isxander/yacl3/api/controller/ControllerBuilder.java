// Stand-in for YACL's ControllerBuilder (library not available here): builds the control of an option.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Controller;

public interface ControllerBuilder<T> {
    Controller<T> build();
}
