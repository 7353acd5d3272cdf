/* Stand-in for the Playphone PSGN SDK's names (see PSGN). */
package com.playphone.psgn;

/**
 * Of these names, only the secret key, item id and purchase action change what PSGN does in this
 * stub.
 */
public final class PSGNConst {
	public static final String PROPERTY_SECRET_KEY = "SECRET_KEY";
	public static final String PROPERTY_ICON_GRAVITY = "ICON_GRAVITY";
	public static final String PROPERTY_ICON = "ICON";
	public static final String PROPERTY_VALUE_ICON_SHOW = "SHOW";
	public static final String PROPERTY_TEST_MODE = "TEST_MODE";
	public static final String HASH_VALUES_PURCHASE_PSGN_ITEM_ID = "PSGN_ITEM_ID";
	public static final String PSGN_PURCHASE = "PURCHASE";
	public static final String PSGN_SHOW_ICON = "SHOW_ICON";
	public static final String PSGN_HIDE_ICON = "HIDE_ICON";
	public static final String PSGN_LOGIN = "LOGIN";
}
