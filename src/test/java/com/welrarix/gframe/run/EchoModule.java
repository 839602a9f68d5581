package com.welrarix.gframe.run;

import java.io.File;
import java.io.IOException;

/** Test module of a child JVM: leaves module.done in the folder it runs in. */
public class EchoModule {
	public static void main(String[] args) throws IOException {
		new File("module.done").createNewFile();
	}
}
