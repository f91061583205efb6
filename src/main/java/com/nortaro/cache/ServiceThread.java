package com.nortaro.cache;

/**
 * Calls the promo web service off the UI thread and leaves its answer in AppUtils.serviceResult,
 * where PromoLoader.fetchInternalPromo waits for it.
 */
public class ServiceThread extends Thread {
	private final String value, methodName, soapAction;

	public ServiceThread(String value, String methodName, String soapAction) {
		this.value = value;
		this.methodName = methodName;
		this.soapAction = soapAction;
	}

	@Override
	public void run() {
		AppUtils.serviceResult = new WebServiceClient().callService(value, methodName, soapAction);
	}
}
