// Stand-in for DataFixerUpper's DataResult (library not available here): a value or an error message from decoding or encoding.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final R value;
    private final String error;

    private DataResult(R value, String error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        // The message is read from the supplier at once, while the library keeps the supplier and
        // reads it only when the message is asked for.
        return new DataResult<>(null, message.get());
    }

    public boolean isSuccess() {
        return error == null;
    }

    public boolean isError() {
        return error != null;
    }

    public Optional<R> result() {
        return error == null ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<String> error() {
        return Optional.ofNullable(error);
    }

    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (error != null) {
            onError.accept(error);
        }
        return result();
    }

    /**
     * No partial value is kept here, so an error gives an empty Optional and reports nothing. The
     * library returns the partial result when one exists.
     */
    public Optional<R> resultOrPartial() {
        return result();
    }

    public R getOrThrow() {
        if (error != null) {
            throw new IllegalStateException(error);
        }
        return value;
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (error != null) {
            throw exception.apply(error);
        }
        return value;
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        return error == null ? success(function.apply(value)) : new DataResult<>(null, error);
    }

    @Override
    public String toString() {
        return error == null ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + error + "']";
    }
}
