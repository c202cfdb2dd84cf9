// Stand-in for the maker's common library: hands out the one analytics framework object.
package com.igaworks.impl;

public class CommonFrameworkFactory {

	private static CommonFrameworkImpl framework;

	public static synchronized CommonFrameworkImpl getCommonFramework() {
		if (framework == null) {
			framework = new CommonFrameworkImpl();
		}
		return framework;
	}
}
