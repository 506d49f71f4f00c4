package org.enhydra.shark.xpdl.elements;

import org.w3c.dom.Element;

/** STAND-IN for the workflow engine's (Shark) XPDL data field (a process variable), which cannot be had. */
public class DataField extends XpdlElement {

    public DataField(Element element) {
        super(element);
    }

    public DataType getDataType() {
        return new DataType(element);
    }

    public ExtendedAttributes getExtendedAttributes() {
        return new ExtendedAttributes(element);
    }
}
