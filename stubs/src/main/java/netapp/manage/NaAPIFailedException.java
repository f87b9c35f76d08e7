// Replacement for the controller client SDK's API failure (netapp.manage), written from its
// callers: a request the controller answered with status "failed". The message reads
// "reason (errno=N)", the form the callers match on.
package netapp.manage;

public class NaAPIFailedException extends NaException {
	private static final long serialVersionUID = 1L;

	private final int errno;
	private final String reason;

	public NaAPIFailedException(int errno, String reason) {
		super(reason + " (errno=" + errno + ")");
		this.errno = errno;
		this.reason = reason;
	}

	public int getErrno() {
		return errno;
	}

	public String getReason() {
		return reason;
	}
}
