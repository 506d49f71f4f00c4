/*
 * Static helper that checks an XPDL element's extended attributes for one name and value pair.
 */
package com.valdador.pwfl.workflow.variable.type;

import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;

/**
 * Reads extended attributes of XPDL elements.
 */
public final class ExtAttrUtils {

    private ExtAttrUtils() {
    }

    public static boolean hasExtAttr(ExtendedAttributes attributes, String name, String value) {
        ExtendedAttribute attribute = attributes.getFirstExtendedAttributeForName(name);
        // Only the first attribute with that name counts, and a missing one gives false; value
        // must not be null.
        return attribute != null && value.equals(attribute.getVValue());
    }
}
