/*
 * Persistent action of a document class, chosen by its document event and handler type. The owning
 * class is loaded lazily through docClassId.
 */
package com.valdador.pwfl.archive;

import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentHandlerTypes;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * An action of a document class, run on its event; actionValue2 maps index ids ("id=target&...").
 */
@Entity
@Table(name = "pwfl_docclass_action")
@Getter
@Setter
public class DocumentClassAction {

    @Id
    @GeneratedValue
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "docClassId")
    private DocumentClass documentClass;

    private String actionName;

    private String actionType;

    /**
     * DocumentClassActionService splits this on "&" and each pair on "=". Pairs that do not give
     * exactly two parts are skipped.
     */
    private String actionValue2;

    /**
     * Both enums are stored by constant name, so renaming a constant leaves existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    private DocumentEventTypes event;

    @Enumerated(EnumType.STRING)
    private DocumentHandlerTypes handlerType;
}
