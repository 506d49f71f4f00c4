package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * STAND-IN for the workflow engine's (Shark) XPDL package, which cannot be had: one loaded
 * version of an XPDL file, read from its DOM.
 */
public class Package {

    private final Element element;
    private final String internalVersion;

    public Package(Element element, String internalVersion) {
        this.element = element;
        this.internalVersion = internalVersion;
    }

    public String getId() {
        return element.getAttribute("Id");
    }

    public String getInternalVersion() {
        return internalVersion;
    }

    public List<WorkflowProcess> getWorkflowProcesses() {
        List<WorkflowProcess> processes = new ArrayList<>();
        for (Element e : children(element, "WorkflowProcesses", "WorkflowProcess")) {
            processes.add(new WorkflowProcess(e));
        }
        return processes;
    }

    public WorkflowProcess getWorkflowProcess(String id) {
        return getWorkflowProcesses().stream().filter(p -> p.getId().equals(id)).findFirst().orElse(null);
    }

    public List<Participant> getParticipants() {
        return participants(element);
    }

    static List<Participant> participants(Element element) {
        List<Participant> participants = new ArrayList<>();
        for (Element e : children(element, "Participants", "Participant")) {
            participants.add(new Participant(e));
        }
        return participants;
    }

    /** The elements at the path of local names below the element. */
    static List<Element> children(Element element, String... path) {
        List<Element> found = new ArrayList<>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && path[0].equals(n.getLocalName() != null ? n.getLocalName() : n.getNodeName())) {
                if (path.length == 1) {
                    found.add((Element) n);
                } else {
                    found.addAll(children((Element) n, java.util.Arrays.copyOfRange(path, 1, path.length)));
                }
            }
        }
        return found;
    }
}
