package com.talrarex.database.files;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A Word file a user opened in a session, and when.
 */
@Entity
@Table(name = "pwfl_opened_file")
@Getter
@Setter
public class OpenedFile {

	@Id
	@GeneratedValue
	private Long id;

	private Long fileId;

	private String username;

	private String fileName;

	private String sessionId;

	private Date dateOfOpen;
}
