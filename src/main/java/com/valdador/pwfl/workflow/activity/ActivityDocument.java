/*
 * Maps one attachment row: a stored file tied to a process id and an activity id, with the user
 * who attached it. ActivityDocumentService reads these rows per process or per activity.
 */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.archive.WfFile;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A file attached to a process, in an activity, by a user.
 */
@Entity
@Table(name = "pwfl_activity_document")
@Getter
@Setter
@NoArgsConstructor
public class ActivityDocument {

    @Id
    @GeneratedValue
    private Long id;

    /**
     * Plain string ids, not associations; ActivityDocumentService filters on processId and, when
     * given, activityId.
     */
    private String processId;

    private String activityId;

    /**
     * Lazy, so the file row loads only when it is accessed inside an open session.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fileId")
    private WfFile file;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "userId")
    private User user;
}
