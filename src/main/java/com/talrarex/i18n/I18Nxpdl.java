package com.talrarex.i18n;

import com.talrarex.util.XpdlPackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.Participant;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Texts of XPDL packages (process names, ...), by the keys XpdlKey makes: the bundle's entry, else
 * the Name of the element the key names in the package's newest version, else the key.
 */
public class I18Nxpdl extends I18N {

    public I18Nxpdl(HttpServletRequest request) {
        super(request);
    }

    public I18Nxpdl(Locale locale) {
        super(locale);
    }

    @Override
    public String getString(String key, Object... args) {
        String text = super.getString(key, args);
        String name = text.equals(key) ? name(key.split("\\.")) : null;
        return name == null || name.isEmpty() ? text : name;
    }

    /** package; package.process or package.participant; package.process.participant */
    private static String name(String[] ids) {
        Package pack = ids.length > 3 ? null : XpdlPackageManager.getInstance().getPackage(ids[0]);
        if (pack == null || ids.length == 1) {
            return pack == null ? null : pack.getName();
        }
        WorkflowProcess process = pack.getWorkflowProcess(ids[1]);
        if (process != null && ids.length == 2) {
            return process.getName();
        }
        if (process == null && ids.length == 3) {
            return null;
        }
        List<Participant> participants = new ArrayList<>(pack.getParticipants());
        if (process != null) {
            participants.addAll(process.getParticipants());
        }
        return participants.stream().filter(p -> p.getId().equals(ids[ids.length - 1])).map(Participant::getName).findFirst().orElse(null);
    }
}
