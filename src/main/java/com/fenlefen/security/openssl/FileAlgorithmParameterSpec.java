/*
 * Carries a File as algorithm parameters, readable within this package.
 */
package com.fenlefen.security.openssl;

import java.io.File;
import java.security.spec.AlgorithmParameterSpec;

public class FileAlgorithmParameterSpec implements AlgorithmParameterSpec {

	File file;
	
	public FileAlgorithmParameterSpec (File f) {
		this.file = f;
	}
	
}
