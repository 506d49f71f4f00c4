package org.enhydra.shark.xpdl.elements;

import org.w3c.dom.Element;

/** STAND-IN for the workflow engine's (Shark) XPDL participant, which cannot be had. */
public class Participant extends XpdlElement {

    public Participant(Element element) {
        super(element);
    }

    /** ROLE, HUMAN, SYSTEM, ... */
    public String getType() {
        return Package.children(element, "ParticipantType").stream().map(e -> e.getAttribute("Type")).findFirst().orElse(null);
    }
}
