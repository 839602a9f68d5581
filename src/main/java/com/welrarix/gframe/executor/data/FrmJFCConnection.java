/*
 * Carries a FileUtil instance as data object type 14; the getter returns that same instance and
 * clear leaves it untouched.
 */
package com.welrarix.gframe.executor.data;

import com.welrarix.gframe.executor.data.support.file.FileUtil;

public class FrmJFCConnection extends FrmDataObjBase {
	private FileUtil fileUtil;

	public FrmJFCConnection(FileUtil fileUtil) {
		this.fileUtil = fileUtil;
	}

	public FileUtil getFileUtil() {
		return fileUtil;
	}


	@Override
	public int getDataType() {
		return 14;
	}

	@Override
	public void clear() {
		
	}

	
}
