/*
 * Shared base for test entities, whose name and audit fields become columns of each subclass
 * table. created() sets only createdDate before the first insert; modifiedDate and modifiedBy are
 * filled only by an explicit modified(byUser) call, so that call must come before persisting to
 * satisfy their non-null columns.
 */
package io.oblevik.core.domain.mp.test;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.PrePersist;

import java.util.Date;

import lombok.Getter;

@MappedSuperclass
@Getter
public abstract class BaseTestEntity {

	private static final int NAME_LENGTH = 512;
	private static final int MODIFIED_BY_LENGTH = 512;
	@Column(nullable = false)
	private Date createdDate;
	@Column(nullable = false)
	private Date modifiedDate;
	@Column(nullable = false, length = MODIFIED_BY_LENGTH)
	private String modifiedBy;
	/**
	 * test name
	 */
	@Column(nullable = false, length = NAME_LENGTH)
	private String name;

	@PrePersist
	public void created() {
		createdDate = new Date();
	}

	public void modified(String byUser) {
		modifiedBy = byUser;
		modifiedDate = new Date();
	}

	public void setName(String name) {
		this.name = name;
	}

}
