/* Stand-in for the T Store library's item authorisation (see IAPLib). */
package com.feelingk.iap.net;

public class ItemAuth {
}
