package unique.packagename.features.recharge;

import java.util.Locale;

import unique.packagename.VippieApplication;

/**
 * Simple Java Bean class for host charge results.
 */
public class RechargeAmount {
	
	private Double amount;
	private String description;
	private String productId;
	
	/**
	 * Public constructor for {@link RechargeAmount}
	 * 	
	 * @param amount
	 * @param desc
	 */
	public RechargeAmount(Double amount, String desc) {
		// With no amount, the description doubles as the product id.
		if (amount != null) {
			this.amount = amount;
			this.description = desc;
		}else{
			
			this.description = desc;
			
			this.productId = desc;
		}
		
	}

	// Product id built from the package name and the integer amount
	public String getProductId() {
		if (amount == null) {
			return productId;
		}
		String vippieAppName = VippieApplication.getVippiePackageName();
		// Locale.US keeps digits ASCII.
		productId = String.format(Locale.US, "%s.%d", vippieAppName, amount.intValue());
		return productId;
	}
	// Product id built from the package name, the currency code and the amount
	public String getProductId(String currencyCode) {
		String vippieAppName = VippieApplication.getVippiePackageName();
		// Locale.US keeps a dot as the decimal separator, e.g. package "p", "USD", 10.0 give
		// "p.recharge.usd.10.00".
		productId = String.format(Locale.US, "%s.recharge.%s.%.2f", vippieAppName, currencyCode.toLowerCase(), amount);
		return productId;
	}

	/**
	 * {@link Object#toString()}
	 */
	public String toString() {
		return String.format(Locale.US, "Amounts: %f" + "|" + "Description: %s", amount, description);
	}
	/**
	 * @return the amount
	 */
	public Double getAmount() {
		return amount;
	}
	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

}
