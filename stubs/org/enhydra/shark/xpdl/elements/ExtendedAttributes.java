package org.enhydra.shark.xpdl.elements;

import org.w3c.dom.Element;

/** STAND-IN for the workflow engine's (Shark) XPDL extended attributes of an element, which cannot be had. */
public class ExtendedAttributes {

    private final Element owner;

    ExtendedAttributes(Element owner) {
        this.owner = owner;
    }

    public boolean containsElement(String name) {
        return getFirstExtendedAttributeForName(name) != null;
    }

    public ExtendedAttribute getFirstExtendedAttributeForName(String name) {
        return Package.children(owner, "ExtendedAttributes", "ExtendedAttribute").stream()
                .filter(e -> name.equals(e.getAttribute("Name"))).findFirst().map(ExtendedAttribute::new).orElse(null);
    }
}
