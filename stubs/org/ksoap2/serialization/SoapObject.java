// Stand-in for ksoap2's request class (not available from any registry): a method call and its parameters.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    final String namespace;
    final String methodName;
    final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

    public SoapObject(String namespace, String methodName) {
        this.namespace = namespace;
        this.methodName = methodName;
    }

    /** Adds a parameter; parameters are written in the order they were added. */
    public void addProperty(PropertyInfo property) {
        properties.add(property);
    }
}
