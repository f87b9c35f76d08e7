// Replacement for the controller client SDK's base exception (netapp.manage), written from
// the callers in 003_com and 001_mobius: a checked exception that the other Na*Exception extend.
package netapp.manage;

public class NaException extends Exception {
	private static final long serialVersionUID = 1L;

	public NaException(String message) {
		super(message);
	}

	public NaException(String message, Throwable cause) {
		super(message, cause);
	}
}
