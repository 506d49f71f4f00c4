package org.enhydra.shark.xpdl.elements;

import org.w3c.dom.Element;

/** STAND-IN for the workflow engine's (Shark) XPDL data field (a process variable), which cannot be had. */
public class DataField {

    private final Element element;

    public DataField(Element element) {
        this.element = element;
    }

    public String getId() {
        return element.getAttribute("Id");
    }

    public String getName() {
        return element.getAttribute("Name");
    }

    public DataType getDataType() {
        return new DataType(element);
    }

    public ExtendedAttributes getExtendedAttributes() {
        return new ExtendedAttributes(element);
    }
}
