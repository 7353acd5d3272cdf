/* Stand-in for the T Store library's item use info (see IAPLib). */
package com.feelingk.iap.net;

public class ItemUse {
}
