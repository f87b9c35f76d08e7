// Replacement for the controller client SDK's protocol fault (netapp.manage), written from its
// callers: the transport or the reply's format failed.
package netapp.manage;

public class NaProtocolException extends NaException {
	private static final long serialVersionUID = 1L;

	public NaProtocolException(String message) {
		super(message);
	}

	public NaProtocolException(String message, Throwable cause) {
		super(message, cause);
	}
}
