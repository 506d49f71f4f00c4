package com.talrarex.database;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A connection of a document set's index to an index of a document class.
 */
@Entity
@Table(name = "pwfl_link_connection")
@Getter
@Setter
public class LinkConnectionTable {

	@Id
	@GeneratedValue
	private Long id;

	private Long linkId;

	private Long linkIndexId;

	private Long docClassId;

	private Long indexId;
}
