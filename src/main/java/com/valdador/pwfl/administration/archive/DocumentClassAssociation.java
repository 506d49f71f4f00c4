/*
 * Maps an association between a parent and a child document class to pwfl_docclass_association.
 * Each matched pair of indexes is stored as a row of pwfl_docclass_association_index keyed by
 * associationId. The pairs are embeddables, not entities, so they have no id of their own and are
 * saved and removed with their association.
 */
package com.valdador.pwfl.administration.archive;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.ElementCollection;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Two document classes whose documents belong together through pairs of their indexes.
 */
@Entity
@Table(name = "pwfl_docclass_association")
@Getter
@Setter
public class DocumentClassAssociation {

    @Id
    @GeneratedValue
    private Long id;

    @ManyToOne
    @JoinColumn(name = "parentClassId")
    private DocumentClass parentClass;

    @ManyToOne
    @JoinColumn(name = "childClassId")
    private DocumentClass childClass;

    /**
     * Starts empty so pairs can be added to a new association before it is saved.
     */
    @ElementCollection
    @CollectionTable(name = "pwfl_docclass_association_index", joinColumns = @JoinColumn(name = "associationId"))
    private List<AssociatedIndexes> associatedIndexes = new ArrayList<>();

    /** an index of the parent class matched with one of the child class */
    @Embeddable
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AssociatedIndexes {

        /**
         * Each side of a pair is a foreign key column in the collection table row, beside
         * associationId; the no-argument constructor lets JPA build the pair when loading.
         */
        @ManyToOne
        @JoinColumn(name = "parentIndexId")
        private DocumentClassIndex parentIndex;

        @ManyToOne
        @JoinColumn(name = "childIndexId")
        private DocumentClassIndex childIndex;
    }
}
