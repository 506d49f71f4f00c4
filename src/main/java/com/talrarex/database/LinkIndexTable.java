/*
 * JPA entity of table pwfl_link_index, with Lombok getters and setters.
 */
package com.talrarex.database;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * An index of a document set.
 */
@Entity
@Table(name = "pwfl_link_index")
@Getter
@Setter
public class LinkIndexTable {

	/**
	 * Left null until saved; the persistence provider then generates it.
	 */
	@Id
	@GeneratedValue
	private Long id;

	private Long linkId;

	private String indexName;

	private String indexType;
}
