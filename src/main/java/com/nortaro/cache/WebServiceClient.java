package com.nortaro.cache;

import d.b.a.f;
import d.b.a.g;
import d.b.a.i;
import d.b.b.a_2;

public class WebServiceClient {
    public final String namespace = "http://tempuri.org/";
    // The system property "lovediary.promo.url" points the client at another service.
    public final String url = System.getProperty("lovediary.promo.url", "http://203.0.113.10/Service1.asmx");

    /**
     * Sends value as the single string parameter "dataParam". On failure the exception's text is
     * returned, so callers get a string either way.
     */
    public String callService(String value, String methodName,String soapAction) {
        Object result;
        g request = new g(namespace, methodName);

        f paramProperty=new f();
        paramProperty.a("dataParam");
        paramProperty.b(value);
        paramProperty.a(String.class);
        request.a(paramProperty);

        i envelope = new i(110);
        envelope.p=true;

        envelope.a(request);
        a_2 androidHttpTransport = new a_2(url);
        try {
            androidHttpTransport.a(soapAction, envelope);
            result = envelope.a();


        } catch (Exception u) {
        	result = u.toString();
        }

        return result.toString();
    }
}
