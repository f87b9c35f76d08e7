// Replacement for the controller client SDK's unchecked internal error (netapp.manage),
// written from its one caller (RawHttpZAPIInvoker).
package netapp.manage;

public class NaError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NaError(String message, Throwable cause) {
		super(message, cause);
	}
}
