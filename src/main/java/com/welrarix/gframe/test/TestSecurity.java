/*
 * Runs two manual checks on whether a component class is allowed. main1 decodes a fixed license
 * string with LicenseManager into a GFrameLicense and prints whether a given class name is in its
 * function list. main sets up MercuryUtil with a server list and timeout, then prints what
 * isEWelcom returns for one class name.
 */
package com.welrarix.gframe.test;

import com.welrarix.gframe.util.MercuryUtil;
import com.welrarix.gframe.util.license.common.LicenseManager;

import java.util.List;

public class TestSecurity {
	/**
	 * YES and NO are the values printed as the check results.
	 */
	private static final boolean YES = true,NO = false;  
	public static void main1(String[] args) throws Exception {		
		String s = "1HjtCMVfoxHQajtChqo57AGq9TCIsbV1KudAjM9nxKoqNbaa70foUKpLZpxrYgN4NkaRyFkPJljk1uN7eYOtPRdQc5zudUHWV16mYoBNSg67wTWpk04LvHU3wps/jXcJ4L4nIybt4zGudVC+2jorw7pvhXyiTE5fRXD4HGVchWNCs3yeqM2p7AlmKGxX4GOo550YjG7ObFT4GEOo5V+XaDixm1RoIq7zoBt0aI";
		
		LicenseManager manager = new LicenseManager();
		// getLicense is declared to return a License, so this cast holds only when the returned
		// object is a GFrameLicense.
		GFrameLicense license = (GFrameLicense) manager.getLicense(s, new GFrameLicense());
		System.out.println(license);
		
		String eClassName = "com.welrarix.gframe.element.alarm.base.action.Alarm2FileComponent";
        
        String myself = s;
        if (null == myself || myself.equals("")) {
        	System.out.println(NO);
        } 
		List<String>  function = license.getFunctionList();
		// contains compares whole strings exactly, so the complete class name must be in the list.
		if(function.contains(eClassName)){
			System.out.println(YES);
		}else{
			System.out.println(NO);
		}
    }
	
	public static void main(String[] args) throws Exception {		
		String serverList = "10.12.3.178:2181";
		int timeOut = 30000;
		// initMercuryUtil must run before getMercuryUtil, and this order is kept here.
		MercuryUtil.initMercuryUtil(serverList,timeOut);
		MercuryUtil mercuryUtil = MercuryUtil.getMercuryUtil();
		boolean s = mercuryUtil.isEWelcom("com.welrarix.gframe.element.datamove.action.DB2DBExcu");
		System.out.println(s);
		
    }

}
