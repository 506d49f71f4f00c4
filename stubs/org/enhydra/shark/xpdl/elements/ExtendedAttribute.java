package org.enhydra.shark.xpdl.elements;

import org.w3c.dom.Element;

/** STAND-IN for the workflow engine's (Shark) XPDL extended attribute, which cannot be had. */
public class ExtendedAttribute {

    private final Element element;

    ExtendedAttribute(Element element) {
        this.element = element;
    }

    public String getVValue() {
        return element.getAttribute("Value");
    }
}
