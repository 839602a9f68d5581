/*
 * Stand-in for the maker's script library (com.welrarix.script), which cannot be had: only the members
 * gframe calls. Expressions are compiled and run by Groovy; the built-in class's static methods are
 * imported so scripts call them by bare name. A variable definition is "name:type"; a dotted name
 * such as Result.status is bound as the map Result holding the key status.
 */
package com.welrarix.script;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.ImportCustomizer;
import org.codehaus.groovy.runtime.InvokerHelper;

public class Script {
	private static String defaultBuiltInClass = BuiltIn.class.getName();

	private String builtInClassName = defaultBuiltInClass;
	private ClassLoader loader = Script.class.getClassLoader();
	private Class<? extends groovy.lang.Script> scriptClass;
	private String[] names = new String[0];

	public Script() {
	}

	public Script(String text, String[] vardefs) throws ScriptException {
		compile(text, vardefs);
	}

	public static void setBuiltInClass(String className) {
		defaultBuiltInClass = className;
	}

	public static String getBuiltInClass() {
		return defaultBuiltInClass;
	}

	public void setBuiltInClassName(String className) {
		builtInClassName = className;
	}

	public void setBuiltInClassName(Class<?> owner, String className) {
		loader = owner.getClassLoader();
		builtInClassName = className;
	}

	public void compile(String text, String[] vardefs) throws ScriptException {
		CompilerConfiguration config = new CompilerConfiguration();
		config.addCompilationCustomizers(new ImportCustomizer().addStaticStars(builtInClassName));
		try {
			scriptClass = new GroovyShell(loader, new Binding(), config).parse(text).getClass();
		} catch (RuntimeException e) {
			throw new ScriptException("cannot compile script [" + text + "]", e);
		}
		names = new String[vardefs.length];
		for (int i = 0; i < vardefs.length; i++) {
			int colon = vardefs[i].indexOf(':');
			names[i] = colon < 0 ? vardefs[i] : vardefs[i].substring(0, colon);
		}
	}

	@SuppressWarnings("unchecked")
	public Object run(Object[] values) throws ScriptException {
		Binding binding = new Binding();
		for (int i = 0; i < names.length && i < values.length; i++) {
			String[] path = names[i].split("\\.");
			if (path.length == 1) {
				binding.setVariable(path[0], values[i]);
				continue;
			}
			if (!binding.hasVariable(path[0])) {
				binding.setVariable(path[0], new HashMap<String, Object>());
			}
			Map<String, Object> node = (Map<String, Object>) binding.getVariable(path[0]);
			for (int j = 1; j < path.length - 1; j++) {
				if (!node.containsKey(path[j])) {
					node.put(path[j], new HashMap<String, Object>());
				}
				node = (Map<String, Object>) node.get(path[j]);
			}
			node.put(path[path.length - 1], values[i]);
		}
		try {
			return InvokerHelper.createScript(scriptClass, binding).run();
		} catch (RuntimeException e) {
			throw new ScriptException("script failed", e);
		}
	}
}
