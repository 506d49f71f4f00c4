/*
 * Looks up application services by type in the context that SpringContext holds, for code that
 * Spring does not build and so cannot inject into. Each getter does a fresh lookup on every call
 * and keeps nothing itself. It works only after Spring has passed its context to SpringContext.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.workflow.process.ProcessService;

/**
 * Services for code that Spring does not create.
 */
public final class ServiceFactory {

    private ServiceFactory() {
    }

    public static UserService getUserService() {
        // Lookup by type needs exactly one matching bean in the context.
        return SpringContext.getBean(UserService.class);
    }

    public static UserSettingsService getUserSettingsService() {
        return SpringContext.getBean(UserSettingsService.class);
    }

    public static ProcessService getProcessService() {
        return SpringContext.getBean(ProcessService.class);
    }

    public static FileService getFileService() {
        return SpringContext.getBean(FileService.class);
    }

    public static DocumentService getDocumentService() {
        return SpringContext.getBean(DocumentService.class);
    }
}
