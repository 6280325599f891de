/*
 * Checked exception for rendering failures, with an optional underlying cause.
 */
package app.render;

public final class RenderException extends Exception {

	public RenderException(String message) {
		super(message);
	}

	public RenderException(String message, Exception cause) {
		super(message, cause);
	}
}
