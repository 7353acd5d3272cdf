/* Stand-in for the T Store library's item authorisation info (see IAPLib). */
package com.feelingk.iap.net;

public class ItemAuthInfo {
	public byte[] pToken;
}
