/*
 * Lists each system parameter with the key its stored value is looked up under and the text used
 * when none is stored; SystemProperties reads them and parses that text as boolean or Long, as the
 * caller asks. Defaults are kept as strings, so a numeric one such as the pack size must stay
 * parseable by Long.valueOf.
 */
package com.valdador.pwfl.administration.configuration;

import lombok.Getter;

/**
 * The system parameters, with their names and defaults.
 */
@Getter
public enum DefinedSystemParameter {

    ADDITIONAL_FILE_RIGHTS("AdditionalFileRights", ""),
    ADVANCED_SEARCH("AdvancedSearch", "true"),
    AGGREGATE_ARRAY_VARIABLES_ENABLED("AggregateArrayVariablesEnabled", "false"),
    AUTHORIZE_USER_FOR_FILE("AuthorizeUserForFile", "true"),
    AUTO_LOGIN("AutoLogin", "false"),
    CHECK_TEXT_AS_NUMBER_IN_ADVANCE_SEARCH_EXPORT("CheckTextAsNumberInAdvanceSearchExport", "false"),
    DELEGATION_TYPE("DelegationType", "ALL"),
    EMPTY_TASK_USER_NAME("emptyTaskUserName", ""),
    PACK_SIZE_IN_ADVANCE_SEARCH_EXPORT("PackSizeInAdvanceSearchExport", "1000"),
    SUBSTITUTIONS_PERIOD("SubstitutionsPeriod", "30"),
    USE_SYSTEM_ADVANCE_SEARCH_CSV_EXPORT("UseSystemAdvanceSearchCsvExport", "false"),
    USE_SYSTEM_ADVANCE_SEARCH_EXCEL_EXPORT("UseSystemAdvanceSearchExcelExport", "false");

    private final String name;

    private final String defaultValue;

    DefinedSystemParameter(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }
}
