// Replacement for the controller client SDK's authentication fault (netapp.manage), written
// from its callers: the controller refused the credentials (HTTP 401).
package netapp.manage;

public class NaAuthenticationException extends NaException {
	private static final long serialVersionUID = 1L;

	public NaAuthenticationException(String message) {
		super(message);
	}
}
