package org.enhydra.shark.xpdl.elements;

import org.w3c.dom.Element;

/** STAND-IN for what the workflow engine's (Shark) XPDL elements share: the XML element they read, with its id and name. */
abstract class XpdlElement {

    protected final Element element;

    XpdlElement(Element element) {
        this.element = element;
    }

    public String getId() {
        return element.getAttribute("Id");
    }

    public String getName() {
        return element.getAttribute("Name");
    }
}
