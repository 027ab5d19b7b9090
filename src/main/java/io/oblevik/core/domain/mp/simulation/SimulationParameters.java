/*
 * Stores a named block of simulation parameter text with audit columns. The persistence provider
 * calls created() before the first insert, and it stamps createdDate and then modifiedDate through
 * modified(). modified() also runs before each update, so both non-null date columns are filled
 * without any caller action, while name, content and modifiedBy come from the setters.
 */
package io.oblevik.core.domain.mp.simulation;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.SequenceGenerator;

import java.util.Date;

import lombok.Getter;

/**
 * contains simulation parameters
 */


@Entity
@Getter
public class SimulationParameters {

	/**
	 * Also used as the length of the name column, so both columns allow 512 characters.
	 */
	private static final int MODIFIED_BY_LENGTH = 512;

	@Id
	@SequenceGenerator(name = "simulationparameters_id_generator", sequenceName = "SEQ_SIMULATION_PARAMETERS")
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "simulationparameters_id_generator")
	private Integer id;
	
	@Column(nullable = false)
	private Date createdDate;
	
	@Column(nullable = false)
	private Date modifiedDate;
	
	@Column(nullable = false, length = MODIFIED_BY_LENGTH)
	private String modifiedBy;
	
	/**
	 * simulation parameters name
	 */
	@Column(nullable = false, length = MODIFIED_BY_LENGTH)
	private String name;
	
	/**
	 * Loaded lazily, so reading name or dates does not fetch it; the declared length allows up to
	 * 1024*1024 = 1,048,576 characters.
	 */
	@Lob
    @Basic(fetch=FetchType.LAZY)
    @Column(length = 1024*1024)
	private String content;

	@PrePersist
	public void created() {
		createdDate = new Date();
		modified();
	}

	@PreUpdate
	public void modified() {
		modifiedDate = new Date();
	}
	
	public void setModifiedBy(String byUser) {
		this.modifiedBy = byUser;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setContent(String content) {
		this.content = content;
	}

}
