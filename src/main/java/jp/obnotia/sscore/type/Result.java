package jp.obnotia.sscore.type;

/**
 * Success depends only on error. A result carrying both data and an error is a failure.
 */
final public class Result {

    // The data-carrier of the result.
    final public Optional data;

    // The error of the result.
    final public Optional error;

    /**
     * Constructor.
     */
    public Result(final Object data, final Object error) {
        // Passing an Optional as data nests it inside a second Optional.
        this.data = Optional.of(data);
        this.error = Optional.of(error);
    }

    /**
     * Returns {@code true} if the result success otherwise returns {@code false}.
     */
    public boolean isSuccess() {
        // failure(null) produces a result that reports success, because its error is empty.
        return this.error.isEmpty();
    }

    /**
     * Returns a failure result.
     */
    public static Result failure(final Object error) {
        return new Result(null, error);
    }

    /**
     * Returns a success result without a data.
     */
    public static Result success() {
        return new Result(null, null);
    }

    /**
     * Returns a success result with a data.
     */
    public static Result success(final Object data) {
        return new Result(data, null);
    }
}
