/*
 * Loads a logging configuration file, either a log4j XML file through DOMConfigurator or a logback
 * XML file through Joran. It uses the first file that exists among the given path, ./cfg/dev and
 * ../cfg/dev, the last two relative to the working directory. The no-argument variants build the
 * path under SysEnvVar.GFRAME_DIR_HOME and pass it to the path variants. Failures are printed to
 * standard output with a stack trace and are not thrown, so the caller keeps running with the
 * logging setup that was active before.
 */
package com.welrarix.gframe.subprocess.util;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import com.welrarix.gframe.common.constant.SysEnvVar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.xml.DOMConfigurator;
import org.slf4j.LoggerFactory;

public class LogUtil {

	 public static void initLog4j(String log4jPath )
	  {
	    // Declared outside the try so the catch and finally blocks can print it; it stays null if
	    // the failure comes before a file is chosen.
	    String filePath = null;
	    try
	    {
	      // Progress goes to System.out because logging is not yet configured at this point.
	      System.out.println("*****initLog4j begin*******");
	      
	      File file = null;
	      if (StringUtils.isNotBlank(log4jPath)) {
	        file = new File(log4jPath);
	      }
	      // A blank or missing argument falls back to ./cfg/dev and then ../cfg/dev, so a program
	      // started from its home directory or from a subdirectory of it still finds the file.
	      if ((file == null) || (!file.exists())) {
	        file = new File("./cfg/dev/subProcessLog4j.xml");
	      }
	      if (!file.exists()) {
	        file = new File("../cfg/dev/subProcessLog4j.xml");
	      }
	      filePath = file.getAbsolutePath();
	      if (!file.exists())
	      {
	        System.out.println("*****initLog4j log4j.xml not exists*******,filePath:" + log4jPath);
	        // This throw only leads to the catch below; the caller never sees the exception.
	        throw new Exception("log4j.properties file not exists.filePath:" + log4jPath);
	      }
	      DOMConfigurator.configure(filePath);
	      
	    }
	    catch (Exception e)
	    {
	      System.out.println("init Log4j filePath=" + filePath + "fail " + e.getMessage());
	      e.printStackTrace();
	    }
	    finally
	    {
	      System.out.println("*****initLog4j end*******filePath=" + filePath);
	    }
	  }
	  
	  public static void initLog4j()
	  {
	    File file = new File(SysEnvVar.GFRAME_DIR_HOME, "cfg/dev/subProcessLog4j.xml");
	    initLog4j(file.getAbsolutePath());
	  }
	  
	  public static void initLogBack(String logbackPath)
	  {
	    InputStream inputStream = null;
	    String filePath = null;
	    try
	    {
	      System.out.println("*****initLogBack begin*******");
	      

	      File file = null;
	      if (StringUtils.isNotBlank(logbackPath)) {
	        file = new File(logbackPath);
	      }
	      if ((file == null) || (!file.exists())) {
	        file = new File("./cfg/dev/subProcessLogback.xml");
	      }
	      if (!file.exists()) {
	        file = new File("../cfg/dev/subProcessLogback.xml");
	      }
	      filePath = file.getAbsolutePath();
	      if (!file.exists())
	      {
	        System.out.println("*****initLogBack logback.xml not exists*******,filePath:" + logbackPath);
	        throw new Exception("logback.xml file not exists.filePath:" + logbackPath);
	      }
	      inputStream = new FileInputStream(file);
	      JoranConfigurator configurator = new JoranConfigurator();
	      // The cast works only when logback is the SLF4J binding; with another binding it throws
	      // ClassCastException, which the catch reports.
	      LoggerContext loggerContext = (LoggerContext)LoggerFactory.getILoggerFactory();
	      configurator.setContext(loggerContext);
	      
	      // reset drops the current appenders and logger settings, so the file replaces the
	      // running configuration instead of adding to it.
	      loggerContext.reset();
	      

	      configurator.doConfigure(inputStream);

	    }
	    catch (Exception e)
	    {
	      System.out.println("initLogBack,filePath=" + filePath + ",exception." + e.getMessage());
	      e.printStackTrace();
	    }
	    finally
	    {
	      // The stream is closed here after both success and failure; an error while closing is
	      // ignored.
	      if (inputStream != null) {
	        try
	        {
	          inputStream.close();
	        }
	        catch (IOException ignored) {}
	      }
	      System.out.println("*****initLogBack end*******,filePath=" + filePath);

	    }
	    
	  }
	  
	  public static void initLogBack()
	  {
	    File file = new File(SysEnvVar.GFRAME_DIR_HOME, "cfg/dev/subProcessLogback.xml");
	    initLogBack(file.getAbsolutePath());
	  }
	  

}
