/*
 * Binds a Cling servlet stream server to a local address and prefers the port it bound last time.
 * init gives the router's stream-server executor to the servlet container. For a Jetty container
 * it lets a subclass set it up through configureConnector, then adds a connector on the saved
 * port, or on the configured listen port when no port is saved or that bind fails. The port
 * actually bound is saved in the default shared preferences and recorded in NetworkRouter's
 * host-to-port map, which NetworkRouter.enable reads later.
 */
package app.httpserver;

import android.preference.PreferenceManager;

import java.net.BindException;
import java.net.InetAddress;

import org.fourthline.cling.transport.Router;
import org.fourthline.cling.transport.impl.AsyncServletStreamServerConfigurationImpl;
import org.fourthline.cling.transport.impl.AsyncServletStreamServerImpl;
import org.fourthline.cling.transport.impl.jetty.JettyServletContainer;
import org.fourthline.cling.transport.spi.InitializationException;
import org.fourthline.cling.transport.spi.ServletContainerAdapter;

import app.ContentApplication;
import app.util.Logger2;

public abstract class ConfigurableStreamServer extends AsyncServletStreamServerImpl
{
	private static final boolean DEBUG = ContentApplication.assertionsEnabled();

	public ConfigurableStreamServer(AsyncServletStreamServerConfigurationImpl configuration)
	{
		super(configuration);
	}

	/**
	 * Called from init before any connector is added, and only when the adapter is a
	 * JettyServletContainer; contextPath is the path of the router namespace's base URI.
	 */
	protected abstract void configureConnector(JettyServletContainer container, String contextPath, Router router);
	
	private final static String LLPK = "UAMSSSSI_LLPK";// Last listening port key
	private static int getSavedPort()
	{
		// Returns -1 when nothing has been saved, which init treats as "use the configured listen
		// port".
		return PreferenceManager.getDefaultSharedPreferences(ContentApplication.getAppContext()).getInt(LLPK, -1);
	}
	private static void savePort(int port)
	{
		PreferenceManager.getDefaultSharedPreferences(ContentApplication.getAppContext())
			.edit()
			.putInt(LLPK, port)
			.apply();
	}
	
    @Override
    public synchronized void init(InetAddress localAddress, Router router)
    {
    	// Prefer the last used listening port, falling back to the configured one
    	try
    	{
	        if (DEBUG)
	        	Logger2.info("UPnPMediaServerSSImpl", "Setting executor service on servlet container adapter");
	        ServletContainerAdapter servletContainerAdapter = getConfiguration().getServletContainerAdapter();
	        
	        servletContainerAdapter.setExecutorService(router.getConfiguration().getStreamServerExecutorService());
	
	        
	        if (DEBUG)
	        	Logger2.info("UPnPMediaServerSSImpl", "Adding connector: " + localAddress+":"+getConfiguration().getListenPort());
	        
	        hostAddress = localAddress.getHostAddress();
	        
	        String contextPath = router.getConfiguration().getNamespace().getBasePath().getPath();
	        
	        if (servletContainerAdapter instanceof JettyServletContainer)
	        	configureConnector((JettyServletContainer) servletContainerAdapter, contextPath, router);
	        
	        int requestedPort = getSavedPort();
	        // Any negative value, including the -1 default, falls back to the configured port; a
	        // saved 0 or positive value is used as it is.
	        if (requestedPort < 0)
	        	requestedPort = getConfiguration().getListenPort();
	        try
	        {
	        	localPort = getConfiguration().getServletContainerAdapter().addConnector(hostAddress, requestedPort);
	        }
	        catch (BindException e)
	        {
	        	Logger2.error("UPnPMediaServerSSImpl", "Port already in use: " + requestedPort);
        		// Retry on the configured port; if this also throws, the exception reaches the
        		// outer catch and init fails. When the saved port equals the configured one, the
        		// retry asks for the same port again.
        		requestedPort = getConfiguration().getListenPort();
        		Logger2.error("UPnPMediaServerSSImpl", "Trying again with port: " + requestedPort);
        		if (DEBUG)
    				ContentApplication.setUserLevel("Possible local server error. Restart may be required.", 1004);
	        	localPort = getConfiguration().getServletContainerAdapter().addConnector(hostAddress, requestedPort);
	        }
	        
	        if (DEBUG)
	        	Logger2.info("UPnPMediaServerSSImpl", "Bound to: " + hostAddress +":" + localPort);
	        // Saving the bound port makes the next init try it first, and the host map lets
	        // NetworkRouter.enable find the port for its preferred host address.
	        savePort(localPort);
	        NetworkRouter.putPortForHost(hostAddress, localPort);
    	}
    	catch (Exception e)
    	{
			ContentApplication.setUserLevel("Local server init error. Restart required.", 1005);
			// Every failure, including a second BindException, is rethrown as an
			// InitializationException that keeps the original as its cause.
			throw new InitializationException("Could not initialize " + getClass().getSimpleName() + ": " + e.toString(), e);
    	}
    }
}
