// Stand-in for ksoap2's property class (not available from any registry): one named request parameter.
package org.ksoap2.serialization;

public class PropertyInfo {
    String name;
    Object value;
    Class<?> type;

    /** Sets the parameter's name (its element name in the request). */
    public void setName(String name) {
        this.name = name;
    }

    /** Sets the parameter's value; it is written as text, null as an empty element. */
    public void setValue(Object value) {
        this.value = value;
    }

    /** Sets the parameter's type; only kept, every value is written as text. */
    public void setType(Class<?> type) {
        this.type = type;
    }
}
