// Stand-in for the SOAP client library's request class (not available from any registry): a method call and its parameters.
package d.b.a;

import java.util.ArrayList;
import java.util.List;

public class g {
    final String namespace;
    final String methodName;
    final List<f> properties = new ArrayList<f>();

    public g(String namespace, String methodName) {
        this.namespace = namespace;
        this.methodName = methodName;
    }

    /** Adds a parameter; parameters are written in the order they were added. */
    public void a(f property) {
        properties.add(property);
    }
}
