package jp.obnotia.sscore.type;

import java.util.Objects;

/**
 * Absence is represented only by a null value. An Optional holding another Optional counts as
 * present even when the inner one is empty.
 */
public final class Optional<T> {

    /**
     * Data initializer.
     */
    public interface Initializer<T> {
        T init();
    }

    /**
     * Data consumer.
     */
    public interface Consumer<T> {
        void accept(T data);
    }

    /**
     * Data mapper interface which used by {@link Optional#map(Mapper)}.
     */
    public interface Mapper<T, R> {
        R map(T data);
    }

    /**
     * Data mapper interface which used by {@link Optional#flatMap(FlatMapper)}.
     */
    public interface FlatMapper<T, R> {
        Optional<R> map(T data);
    }

    /**
     * Exception will be thrown on unwrap an empty optional.
     */
    public static final class NotPresentException extends Exception {
    }

    // The value.
    public final T value;

    /**
     * Constructor.
     */
    public Optional(final T value) {
        this.value = value;
    }

    /**
     * Returns {@code true} if the data is null or an empty optional, otherwise returns {@code false}.
     */
    public static boolean isEmpty(final Object data) {
        return !Optional.isPresent(data);
    }

    /**
     * Returns {@code true} if the data is not null otherwise returns {@code false}.
     */
    public static boolean isPresent(final Object data) {
        if (data == null) {
            return false;
        }

        // This unwraps a single level only: Optional(Optional(null)) is reported as present.
        if (data instanceof Optional) {
            return ((Optional) data).isPresent();
        } else {
            return true;
        }
    }

    /**
     * Returns maybe data, if the data is an {@link Optional} instance and contains data,
     * returns the data, otherwise return null, if the data is not an {@link Optional} instance,
     * returns the data as it is, other if the data is null, returns null.
     */
    public static Object maybe(Object data) {
        if (data == null) {
            return null;
        } else if (data instanceof Optional) {
            // Returns the inner value unchanged, so a nested Optional comes back still wrapped.
            return ((Optional) data).maybe();
        } else {
            return data;
        }
    }

    /**
     * Throws {@link Optional.NotPresentException} if the data does not present, otherwise returns
     * a maybe data.
     */
    public static Object unwrap(final Object data) throws NotPresentException {
        // Plain non-null objects count as present and are returned as they are. Only null and an
        // empty Optional throw.
        if (data == null) {
            throw new NotPresentException();
        } else if (data instanceof Optional) {
            return ((Optional) data).unwrap();
        } else {
            return data;
        }
    }

    /**
     * Returns the data if it present, otherwise returns other likewise as {@link Optional#orElse(Object)}.
     */
    public static Object orElse(Object data, Object other) {
        if (data == null) {
            return other;
        } else if (data instanceof Optional) {
            return ((Optional) data).orElse(other);
        } else {
            return data;
        }
    }

    /**
     * Returns an empty optional.
     */
    public static <T> Optional<T> empty() {
        return new Optional<>(null);
    }

    /**
     * Returns a forced data, if the data is an {@link Optional} instance and contains data, returns
     * the data, otherwise force returns the data, like as {@link Optional#forced()}.
     *
     * @throws NullPointerException if the data is null.
     */
    public static Object forced(Object data) {
        // This throws NullPointerException both for null and for an empty Optional, the second
        // through the instance forced().
        Objects.requireNonNull(data);
        if (data instanceof Optional) {
            return ((Optional) data).forced();
        } else {
            return data;
        }
    }

    /**
     * Returns an optional with the specified {@code data} which may be null.
     */
    public static <T> Optional<T> of(final T data) {
        return new Optional<>(data);
    }

    /**
     * Returns an optional with the data from the {@code initializer} which may be null.
     */
    public static <T> Optional<T> of(final Initializer<T> initializer) {
        // Any Exception from init(), including a NullPointerException from a null initializer,
        // yields an empty Optional. Errors still propagate.
        try {
            return Optional.of(initializer.init());
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Returns the data if it present, otherwise returns {@code other}.
     */
    public T orElse(T other) {
        return value != null ? value : other;
    }

    /**
     * Returns {@code true} if the data is null, otherwise returns {@code false}.
     */
    public boolean isEmpty() {
        return value == null;
    }

    /**
     * Returns {@code true} if the data is not null, otherwise returns {@code false}.
     */
    public boolean isPresent() {
        return value != null;
    }

    /**
     * Returns the data if it present, otherwise throws a {@link NullPointerException}.
     */
    public T forced() {
        return Objects.requireNonNull(value);
    }

    /**
     * Returns the data if it present, otherwise returns null.
     */
    public T maybe() {
        return value;
    }

    /**
     * Returns the data if it present, otherwise throws an {@link Optional.NotPresentException} exception.
     */
    public T unwrap() throws NotPresentException {
        if (value == null) {
            throw new NotPresentException();
        }
        return value;
    }

    /**
     * Maps the data through a {@code mapper} and returns the result optional, if mapping succeed,
     * otherwise returns an empty optional.
     */
    public <R> Optional<R> map(final Mapper<? super T, ? extends R> mapper) {
        if (value == null) {
            return Optional.empty();
        }

        // A mapper that returns null gives an empty Optional. Exceptions thrown by the mapper
        // propagate to the caller.
        return Optional.of(mapper.map(value));
    }

    /**
     * Maps the data through a {@code mapper} and returns the result optional, if mapping succeed,
     * otherwise returns an empty optional.
     * The difference between this and {@link Optional#map(Mapper)} are the mapper must return an optional
     * instance.
     */
    public <R> Optional<R> flatMap(final FlatMapper<? super T, R> mapper) {
        if (value == null) {
            return Optional.empty();
        }

        Optional<R> optional = mapper.map(value);
        // A mapper returning null is treated like one returning empty, so callers never receive
        // null.
        if (optional == null) {
            return Optional.empty();
        } else {
            return optional;
        }
    }

    /**
     * Invokes the {@code consumer} if optional data is present, otherwise does nothing.
     */
    public void ifPresent(final Consumer<? super T> consumer) {
        if (value == null) {
            return;
        }
        consumer.accept(value);
    }

    /**
     * Invokes the {@code consumer} if optional data is present;
     * invokes {@code runnable} otherwise.
     */
    public void ifPresentOrElse(final Consumer<? super T> consumer, final Runnable runnable) {
        if (value == null) {
            runnable.run();
            return;
        }
        consumer.accept(value);
    }

    @Override
    public String toString() {
        if (value == null) {
            return "Optional.empty";
        }
        return "Optional(" + value + ")";
    }
}
