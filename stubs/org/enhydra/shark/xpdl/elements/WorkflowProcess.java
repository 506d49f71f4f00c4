/*
 * Reads process data from its DOM element on each call; id lookups give null when nothing matches.
 */
package org.enhydra.shark.xpdl.elements;

import java.util.List;

import org.w3c.dom.Element;

/** STAND-IN for the workflow engine's (Shark) XPDL process definition, which cannot be had. */
public class WorkflowProcess extends XpdlElement {

    public WorkflowProcess(Element element) {
        super(element);
    }

    public String getDescription() {
        return Package.children(element, "ProcessHeader", "Description").stream().map(Element::getTextContent).findFirst().orElse(null);
    }

    public List<Participant> getParticipants() {
        return Package.participants(element);
    }

    public List<Activity> getActivities() {
        return Package.elements(element, Activity::new, "Activities", "Activity");
    }

    public Activity getActivity(String id) {
        return getActivities().stream().filter(a -> a.getId().equals(id)).findFirst().orElse(null);
    }

    public List<DataField> getDataFields() {
        return Package.elements(element, DataField::new, "DataFields", "DataField");
    }

    public DataField getDataField(String id) {
        return getDataFields().stream().filter(f -> f.getId().equals(id)).findFirst().orElse(null);
    }

    public ExtendedAttributes getExtendedAttributes() {
        return new ExtendedAttributes(element);
    }
}
