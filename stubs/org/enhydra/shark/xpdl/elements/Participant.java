package org.enhydra.shark.xpdl.elements;

import org.w3c.dom.Element;

/** STAND-IN for the workflow engine's (Shark) XPDL participant, which cannot be had. */
public class Participant {

    private final Element element;

    public Participant(Element element) {
        this.element = element;
    }

    public String getId() {
        return element.getAttribute("Id");
    }

    public String getName() {
        return element.getAttribute("Name");
    }

    /** ROLE, HUMAN, SYSTEM, ... */
    public String getType() {
        return Package.children(element, "ParticipantType").stream().map(e -> e.getAttribute("Type")).findFirst().orElse(null);
    }
}
