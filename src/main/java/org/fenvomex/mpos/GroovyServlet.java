/*
 * Runs a Groovy handler for each request this servlet serves, passing the request, response, log,
 * server configuration, the binding itself and the request path below the context as script
 * variables. The log and configuration are read from servlet context attributes that JettyServer
 * sets. The script engine is fetched from NameRegistrar, where GroovySupport registers it, so that
 * bean must be configured before requests arrive. If the handler fails with one of the caught
 * checked exceptions, the error is logged and the request is forwarded to the index page.
 */
package org.fenvomex.mpos;

import groovy.lang.Binding;
import groovy.lang.Script;
import groovy.util.GroovyScriptEngine;
import groovy.util.ResourceException;
import groovy.util.ScriptException;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jpos.core.Configuration;
import org.jpos.util.Log;
import org.jpos.util.NameRegistrar;

public class GroovyServlet extends HttpServlet {
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		ServletContext context = getServletContext();
		Log log = (Log) context.getAttribute("log");
		Configuration cfg = (Configuration) context.getAttribute("config");
		StringBuffer requestUrl = req.getRequestURL();
		int startIndex = requestUrl.length() - req.getRequestURI().length() + req.getContextPath().length();
		Binding binding = new Binding(); // variables exposed to the script
		binding.setProperty("req", req);
		binding.setProperty("resp", resp);
		binding.setProperty("log", log);
		binding.setProperty("serverConfig", cfg);
		binding.setProperty("bind", binding);
		binding.setProperty("url", requestUrl.toString().substring(startIndex));
		// The handler name comes from the "handler" configuration entry, defaulting to
		// GroovyHandler.groovy.
		String script = cfg.get("handler","GroovyHandler.groovy");
		GroovyScriptEngine gse = (GroovyScriptEngine) NameRegistrar.getIfExists(GroovySupport.DEFAULT_GSE_KEY);
		try {
			// Names ending in "groovy" are loaded by the engine from its root directory; any other
			// name is taken as a class name that needs a public constructor taking a Binding.
			if (script.endsWith("groovy")) {
				Script s = gse.createScript(script, binding);
				s.run();
				// Returning here skips the fallback forward after a successful run.
				return;
			} else {
				@SuppressWarnings("unchecked")
				Class<Script> c = (Class<Script>) Class.forName(script);
				Constructor<Script> m = c.getConstructor(Binding.class);
				Script s = m.newInstance(binding);
				s.run();
				return;
			}
		} catch (ResourceException e) {
			log.error("ResourceException:" + e.getMessage(), e);
		} catch (ScriptException e) {
			log.error("ScriptException:" + e.getMessage(), e);
		} catch (ClassNotFoundException e) {
			log.error("ClassNotFoundException:" + e.getMessage(), e);
		} catch (InvocationTargetException e) {
			// Runtime exceptions thrown by run are not caught here and reach the container.
			log.error("InvocationTargetException:" + e.getMessage(), e);
		} catch (InstantiationException e) {
			log.error("InstantiationException:" + e.getMessage(), e);
		} catch (IllegalAccessException e) {
			log.error("IllegalAccessException:" + e.getMessage(), e);
		} catch (NoSuchMethodException e) {
			log.error("NoSuchMethodException:" + e.getMessage(), e);
		}
		// the handler could not be run, fall back to the index page
		req.getRequestDispatcher("/index.jsp").forward(req, resp);
	}
}
