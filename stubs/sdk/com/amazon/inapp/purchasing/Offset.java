/* Stand-in for the Amazon IAP SDK's offset into the purchase updates (see PurchasingManager). */
package com.amazon.inapp.purchasing;

public final class Offset {
	public static final Offset BEGINNING = new Offset("0");
	private final String mOffset;

	private Offset(String offset) {
		mOffset = offset;
	}

	public static Offset fromString(String offset) {
		return new Offset(offset);
	}

	@Override
	public String toString() {
		return mOffset;
	}
}
