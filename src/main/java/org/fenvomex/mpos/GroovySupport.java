/*
 * Creates the shared GroovyScriptEngine when this bean is configured and registers it in
 * NameRegistrar under DEFAULT_GSE_KEY, where GroovyServlet looks it up.
 */
package org.fenvomex.mpos;

import groovy.util.GroovyScriptEngine;

import java.io.File;
import java.io.IOException;

import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.q2.QBeanSupport;
import org.jpos.util.NameRegistrar;

public class GroovySupport extends QBeanSupport {
	public static String DEFAULT_GSE_KEY = "GroovyScriptEngine";

	@Override
	public void setConfiguration(Configuration cfg)
			throws ConfigurationException {
		// With "reloadable" true, which is the default, edited script sources are recompiled on
		// use.
		boolean recompile = cfg.getBoolean("reloadable", true);
		String root = cfg.get("root", "script");
		try {
			File rootDir = new File(root);
			log.info("root dir:" + rootDir.getAbsolutePath());
			GroovyScriptEngine gse = new GroovyScriptEngine(
					rootDir.getAbsolutePath(), getClass().getClassLoader());
			gse.getConfig().setRecompileGroovySource(recompile);
			NameRegistrar.register(DEFAULT_GSE_KEY, gse);
		} catch (IOException e) {
			// On failure nothing is registered, so the engine lookup returns null.
			log.error("init GSE IOException:" + e.getMessage(), e);
		}
	}
}
