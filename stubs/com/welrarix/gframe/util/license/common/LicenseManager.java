/*
 * Stand-in for the licence library's decoder, which cannot be had. It decodes nothing and refuses
 * every licence string, so every licence check that reaches it fails.
 */
package com.welrarix.gframe.util.license.common;

public class LicenseManager {
	public License getLicense(String licenseStr, License template) throws Exception {
		throw new Exception("licence refused: no licence decoder in this build");
	}
}
