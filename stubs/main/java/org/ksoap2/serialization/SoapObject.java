/*
 * Stand-in for org.ksoap2.serialization.SoapObject of ksoap2-android (not served): an XML element
 * of a SOAP body with its namespace, name, attributes and child properties in order. Children
 * that hold only text are Strings; children with elements or attributes are SoapObjects.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

    private final String namespace;
    private final String name;
    private final List<String> propertyNames = new ArrayList<String>();
    private final List<Object> propertyValues = new ArrayList<Object>();
    private final List<String> attributeNames = new ArrayList<String>();
    private final List<String> attributeValues = new ArrayList<String>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(String name, Object value) {
        propertyNames.add(name);
        propertyValues.add(value);
        return this;
    }

    public Object getProperty(int index) {
        return propertyValues.get(index);
    }

    public String getPropertyName(int index) {
        return propertyNames.get(index);
    }

    public int getPropertyCount() {
        return propertyValues.size();
    }

    public SoapObject addAttribute(String name, String value) {
        attributeNames.add(name);
        attributeValues.add(value);
        return this;
    }

    public int getAttributeCount() {
        return attributeNames.size();
    }

    public String getAttributeName(int index) {
        return attributeNames.get(index);
    }

    /** The attribute's value; an attribute the element doesn't have is an error. */
    public String getAttributeAsString(String name) {
        int index = attributeNames.indexOf(name);
        if (index < 0) {
            throw new RuntimeException("illegal property: " + name);
        }
        return attributeValues.get(index);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (int i = 0; i < propertyValues.size(); i++) {
            sb.append(propertyNames.get(i)).append('=').append(propertyValues.get(i)).append("; ");
        }
        return sb.append('}').toString();
    }
}
