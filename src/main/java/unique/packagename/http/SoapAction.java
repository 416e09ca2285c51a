/*
 * Describes one SOAP call: subclasses supply the endpoint, the SOAPAction value and the request
 * object, and convert the reply object into a result, while the namespace and envelope names have
 * defaults. The nested action asks for the auto-charge amounts of the stored user and turns each
 * returned element into an amount with its description.
 */
package unique.packagename.http;

import org.ksoap2.serialization.SoapObject;

import unique.packagename.VippieApplication;
import unique.packagename.features.recharge.RechargeAmount;

public abstract class SoapAction {

	public abstract String getUrl();

	public String getNamespace() {
		return "http://www.jalvatra.com/";
	}


	public String getSoapName() {
		return "http://schemas.xmlsoap.org/soap/envelope/";
	}

	public abstract String getAction();

	public abstract SoapObject getRequest();

	public abstract Object parseResponse(SoapObject response);

	public static class ChargeAmountsSoapAction extends SoapAction {

		@Override
		public String getUrl() {
			String url = "https://shop.example/wsOnlineShop.asmx";
			return url;
		}

		@Override
		public String getAction() {
			return "http://www.jalvatra.com/GetAutoChargeAmounts";
		}

		@Override
		public SoapObject getRequest() {
			SoapObject rootSoapObject = new SoapObject(getNamespace(), "GetAutoChargeAmounts");
			rootSoapObject.addProperty("idClient", VippieApplication.getSettings().getUserName() );
			rootSoapObject.addProperty("clientType", 32);
			return rootSoapObject;
		}

		@Override
		public Object parseResponse(SoapObject response) {
			// One entry per child of the reply. Each child must be a SoapObject with Amount and
			// Description attributes, and Amount is parsed as a double; for example, "10.5" gives
			// 10.5.
			RechargeAmount[] chargeAmounts = new RechargeAmount[response.getPropertyCount()];
			for (int i = 0; i < response.getPropertyCount(); i++) {
				Object chargeTypeProperty = response.getProperty(i);
				SoapObject chargeTypes = (SoapObject) chargeTypeProperty;
				Double amount = Double.parseDouble(chargeTypes.getAttributeAsString("Amount"));
				String desc = chargeTypes.getAttributeAsString("Description");
				chargeAmounts[i] = new RechargeAmount(amount, desc);
			}
			return chargeAmounts;
		}

	}
}
