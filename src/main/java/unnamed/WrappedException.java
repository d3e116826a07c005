/*
 * Exception carrying either a message, or another throwable's message with that throwable returned
 * by getCause().
 */
package unnamed;

public class WrappedException extends Exception {
	private Throwable cause;

	public WrappedException(String string) {
		super(string);
	}

	public WrappedException(Throwable t) {
		super(t.getMessage());
		this.cause = t;
	}

	@Override
	public Throwable getCause() {
		return cause;
	}

}
