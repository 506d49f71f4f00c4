/*
 * JPA entity of table pwfl_link, with Lombok getters and setters.
 */
package com.talrarex.database;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A document set.
 */
@Entity
@Table(name = "pwfl_link")
@Getter
@Setter
public class LinkTable {

	/**
	 * Generated on save, so a new row leaves it null.
	 */
	@Id
	@GeneratedValue
	private Long id;

	private String linkName;
}
