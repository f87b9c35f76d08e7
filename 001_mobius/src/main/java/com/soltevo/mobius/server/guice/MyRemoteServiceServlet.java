package com.soltevo.mobius.server.guice;

import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.gwtplatform.dispatch.server.Dispatch;
import com.gwtplatform.dispatch.server.RequestProvider;
import com.gwtplatform.dispatch.server.guice.DispatchServiceImpl;
import com.soltevo.mobius.server.ControllerManagerInstance;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.mortbay.jetty.EofException;

/**
 * There is one instance per injector, so the discovery thread below starts once.
 */
@Singleton
public class MyRemoteServiceServlet extends DispatchServiceImpl {

	private static final long serialVersionUID = -3247676756050012775L;

	@Inject
	public MyRemoteServiceServlet(final Logger logger, final Dispatch dispatch,
			final RequestProvider requestProvider, final ControllerManagerInstance cmi) {
		super(logger, dispatch, requestProvider);

		// start up a background thread to discover controllers
		final ControllerManagerInstance fcmi = cmi;
		// Discovery runs on its own thread so that servlet construction does not wait for it. The
		// result is discarded, so the call is made only for its side effects.
		Thread discoverThread = new Thread(new Runnable() {
			@Override
			public void run() {
				fcmi.getDiscoveredControllers();
			}
		});
		discoverThread.start();
    }

    /**
     * If the X-GWT-Module-Base header is present, use its value, with the
     * dispatch path removed, as the module base URL.
     */
    @Override
    protected SerializationPolicy doGetSerializationPolicy(
            HttpServletRequest req, String moduleBaseURL, String strongName) {
        String moduleBaseURLHdr = req.getHeader("X-GWT-Module-Base");
        if (moduleBaseURLHdr != null) {
            moduleBaseURL = moduleBaseURLHdr.replace("/dispatch/", "/");
        }
        return super.doGetSerializationPolicy(req, moduleBaseURL, strongName);
    }


    /**
     * Override the default failure handler to ignore failures caused by an
     * EofException.
     */
    @Override
    protected void doUnexpectedFailure(Throwable e) {
    	// Only the direct cause is checked, so an EofException nested deeper is still passed on to
    	// the default handler.
    	if (!(e.getCause() instanceof EofException)) {
    		super.doUnexpectedFailure(e);
    	}
    	// else ignore
    }

}
