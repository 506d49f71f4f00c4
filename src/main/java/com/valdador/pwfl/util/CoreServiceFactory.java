/*
 * Static lookups of the archive's document class action service and document protection service as
 * Spring beans, for code that cannot have them injected. Each call asks the context again.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentProtectionService;

/**
 * Archive services for code that Spring does not create.
 */
public final class CoreServiceFactory {

    private CoreServiceFactory() {
    }

    public static DocumentClassActionService getDocumentClassActionService() {
        return SpringContext.getBean(DocumentClassActionService.class);
    }

    public static DocumentProtectionService getDocumentProtectionService() {
        return SpringContext.getBean(DocumentProtectionService.class);
    }
}
