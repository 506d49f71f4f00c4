/*
 * Carries a workflow comment's ids, text and timestamp plus a resolved author record. It is either
 * copied from a Comment or created empty and filled through the setters.
 */
package com.valdador.pwfl.web.dto.activity;

import com.valdador.pwfl.web.dto.administration.UserDto;
import com.valdador.pwfl.workflow.process.Comment;

public class CommentDto {

	private Long id;
	private String processId;
	private String activityId;
	private String userId;
	private String comment;
	private Long timestamp;
	
	private UserDto author;
	
	public CommentDto(Comment comment) {
		this.id = comment.getId();
		this.processId = comment.getProcessId();
		this.activityId = comment.getActivityId();
		this.userId = comment.getUserId();
		this.comment = comment.getComment();
		this.timestamp = comment.getTimestamp();
		
		// The author is looked up from the user id copied just above, so it matches userId only at
		// construction; a later setUserId does not refresh it.
		this.author = UserDto.get(this.getUserId());
	}
	
	public Long getId() {
		return id;
	}
	
	public String getProcessId() {
		return processId;
	}
	
	public String getActivityId() {
		return activityId;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public String getComment() {
		return comment;
	}
	
	public Long getTimestamp() {
		return timestamp;
	}
	
	public UserDto getAuthor() {
		return author;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	public void setAuthor(UserDto author) {
		this.author = author;
	}

	/**
	 * Leaves every field null, author included, until the setters run.
	 */
	public CommentDto() {
		super();
	}
}
