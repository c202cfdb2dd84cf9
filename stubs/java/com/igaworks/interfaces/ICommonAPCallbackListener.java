// Stand-in for the maker's common library: the callback through which it hands the core a user id.
package com.igaworks.interfaces;

public interface ICommonAPCallbackListener {

	public void OnCommonSetUsn(String usn);
}
