/*
 * Runs an embedded Jetty server as a Q2 bean. initService builds the server on the configured
 * port, defaulting to 8080, with a web application served from the webroot directory under the
 * working directory; the start, stop and destroy calls are passed through to it. The configuration
 * and log are stored as context attributes for GroovyServlet.
 */
package org.fenvomex.mpos;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.jpos.core.Configuration;
import org.jpos.q2.QBeanSupport;

public class JettyServer extends QBeanSupport{
	private Server server = null;
	private String serverPath = null;
	private String fileSeparator = System.getProperty("file.separator");
	private String serverDir = "webroot";
	@Override
	protected void initService() throws Exception {
		Configuration cfg = getConfiguration();
		int port = cfg.getInt("port", 8080);
		server = new Server(port);
		// With working directory "/opt/mpos" the descriptor becomes
		// "/opt/mpos/webroot/WEB-INF/web.xml".
		serverPath =new File(".").getCanonicalPath();
		WebAppContext context = new WebAppContext();
		context.setAttribute("config", cfg);
		context.setAttribute("log", log);
		context.setDescriptor(serverPath+fileSeparator+serverDir+fileSeparator+"WEB-INF"+fileSeparator+"web.xml");
		context.setResourceBase(serverPath+fileSeparator+serverDir);
		context.setContextPath("/");
		server.setHandler(context);
	}
	@Override
	protected void startService() throws Exception {
		// The server exists only once initService has run, so each lifecycle call checks for null.
		if(server != null){
			server.start();
		}
	}
	@Override
	protected void stopService() throws Exception {
		if(server != null){
			server.stop();
		}
	}
	@Override
	protected void destroyService() throws Exception {
		if(server != null){
			server.destroy();
		}
	}
}
