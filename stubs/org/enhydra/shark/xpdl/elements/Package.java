package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * STAND-IN for the workflow engine's (Shark) XPDL package, which cannot be had: one loaded
 * version of an XPDL file, read from its DOM.
 */
public class Package extends XpdlElement {

    private final String internalVersion;

    public Package(Element element, String internalVersion) {
        super(element);
        this.internalVersion = internalVersion;
    }

    public String getInternalVersion() {
        return internalVersion;
    }

    public List<WorkflowProcess> getWorkflowProcesses() {
        return elements(element, WorkflowProcess::new, "WorkflowProcesses", "WorkflowProcess");
    }

    public WorkflowProcess getWorkflowProcess(String id) {
        return getWorkflowProcesses().stream().filter(p -> p.getId().equals(id)).findFirst().orElse(null);
    }

    public List<Participant> getParticipants() {
        return participants(element);
    }

    static List<Participant> participants(Element element) {
        return elements(element, Participant::new, "Participants", "Participant");
    }

    /** The elements at the path of local names below the element, each made into its stand-in. */
    static <T> List<T> elements(Element element, Function<Element, T> make, String... path) {
        return children(element, path).stream().map(make).collect(Collectors.toList());
    }

    /** The elements at the path of local names below the element. */
    static List<Element> children(Element element, String... path) {
        List<Element> found = new ArrayList<>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && path[0].equals(n.getLocalName() != null ? n.getLocalName() : n.getNodeName())) {
                if (path.length == 1) {
                    found.add((Element) n);
                } else {
                    found.addAll(children((Element) n, Arrays.copyOfRange(path, 1, path.length)));
                }
            }
        }
        return found;
    }
}
