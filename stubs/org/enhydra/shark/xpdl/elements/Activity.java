package org.enhydra.shark.xpdl.elements;

import org.w3c.dom.Element;

/** STAND-IN for the workflow engine's (Shark) XPDL activity definition, which cannot be had. */
public class Activity extends XpdlElement {

    public Activity(Element element) {
        super(element);
    }

    /** The id of the participant that performs it. */
    public String getPerformer() {
        return Package.children(element, "Performer").stream().map(e -> e.getTextContent().trim()).findFirst().orElse(null);
    }
}
