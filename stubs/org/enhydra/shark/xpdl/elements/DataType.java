package org.enhydra.shark.xpdl.elements;

import java.util.List;

import org.w3c.dom.Element;

/** STAND-IN for the workflow engine's (Shark) XPDL data type, which cannot be had: only its basic type. */
public class DataType {

    private final Element field;

    DataType(Element field) {
        this.field = field;
    }

    public DataType getDataTypes() {
        return this;
    }

    public DataType getBasicType() {
        return this;
    }

    /** The Type of the BasicType, or "" for any other type. */
    public String getType() {
        List<Element> basic = Package.children(field, "DataType", "BasicType");
        return basic.isEmpty() ? "" : basic.get(0).getAttribute("Type");
    }
}
