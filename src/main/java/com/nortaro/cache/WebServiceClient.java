/*
 * Makes one SOAP 1.1 call through ksoap2 to the configured endpoint, sending a single string
 * parameter named "dataParam", and returns the reply as text.
 */
package com.nortaro.cache;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WebServiceClient {
    public final String namespace = "http://tempuri.org/";
    // The system property "lovediary.promo.url" points the client at another service.
    public final String url = System.getProperty("lovediary.promo.url", "http://203.0.113.10/Service1.asmx");

    /**
     * Builds the request in the given namespace for methodName, posts it with soapAction, and
     * converts whatever comes back to a string.
     */
    public String callService(String value, String methodName,String soapAction) {
        Object result;
        SoapObject request = new SoapObject(namespace, methodName);

        PropertyInfo paramProperty=new PropertyInfo();
        paramProperty.setName("dataParam");
        paramProperty.setValue(value);
        paramProperty.setType(String.class);
        request.addProperty(paramProperty);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        // Tells ksoap2 to encode the request the way .NET ASMX services expect.
        envelope.dotNet=true;

        envelope.setOutputSoapObject(request);
        HttpTransportSE httpTransport = new HttpTransportSE(url);
        try {
            httpTransport.call(soapAction, envelope);
            result = envelope.getResponse();


        } catch (Exception e) {
        	// Failures return the exception's text instead of throwing, so callers receive it as
        	// if it were the reply.
        	result = e.toString();
        }

        return result.toString();
    }
}
