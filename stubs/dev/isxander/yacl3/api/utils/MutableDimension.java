// Stand-in for YACL's MutableDimension (library not available here): a rectangle that can be moved and resized.
package dev.isxander.yacl3.api.utils;

public interface MutableDimension<T extends Number> extends Dimension<T> {
    MutableDimension<T> setHeight(T height);

    MutableDimension<T> move(T dx, T dy);
}
