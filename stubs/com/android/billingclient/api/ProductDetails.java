// Stand-in for Play Billing's ProductDetails: one catalogue product (id, title, one-time price) as the store answers it.
package com.android.billingclient.api;

/** Made only by {@link BillingClient} from stubs/billing-catalogue.json. */
public final class ProductDetails {
	private final String productId;
	private final String productType;
	private final String title;
	private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

	ProductDetails(String productId, String productType, String title, String formattedPrice) {
		this.productId = productId;
		this.productType = productType;
		this.title = title;
		// Only one-time (in-app) products carry a one-time offer.
		this.oneTimePurchaseOfferDetails = BillingClient.ProductType.INAPP.equals(productType)
				? new OneTimePurchaseOfferDetails(formattedPrice) : null;
	}

	public String getProductId() {
		return productId;
	}

	public String getTitle() {
		return title;
	}

	public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
		return oneTimePurchaseOfferDetails;
	}

	String getProductType() {
		return productType;
	}

	@Override
	public String toString() {
		return "ProductDetails{productId=" + productId + ", type=" + productType + ", title=" + title + "}";
	}

	public static final class OneTimePurchaseOfferDetails {
		private final String formattedPrice;

		OneTimePurchaseOfferDetails(String formattedPrice) {
			this.formattedPrice = formattedPrice;
		}

		public String getFormattedPrice() {
			return formattedPrice;
		}
	}
}
