package unnamed;

/**
 * Unchecked base of the exceptions that carry a message.
 */
public class BaseException extends RuntimeException {
	public BaseException() {
	}

	public BaseException(String message) {
		super(message);
	}
}
