package com.drarivio.services;

import com.drarivio.http.HttpResponse;

import java.util.HashMap;

/**
 * Responsible for passing data back to Drarivio.
 */
public class MetricsServices extends BaseServices {
	
	/** An enumeration of metric types. */
	public enum Type {
		/**
		 * Each constant is sent under the name given in getStringForType, not its Java name, so a
		 * new constant needs a matching case there.
		 */
		APPLICATION_START,
		APPLICATION_STOP,
		
		IN_BACKGROUND,
		OUT_BACKGROUND,
		
		ENTER_PAGE,
		EXIT_PAGE,
		
		DEAL_CLICK,
		AD_CLICK,
		
		TRACKING
	}
	
	/**
	 * Sends a metric.
	 * 
	 * @param type The type of action that is occurring
	 * @param text (Optional) Text describing the properties of the metric
	 * @param latitude (Optional) The latitude of the metric
	 * @param longitude (Optional) The longitude of the metric
	 * @param callback The typical inline callback
	 */
	public void sendMetric(final Type type, final String text, final String latitude, final String longitude, final ServiceCallbacks callback) {
		authenticate(new ServiceCallbacks() {
			public void onRequestReturned(Object object, HttpResponse res) {
				if (res != null && res.getError() != null) {
					callback.onRequestReturned(object, res);
				} else {	
					HashMap<String, String> params = new HashMap<String, String>();
					// The server string for the type; a constant with no case would send null.
					params.put("type", getStringForType(type));
					// Milliseconds since the epoch, taken when authentication returns rather than
					// when sendMetric was called.
					params.put("timestamp", String.valueOf(System.currentTimeMillis()));
					// Optional values that are absent are left out of the body entirely, not sent
					// as empty strings.
					if (text != null) {
						params.put("text", text);
					}
					if (latitude != null) {
						params.put("latitude", latitude);
					}
					if (longitude != null) {
						params.put("longitude", longitude);
					}
					// The reply from post goes to the caller as it is; nothing is parsed here.
					post("metrics", params, null, callback);
				}
			}
		});
	}
	
	private String getStringForType(Type type) {
		switch (type) {
			case APPLICATION_START: return "Application_Start";
			case APPLICATION_STOP: return "Application_Stop";
			
			case IN_BACKGROUND: return "In_Background";
			case OUT_BACKGROUND: return "Out_Background";
			
			case ENTER_PAGE: return "Enter_Page";
			case EXIT_PAGE: return "Exit_Page";
			
			case DEAL_CLICK: return "Deal_Click";
			case AD_CLICK: return "Ad_Click";
			
			case TRACKING: return "Tracking";
		}
		
		// Reached only if a constant has no case above.
		return null;
	}
}
