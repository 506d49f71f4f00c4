package org.enhydra.shark.xpdl.elements;

import org.w3c.dom.Element;

/** STAND-IN for the workflow engine's (Shark) XPDL activity definition, which cannot be had. */
public class Activity {

    private final Element element;

    public Activity(Element element) {
        this.element = element;
    }

    public String getId() {
        return element.getAttribute("Id");
    }

    public String getName() {
        return element.getAttribute("Name");
    }

    /** The id of the participant that performs it. */
    public String getPerformer() {
        return Package.children(element, "Performer").stream().map(e -> e.getTextContent().trim()).findFirst().orElse(null);
    }
}
