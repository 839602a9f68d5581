/*
 * Wraps a File under the FILE tag; clear leaves both the reference and the file on disk untouched.
 */
package com.welrarix.gframe.executor.data;

import java.io.File;

public class FrmFile extends FrmDataObjBase {
	private File file;


	public FrmFile(File file) {
		this.file = file;
	}

	@Override
	public int getDataType() {
		return FrmDataObj.FILE;
	}

	public File getFile() {
		return file;
	}

	@Override
	public void clear() {
		
	}
}
