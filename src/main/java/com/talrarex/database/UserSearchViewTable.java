package com.talrarex.database;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.ElementCollection;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A user's saved search view: its name, whether it shows the form and the results at once, and
 * the variables it searches with.
 */
@Entity
@Table(name = "pwfl_user_search_view")
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class UserSearchViewTable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String userName;

	private String viewName;

	private String viewDescr;

	private String showFormOnResult;

	private String showSearchResultOnResult;

	@ElementCollection
	@CollectionTable(name = "pwfl_user_search_view_variable", joinColumns = @JoinColumn(name = "view_id"))
	@OrderColumn(name = "idx")
	private List<ViewVariable> variables = new ArrayList<>();

	/** A criterion or column of the view. */
	@Embeddable
	@Getter
	@NoArgsConstructor
	@AllArgsConstructor
	public static class ViewVariable {

		private String name;

		private String varValue;

		private String value2;

		private String active;

		private Integer columnPosition;
	}
}
